/*
 * Keeps a process-wide registry of adapters that describe work done by external renderers, ordered
 * by descending priority. register rejects duplicate ids, re-sorts the list and bumps a revision
 * counter, so callers can detect changes by comparing revisions. The returned handle removes the
 * adapter by identity and bumps the revision only if something was removed, so closing it twice
 * counts once. active() copies the list under the lock and then evaluates each adapter's supplier
 * outside it.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/// Descriptions of work performed by external renderers, kept in descending priority order.
public final class RendererAdapters {

    public record Contribution(
            Set<String> rendererIds,
            Map<RenderStage, Compatibility.StagePrecision> stages,
            Set<String> textureAttachments,
            Set<String> bufferResources,
            String note) {
        /**
         * Set.copyOf and Map.copyOf throw on null collections or null elements and give
         * unmodifiable copies; a null note becomes the empty string.
         */
        public Contribution {
            rendererIds = Set.copyOf(rendererIds);
            stages = Map.copyOf(stages);
            textureAttachments = Set.copyOf(textureAttachments);
            bufferResources = Set.copyOf(bufferResources);
            note = note == null ? "" : note;
        }

        public static Contribution empty() {
            return new Contribution(Set.of(), Map.of(), Set.of(), Set.of(), "");
        }
    }

    public record Adapter(String id, int priority, BooleanSupplier active, Contribution contribution) {
        public Adapter {
            RenderGraph.id(id);
            Objects.requireNonNull(active);
            Objects.requireNonNull(contribution);
        }
    }

    private static final ArrayList<Adapter> ADAPTERS = new ArrayList<>();
    private static long revision;

    public static synchronized AutoCloseable register(Adapter adapter) {
        Objects.requireNonNull(adapter);
        if (ADAPTERS.stream().anyMatch(a -> a.id().equals(adapter.id())))
            throw new IllegalArgumentException("Duplicate renderer adapter: " + adapter.id());
        ADAPTERS.add(adapter);
        // List.sort is stable, so adapters with equal priority keep their registration order after
        // each re-sort.
        ADAPTERS.sort(Comparator.comparingInt(Adapter::priority).reversed());
        revision += 1;
        return () -> {
            synchronized (RendererAdapters.class) {
                if (ADAPTERS.removeIf(a -> a == adapter)) revision += 1;
            }
        };
    }

    public static synchronized long revision() {
        return revision;
    }

    public static List<Adapter> active() {
        List<Adapter> snapshot;
        synchronized (RendererAdapters.class) {
            snapshot = List.copyOf(ADAPTERS);
        }
        var out = new ArrayList<Adapter>();
        for (var a : snapshot)
            try {
                // A supplier that throws is treated as inactive and skipped, so one failing
                // adapter does not hide the others.
                if (a.active().getAsBoolean()) out.add(a);
            } catch (Throwable ignored) {
            }
        return List.copyOf(out);
    }

    private RendererAdapters() {}
}
