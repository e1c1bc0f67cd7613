package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Stand-in for the client's copy of a level: the blocks the server sent, and the chunks loaded
 * around the player. Block entities live only in loaded chunks, as in the game.
 */
public class ClientLevel extends Level {
    private final Set<ChunkPos> loaded = new HashSet<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public ClientChunkCache getChunkSource() { return chunkSource; }
    public Set<ChunkPos> loadedChunks() { return loaded; }

    /**
     * The height is not checked here, unlike the game, where a position outside the build height
     * never counts as loaded.
     */
    @Override public boolean isLoaded(BlockPos pos) { return loaded.contains(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4)); }

    public void loadChunk(ChunkPos pos) {
        if (!loaded.add(pos)) return;
        placed.forEach((p, state) -> { if (p.getX() >> 4 == pos.x && p.getZ() >> 4 == pos.z) addBlockEntity(p, state); });
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, new LevelChunk(this, pos)));
    }

    public void unloadChunk(ChunkPos pos) {
        if (!loaded.remove(pos)) return;
        for (BlockPos p : new ArrayList<>(blockEntities.keySet())) {
            if (p.getX() >> 4 != pos.x || p.getZ() >> 4 != pos.z) continue;
            BlockEntity entity = blockEntities.remove(p);
            entity.onChunkUnloaded();
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(this, new LevelChunk(this, pos)));
    }
}
