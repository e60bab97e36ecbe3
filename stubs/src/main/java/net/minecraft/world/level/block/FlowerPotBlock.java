// Stand-in for Minecraft's FlowerPotBlock: a flower pot; the mod only tests for the class.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(Properties properties) {
        super(properties);
    }
}
