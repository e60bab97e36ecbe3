/*
 * Derives a goods category from an item stack by checking fixed item sets, item classes and item
 * tags in a fixed order. The first match wins, and unmatched or empty stacks get null. Business
 * uses the result to decide which stacks most retail types accept.
 */
package de.dorrovio.data;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.SwordItem;

/** Warenkategorien für Ladentheken-Listungen – werden aus dem Item abgeleitet (kein manuelles Einsortieren). */
public enum GoodCategory {
    NAHRUNG("Lebensmittel"),
    KLEIDUNG("Kleidung"),
    WERKZEUG("Werkzeug"),
    MEDIZIN("Medizin"),
    BUERO("Bürobedarf"),
    LUXUS("Luxus");

    public final String display;

    GoodCategory(String display) {
        this.display = display;
    }

    /**
     * Membership in one of these sets does not alone fix an item's category, because an earlier
     * check in of can capture it first.
     */
    private static final Set<net.minecraft.world.item.Item> MEDICINE = Set.of(Items.HONEY_BOTTLE,
            Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE, Items.GLISTERING_MELON_SLICE,
            Items.MILK_BUCKET, Items.SUSPICIOUS_STEW);
    private static final Set<net.minecraft.world.item.Item> OFFICE = Set.of(Items.PAPER, Items.BOOK,
            Items.WRITABLE_BOOK, Items.INK_SAC, Items.FEATHER, Items.MAP, Items.COMPASS, Items.CLOCK);
    private static final Set<net.minecraft.world.item.Item> CLOTHING = Set.of(Items.LEATHER,
            Items.WHITE_WOOL, Items.RABBIT_HIDE, Items.STRING);
    private static final Set<net.minecraft.world.item.Item> LUXURY = Set.of(Items.FLOWER_POT,
            Items.PAINTING, Items.ITEM_FRAME, Items.EMERALD, Items.GOLD_INGOT, Items.DIAMOND,
            Items.AMETHYST_SHARD, Items.MUSIC_DISC_CAT, Items.CAKE, Items.CANDLE, Items.LANTERN,
            Items.JUKEBOX, Items.GLOW_ITEM_FRAME);

    /**
     * Empty stacks return null before any check, so they never count as goods.
     */
    @Nullable
    public static GoodCategory of(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Item item = stack.getItem();
        // Medicine is tested first, so honey bottles, golden apples and suspicious stew land here
        // even though they also carry the food component tested on the next line.
        if (MEDICINE.contains(item) || item instanceof PotionItem) return MEDIZIN;
        // Cake is excluded here so it can reach the luxury set below; any other stack with a food
        // component counts as food.
        if (stack.has(DataComponents.FOOD) && item != Items.CAKE) return NAHRUNG;
        // Wool and carpets are matched by tag, so every colour counts, while the set lists only
        // white wool plus raw materials.
        if (CLOTHING.contains(item) || stack.is(ItemTags.WOOL) || stack.is(ItemTags.WOOL_CARPETS)) return KLEIDUNG;
        if (item instanceof ArmorItem armor) {
            // Leather armour counts as clothing and every other armour material as tools;
            // materials are compared by the values of their registry holders.
            return armor.getMaterial().value() == ArmorMaterials.LEATHER.value() ? KLEIDUNG : WERKZEUG;
        }
        // Iron ingots and shields are listed explicitly, so they never reach the office or luxury
        // checks.
        if (item instanceof DiggerItem || item instanceof SwordItem || item == Items.SHEARS
                || item == Items.BOW || item == Items.FISHING_ROD
                || item == Items.IRON_INGOT || item == Items.SHIELD) return WERKZEUG;
        if (OFFICE.contains(item)) return BUERO;
        if (LUXURY.contains(item) || stack.is(ItemTags.FLOWERS) || stack.is(ItemTags.BANNERS)) return LUXUS;
        return null; // allgemeine Ware – nicht in einer Kategorie-Liste
    }
}
