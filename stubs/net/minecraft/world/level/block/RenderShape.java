package net.minecraft.world.level.block;

/** Stand-in for the game's block render shapes. */
public enum RenderShape { INVISIBLE, MODEL }
