package net.minecraft.core;

/** Stand-in for the game's registry lookup handed to saved data; the mod reads nothing from it. */
public interface HolderLookup {
    interface Provider {}
}
