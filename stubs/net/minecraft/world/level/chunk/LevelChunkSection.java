package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's 16-cubed chunk section, read from its level. */
public class LevelChunkSection {
    private final Level level;
    private final int sx, sy, sz;

    public LevelChunkSection(Level level, int sx, int sy, int sz) {
        this.level = level;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    public BlockState getBlockState(int x, int y, int z) { return level.getBlockState(new BlockPos(sx * 16 + x, sy * 16 + y, sz * 16 + z)); }

    /** Biomes are stored per 4-cubed cell; this world has one biome per dimension. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return Holder.direct(level.biome()); }
}
