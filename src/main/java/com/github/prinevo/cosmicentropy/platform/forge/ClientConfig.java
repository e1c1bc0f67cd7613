/*
 * Declares the client rendering options as a Forge config spec, built once in a static initializer
 * that binds each option to a public constant. Callers read the live values through these handles,
 * and SPEC is what gets registered with Forge.
 */
package com.github.prinevo.cosmicentropy.platform.forge;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ClientConfig {
  public static final ForgeConfigSpec SPEC;
  public static final ForgeConfigSpec.BooleanValue ENABLED, SSBO;
  public static final ForgeConfigSpec.IntValue QUALITY, LIMIT, DISTANCE, WORLD_SECTIONS,
      WORLD_BUDGET, FRAMEWORK_TARGET_BUDGET;
  public static final ForgeConfigSpec.DoubleValue BLOOM, DISTORTION;

  static {
    ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
    ENABLED = b.comment("Enable Cosmic Entropy rendering.").define("enabled", true);
    // Valid range is 0 to 2, default 1 (balanced). The builder rejects or corrects values outside
    // this range.
    QUALITY = b.comment("0 = low (12 cloud / 16 volume steps); 1 = balanced; 2 = high.")
        .defineInRange("quality", 1, 0, 2);
    SSBO = b.comment("Use SSBOs on OpenGL 4.3+. False forces the OpenGL 3.2 UBO path.")
        .define("preferSsbo", true);
    BLOOM = b.comment("Selective effect bloom. Zero skips all four bloom passes.")
        .defineInRange("bloom", 0.8D, 0.0D, 2.0D);
    DISTORTION = b.comment("Shared depth-guarded refraction. Zero disables refraction.")
        .defineInRange("distortion", 1.0D, 0.0D, 1.0D);
    LIMIT = b.comment("Nearest visible effects retained when the budget is exceeded.")
        .defineInRange("effectLimit", 96, 8, 128);
    // Has no comment, unlike its neighbours. It allows 32 to 512, default 256.
    DISTANCE = b.defineInRange("effectDistance", 256, 32, 512);
    WORLD_SECTIONS = b.comment("Maximum 16-cubed world sections sampled per client tick. No chunk loads are requested.")
        .defineInRange("worldSectionsPerTick", 3, 1, 12);
    WORLD_BUDGET = b.comment("Snapshot time budget in milliseconds. A single section can exceed this budget.")
        .defineInRange("worldSnapshotBudgetMs", 2, 1, 8);
    FRAMEWORK_TARGET_BUDGET = b.comment("Maximum estimated consumer target MiB, including history; excludes meshes, textures, buffers and driver overhead.")
        .defineInRange("frameworkTargetBudgetMiB", 512, 64, 4096);
    // Built after every define call so that the spec contains all the values declared above it.
    SPEC = b.build();
  }
  private ClientConfig() {}
}
