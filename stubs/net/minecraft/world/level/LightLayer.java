package net.minecraft.world.level;

/** Stand-in for the game's two light layers. */
public enum LightLayer { SKY, BLOCK }
