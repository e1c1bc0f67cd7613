/*
 * Sends per-dimension visual effect state from server to client: effect spawns and removals, sky
 * toggles, clears and wild scene starts. Each packet is a record whose PacketCodec pairs an
 * encoder with a decoder. register() binds every record class to a fixed numeric id on CHANNEL.
 * Arriving packets are handed, on the main thread, to whatever Receiver the static receiver field
 * holds at that moment. Server code sends either to every player in a level's dimension or to one
 * player.
 */
package com.github.prinevo.cosmicentropy.platform.forge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;
import com.github.prinevo.cosmicentropy.core.WorldSource;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Network
{
    /**
     * Every callback defaults to a no-op, so an implementation overrides only the events it cares
     * about.
     */
    public interface Receiver
    {
        default void effect(EffectPacket packet) { }
        default void removeEffect(RemoveEffectPacket packet) { }
        default void sky(SkyPacket packet) { }
        default void clear(ClearPacket packet) { }
        default void source(ResourceLocation dimension, WorldSource source) { }
        default void removeSource(ResourceLocation dimension, long id) { }
        default void wildScene(WildScenePacket packet) { }
    }

    /**
     * The registered handlers read this field each time a packet arrives instead of capturing it
     * in register(), so assigning a new Receiver later still takes effect.
     */
    public static Receiver receiver = new Receiver() { };

    /**
     * The same string is both the advertised version and, through equals, the accepted one on each
     * side, so peers with a different value refuse the channel.
     */
    private static final String PROTOCOL = "1";

    private static ResourceLocation id(String path) { return new ResourceLocation("cosmicentropy", path); }

    public record EffectPacket(ResourceLocation dimension, EffectSpec effect)
    {
        /**
         * The decoder passes reads straight into the EffectSpec constructor, so the write order
         * here must match that argument order field for field. The kind travels as one byte and is
         * read back unsigned, so kind ids must stay within 0 to 255.
         */
        public static final PacketCodec<EffectPacket> CODEC = new PacketCodec<>((b, p) -> {
            EffectSpec e = p.effect();
            b.m_130085_(p.dimension()); b.writeLong(e.id()); b.writeByte(e.kind().id);
            b.writeDouble(e.x()); b.writeDouble(e.y()); b.writeDouble(e.z());
            b.writeFloat(e.dx()); b.writeFloat(e.dy()); b.writeFloat(e.dz());
            b.m_130103_(e.startTick()); b.m_130130_(e.durationTicks());
            b.writeLong(e.seed()); b.writeFloat(e.radius()); b.writeFloat(e.intensity());
            b.writeFloat(e.speed()); b.writeFloat(e.distortion());
        }, b -> new EffectPacket(b.m_130281_(), new EffectSpec(
            b.readLong(), EffectKind.fromId(b.readUnsignedByte()),
            b.readDouble(), b.readDouble(), b.readDouble(),
            b.readFloat(), b.readFloat(), b.readFloat(),
            b.m_130258_(), b.m_130242_(), b.readLong(),
            b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()
        )));
    }

    /**
     * Carries only the dimension and effect id, so the receiver must find the effect it already
     * holds under that id.
     */
    public record RemoveEffectPacket(ResourceLocation dimension, long id)
    {
        public static final PacketCodec<RemoveEffectPacket> CODEC = new PacketCodec<>((b, p) -> {
            b.m_130085_(p.dimension()); b.writeLong(p.id());
        }, b -> new RemoveEffectPacket(b.m_130281_(), b.readLong()));
    }

    /**
     * Carries the full sky state rather than a change, so sending it again is harmless, and
     * ServerEffects also uses it to bring newly synced players up to date.
     */
    public record SkyPacket(ResourceLocation dimension, boolean enabled, long seed)
    {
        public static final PacketCodec<SkyPacket> CODEC = new PacketCodec<>((b, p) -> {
            b.m_130085_(p.dimension()); b.writeBoolean(p.enabled()); b.writeLong(p.seed());
        }, b -> new SkyPacket(b.m_130281_(), b.readBoolean(), b.readLong()));
    }

    public record ClearPacket(ResourceLocation dimension)
    {
        public static final PacketCodec<ClearPacket> CODEC = new PacketCodec<>(
            (b, p) -> b.m_130085_(p.dimension()), b -> new ClearPacket(b.m_130281_()));
    }

    /**
     * WildEntropyDirector also sends this with zero position, zero seed and durationTicks 0 to end
     * a running scene.
     */
    public record WildScenePacket(ResourceLocation dimension, double x, double y, double z, long startTick, long seed, int durationTicks)
    {
        public static final PacketCodec<WildScenePacket> CODEC = new PacketCodec<>((b, p) -> {
            b.m_130085_(p.dimension()); b.writeDouble(p.x()); b.writeDouble(p.y()); b.writeDouble(p.z());
            b.m_130103_(p.startTick()); b.writeLong(p.seed()); b.m_130130_(p.durationTicks());
        }, b -> new WildScenePacket(b.m_130281_(), b.readDouble(), b.readDouble(), b.readDouble(),
            b.m_130258_(), b.readLong(), b.m_130242_()));
    }

    /**
     * Plain pair of functions, so each packet record states its wire layout next to its fields.
     */
    public record PacketCodec<T>(BiConsumer<FriendlyByteBuf, T> encoder, Function<FriendlyByteBuf, T> decoder)
    {
        public void encode(FriendlyByteBuf buffer, T packet) { encoder.accept(buffer, packet); }
        public T decode(FriendlyByteBuf buffer) { return decoder.apply(buffer); }
    }

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        id("main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    public static void register()
    {
        // These ids are the wire discriminators; both sides must register the same class under the
        // same number, or packets decode as the wrong type.
        register(0, EffectPacket.class, EffectPacket.CODEC, p -> receiver.effect(p));
        register(1, RemoveEffectPacket.class, RemoveEffectPacket.CODEC, p -> receiver.removeEffect(p));
        register(2, SkyPacket.class, SkyPacket.CODEC, p -> receiver.sky(p));
        register(3, ClearPacket.class, ClearPacket.CODEC, p -> receiver.clear(p));
        register(4, WildScenePacket.class, WildScenePacket.CODEC, p -> receiver.wildScene(p));
    }

    private static <T> void register(int id, Class<T> type, PacketCodec<T> codec, Consumer<T> handler)
    {
        // Registered for PLAY_TO_CLIENT only. consumerMainThread runs the handler on the game
        // thread, so receivers can change client state directly.
        CHANNEL.messageBuilder(type, id, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((packet, buffer) -> codec.encode(buffer, packet)).decoder(codec::decode)
            .consumerMainThread((packet, ctx) -> handler.accept(packet)).add();
    }

    public static void sendToPlayersInDimension(ServerLevel level, Object packet)
    {
        // The dimension key is supplied from the level, so the packet reaches only players
        // currently in that level's dimension.
        CHANNEL.send(PacketDistributor.DIMENSION.with(((Level) level)::m_46472_), packet);
    }

    public static void sendToPlayer(ServerPlayer player, Object packet)
    {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private Network() { }
}
