/*
 * Checks SceneState's fixed effect slots and its capped source list. It covers adding by id,
 * eviction when full, expiry on tick, the revision counter that moves on source changes, and
 * reset.
 */
package com.github.prinevo.cosmicentropy.client;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;
import com.github.prinevo.cosmicentropy.core.WorldSource;

import org.junit.jupiter.api.Test;

class SceneStateTest {
    static EffectSpec effect(long id, long start) {
        // Each effect lasts 100 ticks from its start, so one starting at 10 expires at tick 110.
        return new EffectSpec(id, EffectKind.FIRE, 0, 64, 0, 0, 1, 0, start, 100, id, 2f, 1f, 1f, 1f);
    }

    @Test
    void sameIdReusesItsSlotAndFullSceneEvictsTheOldest() {
        SceneState scene = new SceneState();
        // Fills every slot. Slot 70 gets the oldest start, 1, and the rest start at 10.
        for (int i = 0; i < SceneState.MAX_EFFECTS; i++) scene.add(effect(i, i == 70 ? 1 : 10));
        // Re-adding id 5 overwrites slot 5 without growing the count.
        scene.add(effect(5, 50));
        assertEquals(SceneState.MAX_EFFECTS, scene.count());
        assertEquals(50, scene.effects[5].startTick());
        java.util.Arrays.fill(scene.dirty, false);
        // With the scene full, a new id replaces the effect with the earliest start, which is in
        // slot 70.
        scene.add(effect(500, 60));
        assertEquals(500, scene.effects[70].id());
        assertTrue(scene.dirty[70]);
        // Slot 0 goes next, among the slots whose start is still 10.
        scene.add(effect(501, 60));
        assertEquals(501, scene.effects[0].id());
        scene.removeEffect(501);
        // At tick 109 none of the effects starting at 10 has expired. At tick 110 they all have,
        // leaving slots 5 and 70, which started at 50 and 60.
        scene.tick(109);
        assertEquals(SceneState.MAX_EFFECTS - 1, scene.count());
        scene.tick(110);
        assertEquals(2, scene.count());
    }

    @Test
    void sourcesAreCappedAndRevisionMovesOnlyOnChange() {
        SceneState scene = new SceneState();
        // Three more sources than the cap are offered, and only MAX_SOURCES are kept.
        for (int i = 0; i < SceneState.MAX_SOURCES + 3; i++) scene.source(new WorldSource(i, 0, 0, 0, 192f, 1f, i));
        assertEquals(SceneState.MAX_SOURCES, scene.sources.size());
        long revision = scene.sourceRevision;
        // Re-sending an unchanged source leaves the revision alone, while a changed second value
        // bumps it once.
        scene.source(new WorldSource(0, 0, 0, 0, 192f, 1f, 0));
        assertEquals(revision, scene.sourceRevision);
        scene.source(new WorldSource(0, 5, 0, 0, 192f, 1f, 0));
        assertEquals(revision + 1, scene.sourceRevision);
        // A removal that finds nothing leaves the revision alone.
        scene.removeSource(99);
        assertEquals(revision + 1, scene.sourceRevision);
        scene.removeSource(0);
        assertEquals(revision + 2, scene.sourceRevision);
        scene.chaos = true;
        scene.add(effect(1, 0));
        // reset also clears chaos.
        scene.reset();
        assertEquals(0, scene.count());
        assertTrue(scene.sources.isEmpty());
        assertFalse(scene.chaos);
    }
}
