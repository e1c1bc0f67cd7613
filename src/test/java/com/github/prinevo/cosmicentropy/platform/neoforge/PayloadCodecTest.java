/*
 * Encodes each payload into a fresh buffer, decodes it from a second buffer built only from the
 * written bytes, and expects a record equal to the original, for the effect and wild-scene packet
 * codecs.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    static final ResourceLocation NETHER = ResourceLocation.parse("the_nether");

    static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(out.toByteArray());
        T read = codec.decode(in);
        // A leftover byte means the decoder reads less than the encoder writes, which record
        // equality alone could miss.
        assertEquals(0, in.readableBytes());
        return read;
    }

    /** The fields and extreme values that the launcher's round trips leave unchecked. */
    @Test
    void effectAndWildScenePayloadsSurviveTheirCodecs() {
        // Negative whole numbers, a large negative coordinate, Long.MIN_VALUE and Long.MAX_VALUE
        // fill the fields, so a narrower or unsigned wire encoding would fail the equality.
        var effect = new Network.EffectPacket(NETHER, new EffectSpec(-5, EffectKind.ARC, -29_999_999.5, -64, 1e6,
            0, 0, -1, -3, 72_000, Long.MIN_VALUE, 64f, 4f, 8f, 2f));
        var wild = new Network.WildScenePacket(NETHER, 1.5, 65.25, -3.5, Long.MAX_VALUE, -7, 640);
        assertEquals(effect, roundTrip(Network.EffectPacket.CODEC, effect));
        assertEquals(wild, roundTrip(Network.WildScenePacket.CODEC, wild));
    }
}
