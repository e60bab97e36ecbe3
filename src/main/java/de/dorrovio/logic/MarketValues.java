/*
 * Gives each item a market value in talers from a lookup table that the static block fills once
 * when the class loads. of() answers from the table first; if the item is not listed, any stack
 * with a food component is worth 2 and everything else is worth 1.
 */
package de.dorrovio.logic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Marktwerte in Talern je Gegenstand; nicht gelistete Nahrung gilt 2, alles andere 1. */
public final class MarketValues {
    /**
     * Only put writes to this map, so an item placed in two tiers would keep the value of the
     * later put call.
     */
    private static final Map<Item, Integer> VALUES = new HashMap<>();

    static {
        // Bread and the other listed foods in this tier are worth 1, which is less than the
        // fallback of 2 that unlisted food gets.
        put(1, Items.BREAD, Items.APPLE, Items.CARROT, Items.POTATO, Items.WHEAT,
                Items.STICK, Items.TORCH, Items.COBBLESTONE, Items.DIRT, Items.SAND,
                Items.GRAVEL, Items.BEETROOT, Items.MELON_SLICE);
        put(2, Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG, Items.JUNGLE_LOG,
                Items.ACACIA_LOG, Items.DARK_OAK_LOG, Items.CHERRY_LOG, Items.MANGROVE_LOG,
                Items.BAKED_POTATO, Items.COOKIE, Items.PUMPKIN_PIE, Items.GLASS,
                Items.BRICKS, Items.STONE_BRICKS, Items.WHITE_WOOL, Items.LEATHER,
                Items.PAPER, Items.BOOK);
        put(3, Items.COOKED_CHICKEN, Items.COOKED_COD, Items.COOKED_SALMON,
                Items.COAL, Items.CHARCOAL, Items.CANDLE);
        put(4, Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_MUTTON,
                Items.COPPER_INGOT, Items.FLOWER_POT, Items.LANTERN,
                Items.SHEARS, Items.FISHING_ROD);
        put(6, Items.CAKE, Items.IRON_INGOT, Items.REDSTONE, Items.LAPIS_LAZULI,
                Items.BUCKET, Items.WHITE_BED, Items.RED_BED, Items.BLUE_BED);
        put(8, Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SHOVEL,
                Items.IRON_HOE, Items.SHIELD, Items.BOW);
        put(10, Items.GOLD_INGOT, Items.IRON_SWORD, Items.GOLDEN_CARROT,
                Items.CROSSBOW, Items.IRON_HELMET, Items.IRON_BOOTS);
        put(15, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS,
                Items.EMERALD, Items.ENCHANTED_BOOK, Items.GOLDEN_APPLE);
        put(30, Items.DIAMOND, Items.DIAMOND_PICKAXE, Items.DIAMOND_SWORD,
                Items.DIAMOND_AXE);
        put(60, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS,
                Items.NETHERITE_SCRAP);
    }

    private static void put(int value, Item... items) {
        for (Item i : items) {
            VALUES.put(i, value);
        }
    }

    private MarketValues() {}

    /**
     * The lookup uses only the item type, so stack count and most component data are ignored. For
     * example, cooked beef gives 4 from the table, unlisted cooked rabbit gives 2 through the food
     * check, and unlisted stone gives 1.
     */
    public static int of(ItemStack stack) {
        Integer v = VALUES.get(stack.getItem());
        if (v != null) return v;
        // Nicht gelistete Nahrung
        if (stack.has(DataComponents.FOOD)) return 2;
        return 1;
    }
}
