/*
 * Synchronized static registry of render features, keyed by id and kept in registration order.
 * Each register or shader-patch call returns a handle whose close undoes it. Every change bumps a
 * shared revision counter that readers can compare. Snapshots copy or filter the entries under the
 * class lock, either for all stages or for one stage under a compatibility snapshot.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Registry of render features contributed by addons. */
public final class CosmicRender {
    public static final int API_VERSION = 6;
    @FunctionalInterface
    public interface Feature { void build(RenderGraph.Builder graph, Capabilities caps) throws Exception; }
    /** Handle that removes its registration when closed and advances the revision. */
    @FunctionalInterface
    public interface Registration extends AutoCloseable { @Override void close(); }

    public record Entry(
            String id,
            RenderStage stage,
            Compatibility.Policy policy,
            Feature feature
    ) {
        public Entry {
            RenderGraph.id(id);
            Objects.requireNonNull(stage);
            Objects.requireNonNull(policy);
            Objects.requireNonNull(feature);
        }
    }

    public record Snapshot(long revision, List<Entry> entries) {
    }

    /**
     * Both fields are read and written only while holding the CosmicRender class lock.
     */
    private static final LinkedHashMap<String, Entry> FEATURES = new LinkedHashMap<>();
    private static long revision;

    /** Registers at the FINAL stage with the COOPERATIVE policy. */
    public static Registration register(String id, Feature feature) {
        return register(id, RenderStage.FINAL, Compatibility.Policy.COOPERATIVE, feature);
    }

    public static Registration register(String id, RenderStage stage, Feature feature) {
        return register(id, stage, Compatibility.Policy.COOPERATIVE, feature);
    }

    public static synchronized Registration register(
            String id,
            RenderStage stage,
            Compatibility.Policy policy,
            Feature feature
    ) {
        Entry entry = new Entry(id, stage, policy, feature);
        // putIfAbsent leaves the earlier entry in place, so a duplicate id throws without
        // replacing anything.
        if (FEATURES.putIfAbsent(id, entry) != null) {
            throw new IllegalArgumentException("Duplicate feature: " + id);
        }
        revision++;
        return () -> {
            synchronized (CosmicRender.class) {
                // The two-argument remove only removes this exact entry. A second close, or a
                // close after the id was registered again, leaves the map and the revision
                // unchanged.
                if (FEATURES.remove(id, entry)) revision++;
            }
        };
    }

    /** Registers a shader patch behind the same kind of handle as features. */
    public static Registration modifyShader(
            String id, ShaderPatches.Selector selector, ShaderPatches.Patch patch) {
        // Registration goes through ShaderPatches and then bumps the revision under the class
        // lock.
        AutoCloseable handle = ShaderPatches.register(id, selector, patch);
        synchronized (CosmicRender.class) { revision++; }
        return () -> {
            try { handle.close(); }
            catch (Exception e) { throw new RuntimeException(e); }
            finally {
                // The finally block bumps the revision even when closing the patch handle throws;
                // the failure is rethrown as a RuntimeException.
                synchronized (CosmicRender.class) { revision++; }
            }
        };
    }

    /** Immutable copy of all registered features. */
    public static synchronized Snapshot snapshot() {
        return new Snapshot(revision, List.copyOf(FEATURES.values()));
    }

    /** Features at the given stage that the compatibility snapshot allows. */
    public static synchronized Snapshot snapshot(
            RenderStage stage, Compatibility.Snapshot compatibility) {
        Objects.requireNonNull(stage); Objects.requireNonNull(compatibility);
        // The filtered list keeps registration order and is taken together with the revision under
        // one lock.
        return new Snapshot(revision, FEATURES.values().stream()
                .filter(e -> e.stage() == stage && compatibility.allows(stage, e.policy()))
                .toList());
    }

    public static synchronized long revision() {
        return revision;
    }

    public static synchronized boolean hasFeatures() {
        return !FEATURES.isEmpty();
    }

    public static synchronized boolean hasFeatures(
            RenderStage stage, Compatibility.Snapshot compatibility) {
        return FEATURES.values().stream()
                .anyMatch(e -> e.stage() == stage && compatibility.allows(stage, e.policy()));
    }

    private CosmicRender() {
    }
}
