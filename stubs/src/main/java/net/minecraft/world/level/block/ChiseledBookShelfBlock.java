// Stand-in for Minecraft's ChiseledBookShelfBlock: a chiseled bookshelf; the mod only tests for the class.
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock extends Block {
    public ChiseledBookShelfBlock(Properties properties) {
        super(properties);
    }
}
