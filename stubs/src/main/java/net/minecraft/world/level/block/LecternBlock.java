// Stand-in for Minecraft's LecternBlock: a lectern; the mod only tests for the class.
package net.minecraft.world.level.block;

public class LecternBlock extends Block {
    public LecternBlock(Properties properties) {
        super(properties);
    }
}
