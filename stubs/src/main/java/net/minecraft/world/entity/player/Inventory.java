// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 hotbar), 4 armour slots (36-39) and offhand (40).
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    /** Feet, legs, chest, head. */
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    /** The selected hotbar slot, 0-8. */
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The list holding a slot, or null; indexIn gives the slot's index in it. */
    private NonNullList<ItemStack> listOf(int slot) {
        for (NonNullList<ItemStack> l : compartments) {
            if (slot < l.size()) return slot >= 0 ? l : null;
            slot -= l.size();
        }
        return null;
    }

    private static int indexIn(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < INVENTORY_SIZE + 4 ? slot - INVENTORY_SIZE : slot - INVENTORY_SIZE - 4;
    }

    @Override
    public int getContainerSize() { return INVENTORY_SIZE + 4 + 1; }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> l = listOf(slot);
        return l == null ? ItemStack.EMPTY : l.get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> l = listOf(slot);
        if (l != null) l.set(indexIn(slot), stack);
    }

    @Override
    public ItemStack removeItem(int slot, int n) {
        NonNullList<ItemStack> l = listOf(slot);
        ItemStack s = l == null ? ItemStack.EMPTY : l.get(indexIn(slot));
        if (s.isEmpty() || n <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(n);
        if (s.isEmpty()) l.set(indexIn(slot), ItemStack.EMPTY);
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> l = listOf(slot);
        return l == null ? ItemStack.EMPTY : l.set(indexIn(slot), ItemStack.EMPTY);
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() { return selected >= 0 && selected < SELECTION_SIZE ? items.get(selected) : ItemStack.EMPTY; }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Moves stack into the main slots: onto equal stacks first (selected slot, offhand, then 0-35), then into the
     * selected slot if empty, then the first free slots. The stack shrinks by what went in; what does not fit stays
     * in it. True if all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        mergeInto(items, selected, stack);
        mergeInto(offhand, 0, stack);
        for (int i = 0; i < items.size(); i++) mergeInto(items, i, stack);
        if (!stack.isEmpty() && getSelected().isEmpty() && selected >= 0 && selected < SELECTION_SIZE)
            items.set(selected, stack.split(getMaxStackSize(stack)));
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++)
            if (items.get(i).isEmpty()) items.set(i, stack.split(getMaxStackSize(stack)));
        return stack.isEmpty();
    }

    private void mergeInto(NonNullList<ItemStack> list, int i, ItemStack stack) {
        if (stack.isEmpty() || i < 0 || i >= list.size()) return;
        ItemStack in = list.get(i);
        if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack)) return;
        int n = Math.min(stack.getCount(), getMaxStackSize(in) - in.getCount());
        if (n > 0) {
            in.grow(n);
            stack.shrink(n);
        }
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack.copy(), false);
        stack.setCount(0);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> l : compartments) l.clear();
    }

    /** Appends the non-empty slots with a "Slot" byte: main 0-35, armour 100-103, offhand 150. */
    public ListTag save(ListTag list) {
        HolderLookup.Provider registries = player.level().registryAccess();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag e = new CompoundTag();
            e.putByte("Slot", (byte) (i < INVENTORY_SIZE ? i : i < INVENTORY_SIZE + 4 ? 100 + i - INVENTORY_SIZE : 150));
            list.add(s.save(registries, e));
        }
        return list;
    }

    /** Replaces the contents with a list written by save. */
    public void load(ListTag list) {
        clearContent();
        HolderLookup.Provider registries = player.level().registryAccess();
        for (Tag t : list) {
            CompoundTag e = (CompoundTag) t;
            int slot = e.getByte("Slot") & 255;
            ItemStack s = ItemStack.parseOptional(registries, e);
            if (slot < INVENTORY_SIZE) items.set(slot, s);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, s);
            else if (slot == 150) offhand.set(0, s);
        }
    }
}
