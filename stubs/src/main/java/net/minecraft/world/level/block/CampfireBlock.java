// Stand-in for Minecraft's CampfireBlock: a campfire; the mod only tests for the class.
package net.minecraft.world.level.block;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) {
        super(properties);
    }
}
