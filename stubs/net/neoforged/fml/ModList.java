package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for FML's list of loaded mods; the launcher adds each mod it loads. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    public final Set<String> ids = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String id) { return ids.contains(id); }
}
