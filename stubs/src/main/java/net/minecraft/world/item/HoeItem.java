// Stand-in for Minecraft's HoeItem: a right-click on grass, dirt or a path with air above tills it into farmland.
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class HoeItem extends DiggerItem {
    /**
     * Minecraft also turns coarse and rooted dirt into dirt, which this stub does not.
     */
    private static final Set<Block> TILLABLE = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.DIRT_PATH);

    public HoeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (context.getClickedFace() == Direction.DOWN || !level.getBlockState(pos.above()).isAir()
                || !TILLABLE.contains(level.getBlockState(pos).getBlock())) return InteractionResult.PASS;
        // Unlike Minecraft, the hoe takes no damage here.
        if (!level.isClientSide()) level.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
