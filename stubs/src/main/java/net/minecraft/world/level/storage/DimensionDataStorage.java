// Stand-in for Minecraft's DimensionDataStorage: loads saved data from <world>/data/<name>.dat and writes it back.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            Path file = folder.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    // The factory's type is ignored, so no data fixing runs, and a failed read
                    // throws, where Minecraft logs it and builds new data.
                    d = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), registries);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                d = factory.constructor().get();
            }
            cache.put(name, d);
        }
        return (T) d;
    }

    /** Writes every loaded piece of saved data. */
    public void save() {
        try {
            Files.createDirectories(folder);
            // Every cached entry is written, even when it is not dirty, whereas Minecraft skips
            // data whose dirty flag is clear.
            for (Map.Entry<String, SavedData> e : cache.entrySet()) {
                CompoundTag root = new CompoundTag();
                root.put("data", e.getValue().save(new CompoundTag(), registries));
                NbtIo.writeCompressed(root, folder.resolve(e.getKey() + ".dat"));
                e.getValue().setDirty(false);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
