// Stand-in for Minecraft's JukeboxBlock: a jukebox; the mod only tests for the class.
package net.minecraft.world.level.block;

public class JukeboxBlock extends Block {
    public JukeboxBlock(Properties properties) {
        super(properties);
    }
}
