package net.minecraft.world.entity.player;

/** Stand-in for the game's player abilities; instabuild is creative mode's. */
public class Abilities {
    public boolean instabuild;
}
