package net.minecraft.world.level.chunk.status;

/** Stand-in for the game's chunk generation status; the client only has full chunks. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
