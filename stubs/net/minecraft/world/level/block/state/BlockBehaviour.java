package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for the game's block behaviour settings. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /**
     * These fields are public here for reading back; the game does not expose them this way.
     */
    public static class Properties {
        public float destroyTime, explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = state -> 0;
        public MapColor mapColor = MapColor.NONE;
        public boolean air;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties sound(SoundType value) { soundType = value; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> value) { lightEmission = value; return this; }
        public Properties mapColor(MapColor value) { mapColor = value; return this; }
        public Properties air() { air = true; return this; }
    }
}
