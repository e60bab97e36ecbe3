// Stand-in for Minecraft's AbstractFurnaceBlock: the common class of furnaces and smokers; the mod only tests for the class.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block {
    protected AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}
