// Stand-in for Minecraft's furnace and smoker blocks: an AbstractFurnaceBlock with a facing.
package net.minecraft.world.level.block;

public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(Properties properties) {
        super(properties);
    }
}
