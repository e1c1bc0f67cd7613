/*
 * Fills one 16×16×16 block section of packed voxel data from the client level for VoxelVolume.
 * Each cell packs map color, sky light, block light, occupancy flags and biome base temperature.
 * read returns false when no level is set or the chunk is not fully loaded, and sections outside
 * build height are filled with one uniform value.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.core.VoxelVolume;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class WorldSnapshot implements VoxelVolume.Reader
{
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * One base temperature per 4×4×4 biome cell of the section, reused across calls.
     */
    private final float[] temperatures = new float[64];
    /**
     * Must be assigned before read is called, or read returns false.
     */
    public ClientLevel level;

    @Override
    public boolean read(int sx, int sy, int sz, int[] output)
    {
        if (level == null) return false;
        if (sy < level.getMinSection() || sy >= level.getMaxSection())
        {
            // Above the build height the sky light is 15 and below it 0; both use no color, no
            // flags and temperature 0.5.
            Arrays.fill(output, VoxelVolume.pack(0, sy >= level.getMaxSection() ? 15 : 0, 0, 0, 0.5F));
            return true;
        }
        // The false argument asks only for an already-loaded FULL chunk, so a missing chunk yields
        // false and is not loaded here.
        LevelChunk chunk = level.getChunkSource().getChunk(sx, sz, ChunkStatus.FULL, false);
        if (chunk == null) return false;
        LevelChunkSection section = chunk.getSection(level.getSectionIndexFromSectionY(sy));
        // Biomes are sampled once per 4-block cell instead of once per block.
        for (int z = 0; z < 4; ++z)
            for (int y = 0; y < 4; ++y)
                for (int x = 0; x < 4; ++x)
                    temperatures[x + 4 * (y + 4 * z)] = section.getNoiseBiome(x, y, z).value().getBaseTemperature();
        for (int z = 0; z < 16; ++z)
            for (int y = 0; y < 16; ++y)
                for (int x = 0; x < 16; ++x)
                {
                    // The mutable position is reused for every block; the level-aware queries
                    // below need world coordinates, not section-local ones.
                    pos.set(sx * 16 + x, sy * 16 + y, sz * 16 + z);
                    BlockState state = section.getBlockState(x, y, z);
                    // occupancy flags: SOLID or PARTIAL for non-air blocks, FLUID for fluids
                    int flags = (state.isAir() ? 0 : (state.isSolidRender(level, pos)
                        ? VoxelVolume.SOLID : VoxelVolume.PARTIAL))
                        | (state.getFluidState().isEmpty() ? 0 : VoxelVolume.FLUID);
                    int color = state.isAir() ? 0 : state.getMapColor(level, pos).col;
                    // Takes the larger of stored block light and the block's own emission, so a
                    // light source reports at least its own level.
                    int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission(level, pos));
                    int sky = level.getBrightness(LightLayer.SKY, pos);
                    // Cells go into output at x + 16*(y + 16*z), so output needs 4096 entries. For
                    // x=1, y=2, z=3 that is 1 + 16*(2 + 48) = 801, and the temperature comes from
                    // biome cell (0, 0, 0).
                    output[x + 16 * (y + 16 * z)] = VoxelVolume.pack(color, sky, block, flags,
                        temperatures[x / 4 + 4 * (y / 4 + 4 * (z / 4))]);
                }
        return true;
    }
}
