/*
 * Lists the materials used to build roads, each with a display name, an icon item and a test for
 * which stacks count as that material. The test can be wider than the icon: dirt also takes coarse
 * dirt, and the planks and saplings entries take any item in the matching tag. count and take use
 * that test to tally and withdraw the material from any container.
 */
package de.dorrovio.logic;

import de.dorrovio.registry.ModItems;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum RoadMaterials {
    /**
     * Icons are suppliers, so mod items such as asphalt are looked up only when icon() is called.
     */
    ERDE("Erde", () -> Items.DIRT, s -> s.is(Items.DIRT) || s.is(Items.COARSE_DIRT)),
    KIES("Kies", () -> Items.GRAVEL, s -> s.is(Items.GRAVEL)),
    BRETTER("Holzbretter (Brücken)", () -> Items.OAK_PLANKS, s -> s.is(ItemTags.PLANKS)),
    BRUCHSTEIN("Bruchstein", () -> Items.COBBLESTONE, s -> s.is(Items.COBBLESTONE)),
    STEINZIEGEL("Steinziegel (Bordstein)", () -> Items.STONE_BRICKS, s -> s.is(Items.STONE_BRICKS)),
    ASPHALT("Asphalt", () -> ModItems.ASPHALT.get(), s -> s.is(ModItems.ASPHALT.get())),
    GLATTER_STEIN("Glatter Stein (Gehweg)", () -> Items.SMOOTH_STONE, s -> s.is(Items.SMOOTH_STONE)),
    LATERNE("Straßenlaterne", () -> ModItems.STRASSENLATERNE.get(), s -> s.is(ModItems.STRASSENLATERNE.get())),
    PRACHTLATERNE("Prachtlaterne", () -> ModItems.PRACHTLATERNE.get(), s -> s.is(ModItems.PRACHTLATERNE.get())),
    SETZLING("Setzling (Alleebaum)", () -> Items.OAK_SAPLING, s -> s.is(ItemTags.SAPLINGS));

    public final String display;
    private final Supplier<Item> icon;
    private final Predicate<ItemStack> matcher;

    RoadMaterials(String display, Supplier<Item> icon, Predicate<ItemStack> matcher) {
        this.display = display;
        this.icon = icon;
        this.matcher = matcher;
    }

    public Item icon() { return icon.get(); }

    /**
     * Empty stacks never match, whatever the predicate would say.
     */
    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && matcher.test(stack);
    }

    public int count(Container inv) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (matches(inv.getItem(i))) n += inv.getItem(i).getCount();
        return n;
    }

    /**
     * Removes exactly one item from the first matching slot and returns it; the copy is taken
     * before shrinking so it keeps the item type. Returns ItemStack.EMPTY when nothing matches.
     */
    public ItemStack take(Container inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (matches(s)) {
                ItemStack one = s.copyWithCount(1);
                s.shrink(1);
                inv.setChanged();
                return one;
            }
        }
        return ItemStack.EMPTY;
    }
}
