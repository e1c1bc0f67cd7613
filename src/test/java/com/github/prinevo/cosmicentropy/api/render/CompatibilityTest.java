/*
 * Checks that the test addon's scene provider, renderer adapter and buffer provider reach the
 * Compatibility snapshot and the pipeline chat commands. Scene attachments show up at once, while
 * the adapter's renderer id, stage precisions and note appear only after the next client tick.
 * That tick also drops the stage engines. A second test checks provider priority order, skipping
 * of throwing or null providers, duplicate ids and cleanup on close.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static org.junit.jupiter.api.Assertions.*;

import entropytestaddon.EntropyTestAddon;

import java.util.List;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class CompatibilityTest {
    static final String ATTACHMENTS = "/entropyclient pipeline attachments", COMPATIBILITY = "/entropyclient pipeline compatibility";

    /**
     * Runs a command and keeps only its first output line.
     */
    static String first(String line) throws Exception { return TestGame.run(line).get(0); }

    @Test
    void addonProvidersAndAdapterReachTheSnapshotOnTheNextTick() throws Exception {
        TestGame.fresh();
        TestGame.frame();
        // Kept so the test can check at the end that turning the addon off restores the exact
        // snapshot.
        Compatibility.Snapshot before = Compatibility.snapshot();
        String plain = first(COMPATIBILITY);
        // Without the addon, mode is NATIVE and the test renderer id is absent.
        assertTrue(plain.contains("mode=NATIVE") && !plain.contains("entropytestrenderer"), plain);
        assertTrue(TestGame.run("/entropyclient pipeline stages").containsAll(List.of("[chat] BEFORE_SKY = EXACT", "[chat] BEFORE_TERRAIN = SAFE_EMULATION")));
        // An unchanged snapshot keeps the engines.
        TestGame.run("tick");
        // After the tick the FINAL engine is still listed, because the snapshot did not change.
        assertTrue(first("/entropyclient pipeline status").startsWith("[chat] FINAL Statistics"));
        try {
            EntropyTestAddon.on = true;
            // The scene provider answers at once; the adapter waits for the next client tick.
            assertEquals("[chat] External scene attachments: [cosmicentropy:scene/albedo, cosmicentropy:scene/depth, cosmicentropy:scene/normal]", first(ATTACHMENTS));
            // Until a tick runs, the compatibility text is still the old snapshot's.
            assertEquals(plain, first(COMPATIBILITY));
            TestGame.run("tick");
            // The tick publishes a changed snapshot, and the stage engines are gone from the
            // status output.
            assertEquals("[chat] No active stage pipelines.", first("/entropyclient pipeline status"));
            String adapted = first(COMPATIBILITY);
            // The adapter's renderer id and note appear, but the mode stays NATIVE.
            assertTrue(adapted.contains("mode=NATIVE") && adapted.contains("entropytestrenderer")
                    && adapted.contains("Adapters: entropytestaddon:renderer: test renderer"), adapted);
            // The adapter's stage precisions replace the earlier values: BEFORE_SKY goes from
            // EXACT to SAFE_EMULATION and BEFORE_TERRAIN from SAFE_EMULATION to EXACT.
            assertTrue(TestGame.run("/entropyclient pipeline stages").containsAll(List.of("[chat] BEFORE_SKY = SAFE_EMULATION", "[chat] BEFORE_TERRAIN = EXACT")));
            // The emission attachment from the adapter is appended after the three provider
            // attachments.
            assertEquals("[chat] External scene attachments: [cosmicentropy:scene/albedo, cosmicentropy:scene/depth, cosmicentropy:scene/normal, cosmicentropy:scene/emission]",
                    first(ATTACHMENTS));
        } finally {
            EntropyTestAddon.on = false;
            // The tick after switching off drops the adapter's contribution again.
            TestGame.run("tick");
        }
        assertEquals(before, Compatibility.snapshot());
    }

    static SceneAttachments.TextureView view(int texture) { return new SceneAttachments.TextureView(texture, 3553, 1, 1, RenderGraph.Format.RGBA8, false); }

    @Test
    void providersAnswerInPriorityOrderSkippingFailuresAndRefuseDuplicates() throws Exception {
        // The three scene providers have priorities 1, 3 and 5. High throws, mid answers only MASK
        // and low answers everything, so each lookup shows which one won.
        var mask = SceneAttachments.Attachment.MASK.id;
        AutoCloseable low = SceneAttachments.registerProvider("entropytestaddon:low", 1, a -> view(1));
        AutoCloseable mid = SceneAttachments.registerProvider("entropytestaddon:mid", 3, a -> a.id.equals(mask) ? view(2) : null);
        AutoCloseable high = SceneAttachments.registerProvider("entropytestaddon:high", 5, a -> { throw new IllegalStateException(); });
        // The same id may be used for a scene provider and a buffer provider, because the two
        // registries are separate.
        AutoCloseable buffers = ExternalBuffers.registerProvider("entropytestaddon:low", 1, id -> new ExternalBuffers.BufferView(7, 16, ExternalBuffers.Kind.GENERIC));
        AutoCloseable failing = ExternalBuffers.registerProvider("entropytestaddon:high", 5, id -> { throw new IllegalStateException(); });
        try {
            // High throws and is skipped, so mid answers MASK with texture 2.
            assertEquals(2, SceneAttachments.resolve(mask).texture());
            // For LIGHTMAP, mid returns null, so resolution falls through to low with texture 1.
            assertEquals(1, SceneAttachments.resolve(SceneAttachments.Attachment.LIGHTMAP.id).texture());
            // The throwing buffer provider at priority 5 is skipped, and the one at priority 1
            // returns buffer 7.
            assertEquals(7, ExternalBuffers.resolve("entropytestaddon:any").buffer());
            // A repeated id is refused even with a different priority.
            assertEquals("Duplicate scene provider: entropytestaddon:low", assertThrows(IllegalArgumentException.class,
                    () -> SceneAttachments.registerProvider("entropytestaddon:low", 0, a -> null)).getMessage());
        } finally {
            for (AutoCloseable c : List.of(low, mid, high, buffers, failing)) c.close();
        }
        // Once every registration is closed, nothing resolves.
        assertNull(SceneAttachments.resolve(mask));
        assertNull(ExternalBuffers.resolve("entropytestaddon:any"));
    }
}
