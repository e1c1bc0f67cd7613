/*
 * End-to-end tests of CosmicRender in the test game. They cover addon features drawing from their
 * providers, a stage engine with its own buffer and history target, a compute pass writing a
 * packed-float image, quarantine of failing features, the target memory budget from the config
 * file, shader patches on managed shaders, and the Builder's pass ordering and refusals.
 * @BeforeEach starts each test from TestGame.fresh. Tests that register features, patches or
 * config changes undo them in finally blocks, so later frames match the unmodified game.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.H;
import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.W;
import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.assertRgb;
import static org.junit.jupiter.api.Assertions.*;

import entropytestaddon.EntropyTestAddon;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import launcher.TestGame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;

class CosmicRenderTest {
    /**
     * CENTER is the middle pixel and CORNER is pixel (5, 5), both as row * W + column indices.
     */
    static final int CENTER = H / 2 * W + W / 2, CORNER = 5 * W + 5;
    static final String VERT = "cosmicentropy:shaders/api/fullscreen.vert", FILL = "entropytestaddon:shaders/fill.frag";
    /**
     * The fill pass reads this array when it draws, so reassigning it between frames changes what
     * the next frame uploads.
     */
    static volatile float[] fill;

    @BeforeEach
    void fresh() throws Exception { TestGame.fresh(); }

    /** Turns the test addon on or off; the client tick that follows picks up its renderer adapter. */
    static void addon(boolean on) throws Exception {
        EntropyTestAddon.on = on;
        // amount is reset to 1 on every toggle, so a test that changed it does not affect the
        // next.
        EntropyTestAddon.amount = 1;
        TestGame.run("tick");
    }

    @Test
    void addonFeatureDrawsFromItsProvidersIntoTheFrame() throws Exception {
        // The frame without the addon, compared at the end for exact equality.
        int[] off = TestGame.frame();
        try {
            addon(true);
            int[] on = TestGame.frame();
            // attachment (0, 1, 1) times buffer tint (1, 0.5, 1) times amount, over the whole frame
            assertRgb(0x0080FF, on[CENTER], 2);
            assertRgb(0x0080FF, on[CORNER], 2);
            EntropyTestAddon.amount = 0.5F;
            // At amount 0.5 the channels halve: 0x80 becomes 0x40 and 0xFF becomes 0x80.
            assertRgb(0x004080, TestGame.frame()[CENTER], 2);
            assertEquals("Duplicate feature: " + EntropyTestAddon.FEATURE, assertThrows(IllegalArgumentException.class,
                    () -> CosmicRender.register(EntropyTestAddon.FEATURE, (graph, caps) -> {})).getMessage());
            // The refused duplicate left the existing feature drawing unchanged.
            assertRgb(0x004080, TestGame.frame()[CENTER], 2);
        } finally {
            addon(false);
        }
        // Switching the addon off must restore the baseline frame pixel for pixel.
        assertArrayEquals(off, TestGame.frame());
    }

    @Test
    void stageEngineRunsOwnedBufferAndHistoryTarget() throws Exception {
        String buffer = "entropytestaddon:fill_buffer", target = "entropytestaddon:fill_target", program = "entropytestaddon:fill";
        var registration = CosmicRender.register("entropytestaddon:history", RenderStage.AFTER_WEATHER, (graph, caps) -> {
            // 16 bytes hold the four floats of fill.
            graph.resource(buffer, new RenderGraph.Buffer(16, null));
            // The fourth argument true is set here, unlike hdr(1, false) in the builder test, so
            // previous(target) can be read.
            graph.resource(target, new RenderGraph.Target(1, List.of(RenderGraph.Format.RGBA8), false, true));
            graph.program(program, RenderGraph.Program.raster(VERT, FILL));
            graph.pass("entropytestaddon:fill", Map.of(buffer, RenderGraph.Access.READ_WRITE, target, RenderGraph.Access.WRITE), c -> {
                ByteBuffer data = BufferUtils.createByteBuffer(16);
                for (float f : fill) data.putFloat(f);
                // The hash of fill is passed as the upload key, so the key changes whenever the
                // contents of fill change.
                c.upload(buffer, java.util.Arrays.hashCode(fill), 0, data.flip());
                c.target(target);
                c.program(program);
                c.uniformBuffer(buffer, 0, "FillBlock");
                c.fullscreen();
            });
            // The frame shows the target as it was one frame before.
            graph.pass("entropytestaddon:show", Map.of(RenderGraph.previous(target), RenderGraph.Access.READ, RenderGraph.OUTPUT, RenderGraph.Access.WRITE),
                    c -> c.blit(RenderGraph.previous(target), RenderGraph.OUTPUT, true, false));
        });
        try {
            fill = new float[] { 1, 0, 0, 1 };
            // The first frame shows the target's previous contents, which are still black, even
            // though red was just written.
            assertEquals(0, TestGame.frame()[CENTER]);
            fill = new float[] { 0, 0, 1, 1 };
            // The second frame shows the red written one frame earlier, although fill is now blue.
            assertEquals(0xFF0000, TestGame.frame()[CENTER]);
            assertEquals(0x0000FF, TestGame.frame()[CENTER]);
            List<String> status = TestGame.run("/entropyclient pipeline status");
            // The stage counts the fill pass and the show pass, but only one draw, because the
            // second pass is a blit.
            assertTrue(status.get(0).startsWith("[chat] AFTER_WEATHER Statistics[passes=2, draws=1"), status.get(0));
            assertTrue(status.get(1).startsWith("[chat] FINAL Statistics[passes=12"), status.get(1));
        } finally {
            registration.close();
            TestGame.run("reload config");
        }
    }

    @Test
    void packedFloatImageIsWrittenAndShown() throws Exception {
        String image = "testaddon:image";
        int[] frame = AddonFrames.frameWith((graph, caps) -> {
            // A 1x1 image in a packed float format is written by the compute pass and then sampled
            // as a texture by the raster pass.
            graph.resource(image, new RenderGraph.Image2D(1, 1, RenderGraph.Format.R11F_G11F_B10F));
            graph.program("testaddon:store", RenderGraph.Program.compute("testaddon:shaders/store.comp"));
            graph.program("testaddon:show", RenderGraph.Program.raster(VERT, "testaddon:shaders/texture.frag"));
            graph.pass("testaddon:store", Map.of(image, RenderGraph.Access.WRITE), c -> {
                c.program("testaddon:store");
                c.image(image, 0, 0, RenderGraph.Access.WRITE);
                // One work group is dispatched for the single pixel.
                c.dispatch(1, 1, 1);
            });
            graph.pass("testaddon:show", Map.of(image, RenderGraph.Access.READ, RenderGraph.OUTPUT, RenderGraph.Access.WRITE), c -> {
                c.target(RenderGraph.OUTPUT);
                c.program("testaddon:show");
                c.texture(image, 0, 0, "uTexture");
                c.fullscreen();
            });
        });
        assertRgb(0x00FF00, frame[CENTER], 2);
    }

    @Test
    void throwingFeaturesAreListedAndQuarantinedWhileOthersDraw() throws Exception {
        // One feature fails while its graph is built, and the other fails only when its pass runs.
        var badBuild = CosmicRender.register("entropytestaddon:bad_build", (graph, caps) -> { throw new IllegalStateException("no graph"); });
        var broken = CosmicRender.register("entropytestaddon:broken", (graph, caps) -> graph.pass("entropytestaddon:broken/pass",
                Map.of(RenderGraph.OUTPUT, RenderGraph.Access.WRITE), c -> { throw new IllegalStateException("boom"); }));
        try {
            addon(true);
            // The first frame triggers both faults. The second checks that the addon's feature
            // still draws its colour alongside them.
            TestGame.frame();
            assertRgb(0x0080FF, TestGame.frame()[CENTER], 2);
            // Only the runtime failure appears in the quarantine list; both faults are listed with
            // their phase.
            assertEquals(List.of("[chat] FINAL quarantined=[entropytestaddon:broken]",
                    "[chat]  - entropytestaddon:broken: runtime entropytestaddon:broken/pass: boom",
                    "[chat]  - entropytestaddon:bad_build: build: no graph"), TestGame.run("/entropyclient pipeline faults"));
        } finally {
            badBuild.close();
            broken.close();
            addon(false);
        }
    }

    @Test
    void targetsOverTheConfiguredBudgetAreRefusedWithAMessage() throws Exception {
        Path file = TestGame.dir.resolve("config/cosmicentropy-client.toml");
        String defaults = Files.readString(file);
        // Five full-size targets of eight RGBA32F colours with depth and history: over 64 MiB.
        var greedy = CosmicRender.register("entropytestaddon:greedy", (graph, caps) -> {
            for (int i = 0; i < 5; i++)
                graph.resource("entropytestaddon:greedy/" + i, new RenderGraph.Target(1, Collections.nCopies(8, RenderGraph.Format.RGBA32F), true, true));
        });
        try {
            TestGame.frame();
            // Under the default budget of 512 MiB, the status error field is empty.
            assertTrue(TestGame.run("/entropyclient pipeline status").get(0).endsWith("error=]"));
            Files.writeString(file, defaults.replace("frameworkTargetBudgetMiB = 512", "frameworkTargetBudgetMiB = 64"));
            TestGame.run("reload config");
            TestGame.frame();
            String status = TestGame.run("/entropyclient pipeline status").get(0);
            // Over budget, the new graph is rejected, the retained previous graph reports zero
            // passes, and the message gives the needed size against the budget.
            assertTrue(status.startsWith("[chat] FINAL Statistics[passes=0"), status);
            assertTrue(status.endsWith("error=Graph reload rejected; previous graph retained: Render targets need 75 MiB; budget 64 MiB]"), status);
        } finally {
            greedy.close();
            // Restores the original config text and reloads it, so the budget is back for later
            // tests.
            Files.writeString(file, defaults);
            TestGame.run("reload config");
        }
    }

    @Test
    void shaderPatchChangesTheManagedShadersItSelects() throws Exception {
        // Both selectors match the same file by regex with an escaped dot, and differ only in
        // shader stage.
        var fragment = ShaderPatches.Selector.managed("entropytestaddon:shaders/tint\\.frag", RenderGraph.Stage.FRAGMENT);
        var vertex = ShaderPatches.Selector.managed("entropytestaddon:shaders/tint\\.frag", RenderGraph.Stage.VERTEX);
        try {
            addon(true);
            assertRgb(0x0080FF, TestGame.frame()[CENTER], 2);
            try (var swap = CosmicRender.modifyShader("entropytestaddon:swap", fragment, (context, source) -> source.replace("vec4(c, 1.0)", "vec4(c.bgr, 1.0)"))) {
                // Swapping to bgr turns 0x0080FF into 0xFF8000.
                assertRgb(0xFF8000, TestGame.frame()[CENTER], 2);
                // A second patch under an id already in use is refused while the first is still
                // open.
                assertThrows(IllegalArgumentException.class, () -> CosmicRender.modifyShader("entropytestaddon:swap", fragment, (context, source) -> source));
            }
            // The fragment file is no vertex shader, so this patch is never applied.
            try (var other = CosmicRender.modifyShader("entropytestaddon:vertex", vertex, (context, source) -> "not glsl")) {
                assertRgb(0x0080FF, TestGame.frame()[CENTER], 2);
            }
            try (var broken = CosmicRender.modifyShader("entropytestaddon:null", fragment, (context, source) -> null)) {
                TestGame.frame();
                // A patch returning null is reported as a compile fault of the feature owning the
                // patched program.
                assertTrue(TestGame.run("/entropyclient pipeline faults").contains("[chat]  - " + EntropyTestAddon.FEATURE + ": compile: Program "
                        + EntropyTestAddon.PROGRAM + ": Shader patch entropytestaddon:shaders/tint.frag: Shader patch returned null: entropytestaddon:null"));
            }
        } finally {
            addon(false);
        }
    }

    static String refused(Consumer<RenderGraph.Builder> graph) {
        RenderGraph.Builder builder = new RenderGraph.Builder();
        // The consumer and build() both run inside assertThrows, so a refusal at either step
        // yields its message.
        return assertThrows(IllegalArgumentException.class, () -> { graph.accept(builder); builder.build(); }).getMessage();
    }

    @Test
    void builderOrdersPassesAndRefusesGraphsThatBreakItsRules() {
        RenderGraph.Draw none = c -> {};
        var target = RenderGraph.Target.hdr(1, false);
        // a:last must run after a:read. a:read is registered before a:write, so it runs first on
        // the shared target.
        var graph = new RenderGraph.Builder().resource("a:t", target)
                .pass(new RenderGraph.Pass("a:last", Map.of(), Set.of("a:read"), none))
                .pass("a:read", Map.of("a:t", RenderGraph.Access.READ), none)
                .pass("a:write", Map.of("a:t", RenderGraph.Access.WRITE), none).build();
        // Registration order sets the direction of a read/write edge; an after-dependency moves a pass later.
        assertEquals(List.of("a:read", "a:last", "a:write"), graph.passes.stream().map(RenderGraph.Pass::id).toList());

        assertEquals("Reserved/duplicate resource: cosmicentropy:scene", refused(b -> b.resource(RenderGraph.SCENE, target)));
        assertEquals("a:p: unknown resource a:missing", refused(b -> b.pass("a:p", Map.of("a:missing", RenderGraph.Access.READ), none)));
        assertEquals("Read-only resource: cosmicentropy:scene", refused(b -> b.pass("a:p", Map.of(RenderGraph.SCENE, RenderGraph.Access.WRITE), none)));
        // Reading and writing the same target in one pass is refused as a feedback loop.
        assertTrue(refused(b -> b.resource("a:t", target).pass("a:p", Map.of("a:t", RenderGraph.Access.READ_WRITE), none))
                .startsWith("Framebuffer texture feedback forbidden"));
        // hdr(1, false) allocates no history, so reading its previous copy is refused.
        assertEquals("History not allocated: a:t@previous", refused(b -> b.resource("a:t", target)
                .pass("a:p", Map.of(RenderGraph.previous("a:t"), RenderGraph.Access.READ), none)));
        // Two passes that each name the other as an after-dependency form a cycle.
        assertEquals("Render graph dependency cycle", refused(b -> b.pass(new RenderGraph.Pass("a:x", Map.of(), Set.of("a:y"), none))
                .pass(new RenderGraph.Pass("a:y", Map.of(), Set.of("a:x"), none))));
    }
}
