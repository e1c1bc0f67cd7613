/*
 * Per-dimension saved state for the chaos environment: an on/off flag and a seed, kept in the
 * level's data storage under cosmicentropy_environment.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class EnvironmentData extends SavedData {
    public boolean enabled;
    public long seed;

    public static EnvironmentData get(ServerLevel level) {
        // Returns the cached instance if there is one, otherwise loads it from disk through load,
        // otherwise builds a new one that is disabled with seed 0.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(EnvironmentData::new, EnvironmentData::load),
                "cosmicentropy_environment");
    }

    private static EnvironmentData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new EnvironmentData();
        // Missing keys read as false and 0, so an absent or partial tag gives the same state as a
        // new instance.
        data.enabled = tag.getBoolean("Enabled");
        data.seed = tag.getLong("Seed");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Enabled", enabled);
        tag.putLong("Seed", seed);
        return tag;
    }
}
