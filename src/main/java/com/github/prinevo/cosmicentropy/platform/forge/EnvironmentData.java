/*
 * Stores a per-dimension enabled flag and seed for the chaos environment as saved data under the
 * name "cosmicentropy_environment". get loads the existing entry from the level's data storage or
 * creates one, load reads the "Enabled" and "Seed" tags, and the save method writes the same keys
 * back.
 */
package com.github.prinevo.cosmicentropy.platform.forge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-dimension saved state of the chaos environment: enabled flag and seed. */
public final class EnvironmentData extends SavedData {
    public boolean enabled; public long seed;
    public static EnvironmentData get(ServerLevel level) {
        // A new entry starts disabled with seed 0, the Java field defaults.
        return level.m_8895_().m_164861_(EnvironmentData::load,
                EnvironmentData::new, "cosmicentropy_environment");
    }
    /**
     * Missing tags read as false and 0, the same as a fresh entry.
     */
    private static EnvironmentData load(CompoundTag tag) {
        EnvironmentData data = new EnvironmentData();
        data.enabled = tag.m_128471_("Enabled");
        data.seed = tag.m_128454_("Seed");
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Enabled", enabled); tag.m_128356_("Seed", seed); return tag;
    }
}
