/*
 * Checks the renderer compatibility probe. With no adapter active it must report the native stage
 * table. Registered adapters then merge their renderer names, stage precisions, attachments and
 * notes over that table, and a higher priority wins a stage. An inactive adapter, or one whose
 * active check throws, is ignored. Closing the handles must bring detection back to the plain
 * snapshot. The shader-pack probe must report a pack whenever its reflective query gives anything
 * but a clear false.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import static com.github.prinevo.cosmicentropy.api.render.Compatibility.StagePrecision.*;
import static com.github.prinevo.cosmicentropy.api.render.RenderStage.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.api.render.RendererAdapters;
import com.github.prinevo.cosmicentropy.api.render.SceneAttachments;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class RendererCompatibilityTest {
    /**
     * Registers an adapter that declares no external buffers; closing the returned handle
     * unregisters it.
     */
    static AutoCloseable adapter(String id, int priority, BooleanSupplier active, Set<String> renderers, Map<RenderStage, Compatibility.StagePrecision> stages, Set<String> attachments, String note) {
        return RendererAdapters.register(new RendererAdapters.Adapter(id, priority, active, new RendererAdapters.Contribution(renderers, stages, attachments, Set.of(), note)));
    }

    @Test
    void nativeStageTableAndAdaptersOverridingItInPriorityOrder() throws Exception {
        Compatibility.Snapshot plain = RendererCompatibility.detect();
        var table = new EnumMap<RenderStage, Compatibility.StagePrecision>(Map.ofEntries(Map.entry(BEFORE_SKY, EXACT), Map.entry(AFTER_SKY, EXACT),
                Map.entry(BEFORE_TERRAIN, SAFE_EMULATION), Map.entry(AFTER_OPAQUE_TERRAIN, EXACT), Map.entry(AFTER_TRANSLUCENT, EXACT),
                Map.entry(BEFORE_ENTITIES, SAFE_EMULATION), Map.entry(AFTER_ENTITIES, EXACT), Map.entry(BEFORE_PARTICLES, SAFE_EMULATION),
                Map.entry(AFTER_PARTICLES, EXACT), Map.entry(BEFORE_WEATHER, SAFE_EMULATION), Map.entry(AFTER_WEATHER, EXACT),
                Map.entry(PRE_COMPOSITE, SAFE_EMULATION), Map.entry(FINAL, EXACT)));
        String albedo = SceneAttachments.Attachment.ALBEDO.id, depth = SceneAttachments.Attachment.DEPTH.id, mask = SceneAttachments.Attachment.MASK.id;
        assertEquals(Compatibility.Mode.NATIVE, plain.mode());
        assertEquals(Set.of("minecraft"), plain.renderers());
        assertEquals(table, plain.stages());
        assertEquals(Set.of(albedo, depth), plain.externalAttachments());
        // Detection publishes its result as the shared snapshot, so the very same object comes
        // back here.
        assertSame(plain, Compatibility.snapshot());

        AutoCloseable first = adapter("entropytestaddon:first", 5, () -> true, Set.of("firstrenderer"), Map.of(AFTER_SKY, UNAVAILABLE), Set.of(mask), "first");
        AutoCloseable second = adapter("entropytestaddon:second", 1, () -> true, Set.of(), Map.of(AFTER_SKY, SAFE_EMULATION, FINAL, SAFE_EMULATION), Set.of(), "");
        // This adapter has the highest priority of the three, but its active check throws, so its
        // renderer, its FINAL entry and its note must not appear below.
        AutoCloseable failing = adapter("entropytestaddon:failing", 9, () -> { throw new IllegalStateException(); }, Set.of("never"), Map.of(FINAL, UNAVAILABLE), Set.of(), "never");
        try {
            Compatibility.Snapshot adapted = RendererCompatibility.detect();
            table.put(BEFORE_SKY, SAFE_EMULATION); // another renderer beside minecraft
            table.put(AFTER_SKY, UNAVAILABLE); // the higher priority adapter wins
            // FINAL takes the second adapter's value, since the failing adapter's UNAVAILABLE is
            // dropped.
            table.put(FINAL, SAFE_EMULATION);
            assertEquals(table, adapted.stages());
            assertEquals(Compatibility.Mode.NATIVE, adapted.mode());
            assertEquals(Set.of("minecraft", "firstrenderer"), adapted.renderers());
            assertEquals(Set.of(albedo, depth, mask), adapted.externalAttachments());
            // Adapter notes follow the native note as "id: note"; ending with the first adapter's
            // note shows the failing adapter's note is not last.
            assertTrue(adapted.note().endsWith(" Adapters: entropytestaddon:first: first"), adapted.note());
            // Ids must be unique among the registered adapters, so registering the same id again
            // throws instead of replacing the adapter.
            assertEquals("Duplicate renderer adapter: entropytestaddon:first", assertThrows(IllegalArgumentException.class,
                    () -> adapter("entropytestaddon:first", 0, () -> true, Set.of(), Map.of(), Set.of(), "")).getMessage());
        } finally {
            // Closing all three handles unregisters them, so the detection below and later tests
            // see only the native table.
            for (AutoCloseable c : List.of(first, second, failing)) c.close();
        }
        assertEquals(plain, RendererCompatibility.detect());
    }

    @Test
    void shaderPackProbeFailsClosed() throws Exception {
        // Any no-argument method returning a Boolean can serve as the query; the probe invokes it
        // on the first argument by reflection.
        Method inUse = Boolean.class.getMethod("booleanValue");
        assertFalse(RendererCompatibility.shaderPackActive(Boolean.FALSE, inUse));
        assertTrue(RendererCompatibility.shaderPackActive(Boolean.TRUE, inUse));
        // A null instance, an instance of the wrong type and a method that returns no Boolean all
        // count as an active pack, so only a real false reads as no pack.
        assertTrue(RendererCompatibility.shaderPackActive(null, inUse));
        assertTrue(RendererCompatibility.shaderPackActive("not the api", inUse));
        assertTrue(RendererCompatibility.shaderPackActive(Boolean.FALSE, Object.class.getMethod("toString")));
    }
}
