package net.minecraft.world.level.material;

/** Stand-in for the game's map colours of the blocks in the stand-in world. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor NETHER = new MapColor(0x700200);
    public final int col;

    private MapColor(int col) { this.col = col; }
}
