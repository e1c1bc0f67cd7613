package net.minecraft.world;

/** Stand-in for the game's use results. */
public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
