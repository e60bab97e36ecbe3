// Stand-in for Minecraft's ItemTags: the item tags Dorrovio tests, with their vanilla members listed in code.
package net.minecraft.tags;

import static net.minecraft.world.item.Items.*;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    /**
     * Vanilla #wool holds all sixteen colours; only white is here.
     */
    public static final TagKey<Item> WOOL = tag("wool", () -> List.of(WHITE_WOOL));
    /** The stand-in has no carpets. */
    public static final TagKey<Item> WOOL_CARPETS = tag("wool_carpets", List::of);
    /**
     * Only oak and spruce, while vanilla holds every wood's planks.
     */
    public static final TagKey<Item> PLANKS = tag("planks", () -> List.of(OAK_PLANKS, SPRUCE_PLANKS));
    public static final TagKey<Item> SAPLINGS = tag("saplings", () -> List.of(OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING,
            JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING, CHERRY_SAPLING, MANGROVE_PROPAGULE, AZALEA, FLOWERING_AZALEA));
    public static final TagKey<Item> FLOWERS = tag("flowers", () -> List.of(FLOWERING_AZALEA, FLOWERING_AZALEA_LEAVES, CHERRY_LEAVES));
    /** The stand-in has no banners. */
    public static final TagKey<Item> BANNERS = tag("banners", List::of);

    private static TagKey<Item> tag(String name, Supplier<Iterable<? extends Item>> members) {
        return TagKey.of(Registries.ITEM, ResourceLocation.withDefaultNamespace(name), members);
    }
}
