package com.github.prinevo.cosmicentropy.platform.forge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks at most one wild scene per dimension and ends it on the clients once its end tick is
 * reached.
 */
public final class WildEntropyDirector
{
    public static final int DURATION = 640;
    private record Session(long endTick) { }
    private static final Map<ResourceKey<Level>, Session> ACTIVE = new HashMap<>();

    public static void start(ServerLevel level, Vec3 origin, Vec3 forward, long seed)
    {
        // Any running scene is replaced without a clear packet, because the new scene packet
        // follows straight away.
        stop(level, false);
        // Example: at game time 1000 the scene starts at 1008 and the session ends at 1648.
        long start = level.m_46467_() + 8L;
        ACTIVE.put(level.m_46472_(), new Session(start + DURATION));
        Network.sendToPlayersInDimension(level, new Network.WildScenePacket(level.m_46472_().m_135782_(),
            origin.f_82479_, origin.f_82480_, origin.f_82481_, start, seed, DURATION));
    }

    public static void stop(ServerLevel level) { stop(level, true); }

    private static void stop(ServerLevel level, boolean clearPacket)
    {
        ACTIVE.remove(level.m_46472_());
        if (clearPacket) Network.sendToPlayersInDimension(level,
            new Network.WildScenePacket(level.m_46472_().m_135782_(), 0.0, 0.0, 0.0, level.m_46467_(), 0L, 0));
    }

    public static void tick(MinecraftServer server)
    {
        // Keys are collected first and removed afterwards, so the map is never changed during
        // forEach.
        ArrayList<ResourceKey<Level>> done = new ArrayList<>();
        ACTIVE.forEach((dimension, session) -> {
            ServerLevel current = server.m_129880_(dimension);
            if (current == null || current.m_46467_() >= session.endTick()) done.add(dimension);
        });
        for (ResourceKey<Level> key : done)
        {
            ServerLevel level = server.m_129880_(key);
            // An unloaded level has no players to notify, so its session is dropped silently.
            if (level != null) stop(level, true); else ACTIVE.remove(key);
        }
    }

    public static void serverStopped() { ACTIVE.clear(); }
    public static boolean active(ServerLevel level) { return ACTIVE.containsKey(level.m_46472_()); }
    private WildEntropyDirector() { }
}
