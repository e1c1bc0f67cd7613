package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for the game's block state; the stand-in blocks have one state each, all full cubes. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.properties().air; }
    /**
     * Any block other than air counts as solid here, unlike the game, which checks the block's
     * occlusion shape.
     */
    public boolean isSolidRender(Level level, BlockPos pos) { return !isAir(); }
    public FluidState getFluidState() { return FluidState.EMPTY; }
    public MapColor getMapColor(Level level, BlockPos pos) { return block.properties().mapColor; }
    public int getLightEmission(Level level, BlockPos pos) { return block.properties().lightEmission.applyAsInt(this); }
}
