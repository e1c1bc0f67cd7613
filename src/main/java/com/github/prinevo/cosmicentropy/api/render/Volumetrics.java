/*
 * Builds a three-step volumetric chain on a render graph, with every resource, program and pass
 * named under the given prefix. The gather pass draws the caller's geometry additively into a raw
 * target. The temporal pass blends that raw image with the previous frame's copy of history into
 * history. The composite pass reads scene color, depth and history and writes the result into
 * destination. The Settings values are captured by the pass lambdas, so they stay fixed for the
 * life of the graph.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Low-resolution volumetric gather with bounded temporal accumulation and a depth-aware composite. */
public final class Volumetrics {
    /**
     * Validated on construction: divisor must be 2 to 8, historyWeight 0 to 0.96, jitter 0 to 1,
     * intensity at least 0 and depthReject above 0, and all four floats must be finite, so NaN or
     * infinity is rejected before any pass runs.
     */
    public record Settings(
            int divisor, float historyWeight, float intensity, float depthReject, float jitter) {
        public Settings {
            if (divisor < 2
                            || divisor > 8
                            || !finite(historyWeight, intensity, depthReject, jitter)
                            || historyWeight < 0f
                            || historyWeight > .96f
                            || intensity < 0f
                            || depthReject <= 0f
                            || jitter < 0f
                            || jitter > 1f)
                throw new IllegalArgumentException("Volumetric settings");
        }
    }

    public static void attach(
            RenderGraph.Builder g,
            String prefix,
            Map<String, RenderGraph.Access> reads,
            String sceneColor,
            String depthSource,
            String destination,
            Settings s,
            RenderGraph.Draw draw) {
        RenderGraph.id(prefix);
        RenderGraph.id(sceneColor);
        RenderGraph.id(depthSource);
        RenderGraph.id(destination);
        Objects.requireNonNull(s);
        Objects.requireNonNull(draw);
        // Derived names keep several chains apart; prefix "fog" yields "fog/raw", "fog/history",
        // "fog/gather" and so on.
        String raw = prefix + "/raw", history = prefix + "/history";
        String temporal = prefix + "/temporal_program", composite = prefix + "/composite_program";
        g.resource(
                raw,
                new RenderGraph.Target(
                        s.divisor(), List.of(RenderGraph.Format.RGBA16F), false, false));
        // History uses the same divisor and format as raw and differs only in the last flag. It is
        // also read through RenderGraph.previous, so the temporal pass can blend against last
        // frame's result.
        g.resource(
                history,
                new RenderGraph.Target(
                        s.divisor(), List.of(RenderGraph.Format.RGBA16F), false, true));
        g.program(
                temporal,
                RenderGraph.Program.raster(
                        "cosmicentropy:shaders/api/fullscreen.vert",
                        "cosmicentropy:shaders/api/volumetric_temporal.frag"));
        g.program(
                composite,
                RenderGraph.Program.raster(
                        "cosmicentropy:shaders/api/fullscreen.vert",
                        "cosmicentropy:shaders/api/volumetric_composite.frag"));
        LinkedHashMap<String, RenderGraph.Access> gather = new LinkedHashMap<>();
        // A null reads map is allowed and simply adds no extra dependencies.
        if (reads != null) gather.putAll(reads);
        // Put after the caller's entries, so raw is always WRITE even if the caller listed it.
        gather.put(raw, RenderGraph.Access.WRITE);
        g.pass(
                prefix + "/gather",
                gather,
                c -> {
                    c.target(raw);
                    // Cleared first because the draw blends additively; without the clear, each
                    // frame would stack onto the last.
                    c.clear(0f, 0f, 0f, 0f, false);
                    c.raster(RenderContext.Raster.ADDITIVE);
                    draw.render(c);
                });
        g.pass(
                prefix + "/temporal",
                Map.of(
                        raw,
                        RenderGraph.Access.READ,
                        RenderGraph.previous(history),
                        RenderGraph.Access.READ,
                        history,
                        RenderGraph.Access.WRITE),
                c -> {
                    c.target(history);
                    c.raster(RenderContext.Raster.FULLSCREEN);
                    c.program(temporal);
                    c.texture(raw, 0, 0, "uCurrent");
                    c.texture(RenderGraph.previous(history), 0, 1, "uHistory");
                    // Passed as 0 or 1 so the shader can ignore stale history, for example on the
                    // first frame.
                    c.uniform("uHistoryValid", c.frame().historyValid() ? 1 : 0);
                    c.uniform("uHistoryWeight", s.historyWeight());
                    c.uniform("uJitter", s.jitter());
                    // Only the low 16 bits of the frame index are sent; index 65537 arrives as 1.
                    c.uniform("uFrame", c.frame().index() & 0xFFFFL);
                    c.fullscreen();
                });
        LinkedHashMap<String, RenderGraph.Access> compositeAccess = new LinkedHashMap<>();
        compositeAccess.put(sceneColor, RenderGraph.Access.READ);
        compositeAccess.put(depthSource, RenderGraph.Access.READ);
        compositeAccess.put(history, RenderGraph.Access.READ);
        // put returns the earlier value when destination matches sceneColor, depthSource or
        // history, so writing over any composite input is rejected.
        if (compositeAccess.put(destination, RenderGraph.Access.WRITE) != null)
            throw new IllegalArgumentException("Volumetric output aliases input");
        g.pass(
                prefix + "/composite",
                compositeAccess,
                c -> {
                    c.target(destination);
                    c.raster(RenderContext.Raster.FULLSCREEN);
                    c.program(composite);
                    c.texture(sceneColor, 0, 0, "uScene");
                    c.texture(history, 0, 1, "uVolume");
                    c.texture(depthSource, -1, 2, "uDepth");
                    c.uniform("uIntensity", s.intensity());
                    c.uniform("uDepthReject", s.depthReject());
                    // Math.max keeps a zero size from dividing by zero; width 0 gives 1f, and
                    // width 1920 gives about 0.00052.
                    c.uniform(
                            "uInvResolution",
                            1f / Math.max(1, c.frame().width()),
                            1f / Math.max(1, c.frame().height()));
                    c.fullscreen();
                });
    }

    /**
     * Returns false at the first NaN or infinite value.
     */
    private static boolean finite(float... v) {
        for (float f : v) if (!Float.isFinite(f)) return false;
        return true;
    }

    private Volumetrics() {}
}
