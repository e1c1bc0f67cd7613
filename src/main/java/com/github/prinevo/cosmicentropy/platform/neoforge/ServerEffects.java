/*
 * Holds the server's record of active effects in each dimension and mirrors every change to
 * clients. spawn and spawnAt give each effect a new id from one counter, store it in an
 * insertion-ordered map capped at 128 entries per dimension, and broadcast it. remove, clear and
 * sky broadcast the matching packet. Login, dimension change and respawn only queue the player. On
 * the next server tick, expired effects are pruned first, then each queued player gets the sky
 * state and every remaining effect of their current level. tick also advances WildEntropyDirector,
 * and stop resets all state.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ServerEffects
{
    /**
     * Insertion order makes the first key the oldest effect, which the 128-entry cap evicts.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<Long, EffectSpec>> ACTIVE = new HashMap<>();
    private static final Set<UUID> SYNC = new HashSet<>();
    /**
     * One counter for all dimensions, so ids are unique server-wide. The pre-increment makes the
     * first id 1, and stop resets it.
     */
    private static long sequence;

    /**
     * Defaults intensity, speed and distortion to 1.
     */
    public static EffectSpec spawn(ServerLevel level, EffectKind kind, Vec3 position, Vec3 axis, int ticks, long seed, float radius)
    { return spawn(level, kind, position, axis, ticks, seed, radius, 1.0F, 1.0F, 1.0F); }

    public static EffectSpec spawn(ServerLevel level, EffectKind kind, Vec3 position, Vec3 axis, int ticks, long seed,
                                   float radius, float intensity, float speed, float distortion)
    { return spawnAt(level, kind, position, axis, level.getGameTime(), ticks, seed, radius, intensity, speed, distortion); }

    /**
     * startTick is taken as given, so it may lie ahead of the current game time. The axis
     * components are narrowed to float to match EffectSpec.
     */
    public static EffectSpec spawnAt(ServerLevel level, EffectKind kind, Vec3 position, Vec3 axis, long startTick,
                                     int ticks, long seed, float radius, float intensity, float speed, float distortion)
    {
        EffectSpec e = new EffectSpec(++sequence, kind, position.x, position.y, position.z,
            (float) axis.x, (float) axis.y, (float) axis.z,
            startTick, ticks, seed, radius, intensity, speed, distortion);
        LinkedHashMap<Long, EffectSpec> active = ACTIVE.computeIfAbsent(level.dimension(), key -> new LinkedHashMap<>());
        // With 128 effects stored, the next spawn drops the earliest-inserted one and tells
        // clients to remove it before the new effect is sent, so the map never exceeds 128.
        if (active.size() >= 128)
        {
            Long oldest = active.keySet().iterator().next();
            active.remove(oldest);
            PacketDistributor.sendToPlayersInDimension(level, new Network.RemoveEffectPacket(level.dimension().location(), oldest));
        }
        active.put(e.id(), e);
        PacketDistributor.sendToPlayersInDimension(level, new Network.EffectPacket(level.dimension().location(), e));
        return e;
    }

    public static void remove(ServerLevel level, long id)
    {
        LinkedHashMap<Long, EffectSpec> active = ACTIVE.get(level.dimension());
        // A packet goes out only when something was actually removed, so an unknown id or
        // dimension sends nothing.
        if (active != null && active.remove(id) != null)
            PacketDistributor.sendToPlayersInDimension(level, new Network.RemoveEffectPacket(level.dimension().location(), id));
    }

    public static void sky(ServerLevel level, boolean enabled, long seed)
    {
        // Saved through EnvironmentData, with setDirty marking it for persistence, so tick can
        // replay the stored state to players who join later.
        EnvironmentData data = EnvironmentData.get(level);
        data.enabled = enabled;
        data.seed = seed;
        data.setDirty();
        PacketDistributor.sendToPlayersInDimension(level, new Network.SkyPacket(level.dimension().location(), enabled, seed));
    }

    public static void clear(ServerLevel level)
    {
        // Drops the whole dimension map at once; clients get one ClearPacket instead of a removal
        // per effect.
        ACTIVE.remove(level.dimension());
        PacketDistributor.sendToPlayersInDimension(level, new Network.ClearPacket(level.dimension().location()));
    }

    /**
     * Only server-side players are queued. A set means a login and a respawn in the same tick
     * still produce a single sync.
     */
    private static void queue(PlayerEvent event)
    { if (event.getEntity() instanceof ServerPlayer player) SYNC.add(player.getUUID()); }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) { queue(event); }
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { queue(event); }
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) { queue(event); }

    public static void tick(ServerTickEvent.Post event)
    {
        MinecraftServer server = event.getServer();
        // Pruning comes before the sync loop so queued players never receive effects that have
        // already expired. No removal packet is sent for pruned effects.
        for (var entry : ACTIVE.entrySet())
        {
            ServerLevel level = server.getLevel(entry.getKey());
            // When the level is not available its effects are emptied, but the dimension key stays
            // in ACTIVE.
            if (level == null) { entry.getValue().clear(); }
            else entry.getValue().values().removeIf(e -> e.expired(level.getGameTime()));
        }
        for (UUID id : SYNC)
        {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The player may have left between queueing and this tick. Such entries are skipped
            // and then dropped by the clear below, never retried.
            if (player == null) continue;
            ServerLevel level = player.serverLevel();
            EnvironmentData data = EnvironmentData.get(level);
            PacketDistributor.sendToPlayer(player, new Network.SkyPacket(level.dimension().location(), data.enabled, data.seed));
            LinkedHashMap<Long, EffectSpec> active = ACTIVE.get(level.dimension());
            if (active != null) for (EffectSpec effect : active.values())
                PacketDistributor.sendToPlayer(player, new Network.EffectPacket(level.dimension().location(), effect));
        }
        // Cleared after the loop rather than during it, because removing from a HashSet while
        // iterating it would throw.
        SYNC.clear();
        WildEntropyDirector.tick(server);
    }

    public static void stop(ServerStoppedEvent event)
    {
        WildEntropyDirector.serverStopped();
        ACTIVE.clear(); SYNC.clear(); sequence = 0L;
    }

    private ServerEffects() { }
}
