// Stand-in for Minecraft's SimpleContainer: a plain list of item slots.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public NonNullList<ItemStack> getItems() { return items; }

    @Override
    public int getContainerSize() { return size; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int n) {
        ItemStack out = ContainerHelper.removeItem(items, slot, n);
        if (!out.isEmpty()) setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given; Minecraft's SimpleContainer first cuts its count down to the
        // slot's stack limit.
        items.set(slot, stack);
        setChanged();
    }

    /** Puts a copy of stack in: first onto equal stacks, then into empty slots. Returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, rest) || !canPlaceItem(i, rest)) continue;
            int n = Math.min(rest.getCount(), getMaxStackSize(in) - in.getCount());
            if (n > 0) {
                in.grow(n);
                rest.shrink(n);
                setChanged();
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (!items.get(i).isEmpty() || !canPlaceItem(i, rest)) continue;
            items.set(i, rest.split(getMaxStackSize(rest)));
            setChanged();
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /**
     * Does nothing here; Minecraft's SimpleContainer tells its registered listeners.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    /** The non-empty slots as stacks with a "Slot" byte. */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            CompoundTag e = new CompoundTag();
            // Records each slot index; Minecraft's SimpleContainer saves bare stacks and refills
            // them by addItem on load.
            e.putByte("Slot", (byte) i);
            list.add(s.save(registries, e));
        }
        return list;
    }

    /** Replaces the contents with a list from createTag; entries without a slot are added like addItem. */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        items.clear();
        for (Tag t : list) {
            CompoundTag e = (CompoundTag) t;
            ItemStack s = ItemStack.parseOptional(registries, e);
            if (s.isEmpty()) continue;
            int slot = e.contains("Slot") ? e.getByte("Slot") & 255 : -1;
            if (slot >= 0 && slot < size && items.get(slot).isEmpty()) items.set(slot, s);
            else addItem(s);
        }
        setChanged();
    }

    @Override
    public String toString() { return items.toString(); }
}
