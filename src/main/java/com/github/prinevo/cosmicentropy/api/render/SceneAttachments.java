/*
 * Exposes a fixed set of named scene buffers that renderers can supply as raw GL textures.
 * Providers register with a priority; resolve walks a snapshot of them from highest priority down
 * and returns the first non-null view. Registration uses the same duplicate check, re-sort,
 * revision counter and identity-based removal as RendererAdapters. An attachment also counts as
 * available when the Compatibility snapshot reports it. declare turns attachments into typed
 * external texture resources on a graph builder.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// Named export surface for renderer-owned scene buffers.  Providers are consulted in priority order
/// and the first non-null view wins.
public final class SceneAttachments {
    /**
     * Each constant carries its resource id, its texture format and whether it is a depth surface.
     * DEPTH is the only one flagged as depth.
     */
    public enum Attachment {
        ALBEDO("cosmicentropy:scene/albedo", RenderGraph.Format.RGBA16F, false),
        DEPTH("cosmicentropy:scene/depth", RenderGraph.Format.R32F, true),
        NORMAL("cosmicentropy:scene/normal", RenderGraph.Format.RGBA16F, false),
        VELOCITY("cosmicentropy:scene/velocity", RenderGraph.Format.RG16F, false),
        EMISSION("cosmicentropy:scene/emission", RenderGraph.Format.RGBA16F, false),
        MATERIAL_ID("cosmicentropy:scene/material_id", RenderGraph.Format.R32UI, false),
        ENTITY_ID("cosmicentropy:scene/entity_id", RenderGraph.Format.R32UI, false),
        BLOCK_ID("cosmicentropy:scene/block_id", RenderGraph.Format.R32UI, false),
        LIGHTMAP("cosmicentropy:scene/lightmap", RenderGraph.Format.RG16F, false),
        MASK("cosmicentropy:scene/mask", RenderGraph.Format.R8, false);

        public final String id;
        public final RenderGraph.Format format;
        public final boolean depth;

        Attachment(String id, RenderGraph.Format format, boolean depth) {
            this.id = id;
            this.format = format;
            this.depth = depth;
        }

        /**
         * Linear scan over the ten constants; an unknown or null id returns null instead of
         * throwing.
         */
        public static Attachment fromId(String id) { for (var attachment : values()) if (attachment.id.equals(id)) return attachment; return null; }
    }

    public record TextureView(int texture, int target, int width, int height, RenderGraph.Format format, boolean depth) {
        /**
         * Requires positive texture and target handles, a size of at least 1×1 and a non-null
         * format; a view of 0×0 or with handle 0 throws.
         */
        public TextureView { if (texture <= 0 || target <= 0 || width < 1 || height < 1) throw new IllegalArgumentException("Scene texture view"); Objects.requireNonNull(format); }
    }

    @FunctionalInterface public interface Provider { TextureView resolve(Attachment attachment); }

    public record ProviderEntry(String id, int priority, Provider provider) {}
    private static final ArrayList<ProviderEntry> PROVIDERS = new ArrayList<>();
    private static long revision;

    public static synchronized AutoCloseable registerProvider(String id, int priority, Provider provider) {
        RenderGraph.id(id); Objects.requireNonNull(provider);
        if (PROVIDERS.stream().anyMatch(e -> e.id().equals(id))) throw new IllegalArgumentException("Duplicate scene provider: " + id);
        var entry = new ProviderEntry(id, priority, provider);
        // Providers with equal priority stay in registration order, because the sort is stable.
        PROVIDERS.add(entry); PROVIDERS.sort(Comparator.comparingInt(ProviderEntry::priority).reversed()); revision++;
        return () -> { synchronized (SceneAttachments.class) { if (PROVIDERS.removeIf(e -> e == entry)) revision++; } };
    }

    public static synchronized long revision() { return revision; }
    /**
     * Unknown ids return null before any provider is asked. The snapshot lets providers run
     * without holding the lock. A provider that throws is skipped and the next is tried, so an
     * empty snapshot or all-null results yield null.
     */
    public static TextureView resolve(String id) { var attachment = Attachment.fromId(id); if (attachment == null) return null; List<ProviderEntry> snapshot; synchronized (SceneAttachments.class) { snapshot = List.copyOf(PROVIDERS); } for (var entry : snapshot) try { var view = entry.provider().resolve(attachment); if (view != null) return view; } catch (Throwable ignored) {} return null; }
    /**
     * True when a provider resolves a view now or when the Compatibility snapshot lists the id.
     * Each call asks the providers again.
     */
    public static boolean available(Attachment attachment) { return resolve(attachment.id) != null || Compatibility.snapshot().hasAttachment(attachment.id); }
    /**
     * EnumSet iterates in declaration order, so the result always lists attachments from ALBEDO to
     * MASK.
     */
    public static Set<Attachment> available() { var result = EnumSet.noneOf(Attachment.class); for (var attachment : Attachment.values()) if (available(attachment)) result.add(attachment); return Collections.unmodifiableSet(result); }

    /**
     * LinkedHashSet keeps that same declaration order for the ids.
     */
    public static Set<String> availableIds() { var ids = new LinkedHashSet<String>(); for (var a : available()) ids.add(a.id); return Collections.unmodifiableSet(ids); }

    /// Declares each given attachment as a typed external texture resource of the graph.
    public static void declare(RenderGraph.Builder graph, Attachment... attachments) {
        for (var attachment : attachments) graph.resource(attachment.id, new RenderGraph.ExternalTexture(attachment.format, attachment.depth));
    }

    private SceneAttachments() {}
}
