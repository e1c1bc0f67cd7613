/*
 * Publishes one process-wide, immutable compatibility snapshot that render code reads to decide
 * which render stages it may draw. A volatile static field holds the current Snapshot, and update
 * swaps it whole, so a reader sees either the old or the new snapshot, never a mix. Snapshot
 * copies its collections when built and answers per-stage questions through allows and
 * stagePrecision.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Holds the current immutable compatibility snapshot. */
public final class Compatibility {
    public enum Mode { NATIVE, COOPERATIVE, PASSIVE_POST, DISABLED }
    public enum StagePrecision { EXACT, SAFE_EMULATION, UNAVAILABLE }
    public enum Policy { SAFE, COOPERATIVE, VANILLA_ONLY }

    public record Snapshot(
            Mode mode,
            boolean irisPresent,
            boolean shaderPackActive,
            boolean veilPresent,
            boolean sodiumPresent,
            boolean embeddiumPresent,
            Set<String> renderers,
            Map<RenderStage, StagePrecision> stages,
            Set<String> externalAttachments,
            String note) {
        public Snapshot {
            Objects.requireNonNull(mode);
            // Set.copyOf and Map.copyOf make unmodifiable copies and throw NullPointerException on
            // a null collection or element, so later changes to the caller's collections cannot
            // leak in.
            renderers = Set.copyOf(renderers);
            stages = Map.copyOf(stages);
            externalAttachments = Set.copyOf(externalAttachments);
            note = note == null ? "" : note;
        }

        /** Returns whether the requested stage may be rendered under the given policy. */
        public boolean allows(RenderStage stage, Policy policy) {
            // A stage missing from the map counts as UNAVAILABLE, exactly as in stagePrecision.
            if (mode == Mode.DISABLED || stages.getOrDefault(stage, StagePrecision.UNAVAILABLE) == StagePrecision.UNAVAILABLE)
                return false;
            if (policy == Policy.VANILLA_ONLY
                    && (shaderPackActive || renderers.stream().anyMatch(r -> !r.equals("minecraft"))))
                return false;
            // With no shader pack every remaining case passes; with one, only FINAL passes.
            // Example: shaderPackActive with SAFE policy returns true for FINAL and false for any
            // other stage.
            return !shaderPackActive || (stage == RenderStage.FINAL && policy != Policy.VANILLA_ONLY);
        }

        public boolean hasAttachment(String id) {
            return externalAttachments.contains(id);
        }

        public StagePrecision stagePrecision(RenderStage stage) {
            return stages.getOrDefault(stage, StagePrecision.UNAVAILABLE);
        }
    }

    /**
     * Until update is called, only FINAL is EXACT, so allows permits just that stage.
     */
    private static volatile Snapshot snapshot = new Snapshot(Mode.NATIVE, false, false, false, false, false,
            Set.of("minecraft"), defaultStages(), Set.of(), "platform not initialized");

    private static Map<RenderStage, StagePrecision> defaultStages() {
        EnumMap<RenderStage, StagePrecision> m = new EnumMap<>(RenderStage.class);
        for (RenderStage s : RenderStage.values()) m.put(s, StagePrecision.UNAVAILABLE);
        m.put(RenderStage.FINAL, StagePrecision.EXACT);
        return m;
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    public static StagePrecision stagePrecision(RenderStage stage) {
        return snapshot.stages().getOrDefault(stage, StagePrecision.UNAVAILABLE);
    }

    /** Replaces the current snapshot. */
    public static void update(Snapshot next) {
        // Null is rejected so snapshot() can never return null.
        snapshot = Objects.requireNonNull(next);
    }

    private Compatibility() {
    }
}
