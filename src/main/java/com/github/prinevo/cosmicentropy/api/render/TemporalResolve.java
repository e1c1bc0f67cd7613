/*
 * Adds a reusable temporal resolve to a render graph as two passes. The resolve pass samples the
 * current frame, the previous history and, if given, a velocity attachment. It writes the blended
 * result into a full-resolution RGBA16F history target named after the prefix. The present pass
 * copies that history into output and lists the resolve pass as an explicit dependency. The
 * shorter attach overloads use velocity attachment 0, and the float form uses stable settings.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Reusable temporal resolve with history clamping and optional velocity input. */
public final class TemporalResolve {
	private static final String VERT = "cosmicentropy:shaders/api/fullscreen.vert", FRAG = "cosmicentropy:shaders/api/temporal_resolve.frag";
	public record Settings(float historyWeight, float clampExpand, float lumaReject, float echo, float chromaDrift, float feedback) {
		/**
		 * Allowed ranges: historyWeight 0 to 0.98, clampExpand 0 to 2, lumaReject above 0, echo 0
		 * to 1, chromaDrift 0 to 8, feedback 0 to 1, and every value finite.
		 */
		public Settings { if (!finite(historyWeight, clampExpand, lumaReject, echo, chromaDrift, feedback) || historyWeight < 0F || historyWeight > .98F || clampExpand < 0F || clampExpand > 2F || lumaReject <= 0F || echo < 0F || echo > 1F || chromaDrift < 0F || chromaDrift > 8F || feedback < 0F || feedback > 1F) throw new IllegalArgumentException("Temporal settings"); }
		/**
		 * Fixes clampExpand at 0.03 and lumaReject at 0.55, and sets echo, chromaDrift and
		 * feedback to zero.
		 */
		public static Settings stable(float weight) { return new Settings(weight, .03F, .55F, 0F, 0F, 0F); }
	}
	public static void attach(RenderGraph.Builder g, String prefix, String current, String velocity, String output, float historyWeight) {
		attach(g, prefix, current, velocity, 0, output, Settings.stable(historyWeight));
	}
	public static void attach(RenderGraph.Builder g, String prefix, String current, String velocity, String output, Settings s) {
		attach(g, prefix, current, velocity, 0, output, s);
	}
	/** velocity may be null; velocityAttachment selects one of attachments 0 to 7. */
	public static void attach(RenderGraph.Builder g, String prefix, String current, String velocity,
			int velocityAttachment, String output, Settings s) {
		// velocity is optional, so its id is checked only when it is present.
		RenderGraph.id(prefix); RenderGraph.id(current); RenderGraph.id(output); if (velocity != null) RenderGraph.id(velocity); Objects.requireNonNull(s);
		if (velocityAttachment < 0 || velocityAttachment > 7) throw new IllegalArgumentException("Velocity attachment");
		String history=prefix+"/history", program=prefix+"/program", resolve=prefix+"/resolve", present=prefix+"/present";
		g.resource(history, new RenderGraph.Target(1, List.of(RenderGraph.Format.RGBA16F), false, true));
		g.program(program, RenderGraph.Program.raster(VERT, FRAG));
		// The velocity read is declared only when velocity is given, matching the conditional
		// texture bind in the pass.
		LinkedHashMap<String, RenderGraph.Access> a=new LinkedHashMap<>(); a.put(current, RenderGraph.Access.READ); a.put(RenderGraph.previous(history), RenderGraph.Access.READ); if (velocity != null) a.put(velocity, RenderGraph.Access.READ); a.put(history, RenderGraph.Access.WRITE);
		// Textures are bound as current on unit 0, history on unit 1 and velocity on unit 2 from
		// the chosen attachment. uHasVelocity is 1 only when unit 2 is bound.
		g.pass(resolve, a, x -> { x.target(history); x.raster(RenderContext.Raster.FULLSCREEN); x.program(program); x.texture(current,0,0,"uCurrent"); x.texture(RenderGraph.previous(history),0,1,"uHistory"); if (velocity != null) { x.texture(velocity,velocityAttachment,2,"uVelocity"); x.uniform("uHasVelocity",1); } else x.uniform("uHasVelocity",0); x.uniform("uHistoryWeight", s.historyWeight()); x.uniform("uHistoryValid", x.frame().historyValid()?1:0); x.uniform("uClampExpand",s.clampExpand()); x.uniform("uLumaReject",s.lumaReject()); x.uniform("uEcho",s.echo()); x.uniform("uChromaDrift",s.chromaDrift()); x.uniform("uFeedback",s.feedback()); x.uniform("uInvResolution", 1F/Math.max(1,x.frame().width()), 1F/Math.max(1,x.frame().height())); x.fullscreen(); });
		// The Pass is built directly so that Set.of(resolve) names the resolve pass as a
		// dependency beyond the declared reads and writes.
		g.pass(new RenderGraph.Pass(present, Map.of(history, RenderGraph.Access.READ, output, RenderGraph.Access.WRITE), Set.of(resolve), x -> x.blit(history,output,true,false)));
	}
	/**
	 * Rejects NaN and both infinities.
	 */
	private static boolean finite(float... v) { for (float f : v) if (!Float.isFinite(f)) return false; return true; }
	private TemporalResolve() {}
}
