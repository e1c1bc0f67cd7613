/*
 * Builds a View of binding selectors for the scene's semantic buffers and declares any native
 * resources it uses on the given graph builder. Albedo and depth always come from
 * RenderGraph.SCENE, at colour attachment 0 and the depth selector -1. Normal and velocity use
 * native scene attachments when available; otherwise, if allowed, they fall back to a
 * SceneFeatures pass derived from scene depth. The other six buffers are bound only when a native
 * source is available and are null otherwise.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.Objects;
import java.util.Optional;

/// Scene bridge.  It returns framebuffer attachment selectors for the scene's semantic buffers.
public final class SceneBridge {
    /// Selects an attachment of a graph resource; attachment -1 selects the depth attachment.
    public record Binding(String resource, int attachment, boolean nativeSource) {
        /**
         * The range -1 to 7 allows the depth selector plus colour attachments 0 through 7;
         * anything else throws.
         */
        public Binding { Objects.requireNonNull(resource); if (attachment < -1 || attachment > 7) throw new IllegalArgumentException("Attachment"); }
    }

    /// Per-view semantic selectors; unavailable buffers are null.
    public record View(Binding albedo, Binding depth, Binding normal, Binding velocity, Binding emission,
                       Binding materialId, Binding entityId, Binding blockId, Binding lightmap, Binding mask) {
        /// Returns the binding for the given attachment, if one is present.
        public Optional<Binding> optional(SceneAttachments.Attachment attachment) {
            // The switch covers every Attachment constant, and Optional.ofNullable turns an
            // unavailable (null) binding into an empty Optional.
            return Optional.ofNullable(switch (attachment) {
                case ALBEDO -> albedo; case DEPTH -> depth; case NORMAL -> normal; case VELOCITY -> velocity;
                case EMISSION -> emission; case MATERIAL_ID -> materialId; case ENTITY_ID -> entityId;
                case BLOCK_ID -> blockId; case LIGHTMAP -> lightmap; case MASK -> mask;
            });
        }
    }

    public static View attach(RenderGraph.Builder g, String id, boolean allowDerivedFeatures) {
        RenderGraph.id(id);
        var albedo = new Binding(RenderGraph.SCENE, 0, false);
        var depth = new Binding(RenderGraph.SCENE, -1, false);
        Binding normal = null, velocity = null;
        if (SceneAttachments.available(SceneAttachments.Attachment.NORMAL)) {
            SceneAttachments.declare(g, SceneAttachments.Attachment.NORMAL);
            normal = new Binding(SceneAttachments.Attachment.NORMAL.id, 0, true);
        }
        if (SceneAttachments.available(SceneAttachments.Attachment.VELOCITY)) {
            SceneAttachments.declare(g, SceneAttachments.Attachment.VELOCITY);
            velocity = new Binding(SceneAttachments.Attachment.VELOCITY.id, 0, true);
        }
        // One derived pass serves both gaps, so it is added when either buffer is missing. Its
        // target carries normal-depth at attachment 0 and velocity at 1, matching the Outputs
        // indices SceneFeatures returns. With id "fx", the pass resources are named
        // "fx/derived/features" and so on.
        if (allowDerivedFeatures && (normal == null || velocity == null)) {
            var features = SceneFeatures.attach(g, id + "/derived", RenderGraph.SCENE, SceneFeatures.Settings.balanced());
            if (normal == null) normal = new Binding(features.target(), 0, false);
            if (velocity == null) velocity = new Binding(features.target(), 1, false);
        }
        return new View(albedo, depth, normal, velocity,
                nativeBinding(g, SceneAttachments.Attachment.EMISSION),
                nativeBinding(g, SceneAttachments.Attachment.MATERIAL_ID),
                nativeBinding(g, SceneAttachments.Attachment.ENTITY_ID),
                nativeBinding(g, SceneAttachments.Attachment.BLOCK_ID),
                nativeBinding(g, SceneAttachments.Attachment.LIGHTMAP),
                nativeBinding(g, SceneAttachments.Attachment.MASK));
    }

    /**
     * Declares the resource only when the attachment is available, so absent buffers leave no
     * declaration on the builder.
     */
    private static Binding nativeBinding(RenderGraph.Builder g, SceneAttachments.Attachment attachment) {
        if (!SceneAttachments.available(attachment)) return null;
        SceneAttachments.declare(g, attachment);
        return new Binding(attachment.id, 0, true);
    }

    private SceneBridge() {}
}
