// Stand-in for Minecraft's MappedRegistry: the map behind every registry of the stand-in.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * There is no frozen state here, so entries can be registered at any time, unlike Minecraft,
     * whose registries throw once they are frozen.
     */
    public synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Doppelte Registrierung: " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultKey == null ? v : byId.get(defaultKey);
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override
    public Set<ResourceLocation> keySet() { return byId.keySet(); }

    @Override
    public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
