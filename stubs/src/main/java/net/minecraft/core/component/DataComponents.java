// Stand-in for Minecraft's DataComponents: the item component types Dorrovio and the item stand-ins use.
package net.minecraft.core.component;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    private DataComponents() {}

    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", new DataComponentType.Serializer<>() {
        public CompoundTag save(CustomData v, HolderLookup.Provider r) { return v.copyTag(); }

        public CustomData load(Tag t, HolderLookup.Provider r) { return CustomData.of((CompoundTag) t); }
    });
    /** Saved as its plain text; styles are not kept. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", new DataComponentType.Serializer<>() {
        public StringTag save(Component v, HolderLookup.Provider r) { return StringTag.valueOf(v.getString()); }

        public Component load(Tag t, HolderLookup.Provider r) { return Component.literal(t.getAsString()); }
    });
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", new DataComponentType.Serializer<>() {
        public Tag save(ItemContainerContents v, HolderLookup.Provider r) { return v.toTag(r); }

        public ItemContainerContents load(Tag t, HolderLookup.Provider r) {
            return ItemContainerContents.fromTag(t, r);
        }
    });
    public static final DataComponentType<FoodProperties> FOOD = register("food", new DataComponentType.Serializer<>() {
        public CompoundTag save(FoodProperties v, HolderLookup.Provider r) {
            CompoundTag t = new CompoundTag();
            t.putInt("nutrition", v.nutrition());
            t.putFloat("saturation", v.saturation());
            if (v.canAlwaysEat()) t.putBoolean("can_always_eat", true);
            return t;
        }

        public FoodProperties load(Tag t, HolderLookup.Provider r) {
            CompoundTag c = (CompoundTag) t;
            return new FoodProperties(c.getInt("nutrition"), c.getFloat("saturation"), c.getBoolean("can_always_eat"));
        }
    });
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", new DataComponentType.Serializer<>() {
        public IntTag save(Integer v, HolderLookup.Provider r) { return IntTag.valueOf(v); }

        // Any stored integer is read back here, unlike Minecraft, whose codec for this component
        // only accepts 1 to 99.
        public Integer load(Tag t, HolderLookup.Provider r) { return ((NumericTag) t).getAsInt(); }
    });
    public static final DataComponentType<Rarity> RARITY = register("rarity", new DataComponentType.Serializer<>() {
        public StringTag save(Rarity v, HolderLookup.Provider r) { return StringTag.valueOf(v.name().toLowerCase(Locale.ROOT)); }

        public Rarity load(Tag t, HolderLookup.Provider r) {
            return Rarity.valueOf(t.getAsString().toUpperCase(Locale.ROOT));
        }
    });

    /** The component type saved under this id, or null. */
    @Nullable
    public static DataComponentType<?> byId(ResourceLocation id) { return BY_ID.get(id); }

    private static <T> DataComponentType<T> register(String name, DataComponentType.Serializer<T> serializer) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        DataComponentType<T> type = new DataComponentType<>(id, serializer);
        BY_ID.put(id, type);
        return type;
    }
}
