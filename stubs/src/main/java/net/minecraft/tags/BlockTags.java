// Stand-in for Minecraft's BlockTags: the block tags Dorrovio tests, with their vanilla members listed in code.
package net.minecraft.tags;

import static net.minecraft.world.level.block.Blocks.*;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> LOGS = tag("logs", () -> List.of(OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG,
            DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG));
    public static final TagKey<Block> LEAVES = tag("leaves", () -> List.of(OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES,
            ACACIA_LEAVES, DARK_OAK_LEAVES, MANGROVE_LEAVES, CHERRY_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES));
    /**
     * Vanilla #planks holds the planks of every wood; only oak and spruce are here.
     */
    public static final TagKey<Block> PLANKS = tag("planks", () -> List.of(OAK_PLANKS, SPRUCE_PLANKS));
    public static final TagKey<Block> DIRT = tag("dirt", () -> List.of(net.minecraft.world.level.block.Blocks.DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, ROOTED_DIRT));
    /**
     * Vanilla #sand also holds red sand.
     */
    public static final TagKey<Block> SAND = tag("sand", () -> List.of(net.minecraft.world.level.block.Blocks.SAND));
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld", () -> List.of(STONE, DEEPSLATE));
    public static final TagKey<Block> SAPLINGS = tag("saplings", () -> List.of(OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING,
            JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING, CHERRY_SAPLING, MANGROVE_PROPAGULE, AZALEA, FLOWERING_AZALEA));
    public static final TagKey<Block> FLOWERS = tag("flowers", () -> List.of(FLOWERING_AZALEA, FLOWERING_AZALEA_LEAVES, CHERRY_LEAVES));
    /**
     * Empty here; vanilla lists every carpet colour.
     */
    public static final TagKey<Block> WOOL_CARPETS = tag("wool_carpets", List::of);

    private static TagKey<Block> tag(String name, Supplier<Iterable<? extends Block>> members) {
        return TagKey.of(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name), members);
    }
}
