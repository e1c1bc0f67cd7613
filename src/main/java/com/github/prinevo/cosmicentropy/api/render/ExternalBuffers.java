package com.github.prinevo.cosmicentropy.api.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Named buffers whose memory is owned by another subsystem.
 *
 * A graph pass names the logical resource; providers are queried by ID and are tried in
 * descending priority order. A provider returns null when a resource is not resident yet,
 * and a provider that throws is skipped.
 */
public final class ExternalBuffers {
    public enum Kind { GENERIC, UNIFORM, STORAGE, VERTEX, INDEX, INDIRECT }

    /** A currently resident external buffer view. */
    public record BufferView(int buffer, int bytes, Kind kind) {
        /**
         * A view needs a positive buffer name and at least one byte. A null kind is rejected as
         * well.
         */
        public BufferView { if (buffer <= 0 || bytes < 1) throw new IllegalArgumentException("External buffer view"); Objects.requireNonNull(kind); }
    }

    @FunctionalInterface
    public interface Provider { BufferView resolve(String id); }

    public record ProviderEntry(String id, int priority, Provider provider) {}
    private static final ArrayList<ProviderEntry> PROVIDERS = new ArrayList<>();
    private static long revision;

    /** Registration is synchronised and bumps {@link #revision()}. Closing the returned handle
     *  removes exactly this registration. */
    public static synchronized AutoCloseable registerProvider(String id, int priority, Provider provider) {
        RenderGraph.id(id); Objects.requireNonNull(provider);
        // Provider IDs must be unique among current registrations. The ID is free again once its
        // handle is closed.
        if (PROVIDERS.stream().anyMatch(e -> e.id().equals(id))) throw new IllegalArgumentException("Duplicate external buffer provider: " + id);
        ProviderEntry entry = new ProviderEntry(id, priority, provider);
        PROVIDERS.add(entry);
        // List.sort is stable, so providers with equal priority keep their registration order.
        PROVIDERS.sort(Comparator.comparingInt(ProviderEntry::priority).reversed());
        revision++;
        // Records compare by value, but IDs are unique while registered, so this removes only this
        // entry. A second close finds nothing and leaves the revision unchanged.
        return () -> { synchronized (ExternalBuffers.class) { if (PROVIDERS.remove(entry)) revision++; } };
    }
    public static synchronized long revision() { return revision; }

    public static BufferView resolve(String id) {
        RenderGraph.id(id);
        // Providers run on a copy, outside the lock, so registrations or closes during a lookup do
        // not change the list being walked.
        List<ProviderEntry> snapshot; synchronized (ExternalBuffers.class) { snapshot = List.copyOf(PROVIDERS); }
        // Any Throwable from a provider, including errors, moves on to the next provider. The
        // first non-null view wins, and null means no provider had it.
        for (ProviderEntry e : snapshot) { try { BufferView v = e.provider().resolve(id); if (v != null) return v; } catch (Throwable ignored) {} }
        return null;
    }

    /** Always empty: providers have a callback-only API and cannot be enumerated. */
    public static Set<String> availableIds() {
        return Collections.emptySet();
    }

    /** Declares the role/layout an integration expects from an external ID.  Declaration does not
     *  allocate the backing memory. */
    public static void declare(RenderGraph.Builder graph, String id, int minBytes, Kind kind) {
        RenderGraph.id(id);
        graph.resource(id, new RenderGraph.ExternalBuffer(minBytes, kind));
    }

    private ExternalBuffers() {}
}
