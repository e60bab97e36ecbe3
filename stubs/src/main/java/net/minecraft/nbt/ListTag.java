// Stand-in for Minecraft's ListTag: an NBT list whose elements all have one tag type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    /** Type id of the elements, or {@link Tag#TAG_END} while the list is empty. */
    public int getElementType() { return type; }

    @Override public byte getId() { return TAG_LIST; }
    @Override public int size() { return items.size(); }
    @Override public Tag get(int i) { return items.get(i); }

    @Override
    public Tag set(int i, Tag tag) {
        check(tag, items.size() == 1);
        Tag old = items.set(i, tag);
        type = tag.getId();
        return old;
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag, items.isEmpty());
        items.add(i, tag);
        type = tag.getId();
    }

    @Override
    public Tag remove(int i) {
        Tag old = items.remove(i);
        if (items.isEmpty()) type = TAG_END;
        return old;
    }

    private void check(Tag tag, boolean anyTypeAllowed) {
        Objects.requireNonNull(tag, "null tag");
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("End tags cannot be list elements");
        if (!anyTypeAllowed && type != TAG_END && tag.getId() != type)
            throw new UnsupportedOperationException("Tag of type " + tag.getId() + " added to a list of type " + type);
    }

    /** The element at i if it is a compound, else a new empty compound. */
    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The element at i if it is an int array, else an empty array. */
    public int[] getIntArray(int i) {
        return i >= 0 && i < size() && get(i) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    /** The element's text (its SNBT form if it is no string), or "" out of range. */
    public String getString(int i) {
        return i >= 0 && i < size() ? get(i).getAsString() : "";
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.copy());
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag l && l.items.equals(items); }

    @Override
    public int hashCode() { return items.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) sb.append(i == 0 ? "" : ",").append(items.get(i));
        return sb.append(']').toString();
    }
}
