/*
 * Adds a chaos effect to a render graph as two passes. An upload pass asks an EventSource for the
 * frame's events and packs them into a fixed-size uniform buffer. A composite pass then draws
 * fullscreen into the destination, reading the input, depth and that buffer. The composite pass
 * declares a dependency on the upload pass, so the buffer is written before it is read.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Uploads up to {@link #MAX_EVENTS} chaos events into a uniform buffer each frame and composites
 * them over the input in a fullscreen pass.
 */
public final class Chaos {
    public static final int MAX_EVENTS = 16;
    public static final int BYTES_PER_EVENT = 64;
    /**
     * A 16-byte header plus 16 slots of 64 bytes gives 16 + 16 * 64 = 1040 bytes.
     */
    public static final int BUFFER_BYTES = 16 + MAX_EVENTS * BYTES_PER_EVENT;

    /** Evaluated once per frame by the upload pass. */
    @FunctionalInterface
    public interface EventSource {
        List<Event> events(RenderContext.Frame frame);
    }

    /** One immutable event, packed as sixteen floats. */
    public record Event(
            float x,
            float y,
            float z,
            float startSeconds,
            float radius,
            float duration,
            float strength,
            float seed,
            float chroma,
            float exposure,
            float distortion,
            float blockiness,
            float temporalEcho,
            float scanline,
            float burst,
            float reserved
    ) {
        /**
         * Every component must be finite, radius and duration must be strictly positive, and
         * strength must not be negative; zero strength is accepted.
         */
        public Event {
            if (!finite(x, y, z, startSeconds, radius, duration, strength, seed,
                    chroma, exposure, distortion, blockiness, temporalEcho,
                    scanline, burst, reserved) || radius <= 0f || duration <= 0f || strength < 0f) {
                throw new IllegalArgumentException("Chaos event");
            }
        }

        /** Leaves the reserved component at zero. */
        public Event(float x, float y, float z, float startSeconds, float radius,
                     float duration, float strength, float seed, float chroma,
                     float exposure, float distortion, float blockiness,
                     float temporalEcho, float scanline, float burst) {
            this(x, y, z, startSeconds, radius, duration, strength, seed, chroma,
                    exposure, distortion, blockiness, temporalEcho, scanline, burst, 0f);
        }

        /**
         * Returns the reserved component unchanged.
         */
        public float slice() {
            return reserved;
        }
    }

    /**
     * maxUvDisplacement must lie in [0, 0.25], edgeDarken in [0, 1], globalStrength must be at
     * least 0 and noiseScale must be above 0.
     */
    public record Settings(float globalStrength, float maxUvDisplacement, float edgeDarken, float noiseScale) {
        public Settings {
            if (!finite(globalStrength, maxUvDisplacement, edgeDarken, noiseScale)
                    || globalStrength < 0f || maxUvDisplacement < 0f
                    || maxUvDisplacement > 0.25f || edgeDarken < 0f || edgeDarken > 1f
                    || noiseScale <= 0f) {
                throw new IllegalArgumentException("Chaos settings");
            }
        }
    }

    /**
     * Layout is an int count followed by three zero ints, then 16 floats per event in record
     * order, then zero fill. Two events fill bytes 16 to 143 and bytes 144 to 1039 stay zero. An
     * empty list yields a buffer that is all zero apart from count 0.
     */
    public static ByteBuffer pack(List<Event> events) {
        if (events == null || events.size() > MAX_EVENTS) {
            throw new IllegalArgumentException("Chaos event count");
        }
        ByteBuffer out = ByteBuffer.allocateDirect(BUFFER_BYTES).order(ByteOrder.nativeOrder());
        out.putInt(events.size()).putInt(0).putInt(0).putInt(0);
        for (Event e : events) {
            out.putFloat(e.x).putFloat(e.y).putFloat(e.z).putFloat(e.startSeconds);
            out.putFloat(e.radius).putFloat(e.duration).putFloat(e.strength).putFloat(e.seed);
            out.putFloat(e.chroma).putFloat(e.exposure).putFloat(e.distortion).putFloat(e.blockiness);
            out.putFloat(e.temporalEcho).putFloat(e.scanline).putFloat(e.burst).putFloat(e.reserved);
        }
        while (out.hasRemaining()) {
            out.put((byte) 0);
        }
        // flip sets the position back to 0 and the limit to 1040, ready for reading.
        return out.flip();
    }

    public static void attach(
            RenderGraph.Builder g,
            String prefix,
            String input,
            String depthSource,
            String destination,
            Settings settings,
            EventSource source
    ) {
        // Each name is checked as an id before any derived resource name is built from it.
        RenderGraph.id(prefix);
        RenderGraph.id(input);
        RenderGraph.id(depthSource);
        RenderGraph.id(destination);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(source);
        String buffer = prefix + "/events", program = prefix + "/program",
                upload = prefix + "/upload", pass = prefix + "/composite";
        g.resource(buffer, new RenderGraph.Buffer(BUFFER_BYTES, null));
        g.program(program, RenderGraph.Program.raster(
                "cosmicentropy:shaders/api/fullscreen.vert",
                "cosmicentropy:shaders/api/chaos.frag"));
        g.pass(upload, Map.of(buffer, RenderGraph.Access.WRITE), c -> {
            List<Event> events = source.events(c.frame());
            // A null result from the source is packed as an empty list, so the buffer still gets
            // uploaded with a count of 0.
            ByteBuffer data = pack(events == null ? List.of() : events);
            // The frame index is shifted left 20 bits and XORed with the list's hash, and null
            // counts as hash 0. For frame 3 this gives 3145728 XOR hash.
            long revision = (c.frame().index() << 20) ^ (events == null ? 0 : events.hashCode());
            c.upload(buffer, revision, 0, data);
        });
        LinkedHashMap<String, RenderGraph.Access> reads = new LinkedHashMap<>();
        reads.put(input, RenderGraph.Access.READ);
        reads.put(depthSource, RenderGraph.Access.READ);
        reads.put(buffer, RenderGraph.Access.READ);
        // A non-null return means destination equals input, depthSource or the buffer name, so the
        // pass would write a resource it also reads. When input equals depthSource the map just
        // keeps READ and no exception is thrown.
        if (reads.put(destination, RenderGraph.Access.WRITE) != null) {
            throw new IllegalArgumentException("Chaos output aliases input");
        }
        // Set.of(upload) makes the composite pass run after the upload pass.
        g.pass(new RenderGraph.Pass(pass, reads, Set.of(upload), c -> {
            c.target(destination);
            c.raster(RenderContext.Raster.FULLSCREEN);
            c.program(program);
            c.texture(input, 0, 0, "uInput");
            c.texture(depthSource, -1, 1, "uDepth");
            c.uniformBuffer(buffer, 6, "ChaosBlock");
            c.uniform("uViewProj", c.frame().viewProjection());
            c.uniform("uInvViewProj", c.frame().inverseViewProjection());
            c.uniform("uTime", c.frame().seconds());
            c.uniform("uResolution", c.frame().width(), c.frame().height());
            c.uniform("uGlobalStrength", settings.globalStrength);
            c.uniform("uMaxDisplacement", settings.maxUvDisplacement);
            c.uniform("uEdgeDarken", settings.edgeDarken);
            c.uniform("uNoiseScale", settings.noiseScale);
            c.fullscreen();
        }));
    }

    private static boolean finite(float... v) {
        for (float f : v) {
            if (!Float.isFinite(f)) {
                return false;
            }
        }
        return true;
    }

    private Chaos() {
    }
}
