package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the client's loaded translations (filled from assets/<namespace>/lang/en_us.json). */
public final class Language {
    public static final Map<String, String> ENTRIES = new HashMap<>();

    private Language() {}

    public static String getOrDefault(String key) { return ENTRIES.getOrDefault(key, key); }
}
