/*
 * Adds a procedural "E" logo effect with bloom at the final render stage, plus a client chat
 * command that switches it on and off and sets its intensity. On client setup, register builds the
 * render graph once. A scene copy fills a two-attachment HDR target, then a background pass and a
 * mesh pass draw color into attachment 0 and glow into attachment 1. The glow goes through a
 * half-to-sixteenth bloom pyramid and a temporal history blend, and a composite writes the result
 * to the output. The volatile enabled and intensity fields are written by the commands and read
 * inside the pass lambdas each time they run, so changes apply without registering again.
 */
package com.github.prinevo.cosmicentropy.client.logo;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * On the game event bus for the client only, so commands receives RegisterClientCommandsEvent; the
 * nested ModEvents class listens on the mod bus instead.
 */
@EventBusSubscriber(modid = EntropyLogoFeature.MODID, value = Dist.CLIENT)
public final class EntropyLogoFeature {
    /**
     * Prefix for every resource, program, pass and shader key below, and the modid in both
     * subscriber annotations.
     */
    public static final String MODID = "cosmicentropy";

    private static final String FEATURE = MODID + ":logo/procedural_entropy_e";

    private static final String MESH = MODID + ":logo/procedural_entropy_e_mesh";

    /**
     * Key of the two-attachment HDR target: attachment 0 holds the scene plus the logo color, and
     * attachment 1 holds the glow that the bloom chain reads.
     */
    private static final String HDR = MODID + ":logo/procedural_entropy_e_hdr";

    private static final String HALF = MODID + ":logo/bloom_half";

    private static final String QUARTER = MODID + ":logo/bloom_quarter";

    private static final String EIGHTH = MODID + ":logo/bloom_eighth";

    private static final String SIXTEENTH = MODID + ":logo/bloom_sixteenth";

    private static final String UP_EIGHTH = MODID + ":logo/bloom_up_eighth";

    private static final String UP_QUARTER = MODID + ":logo/bloom_up_quarter";

    private static final String UP_HALF = MODID + ":logo/bloom_up_half";

    /**
     * Key of the half-sized target that keeps history, so the temporal pass can read last frame's
     * result through RenderGraph.previous.
     */
    private static final String BLOOM_HISTORY = MODID + ":logo/bloom_history";

    private static final String BG_PROGRAM = MODID + ":logo/procedural_background_program";

    private static final String LOGO_PROGRAM = MODID + ":logo/procedural_mesh_program";

    private static final String PREFILTER_PROGRAM = MODID + ":logo/bloom_prefilter_program";

    private static final String DOWN_PROGRAM = MODID + ":logo/bloom_down_program";

    private static final String UP_PROGRAM = MODID + ":logo/bloom_up_program";

    private static final String TEMPORAL_PROGRAM = MODID + ":logo/bloom_temporal_program";

    private static final String COMPOSITE_PROGRAM = MODID + ":logo/bloom_composite_program";

    private static final String COPY_PASS = MODID + ":logo/copy_scene";

    private static final String BG_PASS = MODID + ":logo/background";

    private static final String LOGO_PASS = MODID + ":logo/mesh";

    private static final String PREFILTER_PASS = MODID + ":logo/bloom_prefilter";

    private static final String DOWN_QUARTER_PASS = MODID + ":logo/bloom_down_quarter";

    private static final String DOWN_EIGHTH_PASS = MODID + ":logo/bloom_down_eighth";

    private static final String DOWN_SIXTEENTH_PASS = MODID + ":logo/bloom_down_sixteenth";

    private static final String UP_EIGHTH_PASS = MODID + ":logo/bloom_up_eighth";

    private static final String UP_QUARTER_PASS = MODID + ":logo/bloom_up_quarter";

    private static final String UP_HALF_PASS = MODID + ":logo/bloom_up_half";

    private static final String TEMPORAL_PASS = MODID + ":logo/bloom_temporal";

    private static final String COMPOSITE_PASS = MODID + ":logo/bloom_composite";

    /**
     * Shader sources, resolved under the same modid namespace as the graph keys.
     */
    private static final String FULLSCREEN_VERT = MODID + ":shaders/api/fullscreen.vert";

    private static final String BACKGROUND_FRAG = MODID + ":shaders/logo/entropy_e_background.frag";

    private static final String MESH_VERT = MODID + ":shaders/logo/entropy_e_mesh.vert";

    private static final String MESH_FRAG = MODID + ":shaders/logo/entropy_e_mesh.frag";

    private static final String BLOOM_PREFILTER = MODID + ":shaders/api/bloom_prefilter.frag";

    private static final String BLOOM_DOWN = MODID + ":shaders/api/bloom_downsample.frag";

    private static final String BLOOM_UP = MODID + ":shaders/api/bloom_upsample.frag";

    private static final String BLOOM_TEMPORAL = MODID + ":shaders/api/bloom_temporal.frag";

    private static final String BLOOM_COMPOSITE = MODID + ":shaders/api/bloom_composite.frag";

    /**
     * Off by default, so the background, logo and composite passes return early until a command
     * turns the effect on.
     */
    private static volatile boolean enabled = false;

    /**
     * The intensity command keeps this between 0.10 and 3.00; it scales the background and logo
     * uniforms and the composite strengths.
     */
    private static volatile float intensity = 1.0F;

    /**
     * Set by the first register call; stays non-null afterwards so later calls return early.
     */
    private static CosmicRender.Registration registration;

    private EntropyLogoFeature() {
    }

    /**
     * enqueueWork defers register to the main thread after the parallel setup work, rather than
     * running it on a setup worker.
     */
    @EventBusSubscriber(modid = MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            event.enqueueWork(EntropyLogoFeature::register);
        }
    }

    // With independent blending, color is blended premultiplied and the glow attachment additively.
    private static PipelineState logoState(boolean independentBlend) {
        // Without independent blending, one premultiplied state covers both attachments, so the
        // glow output is also blended premultiplied rather than added.
        if (!independentBlend) {
            return new PipelineState(
                    PipelineState.Depth.OFF,
                    PipelineState.Cull.NONE,
                    PipelineState.BlendState.PREMULTIPLIED,
                    PipelineState.BlendColor.ZERO,
                    java.util.List.of(),
                    PipelineState.Stencil.OFF,
                    PipelineState.Polygon.FILL,
                    PipelineState.ColorMask.ALL,
                    false,
                    PipelineState.LogicOp.NONE);
        }
        // The OPAQUE global blend is overridden per attachment: color (0) stays premultiplied over
        // the background, and glow (1) is added.
        return new PipelineState(
                PipelineState.Depth.OFF,
                PipelineState.Cull.NONE,
                PipelineState.BlendState.OPAQUE,
                PipelineState.BlendColor.ZERO,
                java.util.List.of(
                        new PipelineState.AttachmentBlend(0, PipelineState.BlendState.PREMULTIPLIED),
                        new PipelineState.AttachmentBlend(1, PipelineState.BlendState.ADDITIVE)),
                PipelineState.Stencil.OFF,
                PipelineState.Polygon.FILL,
                PipelineState.ColorMask.ALL,
                false,
                PipelineState.LogicOp.NONE);
    }

    private static synchronized void register() {
        // Guarded by synchronized, so a repeated setup event can't register the feature twice.
        if (registration != null) {
            return;
        }
        // The builder gets the device capabilities, so the logo blend state is picked once per
        // build and captured by the logo pass lambda.
        registration = CosmicRender.register(FEATURE, RenderStage.FINAL, Compatibility.Policy.SAFE,
                (graph, capabilities) -> {
                    PipelineState logoState = logoState(capabilities.independentBlend());
                    graph.resource(MESH, ProceduralEntropyE.build());
                    // Two RGBA16F attachments, matching the two fragment outputs that
                    // dualOutputProgram binds.
                    graph.resource(HDR, new RenderGraph.Target(
                            1,
                            java.util.List.of(RenderGraph.Format.RGBA16F, RenderGraph.Format.RGBA16F),
                            false,
                            false,
                            false));

                    // Bloom pyramid sizes, by name: half, quarter, eighth, sixteenth. The upsample
                    // targets are separate so that each down level stays intact while an up pass
                    // reads it as its finer input.
                    graph.resource(HALF, RenderGraph.Target.hdr(2, false));
                    graph.resource(QUARTER, RenderGraph.Target.hdr(4, false));
                    graph.resource(EIGHTH, RenderGraph.Target.hdr(8, false));
                    graph.resource(SIXTEENTH, RenderGraph.Target.hdr(16, false));
                    graph.resource(UP_EIGHTH, RenderGraph.Target.hdr(8, false));
                    graph.resource(UP_QUARTER, RenderGraph.Target.hdr(4, false));
                    graph.resource(UP_HALF, RenderGraph.Target.hdr(2, false));
                    // withHistory keeps last frame's contents reachable through
                    // RenderGraph.previous(BLOOM_HISTORY).
                    graph.resource(BLOOM_HISTORY, RenderGraph.Target.hdr(2, false).withHistory());

                    // Background and logo both write fragColor to location 0 and fragGlow to 1.
                    // The logo's attribute slots 0 to 2 must match the layout of the mesh built by
                    // ProceduralEntropyE.
                    graph.program(BG_PROGRAM, dualOutputProgram(FULLSCREEN_VERT, BACKGROUND_FRAG, java.util.Map.of()));
                    graph.program(LOGO_PROGRAM, dualOutputProgram(MESH_VERT, MESH_FRAG, java.util.Map.of(
                            "aPosition", 0,
                            "aUv", 1,
                            "aMeta", 2)));
                    graph.program(PREFILTER_PROGRAM,
                            RenderGraph.Program.raster(FULLSCREEN_VERT, BLOOM_PREFILTER));
                    graph.program(DOWN_PROGRAM,
                            RenderGraph.Program.raster(FULLSCREEN_VERT, BLOOM_DOWN));
                    graph.program(UP_PROGRAM,
                            RenderGraph.Program.raster(FULLSCREEN_VERT, BLOOM_UP));
                    graph.program(TEMPORAL_PROGRAM,
                            RenderGraph.Program.raster(FULLSCREEN_VERT, BLOOM_TEMPORAL));
                    graph.program(COMPOSITE_PROGRAM,
                            RenderGraph.Program.raster(FULLSCREEN_VERT, BLOOM_COMPOSITE));

                    // Runs every frame, even while the effect is off. It copies the scene into HDR
                    // and zeroes the glow attachment, so bloom never picks up glow from an earlier
                    // frame.
                    graph.pass(COPY_PASS, java.util.Map.of(
                            RenderGraph.SCENE, RenderGraph.Access.READ,
                            HDR, RenderGraph.Access.WRITE), c -> {
                                c.blit(RenderGraph.SCENE, HDR, true, false);
                                c.target(HDR);
                                c.clearAttachment(1, 0.0F, 0.0F, 0.0F, 0.0F);
                            });

                    // Full-screen background, drawn only while enabled, into both HDR attachments.
                    graph.pass(BG_PASS, java.util.Map.of(HDR, RenderGraph.Access.WRITE), c -> {
                        if (!enabled) {
                            return;
                        }
                        c.target(HDR);
                        // Enables both attachments so fragGlow lands in attachment 1; otherwise
                        // only the color output would be stored.
                        c.drawBuffers(0, 1);
                        c.state(PipelineState.FULLSCREEN);
                        c.program(BG_PROGRAM);
                        c.uniform("uTime", c.frame().seconds());
                        c.uniform("uIntensity", intensity);
                        c.uniform("uResolution", c.frame().width(), c.frame().height());
                        c.fullscreen();
                    });

                    // Draws the logo mesh into HDR with the capability-dependent blend state,
                    // blending over what is already there instead of replacing it.
                    graph.pass(LOGO_PASS, java.util.Map.of(
                            HDR, RenderGraph.Access.WRITE,
                            MESH, RenderGraph.Access.READ), c -> {
                                if (!enabled) {
                                    return;
                                }
                                c.target(HDR);
                                c.drawBuffers(0, 1);
                                c.state(logoState);
                                c.program(LOGO_PROGRAM);
                                c.uniform("uTime", c.frame().seconds());
                                c.uniform("uIntensity", intensity);
                                c.uniform("uResolution", c.frame().width(), c.frame().height());
                                c.draw(MESH, 1);
                            });

                    attachShowcaseBloom(graph);
                });
    }

    private static RenderGraph.Program dualOutputProgram(
            String vertex, String fragment, java.util.Map<String, Integer> attributes) {
        return new RenderGraph.Program(
                java.util.Map.of(
                        RenderGraph.Stage.VERTEX, vertex,
                        RenderGraph.Stage.FRAGMENT, fragment),
                java.util.Map.of(),
                attributes,
                java.util.Map.of(
                        "fragColor", 0,
                        "fragGlow", 1));
    }

    /**
     * The chain runs: prefilter the glow into HALF, downsample three times to SIXTEENTH, upsample
     * three times back to half size, blend with history, and composite.
     */
    private static void attachShowcaseBloom(RenderGraph.Builder graph) {
        // The bloom passes have no enabled check; they run every frame, and the composite writes
        // the output from HDR while the logo is on.
        graph.pass(PREFILTER_PASS, java.util.Map.of(
                HDR, RenderGraph.Access.READ,
                HALF, RenderGraph.Access.WRITE), c -> {
                    c.target(HALF);
                    c.state(PipelineState.FULLSCREEN);
                    c.program(PREFILTER_PROGRAM);
                    // Reads attachment 1 (the glow) of HDR on texture unit 0; the prefilter sees
                    // only glow, never the scene color.
                    c.texture(HDR, 1, 0, "uEmission");
                    // Prefilter constants: threshold 0.18, soft knee 0.42 and hardness 0.08,
                    // handed to the shader as they stand.
                    c.uniform("uThreshold", 0.18F);
                    c.uniform("uKnee", 0.42F);
                    c.uniform("uGraphicHardness", 0.08F);
                    c.fullscreen();
                });

        // Each step halves again: HALF→QUARTER→EIGHTH→SIXTEENTH.
        down(graph, DOWN_QUARTER_PASS, HALF, QUARTER);
        down(graph, DOWN_EIGHTH_PASS, QUARTER, EIGHTH);
        down(graph, DOWN_SIXTEENTH_PASS, EIGHTH, SIXTEENTH);

        // Each step joins the coarser result with the down level of its own size:
        // SIXTEENTH+EIGHTH→UP_EIGHTH, UP_EIGHTH+QUARTER→UP_QUARTER, then UP_QUARTER+HALF→UP_HALF.
        // Scatter falls from 0.86 to 0.74 toward finer levels.
        up(graph, UP_EIGHTH_PASS, SIXTEENTH, EIGHTH, UP_EIGHTH, 0.86F);
        up(graph, UP_QUARTER_PASS, UP_EIGHTH, QUARTER, UP_QUARTER, 0.80F);
        up(graph, UP_HALF_PASS, UP_QUARTER, HALF, UP_HALF, 0.74F);

        // Reads this frame's UP_HALF and the previous history, and writes the new history. Because
        // it runs even while off, the history keeps being refreshed.
        graph.pass(TEMPORAL_PASS, java.util.Map.of(
                UP_HALF, RenderGraph.Access.READ,
                RenderGraph.previous(BLOOM_HISTORY), RenderGraph.Access.READ,
                BLOOM_HISTORY, RenderGraph.Access.WRITE), c -> {
                    c.target(BLOOM_HISTORY);
                    c.state(PipelineState.FULLSCREEN);
                    c.program(TEMPORAL_PROGRAM);
                    c.texture(UP_HALF, 0, 0, "uCurrent");
                    c.texture(RenderGraph.previous(BLOOM_HISTORY), 0, 1, "uHistory");
                    // Passed as 1 or 0 so the shader can tell whether last frame's history is
                    // valid to use.
                    c.uniform("uHistoryValid", c.frame().historyValid() ? 1 : 0);
                    // The history weight is 0.76 while on and 0 while off.
                    c.uniform("uWeight", enabled ? 0.76F : 0.0F);
                    c.fullscreen();
                });

        graph.pass(COMPOSITE_PASS, java.util.Map.of(
                HDR, RenderGraph.Access.READ,
                BLOOM_HISTORY, RenderGraph.Access.READ,
                RenderGraph.OUTPUT, RenderGraph.Access.WRITE), c -> {
                    // While off the output keeps the scene and what earlier features wrote.
                    if (!enabled) {
                        return;
                    }
                    // Writes the output only while on, sampling HDR color (attachment 0) on unit 0
                    // and the blended bloom on unit 1.
                    c.target(RenderGraph.OUTPUT);
                    c.state(PipelineState.FULLSCREEN);
                    c.program(COMPOSITE_PROGRAM);
                    c.texture(HDR, 0, 0, "uColor");
                    c.texture(BLOOM_HISTORY, 0, 1, "uBloom");
                    // At the intensity cap of 3.0 this is 3.9, and the streak strength below is
                    // 0.9.
                    c.uniform("uStrength", enabled ? 1.30F * intensity : 0.0F);
                    c.uniform("uSaturation", 1.24F);
                    c.uniform("uSpectralSpread", 1.12F);
                    c.uniform("uAnamorphic", 0.08F);
                    c.uniform("uStreakStrength", enabled ? 0.30F * intensity : 0.0F);
                    c.uniform("uStreakAngle", 0.0F);
                    c.uniform("uStreakLength", 7.0F);
                    // Math.max(1, …) stops a zero-sized frame from dividing by zero; a 1920-wide
                    // frame gives about 0.00052.
                    c.uniform("uInvResolution", 1.0F / Math.max(1, c.frame().width()),
                            1.0F / Math.max(1, c.frame().height()));
                    c.fullscreen();
                });
    }

    /**
     * Registers one downsample pass reading `from` on unit 0 and writing `to`; the graph sees the
     * read/write map to order it after the pass that fills `from`.
     */
    private static void down(RenderGraph.Builder graph, String pass, String from, String to) {
        graph.pass(pass, java.util.Map.of(from, RenderGraph.Access.READ, to, RenderGraph.Access.WRITE), c -> {
            c.target(to);
            c.state(PipelineState.FULLSCREEN);
            c.program(DOWN_PROGRAM);
            c.texture(from, 0, 0, "uInput");
            c.fullscreen();
        });
    }

    /**
     * `low` is the coarser, already upsampled input on unit 0, and `high` is the finer down level
     * on unit 1. scatter sets how the two are mixed, which the shader decides.
     */
    private static void up(RenderGraph.Builder graph, String pass, String low, String high, String to,
            float scatter) {
        graph.pass(pass, java.util.Map.of(
                low, RenderGraph.Access.READ,
                high, RenderGraph.Access.READ,
                to, RenderGraph.Access.WRITE), c -> {
                    c.target(to);
                    c.state(PipelineState.FULLSCREEN);
                    c.program(UP_PROGRAM);
                    c.texture(low, 0, 0, "uLow");
                    c.texture(high, 0, 1, "uHigh");
                    c.uniform("uScatter", scatter);
                    c.fullscreen();
                });
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        // Builds /entropylogo with the subcommands on, off, toggle, status and intensity; each
        // reports to the sender and returns 1 on success.
        var root = Commands.literal("entropylogo");
        root.then(Commands.literal("on").executes(c -> {
            enabled = true;
            c.getSource().sendSuccess(() -> Component.literal("Cosmic Entropy procedural logo: ON"), false);
            return 1;
        }));
        root.then(Commands.literal("off").executes(c -> {
            enabled = false;
            c.getSource().sendSuccess(() -> Component.literal("Cosmic Entropy procedural logo: OFF"), false);
            return 1;
        }));
        // The message reads enabled after the flip, so it shows the new state.
        root.then(Commands.literal("toggle").executes(c -> {
            enabled = !enabled;
            c.getSource().sendSuccess(
                    () -> Component.literal("Cosmic Entropy procedural logo: " + (enabled ? "ON" : "OFF")), false);
            return 1;
        }));
        // Reports the current state and intensity; textureLogo is always printed as false.
        root.then(Commands.literal("status").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Procedural E: " + (enabled ? "ON" : "OFF")
                    + " | intensity=" + intensity
                    + " | textureLogo=false"), false);
            return 1;
        }));
        root.then(Commands.literal("intensity").then(
                Commands.argument("value", FloatArgumentType.floatArg(0.10F, 3.00F)).executes(c -> {
                    intensity = FloatArgumentType.getFloat(c, "value");
                    c.getSource().sendSuccess(() -> Component.literal("Procedural logo intensity: " + intensity),
                            false);
                    return 1;
                })));
        // Registered on the client dispatcher from the event, so the command exists only on the
        // client.
        event.getDispatcher().register(root);
    }
}
