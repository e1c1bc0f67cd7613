package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's block entity with NeoForge's load and unload callbacks. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.isValid(state)) throw new IllegalStateException("Invalid block entity state at " + pos);
        this.worldPosition = pos.immutable();
    }

    public void setLevel(Level level) { this.level = level; }

    public void onLoad() {}
    public void onChunkUnloaded() {}
    /**
     * Does nothing here, unlike the game, which marks the entity removed.
     */
    public void setRemoved() {}
}
