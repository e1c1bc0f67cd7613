/*
 * Adds a fullscreen pass to a render graph that reads a depth resource and writes three outputs,
 * read as normal-depth, velocity and edge data, into one target. attach derives the target,
 * program and pass names from the given id, declares the target and program, and registers a pass
 * that uploads the current and previous camera data along with the edge settings. The returned
 * Outputs name the target and its attachment indices.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/// Opt-in scene feature extraction: derives normal/depth, velocity and edge data from the scene depth.
public final class SceneFeatures {
    private static final String VERT = "cosmicentropy:shaders/api/fullscreen.vert";
    private static final String FRAG = "cosmicentropy:shaders/api/scene_features.frag";
    public record Settings(int divisor, float depthEdgeScale, float normalEdgeScale, float edgeBias) {
        /**
         * Accepts divisor 1–8, depthEdgeScale 0–128, normalEdgeScale 0–16 and edgeBias 0–1, all
         * finite; NaN or infinity fails the isFinite checks and throws.
         */
        public Settings { if (divisor < 1 || divisor > 8 || !Float.isFinite(depthEdgeScale) || depthEdgeScale < 0 || depthEdgeScale > 128 || !Float.isFinite(normalEdgeScale) || normalEdgeScale < 0 || normalEdgeScale > 16 || !Float.isFinite(edgeBias) || edgeBias < 0 || edgeBias > 1) throw new IllegalArgumentException("Scene feature settings"); }
        public static Settings balanced() { return new Settings(1, 18f, 2.5f, 0.015f); }
    }
    public record Outputs(String target, int normalDepthAttachment, int velocityAttachment, int edgeAttachment) {}
    public static Outputs attach(RenderGraph.Builder g, String id, String depth, Settings settings) {
        RenderGraph.id(id); RenderGraph.id(depth); Objects.requireNonNull(settings);
        // For id "fx" these become "fx/features", "fx/program" and "fx/extract".
        var target = id + "/features"; var program = id + "/program"; var pass = id + "/extract";
        // The target is downscaled by the divisor and has three colour attachments in order:
        // RGBA16F at 0, RG16F at 1 and R16F at 2. The fragment output map below binds to the same
        // indices.
        g.resource(target, new RenderGraph.Target(settings.divisor(),
                List.of(RenderGraph.Format.RGBA16F, RenderGraph.Format.RG16F, RenderGraph.Format.R16F), false, false, false));
        g.program(program, new RenderGraph.Program(Map.of(RenderGraph.Stage.VERTEX, VERT, RenderGraph.Stage.FRAGMENT, FRAG),
                Map.of(), Map.of("Position", 0), Map.of("fragNormalDepth", 0, "fragVelocity", 1, "fragEdge", 2)));
        // The access map declares that the pass reads depth and writes the target.
        g.pass(pass, Map.of(depth, RenderGraph.Access.READ, target, RenderGraph.Access.WRITE), c -> {
            // Attachment -1 samples the depth attachment of the depth resource, on unit 0.
            c.target(target); c.state(PipelineState.FULLSCREEN); c.program(program); c.texture(depth, -1, 0, "uDepth");
            c.uniform("uInvViewProj", c.frame().inverseViewProjection());
            c.uniform("uPreviousViewProj", c.frame().previousViewProjection());
            c.uniform("uCamera", (float) c.frame().cameraX(), (float) c.frame().cameraY(), (float) c.frame().cameraZ());
            c.uniform("uPreviousCamera", (float) c.frame().previousCameraX(), (float) c.frame().previousCameraY(), (float) c.frame().previousCameraZ());
            // Integer division comes first, then a clamp to at least 1. For example, a width of
            // 1920 with divisor 3 gives 640, so the value is 1/640; a width of 5 with divisor 8
            // gives 0, which is clamped to 1, so the value is 1.0.
            c.uniform("uInvResolution", 1f / Math.max(1, c.frame().width() / settings.divisor()), 1f / Math.max(1, c.frame().height() / settings.divisor()));
            c.uniform("uHistoryValid", c.frame().historyValid() ? 1 : 0);
            c.uniform("uDepthEdgeScale", settings.depthEdgeScale()); c.uniform("uNormalEdgeScale", settings.normalEdgeScale()); c.uniform("uEdgeBias", settings.edgeBias());
            c.fullscreen();
        });
        return new Outputs(target, 0, 1, 2);
    }
    private SceneFeatures() {}
}
