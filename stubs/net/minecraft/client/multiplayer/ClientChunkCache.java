package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Stand-in for the client's chunk cache: only chunks loaded around the player are there. */
public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) { this.level = level; }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        return level.loadedChunks().contains(pos) ? new LevelChunk(level, pos) : null;
    }
}
