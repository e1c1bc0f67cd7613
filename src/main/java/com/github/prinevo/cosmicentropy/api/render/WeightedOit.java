/*
 * Adds a weighted-blended order-independent transparency pair to a render graph. The gather pass
 * copies the depth source into a two-attachment target, then clears the attachments and draws the
 * caller's geometry in OIT raster mode. The resolve pass samples both attachments and blends them
 * into the destination with translucent raster state. Resolve names gather as an explicit
 * dependency.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Weighted-blended OIT passes: accumulation/revealage gather followed by a composite resolve. */
public final class WeightedOit {
    private static final String VERT = "cosmicentropy:shaders/api/fullscreen.vert";
    private static final String FRAG = "cosmicentropy:shaders/api/oit_composite.frag";

    public static void attach(
            RenderGraph.Builder g,
            String prefix,
            Map<String, RenderGraph.Access> reads,
            String destination,
            RenderGraph.Draw draw) {
        // Uses RenderGraph.SCENE as the depth source when none is given.
        attach(g, prefix, reads, RenderGraph.SCENE, destination, draw);
    }

    public static void attach(
            RenderGraph.Builder g,
            String prefix,
            Map<String, RenderGraph.Access> reads,
            String depthSource,
            String destination,
            RenderGraph.Draw draw) {
        RenderGraph.id(prefix);
        RenderGraph.id(depthSource);
        RenderGraph.id(destination);
        String target = prefix + "/target", program = prefix + "/composite";
        String gather = prefix + "/gather", resolve = prefix + "/resolve";
        g.resource(
                target,
                new RenderGraph.Target(
                        1, List.of(RenderGraph.Format.RGBA16F, RenderGraph.Format.R16F), true,
                        false));
        g.program(program, RenderGraph.Program.raster(VERT, FRAG));
        // Unlike Volumetrics, reads must not be null here, because the LinkedHashMap copy
        // constructor throws NullPointerException.
        LinkedHashMap<String, RenderGraph.Access> gatherAccess = new LinkedHashMap<>(reads);
        // If the caller already lists the depth source with an access whose reads() is false, the
        // call fails. READ_WRITE is kept as is. A missing entry or any other reading access
        // becomes READ.
        RenderGraph.Access existingDepth = gatherAccess.get(depthSource);
        if (existingDepth != null && !existingDepth.reads())
            throw new IllegalArgumentException(
                    "OIT depth source cannot be write-only: " + depthSource);
        gatherAccess.put(
                depthSource,
                existingDepth == RenderGraph.Access.READ_WRITE
                        ? RenderGraph.Access.READ_WRITE
                        : RenderGraph.Access.READ);
        // Put last, so the target is WRITE even if the caller listed it.
        gatherAccess.put(target, RenderGraph.Access.WRITE);
        g.pass(
                new RenderGraph.Pass(
                        gather,
                        gatherAccess,
                        Set.of(),
                        c -> {
                            // The copy runs before the clears below, and those clears name only
                            // attachments 0 and 1.
                            c.blit(
                                    depthSource, target, false, true);
                            c.target(target);
                            // Accumulation starts at zero and revealage at one, because revealage
                            // is multiplied down by each translucent layer.
                            c.clearAttachment(0, 0f, 0f, 0f, 0f);
                            c.clearAttachment(1, 1f, 1f, 1f, 1f);
                            c.raster(RenderContext.Raster.OIT);
                            draw.render(c);
                        }));
        // Map.of rejects duplicate keys, so a destination equal to prefix + "/target" throws
        // IllegalArgumentException here.
        g.pass(
                new RenderGraph.Pass(
                        resolve,
                        Map.of(
                                target, RenderGraph.Access.READ,
                                destination, RenderGraph.Access.WRITE),
                        Set.of(gather),
                        c -> {
                            c.target(destination);
                            c.raster(RenderContext.Raster.TRANSLUCENT);
                            c.program(program);
                            // Both samplers read the same target. The second argument picks
                            // attachment 0 (RGBA16F accumulation) or 1 (R16F revealage), in the
                            // order the formats were declared.
                            c.texture(target, 0, 0, "uAccum");
                            c.texture(target, 1, 1, "uReveal");
                            c.fullscreen();
                        }));
    }
    private WeightedOit() {}
}
