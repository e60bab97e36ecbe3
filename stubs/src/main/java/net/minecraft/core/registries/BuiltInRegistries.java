// Stand-in for Minecraft's BuiltInRegistries: the global registries, filled by the vanilla classes and by registration events.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, id("air"));
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, id("air"));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, id("pig"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB, null);

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }

    /** The registry with the given key, for the registration events. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // Only these five registries are searched, so any other key throws; the game's
        // BuiltInRegistries holds many more, such as particle types.
        for (Registry<?> r : new Registry<?>[] {BLOCK, ITEM, ENTITY_TYPE, BLOCK_ENTITY_TYPE, CREATIVE_MODE_TAB})
            if (r.key() == key) return (Registry<T>) r;
        throw new IllegalArgumentException("Unbekannte Registry " + key);
    }
}
