/*
 * Producer prices for items in tenths of a currency unit: a fixed table for farm goods, food and
 * ingots, otherwise the item's market value times 7. cost and affordable scale that price by a
 * factor and convert between item counts and whole money.
 */
package de.dorrovio.logic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Prices {

    // Producer prices per item, in tenths of a currency unit.
    private static final Map<Item, Integer> TENTHS = new HashMap<>();

    /**
     * A later call overwrites an earlier entry for the same item.
     */
    private static void put(int tenths, Item... items) {
        for (Item i : items) TENTHS.put(i, tenths);
    }

    static {
        put(3, Items.WHEAT, Items.POTATO, Items.CARROT, Items.BEETROOT, Items.EGG, Items.SUGAR, Items.SUGAR_CANE);
        put(2, Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.STICK, Items.KELP, Items.STRING);
        put(4, Items.COCOA_BEANS, Items.BROWN_MUSHROOM, Items.RED_MUSHROOM, Items.BOWL,
                Items.SWEET_BERRIES);
        put(5, Items.APPLE, Items.MELON_SLICE, Items.PUMPKIN);
        put(6, Items.WHITE_WOOL, Items.FEATHER);
        put(8, Items.COD, Items.LEATHER, Items.RABBIT_HIDE);
        put(10, Items.CHICKEN, Items.RABBIT, Items.HONEYCOMB);
        put(12, Items.SALMON, Items.MUTTON);
        put(15, Items.BEEF, Items.PORKCHOP);
        put(40, Items.IRON_INGOT);
        put(60, Items.GOLD_INGOT);
        put(12, Items.BREAD, Items.HONEY_BOTTLE);
        put(8, Items.BAKED_POTATO, Items.COOKIE);
        put(14, Items.COOKED_COD, Items.GLISTERING_MELON_SLICE);
        put(18, Items.COOKED_CHICKEN, Items.COOKED_RABBIT);
        put(20, Items.COOKED_SALMON, Items.MUSHROOM_STEW);
        put(28, Items.BEETROOT_SOUP);
        put(22, Items.COOKED_MUTTON);
        put(25, Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.PUMPKIN_PIE);
        put(3, Items.DRIED_KELP);
    }

    private Prices() {}

    public static int producerTenths(Item item) {
        Integer t = TENTHS.get(item);
        if (t != null) return t;
        // Items not in the table cost their market value times 7 tenths, never below 1 tenth.
        return Math.max(1, MarketValues.of(new ItemStack(item)) * 7);
    }

    public static long cost(Item item, int count, double factor) {
        if (count <= 0) return 0;
        // Rounded, with a minimum of 1 for any positive count; e.g. 5 wheat at 3 tenths and factor
        // 1.2 give 5 * 3 * 1.2 / 10 = 1.8, which becomes 2.
        return Math.max(1, Math.round(producerTenths(item) * count * factor / 10.0));
    }

    public static int affordable(Item item, long money, double factor) {
        if (money <= 0) return 0;
        double unit = producerTenths(item) * factor / 10.0;
        // The unit price is clamped to at least 0.01 so a zero factor cannot divide by zero; e.g.
        // 10 money for bread at 12 tenths and factor 1 gives floor(10 / 1.2) = 8.
        return (int) Math.floor(money / Math.max(0.01, unit));
    }
}
