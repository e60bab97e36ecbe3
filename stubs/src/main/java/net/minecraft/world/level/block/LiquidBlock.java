// Stand-in for Minecraft's LiquidBlock: still water; no flowing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        super(properties);
    }

    /**
     * Always water; Minecraft returns its own fluid.
     */
    @Override
    protected FluidState getFluidState(BlockState state) { return FluidState.WATER; }
}
