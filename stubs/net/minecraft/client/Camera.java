package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's camera: it sits at the player's eyes. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 value) { position = value; }
}
