/*
 * Declares the client settings with a NeoForge ModConfigSpec builder inside a static initializer.
 * Each public handle exposes the current value of one entry. SPEC is built only after every
 * define, so it includes all of them.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED, SSBO;
    public static final ModConfigSpec.IntValue QUALITY, LIMIT, DISTANCE, WORLD_SECTIONS, WORLD_BUDGET, FRAMEWORK_TARGET_BUDGET;
    public static final ModConfigSpec.DoubleValue BLOOM, DISTORTION;

    static {
        // Entries are added in define order, and all of them are attached to this one builder.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.comment("Enable Cosmic Entropy rendering.").define("enabled", true);
        // Allowed levels are 0 to 2, with a default of 1.
        QUALITY = b.comment("0 = low (12 cloud / 16 volume steps); 1 = balanced; 2 = high.")
            .defineInRange("quality", 1, 0, 2);
        SSBO = b.comment("Use SSBOs on OpenGL 4.3+. False forces the OpenGL 3.2 UBO path.").define("preferSsbo", true);
        // Bloom ranges 0 to 2 with a default of 0.8. Distortion ranges 0 to 1 with a default of 1.
        BLOOM = b.comment("Selective effect bloom. Zero skips all four bloom passes.").defineInRange("bloom", 0.8, 0.0, 2.0);
        DISTORTION = b.comment("Shared depth-guarded refraction. Zero disables refraction.").defineInRange("distortion", 1.0, 0.0, 1.0);
        LIMIT = b.comment("Nearest visible effects retained when the budget is exceeded.").defineInRange("effectLimit", 96, 8, 128);
        // Has no comment. The default is 256, and values are limited to 32 through 512.
        DISTANCE = b.defineInRange("effectDistance", 256, 32, 512);
        // Limited to 1–12 sections per tick with a default of 3. The snapshot budget is 1–8 ms
        // with a default of 2.
        WORLD_SECTIONS = b.comment("Maximum 16-cubed world sections sampled per client tick. No chunk loads are requested.")
            .defineInRange("worldSectionsPerTick", 3, 1, 12);
        WORLD_BUDGET = b.comment("Snapshot time budget in milliseconds. A single section can exceed this budget.")
            .defineInRange("worldSnapshotBudgetMs", 2, 1, 8);
        // Limited to 64–4096 MiB with a default of 512.
        FRAMEWORK_TARGET_BUDGET = b
            .comment("Maximum estimated consumer target MiB, including history; excludes meshes, textures, buffers and driver overhead.")
            .defineInRange("frameworkTargetBudgetMiB", 512, 64, 4096);
        SPEC = b.build();
    }

    private ClientConfig() {}
}
