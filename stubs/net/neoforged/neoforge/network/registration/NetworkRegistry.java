package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in for NeoForge's payload table: a payload is written as its type id then its codec's
 * bytes, and read back the same way on the client before its handler runs.
 */
public final class NetworkRegistry {
    public record Payload<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {}

    public static final Map<ResourceLocation, Payload<?>> PAYLOADS = new LinkedHashMap<>();
    /**
     * Every handler gets this one client context, whereas NeoForge's context also exposes the
     * player and connection.
     */
    private static final IPayloadContext CLIENT = work -> CompletableFuture.runAsync(work, Minecraft.getInstance()::execute);

    private NetworkRegistry() {}

    static void register(Payload<?> payload) {
        if (PAYLOADS.putIfAbsent(payload.type().id(), payload) != null) throw new IllegalStateException("Duplicate payload " + payload.type().id());
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        Payload<T> entry = (Payload<T>) PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        buffer.writeResourceLocation(payload.type().id());
        entry.codec().encode(buffer, payload);
        return buffer.toByteArray();
    }

    public static void handle(byte[] packet) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(packet);
        ResourceLocation id = buffer.readResourceLocation();
        Payload<?> entry = PAYLOADS.get(id);
        if (entry == null) throw new IllegalStateException("Unknown payload " + id);
        handle(entry, buffer);
    }

    private static <T extends CustomPacketPayload> void handle(Payload<T> entry, RegistryFriendlyByteBuf buffer) {
        T payload = entry.codec().decode(buffer);
        if (buffer.readableBytes() != 0) throw new IllegalStateException("Payload " + entry.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        entry.handler().handle(payload, CLIENT);
    }
}
