// Stand-in for Minecraft's DoubleHighBlockItem: places a two-block-tall block, lower and upper half.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Needs room above; sets the upper half there when the block has a "half" property. */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos above = context.getClickedPos().above();
        // Minecraft's version only clears the spot above and leaves the room check and the upper
        // half to the block, while this stub does both here.
        if (!level.getBlockState(above).canBeReplaced()) return false;
        if (!super.placeBlock(context, state)) return false;
        Property<?> half = getBlock().getStateDefinition().getProperty("half");
        if (half instanceof EnumProperty<?> p && p.getValueClass() == DoubleBlockHalf.class)
            level.setBlock(above, state.setValue((EnumProperty<DoubleBlockHalf>) p, DoubleBlockHalf.UPPER), PLACE_FLAGS);
        return true;
    }
}
