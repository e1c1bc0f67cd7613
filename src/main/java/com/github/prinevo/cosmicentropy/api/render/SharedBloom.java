/*
 * Builds a fixed bloom chain fed only by an emission attachment. A prefilter thresholds that
 * attachment into a half-resolution buffer. Three downsamples then reach 1/16, and three upsamples
 * merge each coarser result with the matching down level. When temporalWeight is above zero, a
 * temporal pass blends the result into a history target. A composite then combines bloom with
 * color into output. All resource, program and pass names sit under one fixed root rather than a
 * caller prefix, so two calls on the same builder would declare identical names.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Shared emission-only bloom graph. */
public final class SharedBloom {
	private static final String ROOT = "cosmicentropy:bloom/"; private static final String ASSETS = "cosmicentropy:shaders/api/";
	public record Settings(float threshold, float knee, float strength, float scatter, float saturation,
			float spectralSpread, float anamorphic, float temporalWeight,
			float graphicHardness, float streakStrength, float streakAngle, float streakLength) {
		/**
		 * The eight-value form sets graphicHardness and all three streak values to zero.
		 */
		public Settings(float threshold, float knee, float strength, float scatter, float saturation,
				float spectralSpread, float anamorphic, float temporalWeight) {
			this(threshold, knee, strength, scatter, saturation, spectralSpread, anamorphic,
					temporalWeight, 0F, 0F, 0F, 0F);
		}
		/**
		 * Allowed ranges: scatter 0 to 1, spectralSpread 0 to 8, anamorphic -1 to 1,
		 * temporalWeight 0 to 0.95, graphicHardness 0 to 1, streakStrength 0 to 4, streakAngle
		 * magnitude up to 1000, and streakLength 0 to 64. threshold, knee, strength and saturation
		 * only have to be non-negative.
		 */
		public Settings { if (!finite(threshold, knee, strength, scatter, saturation, spectralSpread, anamorphic, temporalWeight, graphicHardness, streakStrength, streakAngle, streakLength) || threshold < 0F || knee < 0F || strength < 0F || scatter < 0F || scatter > 1F || saturation < 0F || spectralSpread < 0F || spectralSpread > 8F || anamorphic < -1F || anamorphic > 1F || temporalWeight < 0F || temporalWeight > 0.95F || graphicHardness < 0F || graphicHardness > 1F || streakStrength < 0F || streakStrength > 4F || Math.abs(streakAngle) > 1000F || streakLength < 0F || streakLength > 64F) throw new IllegalArgumentException("Bloom settings"); }
		/**
		 * Because temporalWeight is 0.72 here, balanced settings always include the temporal pass.
		 */
		public static Settings balanced(float threshold, float strength) { return new Settings(threshold, .5F, strength, .68F, 1.08F, .65F, 0F, .72F, 0F, 0F, 0F, 0F); }
	}
	/**
	 * Goes through balanced, so this form also builds the temporal pass.
	 */
	public static void attach(RenderGraph.Builder g, String color, String emission, int emissionAttachment, String output, float threshold, float strength) { attach(g, color, emission, emissionAttachment, output, Settings.balanced(threshold, strength)); }
	/** Bloom is extracted from the emission attachment only; color is read only by the final composite. */
	public static void attach(RenderGraph.Builder g, String color, String emission, int emissionAttachment, String output, Settings s) {
		Objects.requireNonNull(s); if (emissionAttachment < 0) throw new IllegalArgumentException("Bloom attachment");
		String half=ROOT+"half", quarter=ROOT+"quarter", eighth=ROOT+"eighth", sixteenth=ROOT+"sixteenth", upEighth=ROOT+"up_eighth", upQuarter=ROOT+"up_quarter", upHalf=ROOT+"up_half", history=ROOT+"history";
		// The down chain uses divisors 2, 4, 8 and 16, and each up target reuses the divisor of
		// the down level it merges with.
		g.resource(half, RenderGraph.Target.hdr(2, false)); g.resource(quarter, RenderGraph.Target.hdr(4, false)); g.resource(eighth, RenderGraph.Target.hdr(8, false)); g.resource(sixteenth, RenderGraph.Target.hdr(16, false)); g.resource(upEighth, RenderGraph.Target.hdr(8, false)); g.resource(upQuarter, RenderGraph.Target.hdr(4, false)); g.resource(upHalf, RenderGraph.Target.hdr(2, false));
		// The history resource and the temporal program are declared only when the temporal pass
		// below is added.
		if (s.temporalWeight() > 0F) g.resource(history, RenderGraph.Target.hdr(2, false).withHistory());
		g.program(ROOT+"prefilter", RenderGraph.Program.raster(ASSETS+"fullscreen.vert", ASSETS+"bloom_prefilter.frag")); g.program(ROOT+"down", RenderGraph.Program.raster(ASSETS+"fullscreen.vert", ASSETS+"bloom_downsample.frag")); g.program(ROOT+"up", RenderGraph.Program.raster(ASSETS+"fullscreen.vert", ASSETS+"bloom_upsample.frag")); if (s.temporalWeight() > 0F) g.program(ROOT+"temporal", RenderGraph.Program.raster(ASSETS+"fullscreen.vert", ASSETS+"bloom_temporal.frag")); g.program(ROOT+"composite", RenderGraph.Program.raster(ASSETS+"fullscreen.vert", ASSETS+"bloom_composite.frag"));
		g.pass(ROOT+"prefilter", Map.of(emission, RenderGraph.Access.READ, half, RenderGraph.Access.WRITE), x -> { x.target(half); x.raster(RenderContext.Raster.FULLSCREEN); x.program(ROOT+"prefilter"); x.texture(emission, emissionAttachment, 0, "uEmission"); x.uniform("uThreshold", s.threshold()); x.uniform("uKnee", s.knee()); x.uniform("uGraphicHardness", s.graphicHardness()); x.fullscreen(); });
		// Downsampling order: half feeds quarter, quarter feeds eighth, and eighth feeds
		// sixteenth.
		down(g, half, quarter); down(g, quarter, eighth); down(g, eighth, sixteenth);
		// Each step merges a coarse input (low) with a finer down level (high): sixteenth with
		// eighth, then upEighth with quarter, then upQuarter with half. Every step uses the same
		// scatter.
		up(g, sixteenth, eighth, upEighth, s.scatter()); up(g, upEighth, quarter, upQuarter, s.scatter()); up(g, upQuarter, half, upHalf, s.scatter());
		String bloom=upHalf;
		// src is copied because bloom is reassigned and the lambda needs an effectively final
		// value. The pass reads previous(history) and writes history, and uHistoryValid is 1 or 0
		// from the frame. Afterward the composite samples history instead of upHalf.
		if (s.temporalWeight()>0F) { String src=bloom; g.pass(ROOT+"temporal", Map.of(src, RenderGraph.Access.READ, RenderGraph.previous(history), RenderGraph.Access.READ, history, RenderGraph.Access.WRITE), x -> { x.target(history); x.raster(RenderContext.Raster.FULLSCREEN); x.program(ROOT+"temporal"); x.texture(src,0,0,"uCurrent"); x.texture(RenderGraph.previous(history),0,1,"uHistory"); x.uniform("uHistoryValid", x.frame().historyValid()?1:0); x.uniform("uWeight", s.temporalWeight()); x.fullscreen(); }); bloom=history; }
		// put returns the previous value when output equals color or the bloom source, so that
		// alias is rejected.
		LinkedHashMap<String, RenderGraph.Access> access=new LinkedHashMap<>(); access.put(color,RenderGraph.Access.READ); access.put(bloom,RenderGraph.Access.READ); if(access.put(output,RenderGraph.Access.WRITE)!=null) throw new IllegalArgumentException("Bloom output aliases input");
		// This is a final copy of bloom so the composite lambda can capture it.
		String bloomFinal=bloom;
		// uInvResolution is the reciprocal of the full frame size, for example 1/1920 for a
		// 1920-pixel width. Math.max avoids dividing by a zero width or height.
		g.pass(ROOT+"composite", access, x -> { x.target(output); x.raster(RenderContext.Raster.FULLSCREEN); x.program(ROOT+"composite"); x.texture(color,0,0,"uColor"); x.texture(bloomFinal,0,1,"uBloom"); x.uniform("uStrength", s.strength()); x.uniform("uSaturation", s.saturation()); x.uniform("uSpectralSpread", s.spectralSpread()); x.uniform("uAnamorphic", s.anamorphic()); x.uniform("uStreakStrength", s.streakStrength()); x.uniform("uStreakAngle", s.streakAngle()); x.uniform("uStreakLength", s.streakLength()); x.uniform("uInvResolution", 1F/Math.max(1,x.frame().width()), 1F/Math.max(1,x.frame().height())); x.fullscreen(); });
	}
	/**
	 * The pass name comes from the target's last path segment, so target ROOT+"quarter" gives the
	 * pass ROOT+"down_quarter".
	 */
	private static void down(RenderGraph.Builder g, String from, String to) { g.pass(ROOT+"down_"+to.substring(to.lastIndexOf('/')+1), Map.of(from, RenderGraph.Access.READ, to, RenderGraph.Access.WRITE), x -> { x.target(to); x.raster(RenderContext.Raster.FULLSCREEN); x.program(ROOT+"down"); x.texture(from,0,0,"uInput"); x.fullscreen(); }); }
	/**
	 * Target ROOT+"up_eighth" gives the pass ROOT+"up_up_eighth", which stays separate from the
	 * program ROOT+"up". low is bound to unit 0 and high to unit 1.
	 */
	private static void up(RenderGraph.Builder g, String low, String high, String to, float scatter) { g.pass(ROOT+"up_"+to.substring(to.lastIndexOf('/')+1), Map.of(low, RenderGraph.Access.READ, high, RenderGraph.Access.READ, to, RenderGraph.Access.WRITE), x -> { x.target(to); x.raster(RenderContext.Raster.FULLSCREEN); x.program(ROOT+"up"); x.texture(low,0,0,"uLow"); x.texture(high,0,1,"uHigh"); x.uniform("uScatter", scatter); x.fullscreen(); }); }
	private static boolean finite(float... v) { for (float f : v) if (!Float.isFinite(f)) return false; return true; }
	private SharedBloom() {}
}
