package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Stand-in for the game's loaded chunk: a view of its level's blocks, section by section. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, getPos().x, index + level.getMinSection(), getPos().z);
    }
}
