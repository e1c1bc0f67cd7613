package net.minecraft;

/** Stand-in for the game's text colours that the mod uses. */
public enum ChatFormatting { GRAY, LIGHT_PURPLE }
