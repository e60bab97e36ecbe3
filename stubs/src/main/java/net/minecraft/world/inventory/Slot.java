// Stand-in for Minecraft's Slot: one slot of a container as shown in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    /** Position in the menu's slot list; set by the menu. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() { container.setChanged(); }

    /** Whether the stack may be put here by a click: a plain slot takes anything (canPlaceItem is for automation). */
    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(Player player) { return true; }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    /** Takes up to n items out. */
    public ItemStack remove(int n) { return container.removeItem(slot, n); }

    /** Called after a player took stack out of this slot. */
    public void onTake(Player player, ItemStack stack) { setChanged(); }

    /** Puts as much of stack in as fits and returns the rest. */
    public ItemStack safeInsert(ItemStack stack, int n) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack in = getItem();
        int move = Math.min(Math.min(n, stack.getCount()), getMaxStackSize(stack) - in.getCount());
        if (move <= 0) return stack;
        if (in.isEmpty()) set(stack.split(move));
        else if (ItemStack.isSameItemSameComponents(in, stack)) {
            stack.shrink(move);
            in.grow(move);
            set(in);
        }
        return stack;
    }

    @Override
    public String toString() { return "Slot[" + index + " = " + container.getClass().getSimpleName() + "#" + slot + ": " + getItem() + "]"; }
}
