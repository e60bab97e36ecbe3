// Stand-in for Minecraft's BeetrootBlock: a crop with four stages.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Ages at the ordinary crop rate here; Minecraft's beetroots ignore one random tick in three.
 */
public class BeetrootBlock extends CropBlock {
    public BeetrootBlock(Properties properties, Supplier<Item> seed, Supplier<Item> produce) {
        super(properties, seed, produce, 1, 1);
    }

    @Override
    protected IntegerProperty getAgeProperty() { return BlockStateProperties.AGE_3; }

    @Override
    public int getMaxAge() { return 3; }
}
