// Stand-in for Minecraft's ItemStack: an item, a count and the stack's own components over the item's defaults.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** The empty stack. It has no item of its own, so it exists before Items does. */
    public static final ItemStack EMPTY = new ItemStack(null, 0, new LinkedHashMap<>());
    /** Marks a default component the stack has removed. */
    private static final Object REMOVED = new Object();

    @Nullable
    private final Item item;
    private int count;
    /** Differences from the item's default components: a value, or REMOVED. */
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item.asItem(), count, new LinkedHashMap<>()); }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(patch));
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return tag.contains(getItem()); }

    // --- components ---

    private DataComponentMap defaults() { return item == null ? DataComponentMap.EMPTY : item.components(); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) {
            Object v = patch.get(type);
            return v == REMOVED ? null : (T) v;
        }
        return defaults().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component on this stack (null removes it) and returns the previous value. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        if (this == EMPTY) return old;
        Object def = defaults().get(type);
        if (value == null) {
            if (def != null) patch.put(type, REMOVED);
            else patch.remove(type);
        } else if (value.equals(def)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return old;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        set((DataComponentType<Object>) type, null);
        return old;
    }

    private static boolean sameComponents(ItemStack a, ItemStack b) {
        Set<DataComponentType<?>> keys = new HashSet<>(a.patch.keySet());
        keys.addAll(b.patch.keySet());
        for (DataComponentType<?> k : keys) if (!Objects.equals(a.get(k), b.get(k))) return false;
        return true;
    }

    // --- stacking ---

    public int getMaxStackSize() { return isEmpty() ? 64 : getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || sameComponents(a, b);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // --- names ---

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    // --- NBT ---

    /** {id, count, components}; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /** Writes this stack into the given compound (other keys in it are kept) and returns it. */
    public Tag save(HolderLookup.Provider registries, Tag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) into;
        tag.putString("id", getItem().getId().toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            DataComponentType<?> type = e.getKey();
            if (type.isTransient()) continue;
            if (e.getValue() == REMOVED) comps.put("!" + type.id(), new CompoundTag());
            else comps.put(type.id().toString(), saveValue(type, e.getValue(), registries));
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag saveValue(DataComponentType<T> type, Object value, HolderLookup.Provider registries) {
        return type.save((T) value, registries);
    }

    /** The stack saved in tag, or EMPTY when the tag holds none or an unknown item. */
    @SuppressWarnings("unchecked")
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty() || !tag.contains("id")) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null || !BuiltInRegistries.ITEM.containsKey(id) ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return EMPTY;
        // Any stored count is taken as it is, while Minecraft's codec accepts only 1 to 99 and
        // otherwise yields EMPTY.
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<Object> type = typeId == null ? null : (DataComponentType<Object>) DataComponents.byId(typeId);
            // An unknown or unparsable component id is skipped and the rest still load, while in
            // Minecraft it fails the whole stack, so parseOptional returns EMPTY.
            if (type == null) continue;
            stack.set(type, removed ? null : type.load(comps.get(key), registries));
        }
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
