// Stand-in for Minecraft's AbstractCauldronBlock: the common class of cauldrons; the mod only tests for the class.
package net.minecraft.world.level.block;

public abstract class AbstractCauldronBlock extends Block {
    protected AbstractCauldronBlock(Properties properties) {
        super(properties);
    }
}
