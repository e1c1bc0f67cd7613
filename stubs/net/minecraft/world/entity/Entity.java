package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's entity: a position, a look rotation and a level. */
public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    protected Vec3 position = Vec3.ZERO;
    protected float yRot, xRot;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Vec3 position() { return position; }
    public void setPos(Vec3 pos) { position = pos; }
    public void setRot(float yaw, float pitch) { yRot = yaw; xRot = Math.max(-90F, Math.min(90F, pitch)); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getEyeHeight() { return 1.62F; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    /** The game's view vector: yaw 0 looks to +Z, yaw 90 to -X, pitch 90 straight down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
