// Stand-in for Minecraft's ItemContainerContents: the immutable slot contents stored on a container item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** Slot by slot, trailing empty slots cut off; the stacks are private copies. */
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> copy = new ArrayList<>(last + 1);
        for (int i = 0; i <= last; i++) copy.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(copy));
    }

    /** Fills target slot by slot with copies; slots beyond the stored ones become empty. */
    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    /** Copies of the non-empty stacks, in slot order. */
    public Iterable<ItemStack> nonEmptyItems() { return nonEmptyStream().toList(); }

    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }

    /** A list of {slot, item} entries for the non-empty slots. */
    public ListTag toTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag e = new CompoundTag();
            e.putInt("slot", i);
            e.put("item", items.get(i).save(registries));
            list.add(e);
        }
        return list;
    }

    /**
     * Minecraft saves this component through codecs that use the same slot and item fields and the
     * slot range 0 to 255, not through tag methods like these.
     */
    public static ItemContainerContents fromTag(Tag tag, HolderLookup.Provider registries) {
        List<ItemStack> slots = new ArrayList<>();
        for (Tag t : (ListTag) tag) {
            CompoundTag e = (CompoundTag) t;
            int slot = e.getInt("slot");
            if (slot < 0 || slot >= 256) continue;
            while (slots.size() <= slot) slots.add(ItemStack.EMPTY);
            slots.set(slot, ItemStack.parseOptional(registries, e.getCompound("item")));
        }
        return fromItems(slots);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (ItemStack s : items) h = 31 * h + (s.isEmpty() ? 0 : s.getItem().hashCode() * 31 + s.getCount());
        return h;
    }

    @Override
    public String toString() { return items.toString(); }
}
