package net.minecraft.client;

/** Stand-in for the game's frame timing: the fraction of a tick between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
