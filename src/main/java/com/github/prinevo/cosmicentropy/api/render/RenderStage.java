package com.github.prinevo.cosmicentropy.api.render;

/// Ordered points in Minecraft's level frame. A pass is opened at its stage's entry point.
public enum RenderStage {
    /// Start of the level frame before sky, terrain, translucency, particles, weather, or skybox edits.
    BEFORE_SKY,
    /// Immediately after Minecraft's world fog and the built-in sky draw.
    AFTER_SKY,
    /// Before Minecraft's opaque terrain pass.
    BEFORE_TERRAIN,
    /// After terrain, before entities and translucency.
    AFTER_OPAQUE_TERRAIN,
    /// After Minecraft's translucent terrain pass, before delayed entities and particles.
    AFTER_TRANSLUCENT,
    /**
     * Declaration order is the frame order described above, so a new stage must be inserted at its
     * place rather than appended.
     */
    BEFORE_ENTITIES,
    AFTER_ENTITIES,
    BEFORE_PARTICLES,
    AFTER_PARTICLES,
    BEFORE_WEATHER,
    AFTER_WEATHER,
    PRE_COMPOSITE,
    /// Final graph output before Minecraft's transient UI.
    FINAL
}
