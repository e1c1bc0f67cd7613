package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for FML's config record: a spec bound to its file in the config folder. */
public final class ModConfig {
    public enum Type { CLIENT }

    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public String getModId() { return modId; }

    /** Reads the file into the spec's values; an absent file is written with the defaults. */
    public void load(Path configDir) throws IOException { spec.load(configDir.resolve(fileName)); }
}
