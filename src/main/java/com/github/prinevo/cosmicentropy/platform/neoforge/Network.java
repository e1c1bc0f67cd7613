/*
 * Declares five server-to-client payloads and routes their decoded contents to a swappable
 * Receiver. Each payload record carries a dimension plus its own fields, and each owns a TYPE and
 * a StreamCodec whose write and read orders must match field for field. register binds every type
 * under protocol version 1. Each handler moves onto the game thread with enqueueWork, then calls
 * the matching method on whatever object the static receiver field holds at that moment.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;
import com.github.prinevo.cosmicentropy.core.WorldSource;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Network {
    /**
     * Starts as a Receiver that ignores every packet, because all interface methods default to
     * no-ops. Assigning another implementation redirects every handled payload.
     */
    public static Receiver receiver = new Receiver() {};

    private static ResourceLocation id(String path) {
        // Every payload id lives in the cosmicentropy namespace; for example, effect becomes
        // cosmicentropy:effect.
        return ResourceLocation.fromNamespaceAndPath("cosmicentropy", path);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for the payloads to be accepted, so the
        // string must change whenever a codec's byte layout changes.
        var registrar = event.registrar("1");
        registrar.playToClient(EffectPacket.TYPE, EffectPacket.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.effect(payload)));
        registrar.playToClient(RemoveEffectPacket.TYPE, RemoveEffectPacket.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.removeEffect(payload)));
        registrar.playToClient(SkyPacket.TYPE, SkyPacket.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.sky(payload)));
        registrar.playToClient(ClearPacket.TYPE, ClearPacket.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.clear(payload)));
        registrar.playToClient(WildScenePacket.TYPE, WildScenePacket.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.wildScene(payload)));
    }

    /**
     * Holds one callback per payload type, plus source and removeSource, which take a dimension
     * with a WorldSource or an id rather than a packet.
     */
    public interface Receiver {
        default void effect(EffectPacket packet) {}
        default void removeEffect(RemoveEffectPacket packet) {}
        default void sky(SkyPacket packet) {}
        default void clear(ClearPacket packet) {}
        default void source(ResourceLocation dimension, WorldSource source) {}
        default void removeSource(ResourceLocation dimension, long id) {}
        default void wildScene(WildScenePacket packet) {}
    }

    public record EffectPacket(ResourceLocation dimension, EffectSpec effect) implements CustomPacketPayload {
        public static final Type<EffectPacket> TYPE = new Type<>(Network.id("effect"));
        /**
         * Wire layout is dimension, id, kind as one byte, position as three doubles, direction as
         * three floats, start tick as VarLong, duration as VarInt, then seed, radius, intensity,
         * speed and distortion. Java evaluates the reader's constructor arguments left to right,
         * which is what lets them consume the bytes in this same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EffectPacket> CODEC = StreamCodec.of((buffer, payload) -> {
            var e = payload.effect();
            buffer.writeResourceLocation(payload.dimension());
            buffer.writeLong(e.id());
            // Written with writeByte and read back with readUnsignedByte, so kind ids 0 to 255
            // round-trip; larger ids would be cut to their low byte.
            buffer.writeByte(e.kind().id);
            buffer.writeDouble(e.x());
            buffer.writeDouble(e.y());
            buffer.writeDouble(e.z());
            buffer.writeFloat(e.dx());
            buffer.writeFloat(e.dy());
            buffer.writeFloat(e.dz());
            // Variable-length encoding keeps small counts short; for example, a 600-tick duration
            // takes 2 bytes instead of 4.
            buffer.writeVarLong(e.startTick());
            buffer.writeVarInt(e.durationTicks());
            buffer.writeLong(e.seed());
            buffer.writeFloat(e.radius());
            buffer.writeFloat(e.intensity());
            buffer.writeFloat(e.speed());
            buffer.writeFloat(e.distortion());
        }, buffer -> new EffectPacket(buffer.readResourceLocation(), new EffectSpec(
                buffer.readLong(), EffectKind.fromId(buffer.readUnsignedByte()), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readVarLong(), buffer.readVarInt(), buffer.readLong(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat())));

        /**
         * Returning TYPE ties each payload to the type registered above, which is what NeoForge
         * uses to find its codec.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Names the effect to drop by the same long id that EffectPacket sent.
     */
    public record RemoveEffectPacket(ResourceLocation dimension, long id) implements CustomPacketPayload {
        public static final Type<RemoveEffectPacket> TYPE = new Type<>(Network.id("remove_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RemoveEffectPacket> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension());
            buffer.writeLong(payload.id());
        }, buffer -> new RemoveEffectPacket(buffer.readResourceLocation(), buffer.readLong()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Wire order is dimension, a boolean flag, then the 8-byte seed.
     */
    public record SkyPacket(ResourceLocation dimension, boolean enabled, long seed) implements CustomPacketPayload {
        public static final Type<SkyPacket> TYPE = new Type<>(Network.id("sky"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SkyPacket> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension());
            buffer.writeBoolean(payload.enabled());
            buffer.writeLong(payload.seed());
        }, buffer -> new SkyPacket(buffer.readResourceLocation(), buffer.readBoolean(), buffer.readLong()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Only the dimension is sent; what gets cleared is left to the receiver.
     */
    public record ClearPacket(ResourceLocation dimension) implements CustomPacketPayload {
        public static final Type<ClearPacket> TYPE = new Type<>(Network.id("clear"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearPacket> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeResourceLocation(payload.dimension()),
                buffer -> new ClearPacket(buffer.readResourceLocation()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record WildScenePacket(ResourceLocation dimension, double x, double y, double z, long startTick,
                                  long seed, int durationTicks) implements CustomPacketPayload {
        public static final Type<WildScenePacket> TYPE = new Type<>(Network.id("wild_scene"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WildScenePacket> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension());
            buffer.writeDouble(payload.x());
            buffer.writeDouble(payload.y());
            buffer.writeDouble(payload.z());
            // On the wire, startTick comes before seed and durationTicks comes last, which differs
            // from the record's component order. The reader follows the wire order, so the writer
            // and reader must change together.
            buffer.writeVarLong(payload.startTick());
            buffer.writeLong(payload.seed());
            buffer.writeVarInt(payload.durationTicks());
        }, buffer -> new WildScenePacket(buffer.readResourceLocation(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readVarLong(), buffer.readLong(), buffer.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private Network() {}
}
