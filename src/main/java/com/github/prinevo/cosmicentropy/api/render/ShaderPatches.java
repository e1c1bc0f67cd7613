/*
 * Keeps an ordered, process-wide table of GLSL text rewrites and runs the matching ones over a
 * shader source. Each entry is registered under a unique id with a selector made of a path regex,
 * a stage set and a scope, and the returned handle removes it again. apply copies the table under
 * the class lock and then pipes the source through every matching patch in insertion order, so
 * each patch sees the previous patch's output. A revision counter changes on every add and every
 * effective removal.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Process-wide GLSL text patches, applied in registration order. */
public final class ShaderPatches {
	/**
	 * A selector with ANY matches a context of any scope, but a context carrying ANY is matched
	 * only by an ANY selector.
	 */
	public enum Scope { MANAGED, VANILLA, IRIS, VEIL, ANY }

	public record Context(String path, RenderGraph.Stage stage, Scope scope) {}
	/** Returns the patched source; returning null is an error. */
	@FunctionalInterface public interface Patch { String apply(Context context, String source) throws Exception; }
	public record Selector(Pattern path, Set<RenderGraph.Stage> stages, Scope scope) {
		/**
		 * A null stage set becomes empty, which matches every stage, and the copy keeps later
		 * edits to the caller's set from changing matching.
		 */
		public Selector { path = Objects.requireNonNull(path); stages = stages == null ? Set.of() : Set.copyOf(stages); scope = Objects.requireNonNull(scope); }
		public static Selector managed(String regex, RenderGraph.Stage... stages) { return new Selector(Pattern.compile(regex), stages.length == 0 ? Set.of() : Set.of(stages), Scope.MANAGED); }
		/**
		 * matches() must cover the whole path, so the regex "foo" does not match
		 * "shaders/foo.fsh".
		 */
		boolean matches(Context c) { return (scope == Scope.ANY || scope == c.scope()) && (stages.isEmpty() || stages.contains(c.stage())) && path.matcher(c.path()).matches(); }
	}
	public record Entry(String id, Selector selector, Patch patch) {}

	private static final LinkedHashMap<String, Entry> PATCHES = new LinkedHashMap<>();
	private static long revision;

	/** Closing the returned handle unregisters the patch. */
	public static synchronized AutoCloseable register(String id, Selector selector, Patch patch) {
		RenderGraph.id(id); Objects.requireNonNull(selector); Objects.requireNonNull(patch);
		// On a duplicate id the first entry stays and revision is not bumped.
		if (PATCHES.putIfAbsent(id, new Entry(id, selector, patch)) != null) throw new IllegalArgumentException("Duplicate shader patch: " + id);
		revision++;
		// Closing twice is harmless because the second remove finds nothing and leaves revision
		// unchanged.
		return () -> { synchronized (ShaderPatches.class) { if (PATCHES.remove(id) != null) revision++; } };
	}

	/** Incremented on every registration and unregistration. */
	public static synchronized long revision() { return revision; }
	public static String apply(String path, RenderGraph.Stage stage, Scope scope, String source) throws Exception {
		// Patches run on this snapshot outside the lock, so registrations made meanwhile affect
		// only later calls.
		List<Entry> entries; synchronized (ShaderPatches.class) { entries = List.copyOf(PATCHES.values()); }
		Context ctx = new Context(path, stage, scope); String out = source;
		for (Entry e : entries) if (e.selector().matches(ctx)) {
			out = Objects.requireNonNull(e.patch().apply(ctx, out), "Shader patch returned null: " + e.id());
			// The limit is 8,388,608 characters and is checked after every patch, so later patches
			// never receive an oversized intermediate.
			if (out.length() > 8 * 1024 * 1024) throw new IllegalArgumentException("Patched shader over 8 MiB: " + path);
		}
		return out;
	}
	private ShaderPatches() {}
}
