/*
 * Keeps the client's scene state: a fixed table of effect slots with one dirty flag per slot, a
 * capped map of world sources with a revision counter, a voxel volume, and render settings. Every
 * effect slot write or clear sets that slot's dirty flag. Source changes bump sourceRevision, so
 * readers can tell what changed.
 */
package com.github.prinevo.cosmicentropy.client;

import com.github.prinevo.cosmicentropy.core.EffectSpec;
import com.github.prinevo.cosmicentropy.core.VoxelVolume;
import com.github.prinevo.cosmicentropy.core.WorldSource;

import java.util.LinkedHashMap;
import java.util.Map;

/** Client-side effects, world sources and render settings. */
public final class SceneState {

  public static final int MAX_EFFECTS = 128;
  public static final int MAX_SOURCES = 32;

  public final EffectSpec[] effects = new EffectSpec[MAX_EFFECTS];
  public final boolean[] dirty = new boolean[MAX_EFFECTS];
  public final Map<Long, WorldSource> sources = new LinkedHashMap<>();
  public final VoxelVolume voxels = new VoxelVolume();
  public long sourceRevision;
  public boolean chaos;
  public long skySeed;
  public int quality = 1;
  public float bloom = 0.8F;
  public float distortion = 1.0F;
  public float maxDistance = 256.0F;
  public int effectLimit = 96;
  public int worldMode;
  public float worldStrength = 0.85F;
  public float curvature = 0.75F;
  public boolean enabled = true;
  public boolean preferSsbo = true;

  /**
   * An effect with the same id is replaced in place, even when an empty slot comes before it.
   * Otherwise the first empty slot is used, and a full table evicts the oldest effect.
   */
  public void add(EffectSpec effect) {
    int slot = -1;
    int oldest = 0;
    for (int i = 0; i < MAX_EFFECTS; i++) {
      if (effects[i] != null && effects[i].id() == effect.id()) {
        slot = i;
        break;
      }
      if (effects[i] == null && slot == -1) {
        slot = i;
      }
      // This only matters when no slot is empty. The lowest startTick wins, with ties going to the
      // lower id; for example, startTicks 5 and 3 evict the one at 3.
      if (effects[oldest] == null
          || effects[i] != null && effects[i].startTick() < effects[oldest].startTick()
          || effects[i] != null
              && effects[i].startTick() == effects[oldest].startTick()
              && effects[i].id() < effects[oldest].id()) {
        oldest = i;
      }
    }
    if (slot == -1) {
      slot = oldest;
    }
    effects[slot] = effect;
    dirty[slot] = true;
  }

  public void source(WorldSource source) {
    // New ids are dropped once 32 sources are held, but known ids can still update.
    if (!sources.containsKey(source.id()) && sources.size() >= MAX_SOURCES) {
      return;
    }
    // put returns the previous value, so the revision rises only for a new or changed source.
    if (!source.equals(sources.put(source.id(), source))) {
      ++sourceRevision;
    }
  }

  public void removeSource(long id) {
    if (sources.remove(id) != null) {
      ++sourceRevision;
    }
  }

  public void tick(long tick) {
    for (int i = 0; i < MAX_EFFECTS; i++) {
      if (effects[i] != null && effects[i].expired(tick)) {
        effects[i] = null;
        dirty[i] = true;
      }
    }
  }

  public int count() {
    int n = 0;
    for (var e : effects) {
      if (e != null) {
        n++;
      }
    }
    return n;
  }

  public void removeEffect(long id) {
    for (int i = 0; i < MAX_EFFECTS; i++) {
      if (effects[i] != null && effects[i].id() == id) {
        effects[i] = null;
        dirty[i] = true;
        return;
      }
    }
  }

  public void clearEffects() {
    for (int i = 0; i < MAX_EFFECTS; i++) {
      effects[i] = null;
      dirty[i] = true;
    }
  }

  public void reset() {
    clearEffects();
    sources.clear();
    // This is bumped even if no sources were held.
    ++sourceRevision;
    chaos = false;
    worldMode = 0;
    voxels.reset();
  }
}
