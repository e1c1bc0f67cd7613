package com.github.prinevo.cosmicentropy.platform.forge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * Server-side registry of effects per dimension. It mirrors every change to the clients in that
 * dimension and re-syncs players after login, dimension change or respawn.
 */
public final class ServerEffects
{
    /**
     * Each dimension's map keeps insertion order, so its first key is always the oldest effect
     * still live.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<Long, EffectSpec>> ACTIVE = new HashMap<>();
    private static final Set<UUID> SYNC = new HashSet<>();
    /**
     * Effect ids start at 1, are unique across all dimensions, and restart after the server stops.
     */
    private static long sequence;

    public static EffectSpec spawn(ServerLevel level, EffectKind kind, Vec3 position, Vec3 axis, int ticks, long seed, float radius)
    { return spawn(level, kind, position, axis, ticks, seed, radius, 1.0F, 1.0F, 1.0F); }

    public static EffectSpec spawn(ServerLevel level, EffectKind kind, Vec3 position, Vec3 axis, int ticks, long seed,
                                   float radius, float intensity, float speed, float distortion)
    { return spawnAt(level, kind, position, axis, level.m_46467_(), ticks, seed, radius, intensity, speed, distortion); }

    public static EffectSpec spawnAt(ServerLevel level, EffectKind kind, Vec3 position, Vec3 axis, long startTick,
                                     int ticks, long seed, float radius, float intensity, float speed, float distortion)
    {
        EffectSpec e = new EffectSpec(++sequence, kind, position.f_82479_, position.f_82480_, position.f_82481_,
            (float) axis.f_82479_, (float) axis.f_82480_, (float) axis.f_82481_,
            startTick, ticks, seed, radius, intensity, speed, distortion);
        LinkedHashMap<Long, EffectSpec> active = ACTIVE.computeIfAbsent(level.m_46472_(), key -> new LinkedHashMap<>());
        // At most 128 effects per dimension. The oldest is evicted first and clients are told to
        // drop it before the new one is added.
        if (active.size() >= 128)
        {
            Long oldest = active.keySet().iterator().next();
            active.remove(oldest);
            Network.sendToPlayersInDimension(level, new Network.RemoveEffectPacket(level.m_46472_().m_135782_(), oldest));
        }
        active.put(e.id(), e);
        Network.sendToPlayersInDimension(level, new Network.EffectPacket(level.m_46472_().m_135782_(), e));
        return e;
    }

    public static void remove(ServerLevel level, long id)
    {
        LinkedHashMap<Long, EffectSpec> active = ACTIVE.get(level.m_46472_());
        // A packet is sent only if the id was actually present.
        if (active != null && active.remove(id) != null)
            Network.sendToPlayersInDimension(level, new Network.RemoveEffectPacket(level.m_46472_().m_135782_(), id));
    }

    public static void sky(ServerLevel level, boolean enabled, long seed)
    {
        // The state is stored in the level's saved data before broadcasting, so later syncs read
        // the same values.
        EnvironmentData data = EnvironmentData.get(level);
        data.enabled = enabled;
        data.seed = seed;
        data.m_77762_();
        Network.sendToPlayersInDimension(level, new Network.SkyPacket(level.m_46472_().m_135782_(), enabled, seed));
    }

    public static void clear(ServerLevel level)
    {
        ACTIVE.remove(level.m_46472_());
        Network.sendToPlayersInDimension(level, new Network.ClearPacket(level.m_46472_().m_135782_()));
    }

    /**
     * The set dedupes several events in one tick. Sending waits until the end of the tick, so the
     * player's final level is used.
     */
    private static void queue(PlayerEvent event)
    { if (event.getEntity() instanceof ServerPlayer player) SYNC.add(player.m_20148_()); }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) { queue(event); }
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { queue(event); }
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) { queue(event); }

    public static void tick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Expired effects are dropped without a remove packet. If a dimension's level is gone, its
        // effects are emptied.
        for (var entry : ACTIVE.entrySet())
        {
            ServerLevel level = server.m_129880_(entry.getKey());
            if (level == null) { entry.getValue().clear(); }
            else entry.getValue().values().removeIf(e -> e.expired(level.m_46467_()));
        }
        // Each queued player gets the sky state first, then every live effect in their current
        // dimension. Players who have already left are skipped.
        for (UUID id : SYNC)
        {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) continue;
            ServerLevel level = player.m_284548_();
            EnvironmentData data = EnvironmentData.get(level);
            Network.sendToPlayer(player, new Network.SkyPacket(level.m_46472_().m_135782_(), data.enabled, data.seed));
            LinkedHashMap<Long, EffectSpec> active = ACTIVE.get(level.m_46472_());
            if (active != null) for (EffectSpec effect : active.values())
                Network.sendToPlayer(player, new Network.EffectPacket(level.m_46472_().m_135782_(), effect));
        }
        SYNC.clear();
        WildEntropyDirector.tick(server);
    }

    public static void stop(ServerStoppedEvent event)
    {
        WildEntropyDirector.serverStopped();
        // Resetting sequence means effect ids start again at 1 on the next server run.
        ACTIVE.clear(); SYNC.clear(); sequence = 0L;
    }

    private ServerEffects() { }
}
