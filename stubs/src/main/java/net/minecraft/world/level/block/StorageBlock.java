// Stand-in for what Minecraft's chest and barrel blocks share: a right click opens the block entity's chest menu,
// and breaking the block drops what it holds.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

abstract class StorageBlock extends BaseEntityBlock {
    protected StorageBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Always a single 27-slot menu; Minecraft's chest can pair with a neighbour into a double
        // chest.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity be) player.openMenu(be);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity be)
            Containers.dropContents(level, pos, be);
    }
}
