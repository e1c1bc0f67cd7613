package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for NeoForge's config spec: typed values with defaults and ranges, read from a flat
 * TOML file of "key = value" lines. A missing, unreadable or out-of-range value takes its default,
 * and the file is written back with every value when it was absent or needed a correction.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public void load(Path file) throws IOException {
        Map<String, String> raw = new HashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.strip().startsWith("#") || eq < 0) continue;
                raw.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
            }
        }
        boolean corrected = !Files.exists(file);
        for (ConfigValue<?> value : values) corrected |= !value.read(raw.get(value.path));
        if (corrected) {
            StringBuilder out = new StringBuilder();
            for (ConfigValue<?> value : values) {
                if (value.comment != null) out.append("# ").append(value.comment).append('\n');
                // Each value is written as a flat line, whereas NeoForge nests dotted paths into
                // TOML tables.
                out.append(value.path).append(" = ").append(value.value).append("\n\n");
            }
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        }
    }

    public static class ConfigValue<T> {
        final String path;
        final String comment;
        final T defaultValue;
        private final Function<String, T> parse;
        T value;

        ConfigValue(String path, String comment, T defaultValue, Function<String, T> parse) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parse = parse;
            this.value = defaultValue;
        }

        /** Returns false when the text was missing or invalid and the default was taken. */
        boolean read(String text) {
            T parsed = null;
            try { if (text != null) parsed = parse.apply(text); } catch (RuntimeException invalid) { parsed = null; }
            value = parsed == null ? defaultValue : parsed;
            return parsed != null;
        }

        /**
         * Before any load this returns the default, whereas NeoForge's get refuses until the
         * config is loaded.
         */
        public T get() { return value; }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean def) {
            super(path, comment, def, s -> s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int def, int min, int max) {
            // An out-of-range number takes the default here, whereas NeoForge clamps it to the
            // nearer bound.
            super(path, comment, def, s -> { int v = Integer.parseInt(s); return v < min || v > max ? null : v; });
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String comment, double def, double min, double max) {
            super(path, comment, def, s -> { double v = Double.parseDouble(s); return v < min || v > max ? null : v; });
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String text) { comment = text; return this; }

        public BooleanValue define(String path, boolean def) { return add(new BooleanValue(path, comment, def)); }

        public IntValue defineInRange(String path, int def, int min, int max) { return add(new IntValue(path, comment, def, min, max)); }

        public DoubleValue defineInRange(String path, double def, double min, double max) { return add(new DoubleValue(path, comment, def, min, max)); }

        private <V extends ConfigValue<?>> V add(V value) { values.add(value); comment = null; return value; }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }
}
