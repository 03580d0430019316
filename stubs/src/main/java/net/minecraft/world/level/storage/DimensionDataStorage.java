// Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by name, kept
// in <data folder>/<name>.dat with NbtIo.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The data of that name: already in use, else read from its file, else new. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    /** The data of that name already in use or read from its file, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        Path file = file(name);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            T data = factory.deserializer().apply(tag.getCompound("data"), registries);
            cache.put(name, data);
            return data;
        } catch (IOException exception) {
            // Throws here, where the game logs the failure and treats the data as absent.
            throw new UncheckedIOException("Could not read saved data " + file, exception);
        }
    }

    /** Writes every dirty data to its file. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            // No DataVersion is written, unlike the game, and reads apply no data fixing.
            tag.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(tag, file(entry.getKey()));
            } catch (IOException exception) {
                // The game logs a failed save instead of throwing, which here also stops the
                // remaining entries.
                throw new UncheckedIOException("Could not save data " + entry.getKey(), exception);
            }
            data.setDirty(false);
        }
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }
}
