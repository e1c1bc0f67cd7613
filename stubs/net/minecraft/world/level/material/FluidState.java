package net.minecraft.world.level.material;

/** Stand-in for the game's fluid state; no block of the stand-in world holds a fluid. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }
}
