/*
 * Wires screen-space shadows into a render graph as two fullscreen passes. The contact pass reads
 * depth and writes a half-float mask at 1/divisor resolution. The composite pass reads color and
 * that mask and writes output. Settings checks its ranges once at construction and is captured by
 * both pass lambdas. Resource and program names are built from the caller's prefix, so instances
 * with different prefixes declare different names.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Screen-space caster/contact shadows. */
public final class Shadows {
	@FunctionalInterface public interface LightSetup { void apply(RenderContext c) throws Exception; }
	public record Settings(int divisor, int samples, float distance, float thickness, float softness, float strength, float posterize, float r, float g, float b) {
		/**
		 * Allowed ranges: divisor 1 to 4, samples 2 to 32, distance above 0, strength 0 to 1,
		 * posterize 0 to 16, and thickness and softness not negative. The tint r, g, b only has to
		 * be finite.
		 */
		public Settings { if (divisor < 1 || divisor > 4 || samples < 2 || samples > 32 || !finite(distance, thickness, softness, strength, posterize, r, g, b) || distance <= 0F || thickness < 0F || softness < 0F || strength < 0F || strength > 1F || posterize < 0F || posterize > 16F) throw new IllegalArgumentException("Shadow settings"); }
	}
	public static RenderGraph.Target mapTarget(int divisor) { return new RenderGraph.Target(divisor, List.of(RenderGraph.Format.R32F), true, false); }
	/** Writes the output plus a private mask resource at 1/divisor resolution. */
	public static void attachScreenSpace(RenderGraph.Builder g, String prefix, String color, String depth, String output, Settings s, LightSetup light) {
		RenderGraph.id(prefix); RenderGraph.id(color); RenderGraph.id(depth); RenderGraph.id(output); Objects.requireNonNull(s); Objects.requireNonNull(light);
		// A prefix "sun" gives "sun/mask", "sun/contact_program" and "sun/composite_program".
		String mask = prefix + "/mask", contact = prefix + "/contact_program", combine = prefix + "/composite_program";
		g.resource(mask, new RenderGraph.Target(s.divisor(), List.of(RenderGraph.Format.R16F), false, false));
		g.program(contact, RenderGraph.Program.raster("cosmicentropy:shaders/api/fullscreen.vert", "cosmicentropy:shaders/api/shadow_contact.frag"));
		g.program(combine, RenderGraph.Program.raster("cosmicentropy:shaders/api/fullscreen.vert", "cosmicentropy:shaders/api/shadow_composite.frag"));
		// uResolution divides the frame size by the divisor, so 1920x1080 with divisor 3 gives
		// 640x360, and Math.max keeps each axis at least 1. light.apply runs after the built-in
		// uniforms and before the draw, so it can set or overwrite light uniforms for this pass.
		g.pass(prefix + "/contact", Map.of(depth, RenderGraph.Access.READ, mask, RenderGraph.Access.WRITE), x -> { x.target(mask); x.raster(RenderContext.Raster.FULLSCREEN); x.program(contact); x.texture(depth, -1, 0, "uDepth"); x.uniform("uInvViewProj", x.frame().inverseViewProjection()); x.uniform("uViewProj", x.frame().viewProjection()); x.uniform("uResolution", Math.max(1, x.frame().width() / s.divisor()), Math.max(1, x.frame().height() / s.divisor())); x.uniform("uSamples", s.samples()); x.uniform("uDistance", s.distance()); x.uniform("uThickness", s.thickness()); x.uniform("uSoftness", s.softness()); light.apply(x); x.fullscreen(); });
		// Because put returns the previous value when output equals color or mask, a write target
		// that is also an input becomes an explicit error instead of a silent replacement.
		LinkedHashMap<String, RenderGraph.Access> access = new LinkedHashMap<>(); access.put(color, RenderGraph.Access.READ); access.put(mask, RenderGraph.Access.READ); if (access.put(output, RenderGraph.Access.WRITE) != null) throw new IllegalArgumentException("Shadow output aliases input");
		// Color is bound to unit 0 and the mask to unit 1, both from attachment 0.
		g.pass(prefix + "/composite", access, x -> { x.target(output); x.raster(RenderContext.Raster.FULLSCREEN); x.program(combine); x.texture(color, 0, 0, "uColor"); x.texture(mask, 0, 1, "uShadow"); x.uniform("uStrength", s.strength()); x.uniform("uPosterize", s.posterize()); x.uniform("uShadowTint", s.r(), s.g(), s.b()); x.fullscreen(); });
	}
	/**
	 * Rejects NaN and both infinities.
	 */
	private static boolean finite(float... v) { for (float f : v) if (!Float.isFinite(f)) return false; return true; }
	private Shadows() {}
}
