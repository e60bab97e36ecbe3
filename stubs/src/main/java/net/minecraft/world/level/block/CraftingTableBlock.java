// Stand-in for Minecraft's CraftingTableBlock: a crafting table; the mod only tests for the class.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }
}
