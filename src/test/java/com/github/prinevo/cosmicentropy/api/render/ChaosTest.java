/*
 * Tests the Chaos effect through rendered frames and through its argument checks. chaotic builds a
 * one-frame graph in three steps: a pass draws the quadrant PNG into an HDR target, Chaos reads
 * that target plus the scene, and Chaos writes the output. The first test compares one probe pixel
 * under four Settings. The second checks the byte layout of packed events, which constructors
 * refuse, and that an output aliasing an input is refused.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class ChaosTest {
    /**
     * PATTERN is written by the pattern pass and is the input Chaos distorts; PNG is the texture
     * that pass samples.
     */
    static final String PATTERN = "testaddon:chaos/pattern", PNG = "testaddon:png";

    /**
     * The test PNG's quadrants under one long, far-reaching event 10 blocks ahead of the camera, right of the
     * middle on screen; its seed cancels the time in the ripple, so it pushes straight away.
     */
    static int[] chaotic(Chaos.Settings settings, float exposure) throws Exception {
        // frameWith keeps this feature registered for exactly one frame, so each call rebuilds the
        // whole graph with the given settings.
        return frameWith((g, caps) -> {
            g.resource(PATTERN, RenderGraph.Target.hdr(1, false));
            g.resource(PNG, new RenderGraph.Texture("testaddon:textures/quadrants.png", false, false, RenderGraph.Filter.NEAREST, RenderGraph.Wrap.CLAMP));
            g.program("testaddon:show", RenderGraph.Program.raster(FULLSCREEN, "testaddon:shaders/texture.frag"));
            // Declaring PNG as READ and PATTERN as WRITE lets the graph order this pass before
            // Chaos, which reads PATTERN.
            g.pass("testaddon:pattern", Map.of(PATTERN, WRITE, PNG, READ), c -> {
                c.target(PATTERN);
                c.program("testaddon:show");
                c.texture(PNG, 0, 0, "uTexture");
                c.fullscreen();
            });
            // The event list comes from a function of the frame, so the ripple term is recomputed
            // from frame.seconds() on every frame.
            Chaos.attach(g, "testaddon:chaos", PATTERN, RenderGraph.SCENE, RenderGraph.OUTPUT, settings, frame ->
                    List.of(new Chaos.Event(-5, 0, 10, 0, 1e6F, 1e9F, 1, frame.seconds() * 8 + (float) Math.PI / 2, 0, exposure, 0, 0, 0, 0, 0)));
        });
    }

    @Test
    void eventPushesThePictureAwayDarkensAndExposesAsSet() throws Exception {
        TestGame.fresh();
        // Row H*3/4 and column W/2+4 give a pixel in the lower half, four pixels right of the
        // middle; the index is row * W + column.
        int probe = H * 3 / 4 * W + W / 2 + 4;
        // With the first setting at 0 the probe must keep the PNG's plain green, which gives the
        // baseline for the other three.
        int[] off = chaotic(new Chaos.Settings(0, 0.1F, 0.5F, 0.001F), 0);
        int[] pushed = chaotic(new Chaos.Settings(1, 0.1F, 0, 0.001F), 0);
        // The third setting of 0.5 halves the green channel: 255 * 0.5 is about 128, which is
        // 0x80.
        int[] darkened = chaotic(new Chaos.Settings(1, 0, 0.5F, 0.001F), 0);
        // Exposure -2 is expected to leave about a quarter of the green: 255 / 4 is about 64,
        // which is 0x40.
        int[] exposed = chaotic(new Chaos.Settings(1, 0, 0, 0.001F), -2);
        assertEquals(0x00FF00, off[probe]);
        assertEquals(0xFF0000, pushed[probe], "the red quadrant is pushed over the green one");
        // A tolerance of 1 per channel absorbs rounding in the shaded result.
        assertRgb(0x008000, darkened[probe], 1);
        assertRgb(0x004000, exposed[probe], 1);
    }

    @Test
    void checksEventsSettingsPackingAndAliases() {
        Chaos.Event event = new Chaos.Event(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        ByteBuffer packed = Chaos.pack(List.of(event, event));
        // 1040 bytes is a 16-byte header plus 16 event slots of 64 bytes each; the slot count
        // stays fixed even for two events.
        assertEquals(1040, packed.remaining());
        // The first int of the header holds the event count.
        assertEquals(2, packed.getInt(0));
        assertEquals(1, packed.getFloat(16));
        // The first event starts at byte 16, and its sixteenth float sits 15 * 4 = 60 bytes
        // further on.
        assertEquals(16, packed.getFloat(16 + 60));
        // The second event starts one 64-byte slot later.
        assertEquals(1, packed.getFloat(16 + 64));
        // The third slot is unused and reads as zero.
        assertEquals(0, packed.getFloat(16 + 128));
        assertEquals(0, Chaos.pack(List.of()).getInt(0));
        // Seventeen events exceed the 16 slots.
        assertEquals("Chaos event count", assertThrows(IllegalArgumentException.class,
                () -> Chaos.pack(Collections.nCopies(17, event))).getMessage());
        // Zero and NaN inputs are refused when the event is constructed, not when it is packed.
        assertThrows(IllegalArgumentException.class, () -> new Chaos.Event(0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Chaos.Event(Float.NaN, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0));
        // A second setting of 0.3 is refused where 0.1 passes, and a fourth setting of 0 is
        // refused where 1 and 0.001 pass.
        assertThrows(IllegalArgumentException.class, () -> new Chaos.Settings(1, 0.3F, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new Chaos.Settings(1, 0.1F, 0, 0));
        Chaos.Settings ok = new Chaos.Settings(1, 0.1F, 0, 1);
        // Using either input, PATTERN or SCENE, as the destination is refused at attach time, on a
        // bare Builder with no frame drawn.
        for (String destination : new String[] {PATTERN, RenderGraph.SCENE})
            assertEquals("Chaos output aliases input", assertThrows(IllegalArgumentException.class,
                    () -> Chaos.attach(new RenderGraph.Builder(), "testaddon:chaos", PATTERN, RenderGraph.SCENE, destination, ok, f -> List.of())).getMessage());
    }
}
