package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Stand-in for the game's per-level saved data folder: loads "<name>.dat" on first use, saves dirty data. */
public class DimensionDataStorage {
    /**
     * An empty lookup is passed to every load and save, where the game passes the level's own
     * registries.
     */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            Path file = folder.resolve(key + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                return factory.deserializer().apply(CompoundTag.read(in), REGISTRIES);
            } catch (IOException e) {
                // A read failure is thrown here, whereas the game logs it and builds a new
                // instance.
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() throws IOException {
        for (var entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            Files.createDirectories(folder);
            // The file is written without gzip compression, unlike the game's saved data files,
            // which are compressed.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(folder.resolve(entry.getKey() + ".dat")))) {
                entry.getValue().save(new CompoundTag(), REGISTRIES).write(out);
            }
            entry.getValue().setDirty(false);
        }
    }
}
