/*
 * Connects Forge client events to the mod's shared scene and rendering objects. Client setup
 * detects renderer compatibility, copies config into SCENE and installs a network receiver; each
 * handler applies its packet only when the packet's dimension matches the current level. Ticks,
 * packets and render calls first run world(), which resets per-level state whenever the client's
 * level object changes. Render-stage events fill the shared FRAME, then present lazily created
 * per-stage PipelineEngine instances and the built-in EntropyRenderer. When a shader pack is
 * active, the FINAL stage moves from the AFTER_LEVEL event to afterWorld. A client command tree
 * reads and tunes the same static state.
 */
package com.github.prinevo.cosmicentropy.platform.forge;

import com.github.prinevo.cosmicentropy.CosmicEntropy;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.ExternalBuffers;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.api.render.SceneAttachments;
import com.github.prinevo.cosmicentropy.client.EntropyRenderer;
import com.github.prinevo.cosmicentropy.client.SceneState;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine;
import com.github.prinevo.cosmicentropy.core.WorldSource;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.brigadier.arguments.FloatArgumentType;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/** Forge integration. */
@Mod.EventBusSubscriber(modid = "cosmicentropy", value = Dist.CLIENT)
public final class ClientHooks {
    /**
     * Shared mutable scene state, written by network handlers, configure(), ticks and commands,
     * and read by the renderer and the pipelines.
     */
    public static final SceneState SCENE = new SceneState();
    /**
     * One frame description reused by every stage; fillFrame, beforeSky and resolveActiveTarget
     * overwrite its fields before each present.
     */
    private static final EntropyRenderer.Frame FRAME = new EntropyRenderer.Frame();
    /**
     * Handed to the voxel updater each tick; world() and logout keep its level equal to
     * currentLevel.
     */
    private static final WorldSnapshot SNAPSHOT = new WorldSnapshot();
    /**
     * Holds at most one engine per stage. pipeline() creates engines lazily, and closePipelines()
     * drops them all. EnumMap iterates in RenderStage declaration order, so the diagnostic
     * commands list stages in that order.
     */
    private static final EnumMap<RenderStage, PipelineEngine> PIPELINES =
            new EnumMap<>(RenderStage.class);
    /**
     * Created lazily in the AFTER_SKY or AFTER_LEVEL branch when no shader pack is active. It is
     * closed and nulled on logout, or when the detected compatibility changes to an active shader
     * pack.
     */
    private static EntropyRenderer renderer;
    /**
     * The level last seen by world(); null before any level and after logout. Identity comparison
     * against it is what detects a level change.
     */
    private static ClientLevel currentLevel;
    /**
     * Three-state override for SCENE.chaos. Null means follow the server's sky packet; true or
     * false comes from the sky or world commands and wins over the packet. It is cleared on level
     * change and logout.
     */
    private static Boolean localSky;
    /**
     * Result of the most recent renderSky call. It is reset to false at the start of each
     * AFTER_SKY event, so a shader pack or a failed sky render leaves cloud replacement off.
     */
    private static boolean skyRendered;
    /**
     * Color and depth texture names resolved for the current stage; 0 means no texture is
     * available. sceneResources() captures them.
     */
    private static int stageColorTexture;
    private static int stageDepthTexture;
    /**
     * Initial value used until client setup replaces it with RendererCompatibility.detect();
     * tick() re-detects it every client tick.
     */
    private static Compatibility.Snapshot compatibility = Compatibility.snapshot();

    /**
     * Listens on the mod event bus for lifecycle events: setup, resource reload registration and
     * config reload.
     */
    @Mod.EventBusSubscriber(modid = "cosmicentropy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Compatibility is detected before configure() runs, so any later pipeline creation
            // sees the detected snapshot rather than the initial one.
            event.enqueueWork(() -> {
                compatibility = RendererCompatibility.detect();
                configure();
                // Each handler goes through dimension(), which runs world() first. A packet that
                // arrives just after a level switch therefore resets the scene before it is
                // applied, and packets for another dimension are dropped.
                Network.receiver = new Network.Receiver() {
                    public void effect(Network.EffectPacket packet) {
                        if (dimension(packet.dimension())) SCENE.add(packet.effect());
                    }
                    public void removeEffect(Network.RemoveEffectPacket packet) {
                        if (dimension(packet.dimension())) SCENE.removeEffect(packet.id());
                    }
                    public void sky(Network.SkyPacket packet) {
                        if (dimension(packet.dimension())) {
                            // The local override takes precedence over the packet flag; the seed
                            // is stored either way. For example, after "sky off" a packet with
                            // enabled=true still leaves chaos false.
                            SCENE.chaos = localSky != null ? localSky : packet.enabled();
                            SCENE.skySeed = packet.seed();
                        }
                    }
                    public void clear(Network.ClearPacket packet) {
                        if (dimension(packet.dimension())) SCENE.clearEffects();
                    }
                    public void source(net.minecraft.resources.ResourceLocation dim, WorldSource source) {
                        if (dimension(dim)) SCENE.source(source);
                    }
                    public void removeSource(net.minecraft.resources.ResourceLocation dim, long id) {
                        if (dimension(dim)) SCENE.removeSource(id);
                    }
                };
            });
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // The listener hands the work to Minecraft's execute, so renderer and pipeline reloads
            // run on the client executor rather than inside the reload callback. Pipelines are
            // reloaded in place, not closed.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.m_91087_().execute(() -> {
                if (renderer != null) renderer.reload(resources(manager));
                for (PipelineEngine p : PIPELINES.values()) p.reload(pipelineResources(manager));
            }));
        }

        @SubscribeEvent
        public static void config(ModConfigEvent.Reloading event) {
            // Reload events are filtered by mod id because they can arrive for any mod's config.
            if (event.getConfig().getModId().equals("cosmicentropy")) {
                Minecraft.m_91087_().execute(ClientHooks::configure);
            }
        }
    }

    /**
     * Copies config values into SCENE, overwriting any values changed by commands. It then reloads
     * the renderer's shaders and closes every pipeline. Because pipeline() reads
     * FRAMEWORK_TARGET_BUDGET only when it creates an engine, closing the engines is what makes a
     * new budget take effect.
     */
    private static void configure() {
        SCENE.enabled = ClientConfig.ENABLED.get();
        SCENE.preferSsbo = ClientConfig.SSBO.get();
        SCENE.quality = ClientConfig.QUALITY.get();
        SCENE.bloom = ClientConfig.BLOOM.get().floatValue();
        SCENE.distortion = ClientConfig.DISTORTION.get().floatValue();
        SCENE.effectLimit = ClientConfig.LIMIT.get();
        SCENE.maxDistance = ClientConfig.DISTANCE.get();
        if (renderer != null) renderer.reload(resources(Minecraft.m_91087_().m_91098_()));
        closePipelines();
    }

    /**
     * Resolves a shader path relative to the mod's shader folder and reads the whole stream as
     * UTF-8. For example, "sky.vsh" becomes cosmicentropy:shaders/sky.vsh. Exceptions from opening
     * or reading propagate out of the lambda to its caller.
     */
    private static ShaderProgram.Resources resources(net.minecraft.server.packs.resources.ResourceManager manager) {
        return path -> {
            ResourceLocation id = new ResourceLocation("cosmicentropy", "shaders/" + path);
            try (InputStream in = manager.m_215593_(id).m_215507_()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        };
    }

    /**
     * Unlike resources(), the path here is a full resource-location string and is returned as raw
     * bytes. By the usual ResourceLocation rule, a path with no namespace falls under "minecraft".
     */
    private static PipelineEngine.Resources pipelineResources(
            net.minecraft.server.packs.resources.ResourceManager manager) {
        return path -> {
            try (InputStream in = manager.m_215593_(new ResourceLocation(path)).m_215507_()) {
                return in.readAllBytes();
            }
        };
    }

    /**
     * Closes every engine before clearing the map, so pipeline() builds fresh engines on the next
     * use.
     */
    private static void closePipelines() {
        PIPELINES.values().forEach(PipelineEngine::close);
        PIPELINES.clear();
    }

    /**
     * A null level also counts as a change, so leaving a world clears pipelines and scene state.
     * The renderer is kept across level changes and is only closed on logout or when a shader pack
     * becomes active.
     */
    private static void world() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != currentLevel) {
            closePipelines();
            SCENE.reset();
            localSky = null;
            skyRendered = false;
            currentLevel = level;
            SNAPSHOT.level = level;
        }
    }
    /**
     * Returns false when no level is loaded. Otherwise it compares the current level's dimension
     * location with the given one.
     */
    private static boolean dimension(net.minecraft.resources.ResourceLocation dimension) {
        world(); return currentLevel != null && currentLevel.m_46472_().m_135782_().equals(dimension);
    }

    /**
     * All four conditions must hold, so clouds stay untouched until a sky has actually rendered in
     * the current AFTER_SKY pass.
     */
    public static boolean replaceClouds() {
        return SCENE.enabled && SCENE.chaos && skyRendered
                && !compatibility.shaderPackActive();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        world();
        // Compatibility is re-detected every tick. On a change, pipelines are rebuilt because each
        // engine was constructed with the old snapshot. The renderer is closed only when a shader
        // pack became active; otherwise it is kept.
        Compatibility.Snapshot next = RendererCompatibility.detect();
        if (!next.equals(compatibility)) {
            compatibility = next;
            closePipelines();
            skyRendered = false;
            if (next.shaderPackActive() && renderer != null) {
                renderer.close();
                renderer = null;
            }
        }
        // Placed after the compatibility check so detection still runs while no level is loaded.
        if (currentLevel == null) return;
        SCENE.tick(currentLevel.m_46467_());
        // Voxel updates run only in a non-zero world mode without a shader pack. The grid is
        // centred on the position read through f_91063_, and the configured WORLD_BUDGET is scaled
        // by one million, so a value of 3 becomes 3,000,000.
        if (SCENE.enabled && SCENE.worldMode > 0 && !compatibility.shaderPackActive()) {
            var p = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            SCENE.voxels.center(p.f_82479_, p.f_82480_, p.f_82481_);
            SCENE.voxels.update(SNAPSHOT, currentLevel.m_46467_(),
                    ClientConfig.WORLD_SECTIONS.get(), ClientConfig.WORLD_BUDGET.get() * 1_000_000L);
        }
    }

    /**
     * Marks the voxel section directly when mc.m_18695_() is true; otherwise it queues the same
     * call through mc.execute, so the voxel state is only touched from that path.
     */
    public static void dirtySection(int x, int y, int z) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_18695_()) SCENE.voxels.dirtySection(x, y, z);
        else mc.execute(() -> SCENE.voxels.dirtySection(x, y, z));
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        // Load events from any level other than the client's current level are ignored. world()
        // runs first, so the chunk is registered against voxel state that belongs to this level;
        // false marks a load.
        if (event.getLevel() instanceof ClientLevel level && level == Minecraft.m_91087_().f_91073_) {
            world(); var p = event.getChunk().m_7697_(); SCENE.voxels.chunk(p.f_45578_, p.f_45579_, false);
        }
    }
    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        // Unload compares against currentLevel without calling world(), so unloads from a level
        // not yet seen by world() are ignored; true marks an unload.
        if (event.getLevel() == currentLevel) {
            var p = event.getChunk().m_7697_(); SCENE.voxels.chunk(p.f_45578_, p.f_45579_, true);
        }
    }

    /**
     * A fuller teardown than a level change: it also closes the renderer and clears the local sky
     * override.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SCENE.reset();
        currentLevel = null;
        SNAPSHOT.level = null;
        localSky = null;
        skyRendered = false;
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        closePipelines();
    }

    /**
     * Queries the currently bound draw framebuffer. It returns the texture name only when the
     * attachment object type is a texture; for a renderbuffer or an empty attachment it returns 0.
     */
    private static int attachmentTexture(int attachment) {
        int type = GL30C.glGetFramebufferAttachmentParameteri(
                GL30C.GL_DRAW_FRAMEBUFFER, attachment,
                GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        return type == GL30C.GL_TEXTURE
                ? GL30C.glGetFramebufferAttachmentParameteri(
                GL30C.GL_DRAW_FRAMEBUFFER, attachment,
                GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME)
                : 0;
    }

    /**
     * Decides which textures the stages may sample, based on the framebuffer bound right now.
     * There are three cases: the main render target, the default framebuffer, or a framebuffer
     * bound by some other code.
     */
    private static void resolveActiveTarget() {
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        int bound = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        // When the main target is bound, its own color and depth texture getters supply the
        // textures.
        if (bound == target.f_83920_) {
            FRAME.framebuffer = bound;
            stageColorTexture = target.m_83975_();
            stageDepthTexture = target.m_83980_();
            FRAME.depthTexture = stageDepthTexture;
            FRAME.width = target.f_83915_;
            FRAME.height = target.f_83916_;
        } else if (bound == 0) {
            // The default framebuffer has no texture attachments to sample.
            FRAME.framebuffer = 0;
            stageColorTexture = stageDepthTexture = 0;
            FRAME.depthTexture = 0;
            FRAME.width = target.f_83915_;
            FRAME.height = target.f_83916_;
        } else {
            FRAME.framebuffer = bound;
            // For a foreign framebuffer the attachments are queried directly. If the depth
            // attachment is not a texture, the combined depth-stencil attachment is tried; if
            // neither is a texture, depth stays 0.
            stageColorTexture = attachmentTexture(GL30C.GL_COLOR_ATTACHMENT0);
            stageDepthTexture = attachmentTexture(GL30C.GL_DEPTH_ATTACHMENT);
            if (stageDepthTexture <= 0) {
                stageDepthTexture = attachmentTexture(GL30C.GL_DEPTH_STENCIL_ATTACHMENT);
            }
            FRAME.depthTexture = stageDepthTexture;
            // The size of a foreign framebuffer is not queried; the main target's size is assumed.
            FRAME.width = target.f_83915_;
            FRAME.height = target.f_83916_;
        }
    }

    /**
     * Requires currentLevel to be non-null; render() checks this first. The target is resolved
     * before the matrices and camera position are copied, so each stage gets textures and
     * transforms from the same moment.
     */
    private static void fillFrame(RenderLevelStageEvent event) {
        var position = event.getCamera().m_90583_();
        resolveActiveTarget();
        FRAME.view.set(event.getPoseStack().m_85850_().m_252922_());
        FRAME.projection.set(event.getProjectionMatrix());
        FRAME.x = position.f_82479_; FRAME.y = position.f_82480_; FRAME.z = position.f_82481_;
        FRAME.tick = currentLevel.m_46467_(); FRAME.partial = event.getPartialTick();
    }

    /**
     * Entry point called from outside Forge's stage events, with explicit matrices. It mirrors
     * fillFrame. It runs BEFORE_SKY only when that stage is exactly supported; the SAFE_EMULATION
     * case is presented from render()'s AFTER_SKY branch instead, so only one of the two paths
     * presents it.
     */
    public static void beforeSky(Matrix4f view, Matrix4f projection,
                                 float partialTick, Camera camera) {
        world();
        if (currentLevel == null || !SCENE.enabled
                || compatibility.shaderPackActive()) return;
        // BEFORE_SKY runs here only when the stage is exactly supported.
        if (compatibility.stagePrecision(RenderStage.BEFORE_SKY)
                != Compatibility.StagePrecision.EXACT) return;
        var position = camera.m_90583_();
        resolveActiveTarget();
        FRAME.view.set(view); FRAME.projection.set(projection);
        FRAME.x = position.f_82479_; FRAME.y = position.f_82480_; FRAME.z = position.f_82481_;
        FRAME.tick = currentLevel.m_46467_(); FRAME.partial = partialTick;
        try {
            presentStage(RenderStage.BEFORE_SKY);
        } catch (RuntimeException error) {
            CosmicEntropy.LOGGER.error(
                    "Cosmic Entropy BEFORE_SKY stage paused; renderer ownership preserved.",
                    error);
        }
    }

    /**
     * Captures texture names and size as they are at call time. An engine created earlier would
     * hold stale values, which is why runStage bridges a fresh instance before every render.
     */
    private static PipelineEngine.ExternalResources sceneResources() {
        int color = stageColorTexture;
        int depth = stageDepthTexture;
        int width = FRAME.width;
        int height = FRAME.height;
        return new PipelineEngine.ExternalResources() {
            public PipelineEngine.ExternalTextureView resolve(String id) {
                // Custom attachments registered under an id take precedence over the built-in
                // ALBEDO and DEPTH views with the same id.
                SceneAttachments.TextureView custom = SceneAttachments.resolve(id);
                if (custom != null) {
                    return new PipelineEngine.ExternalTextureView(
                            custom.texture(), custom.target(), custom.width(), custom.height(),
                            custom.format(), custom.depth());
                }
                if (id.equals(SceneAttachments.Attachment.ALBEDO.id) && color > 0) {
                    return new PipelineEngine.ExternalTextureView(color, GL11C.GL_TEXTURE_2D,
                            width, height, RenderGraph.Format.RGBA8, false);
                }
                if (id.equals(SceneAttachments.Attachment.DEPTH.id) && depth > 0) {
                    // The depth texture is described as R32F with the depth flag set, so pipelines
                    // can tell it apart from color.
                    return new PipelineEngine.ExternalTextureView(depth, GL11C.GL_TEXTURE_2D,
                            width, height, RenderGraph.Format.R32F, true);
                }
                return null;
            }

            public PipelineEngine.ExternalBufferView resolveBuffer(String id) {
                ExternalBuffers.BufferView view = ExternalBuffers.resolve(id);
                return view == null ? null : new PipelineEngine.ExternalBufferView(
                        view.buffer(), view.bytes(), view.kind());
            }

            // Order is albedo, then depth, then custom ids; a custom id equal to a built-in one
            // appears only once. The returned set cannot be modified.
            public Set<String> available() {
                LinkedHashSet<String> ids = new LinkedHashSet<>();
                if (color > 0) ids.add(SceneAttachments.Attachment.ALBEDO.id);
                if (depth > 0) ids.add(SceneAttachments.Attachment.DEPTH.id);
                ids.addAll(SceneAttachments.availableIds());
                return Collections.unmodifiableSet(ids);
            }
        };
    }

    /**
     * Returns null when the stage's required features are unsupported under the current
     * compatibility. The target budget is configured in MiB and converted to bytes, so 64 becomes
     * 67,108,864.
     */
    private static PipelineEngine pipeline(RenderStage stage) {
        if (!CosmicRender.hasFeatures(stage, compatibility)) return null;
        return PIPELINES.computeIfAbsent(stage, s -> new PipelineEngine(
                pipelineResources(Minecraft.m_91087_().m_91098_()),
                ClientConfig.FRAMEWORK_TARGET_BUDGET.get() * 1024L * 1024L,
                s, compatibility, sceneResources()));
    }

    /**
     * bridge refreshes the engine's compatibility snapshot and texture resolver before rendering.
     * The result is null when no engine exists or when render produced no output.
     */
    private static PipelineEngine.RenderResult runStage(RenderStage stage) {
        PipelineEngine p = pipeline(stage);
        if (p == null) return null;
        p.bridge(compatibility, sceneResources());
        var output = p.render(FRAME);
        return output == null ? null : new PipelineEngine.RenderResult(p, output);
    }

    /**
     * Presents only when the stage produced output; with no engine or no output, nothing is drawn.
     */
    private static void presentStage(RenderStage stage) {
        PipelineEngine.RenderResult result = runStage(stage);
        if (result != null) result.engine().present(result.output(), FRAME);
    }

    /**
     * Each Forge stage event maps to one or two RenderStage values, presented in pipeline order.
     * Any runtime failure is caught below, so world rendering continues.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        world();
        if (currentLevel == null || !SCENE.enabled) return;
        fillFrame(event);
        RenderLevelStageEvent.Stage s = event.getStage();
        try {
            if (s == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Cleared before the attempt so a skipped or failed sky render leaves cloud
                // replacement off.
                skyRendered = false;
                if (!compatibility.shaderPackActive()) {
                    if (renderer == null) {
                        renderer = new EntropyRenderer(SCENE,
                                resources(Minecraft.m_91087_().m_91098_()));
                    }
                    skyRendered = renderer.renderSky(FRAME);
                }
                // Emulated BEFORE_SKY runs after the built-in sky, because this is the earliest
                // Forge event where it can run.
                if (compatibility.stagePrecision(RenderStage.BEFORE_SKY)
                        == Compatibility.StagePrecision.SAFE_EMULATION) {
                    presentStage(RenderStage.BEFORE_SKY);
                }
                presentStage(RenderStage.AFTER_SKY);
                presentStage(RenderStage.BEFORE_TERRAIN);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
                presentStage(RenderStage.AFTER_OPAQUE_TERRAIN);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
                presentStage(RenderStage.BEFORE_ENTITIES);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                presentStage(RenderStage.AFTER_ENTITIES);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                presentStage(RenderStage.AFTER_TRANSLUCENT);
                presentStage(RenderStage.BEFORE_PARTICLES);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                presentStage(RenderStage.AFTER_PARTICLES);
                presentStage(RenderStage.BEFORE_WEATHER);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                presentStage(RenderStage.AFTER_WEATHER);
                presentStage(RenderStage.PRE_COMPOSITE);
            } else if (s == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                // With a shader pack active, FINAL is presented from afterWorld instead, so this
                // event does nothing.
                if (compatibility.shaderPackActive()) return;
                PipelineEngine.RenderResult result = runStage(RenderStage.FINAL);
                var output = result == null ? null : result.output();
                if (!compatibility.shaderPackActive()) {
                    if (renderer == null) {
                        renderer = new EntropyRenderer(SCENE,
                                resources(Minecraft.m_91087_().m_91098_()));
                    }
                    // The FINAL output is offered to the built-in renderer first. The engine
                    // presents the output itself only when renderWorld returns false and output
                    // exists.
                    if (!renderer.renderWorld(FRAME, output) && output != null) {
                        result.engine().present(output, FRAME);
                    }
                } else if (output != null) {
                    result.engine().present(output, FRAME);
                }
            }
        } catch (RuntimeException error) {
            // Stage failures are logged and never propagate into world rendering.
            CosmicEntropy.LOGGER.error(
                    "Cosmic Entropy stage {} paused; third-party renderer ownership is preserved.",
                    stageName(event), error);
        }
    }

    private static String stageName(RenderLevelStageEvent event) {
        return String.valueOf(event.getStage());
    }

    /**
     * Runs only in shader-pack mode. It resolves the target but does not refill the matrices or
     * camera, so FRAME keeps the values from the last stage that filled it.
     */
    public static void afterWorld() {
        world();
        if (currentLevel == null || !SCENE.enabled || !compatibility.shaderPackActive()) return;
        resolveActiveTarget();
        try {
            presentStage(RenderStage.FINAL);
        } catch (RuntimeException error) {
            CosmicEntropy.LOGGER.error(
                    "Cosmic Entropy SAFE FINAL post paused; shader-pack ownership preserved.",
                    error);
        }
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        // The fog color is only changed while chaos is on and the built-in renderer is available.
        if (!SCENE.chaos || !SCENE.enabled || compatibility.shaderPackActive()
                || renderer == null || !renderer.available()) return;
        // Each channel is scaled down and offset by a small constant; for example, a red value of
        // 0.5 becomes 0.5 × 0.14 + 0.006 = 0.076.
        event.setRed(event.getRed() * 0.14F + 0.006F);
        event.setGreen(event.getGreen() * 0.10F + 0.004F);
        event.setBlue(event.getBlue() * 0.25F + 0.014F);
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        var root = Commands.m_82127_("entropyclient");
        root.then(Commands.m_82127_("status").executes(c -> {
            // A negative GPU time is shown as "pending" instead of a number.
            String status = renderer == null
                    ? "Built-in renderer idle/compat mode."
                    : String.format(Locale.ROOT,
                    "%s | %d visible / %d active | %d draws | CPU %.2f ms | GPU %s ms | %.1f MiB targets | %d bytes uploaded",
                    renderer.backend, renderer.visibleCount, SCENE.count(), renderer.drawCalls,
                    renderer.cpuMilliseconds,
                    renderer.gpuMilliseconds < 0.0 ? "pending"
                            : String.format(Locale.ROOT, "%.2f", renderer.gpuMilliseconds),
                    renderer.targetMiB(), renderer.lastUploadBytes);
            c.getSource().m_288197_(() -> Component.m_237113_(status), false);
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "Bridge: " + compatibility.mode() + " renderers=" + compatibility.renderers()
                            + " shaderPack=" + compatibility.shaderPackActive()
                            + " | " + compatibility.note()), false);
            return 1;
        }));
        var quality = Commands.m_82127_("quality");
        // The array index becomes the quality value: low is 0, balanced 1, high 2. The change is
        // only written to SCENE, so configure() overwrites it on the next config reload.
        String[] names = {"low", "balanced", "high"};
        for (int i = 0; i < names.length; i++) {
            final int selected = i;
            quality.then(Commands.m_82127_(names[i]).executes(c -> {
                SCENE.quality = selected;
                c.getSource().m_288197_(() -> Component.m_237113_("Entropy quality: " + names[selected]), false);
                return 1;
            }));
        }
        root.then(quality);
        var worldModes = Commands.m_82127_("world");
        // Modes map to 0, 1 and 2. Any non-zero mode also forces the local sky override on, while
        // "off" leaves the override as it was.
        String[] modes = {"off", "surface", "fold"};
        for (int i = 0; i < modes.length; i++) {
            final int mode = i;
            worldModes.then(Commands.m_82127_(modes[i]).executes(c -> {
                SCENE.worldMode = mode;
                if (mode > 0) { localSky = true; SCENE.chaos = true; }
                c.getSource().m_288197_(() -> Component.m_237113_(
                        "World renderer: " + modes[mode] + (compatibility.shaderPackActive()
                                ? " (suppressed by shader-pack compatibility mode)" : "")), false);
                return 1;
            }));
        }
        root.then(worldModes);
        // Brigadier enforces the argument range, here -2 to 2, before the handler runs.
        root.then(Commands.m_82127_("curvature").then(Commands.m_82129_("amount", FloatArgumentType.floatArg(-2F, 2F)).executes(c -> {
            SCENE.curvature = FloatArgumentType.getFloat(c, "amount"); return 1;
        })));
        root.then(Commands.m_82127_("worldstrength").then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0F, 1F)).executes(c -> {
            SCENE.worldStrength = FloatArgumentType.getFloat(c, "amount"); return 1;
        })));
        // Discards all voxel data. The next world-mode tick rebuilds it from the snapshot.
        root.then(Commands.m_82127_("rebuild").executes(c -> {
            SCENE.voxels.reset(); return 1;
        }));
        root.then(Commands.m_82127_("bloom").then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0F, 2F)).executes(c -> {
            SCENE.bloom = FloatArgumentType.getFloat(c, "amount"); return 1;
        })));
        root.then(Commands.m_82127_("distortion").then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0F, 1F)).executes(c -> {
            SCENE.distortion = FloatArgumentType.getFloat(c, "amount"); return 1;
        })));
        // Diagnostic subcommands only report engines that already exist, because engines are
        // created lazily at their first stage.
        var pipelineCommands = Commands.m_82127_("pipeline");
        pipelineCommands.then(Commands.m_82127_("status").executes(c -> {
            if (PIPELINES.isEmpty()) c.getSource().m_288197_(() -> Component.m_237113_("No active stage pipelines."), false);
            else PIPELINES.forEach((stage, p) -> c.getSource().m_288197_(
                    () -> Component.m_237113_(stage + " " + p.statistics()), false));
            return 1;
        }));
        pipelineCommands.then(Commands.m_82127_("compatibility").executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_(compatibility.toString()), false);
            return 1;
        }));
        pipelineCommands.then(Commands.m_82127_("stages").executes(c -> {
            compatibility.stages().forEach((stage, precision) ->
                    c.getSource().m_288197_(
                            () -> Component.m_237113_(stage + " = " + precision), false));
            return 1;
        }));
        pipelineCommands.then(Commands.m_82127_("capabilities").executes(c -> {
            if (PIPELINES.isEmpty()) c.getSource().m_288197_(
                    () -> Component.m_237113_("No active stage pipelines; GPU capabilities are queried lazily."), false);
            else PIPELINES.forEach((stage, p) -> c.getSource().m_288197_(
                    () -> Component.m_237113_(stage + " " + p.capabilitiesDescription()), false));
            return 1;
        }));
        pipelineCommands.then(Commands.m_82127_("attachments").executes(c -> {
            // Builds a new resolver from the textures of the most recently resolved stage.
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "External scene attachments: " + sceneResources().available()), false);
            return 1;
        }));
        pipelineCommands.then(Commands.m_82127_("graph").executes(c -> {
            if (PIPELINES.isEmpty()) c.getSource().m_288197_(() -> Component.m_237113_("No active stage pipelines."), false);
            else PIPELINES.forEach((stage, p) -> {
                c.getSource().m_288197_(() -> Component.m_237113_("[" + stage + "]"), false);
                // Splits the multi-line graph description so each line becomes a separate chat
                // message.
                for (String line : p.graphDescription().split("\n")) {
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                }
            });
            return 1;
        }));
        // Prints nothing at all when no pipelines exist, unlike the other diagnostic subcommands.
        pipelineCommands.then(Commands.m_82127_("timings").executes(c -> {
            PIPELINES.forEach((stage, p) -> p.passCpuMilliseconds().forEach((name, ms) ->
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            String.format(Locale.ROOT, "%s/%s CPU %.3f ms", stage, name, ms)), false)));
            return 1;
        }));
        pipelineCommands.then(Commands.m_82127_("faults").executes(c -> {
            if (PIPELINES.isEmpty()) c.getSource().m_288197_(() -> Component.m_237113_("No active stage pipelines."), false);
            else PIPELINES.forEach((stage, p) -> {
                c.getSource().m_288197_(() -> Component.m_237113_(stage + " quarantined=" + p.quarantinedFeatures()), false);
                p.featureFaults().forEach((id, msg) ->
                        c.getSource().m_288197_(() -> Component.m_237113_(" - " + id + ": " + msg), false));
            });
            return 1;
        }));
        root.then(pipelineCommands);
        root.then(Commands.m_82127_("clear").executes(c -> {
            SCENE.clearEffects(); return 1;
        }));
        // The override persists until the level changes or the player logs out, and it takes
        // precedence over later sky packets.
        root.then(Commands.m_82127_("sky").then(Commands.m_82127_("on").executes(c -> {
            localSky = true; SCENE.chaos = true; return 1;
        })).then(Commands.m_82127_("off").executes(c -> {
            localSky = false; SCENE.chaos = false; return 1;
        })));
        // Same reload as the resource-reload listener, but it runs directly on the command's
        // thread with the current resource manager.
        root.then(Commands.m_82127_("reload").executes(c -> {
            if (renderer != null) renderer.reload(resources(Minecraft.m_91087_().m_91098_()));
            for (PipelineEngine p : PIPELINES.values()) {
                p.reload(pipelineResources(Minecraft.m_91087_().m_91098_()));
            }
            return 1;
        }));
        event.getDispatcher().register(root);
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private ClientHooks() {}
}
