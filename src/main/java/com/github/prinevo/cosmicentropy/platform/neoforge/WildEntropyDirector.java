/*
 * Tracks at most one wild scene per dimension, keyed by dimension and holding its end tick. start
 * replaces any running scene and broadcasts a WildScenePacket timed a few ticks ahead. tick ends
 * sessions whose level has reached the end tick or is no longer available, broadcasting a
 * zero-duration packet when the level still exists. ServerEffects drives tick each server tick and
 * calls serverStopped on shutdown.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WildEntropyDirector
{
    /**
     * 640 ticks, counted from the delayed start tick.
     */
    public static final int DURATION = 640;
    private record Session(long endTick) { }
    private static final Map<ResourceKey<Level>, Session> ACTIVE = new HashMap<>();

    public static void start(ServerLevel level, Vec3 origin, Vec3 forward, long seed)
    {
        // No end packet here, because the new scene packet sent below replaces the old scene on
        // clients.
        stop(level, false);
        // Starts 8 ticks ahead. For example, at game time 1000 the scene starts at 1008 and ends
        // at 1648.
        long start = level.getGameTime() + 8L;
        ACTIVE.put(level.dimension(), new Session(start + DURATION));
        PacketDistributor.sendToPlayersInDimension(level, new Network.WildScenePacket(level.dimension().location(),
            origin.x, origin.y, origin.z, start, seed, DURATION));
    }

    public static void stop(ServerLevel level) { stop(level, true); }

    private static void stop(ServerLevel level, boolean clearPacket)
    {
        ACTIVE.remove(level.dimension());
        if (clearPacket) PacketDistributor.sendToPlayersInDimension(level,
            new Network.WildScenePacket(level.dimension().location(), 0.0, 0.0, 0.0, level.getGameTime(), 0L, 0));
    }

    public static void tick(MinecraftServer server)
    {
        // Expired keys are collected first and removed afterwards, because stop removes from
        // ACTIVE and changing a HashMap during forEach would throw.
        ArrayList<ResourceKey<Level>> done = new ArrayList<>();
        ACTIVE.forEach((dimension, session) -> {
            ServerLevel current = server.getLevel(dimension);
            if (current == null || current.getGameTime() >= session.endTick()) done.add(dimension);
        });
        for (ResourceKey<Level> key : done)
        {
            ServerLevel level = server.getLevel(key);
            if (level != null) stop(level, true); else ACTIVE.remove(key);
        }
    }

    public static void serverStopped() { ACTIVE.clear(); }
    public static boolean active(ServerLevel level) { return ACTIVE.containsKey(level.dimension()); }
    private WildEntropyDirector() { }
}
