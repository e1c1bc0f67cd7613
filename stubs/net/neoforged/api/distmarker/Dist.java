package net.neoforged.api.distmarker;

/** Stand-in for the loader's side marker (the game is not rebuilt). */
public enum Dist { CLIENT, DEDICATED_SERVER }
