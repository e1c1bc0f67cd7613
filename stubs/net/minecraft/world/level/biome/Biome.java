package net.minecraft.world.level.biome;

/** Stand-in for the game's biome; the stand-in world has one per dimension. */
public final class Biome {
    public static final Biome PLAINS = new Biome(0.8F);
    public static final Biome NETHER_WASTES = new Biome(2.0F);
    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }

    public float getBaseTemperature() { return temperature; }
}
