// Stand-in for Minecraft's Container: numbered item slots (chests, barrels, inventories, menus' storage).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    /** The live stack in a slot (EMPTY if none). */
    ItemStack getItem(int slot);

    /** Takes up to n items out of a slot. */
    ItemStack removeItem(int slot, int n);

    /** Takes the whole slot without marking the container changed. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() { return 64; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    void setChanged();

    boolean stillValid(Player player);

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    /** Whether automation (a hopper) may take the stack out of a slot into target. */
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }

    void clearContent();

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }
}
