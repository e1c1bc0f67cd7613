package net.minecraft.world.level.block;

/** Stand-in for the game's block sound sets. */
public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
}
