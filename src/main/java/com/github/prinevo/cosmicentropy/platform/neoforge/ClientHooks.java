/*
 * Connects the mod's client side to NeoForge events, feeding a shared SceneState, a reusable frame
 * description and per-stage pipeline engines. Server packets are applied to the scene only when
 * their dimension matches the current client level. Each tick advances the scene and the voxel
 * world snapshot. At each level render stage the bound framebuffer and camera matrices are written
 * into the shared frame before stage pipelines and the built-in renderer draw. Every entry point
 * calls world() first, so a level change tears down pipelines and scene state before anything else
 * uses them. Client commands adjust and inspect this shared state.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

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
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Static holder for the client-side state. The private constructor keeps it from being
 * instantiated, and each handler reads and writes the static fields below.
 */
@EventBusSubscriber(modid = "cosmicentropy", value = Dist.CLIENT)
public final class ClientHooks {
    /**
     * Public, so other code reads the same scene state that packets, commands and config write
     * into.
     */
    public static final SceneState SCENE = new SceneState();
    /**
     * A single frame object, refilled in place before each stage draws and shared by every
     * pipeline and the built-in renderer.
     */
    private static final EntropyRenderer.Frame FRAME = new EntropyRenderer.Frame();
    /**
     * Points at the current client level, or null after logout; tick() passes it to the voxel
     * update.
     */
    private static final WorldSnapshot SNAPSHOT = new WorldSnapshot();
    /**
     * One engine per stage, built lazily by pipeline(). EnumMap iteration follows enum order, so
     * status commands list stages in that order.
     */
    private static final EnumMap<RenderStage, PipelineEngine> PIPELINES = new EnumMap<>(RenderStage.class);
    /**
     * Built lazily on the first AFTER_SKY or AFTER_LEVEL render. It is closed and set back to null
     * on logout, and the status command treats null as idle.
     */
    private static EntropyRenderer renderer;
    private static ClientLevel currentLevel;
    /**
     * Three-state sky override. Null follows server sky packets; true or false comes from a local
     * command and wins over packets until the level changes.
     */
    private static Boolean localSky;
    /**
     * Set when the built-in renderer reports it drew the sky during the current frame's AFTER_SKY
     * stage; replaceClouds() depends on it.
     */
    private static boolean skyRendered;
    /**
     * Texture names captured by the latest resolveActiveTarget(). Zero means no usable texture,
     * and sceneResources() then omits that attachment.
     */
    private static int stageColorTexture;
    private static int stageDepthTexture;
    /**
     * Replaced at client setup and whenever the per-tick detection returns a different snapshot.
     */
    private static Compatibility.Snapshot compatibility = Compatibility.snapshot();

    /**
     * Handlers on the mod event bus, for setup, resource reload and config reload, which the game
     * bus does not deliver.
     */
    @EventBusSubscriber(modid = "cosmicentropy", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        /**
         * enqueueWork defers the body to the main thread, so detection, configuration and receiver
         * setup happen there.
         */
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                compatibility = RendererCompatibility.detect();
                configure();
                // Every handler goes through dimension(), which runs world() first. A packet
                // arriving just after a level switch therefore lands in the freshly reset scene,
                // and packets for other dimensions are dropped.
                Network.receiver = new Network.Receiver() {
                    @Override public void effect(Network.EffectPacket packet) { if (dimension(packet.dimension())) SCENE.add(packet.effect()); }
                    @Override public void removeEffect(Network.RemoveEffectPacket packet) { if (dimension(packet.dimension())) SCENE.removeEffect(packet.id()); }
                    // The seed always comes from the packet. The enabled flag is ignored while a
                    // local override is set, so a /entropyclient sky off is not undone by the next
                    // server sky packet.
                    @Override public void sky(Network.SkyPacket packet) { if (dimension(packet.dimension())) { SCENE.chaos = localSky != null ? localSky : packet.enabled(); SCENE.skySeed = packet.seed(); } }
                    @Override public void clear(Network.ClearPacket packet) { if (dimension(packet.dimension())) SCENE.clearEffects(); }
                    @Override public void source(ResourceLocation dim, WorldSource source) { if (dimension(dim)) SCENE.source(source); }
                    @Override public void removeSource(ResourceLocation dim, long id) { if (dimension(dim)) SCENE.removeSource(id); }
                };
            });
        }
        /**
         * The listener only schedules work on the client thread. There the renderer reloads its
         * shader sources as text and every live pipeline reloads from raw bytes.
         */
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) { event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(() -> { if (renderer != null) renderer.reload(resources(manager)); for (PipelineEngine p : PIPELINES.values()) p.reload(pipelineResources(manager)); })); }
        /**
         * Events from other mods are filtered by mod id, and the work runs on the client thread
         * like the resource reload.
         */
        @SubscribeEvent public static void config(ModConfigEvent.Reloading event) { if (event.getConfig().getModId().equals("cosmicentropy")) Minecraft.getInstance().execute(ClientHooks::configure); }
    }

    /**
     * Copies the config values into the scene each time, then reloads the renderer's shaders if it
     * exists. Pipelines are closed rather than reconfigured, so the next pipeline() call rebuilds
     * them with the new budget and compatibility.
     */
    private static void configure() {
        SCENE.enabled = ClientConfig.ENABLED.get();
        SCENE.preferSsbo = ClientConfig.SSBO.get();
        SCENE.quality = ClientConfig.QUALITY.get();
        SCENE.bloom = ClientConfig.BLOOM.get().floatValue();
        SCENE.distortion = ClientConfig.DISTORTION.get().floatValue();
        SCENE.effectLimit = ClientConfig.LIMIT.get();
        SCENE.maxDistance = ClientConfig.DISTANCE.get();
        if (renderer != null) renderer.reload(resources(Minecraft.getInstance().getResourceManager()));
        closePipelines();
    }

    /**
     * Shader paths are relative and resolve under the mod namespace in shaders/, read as UTF-8
     * text. getResourceOrThrow throws when the file is absent, and that error passes to the
     * caller.
     */
    private static ShaderProgram.Resources resources(ResourceManager manager) { return path -> { ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cosmicentropy", "shaders/" + path); try (InputStream in = manager.getResourceOrThrow(id).open()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); } }; }
    /**
     * Unlike shader paths, these are full resource location strings read as raw bytes.
     * ResourceLocation.parse puts a path with no namespace into the minecraft namespace.
     */
    private static PipelineEngine.Resources pipelineResources(ResourceManager manager) { return path -> { try (InputStream in = manager.getResourceOrThrow(ResourceLocation.parse(path)).open()) { return in.readAllBytes(); } }; }
    /**
     * Engines are closed before the map is cleared, so their resources are released and the next
     * pipeline() call builds fresh ones.
     */
    private static void closePipelines() { PIPELINES.values().forEach(PipelineEngine::close); PIPELINES.clear(); }
    /**
     * Detects a level switch by reference comparison. On a switch it drops pipelines, scene
     * contents, the sky override and skyRendered, then points the snapshot at the new level, which
     * may be null.
     */
    private static void world() { ClientLevel level = Minecraft.getInstance().level; if (level != currentLevel) { closePipelines(); SCENE.reset(); localSky = null; skyRendered = false; currentLevel = level; SNAPSHOT.level = level; } }
    /**
     * Returns false while no level is loaded, so packets received then are discarded.
     */
    private static boolean dimension(ResourceLocation dimension) { world(); return currentLevel != null && currentLevel.dimension().location().equals(dimension); }
    /**
     * Clouds are replaced only when the chaos sky is on and was actually drawn this frame, and
     * never while a shader pack is active.
     */
    public static boolean replaceClouds() { return SCENE.enabled && SCENE.chaos && skyRendered && !compatibility.shaderPackActive(); }

    /**
     * Runs once per client tick, after the tick has been processed.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        world();
        // Compatibility is checked every tick. The existing pipelines were built with the old
        // snapshot, so they are dropped when it changes.
        var next = RendererCompatibility.detect(); if (!next.equals(compatibility)) { compatibility = next; closePipelines(); }
        if (currentLevel != null) { SCENE.tick(currentLevel.getGameTime());
        // The voxel grid is re-centred on the camera before each update. The budget is widened to
        // long before it is multiplied, so a config value of 2 becomes 2,000,000 without any int
        // overflow.
        if (SCENE.enabled && SCENE.worldMode > 0 && !compatibility.shaderPackActive()) { Vec3 p = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(); SCENE.voxels.center(p.x, p.y, p.z); SCENE.voxels.update(SNAPSHOT, currentLevel.getGameTime(), ClientConfig.WORLD_SECTIONS.get(), ClientConfig.WORLD_BUDGET.get() * 1_000_000L); } }
    }
    /**
     * May be called from any thread. Off the client thread the mark is queued through execute, so
     * the voxel grid is only touched on the client thread.
     */
    public static void dirtySection(int x, int y, int z) { Minecraft mc = Minecraft.getInstance(); if (mc.isSameThread()) SCENE.voxels.dirtySection(x, y, z); else mc.execute(() -> SCENE.voxels.dirtySection(x, y, z)); }
    /**
     * Only chunks of the level the client is currently showing count. world() runs first so that a
     * level switch is handled before the chunk is recorded as loaded (false).
     */
    @SubscribeEvent public static void chunkLoaded(ChunkEvent.Load event) { if (event.getLevel() instanceof ClientLevel level && level == Minecraft.getInstance().level) { world(); var p=event.getChunk().getPos(); SCENE.voxels.chunk(p.x,p.z,false); } }
    /**
     * Compared against currentLevel without calling world(), so unloads from a level that was
     * already replaced are ignored. True marks the chunk as unloaded.
     */
    @SubscribeEvent public static void chunkUnloaded(ChunkEvent.Unload event) { if (event.getLevel() == currentLevel) { var p=event.getChunk().getPos(); SCENE.voxels.chunk(p.x,p.z,true); } }
    /**
     * Full teardown on disconnect. The renderer is closed and nulled, and the next render builds a
     * new one against the next level.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { SCENE.reset(); currentLevel = null; SNAPSHOT.level = null; localSky = null; skyRendered = false; if (renderer != null) { renderer.close(); renderer = null; } closePipelines(); }

    // Texture name attached to the bound draw framebuffer, or 0 when the attachment is not a texture.
    private static int attachmentTexture(int attachment) { int type = GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE); return type == GL30C.GL_TEXTURE ? GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) : 0; }
    /**
     * Fills the frame's target fields from whichever framebuffer is bound when a stage runs, since
     * another renderer may have bound its own. In all three cases width and height come from the
     * main target.
     */
    private static void resolveActiveTarget() {
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // The live GL binding is read, not assumed, because the main target, the default
        // framebuffer and a foreign framebuffer each need a different lookup.
        int bound = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        // On the default framebuffer (0) no texture can be sampled, so both ids are zero and scene
        // attachments stay hidden. On a foreign framebuffer a depth-stencil attachment is tried
        // when the plain depth attachment is not a texture.
        if (bound == target.frameBufferId) { FRAME.framebuffer = bound; stageColorTexture = target.getColorTextureId(); stageDepthTexture = target.getDepthTextureId(); FRAME.depthTexture = stageDepthTexture; FRAME.width = target.width; FRAME.height = target.height; }
        else if (bound == 0) { FRAME.framebuffer = 0; stageDepthTexture = 0; stageColorTexture = 0; FRAME.depthTexture = 0; FRAME.width = target.width; FRAME.height = target.height; }
        else { FRAME.framebuffer = bound; stageColorTexture = attachmentTexture(GL30C.GL_COLOR_ATTACHMENT0); stageDepthTexture = attachmentTexture(GL30C.GL_DEPTH_ATTACHMENT); if (stageDepthTexture <= 0) stageDepthTexture = attachmentTexture(GL30C.GL_DEPTH_STENCIL_ATTACHMENT); FRAME.depthTexture = stageDepthTexture; FRAME.width = target.width; FRAME.height = target.height; }
    }
    /**
     * Called only after render() has checked that currentLevel is not null. It resolves the target
     * first, then copies the camera, the matrices, the game time and the partial tick into the
     * frame.
     */
    private static void fillFrame(RenderLevelStageEvent event) {
        Vec3 camera = event.getCamera().getPosition(); resolveActiveTarget(); FRAME.view.set(event.getModelViewMatrix()); FRAME.projection.set(event.getProjectionMatrix()); FRAME.x = camera.x; FRAME.y = camera.y; FRAME.z = camera.z; FRAME.tick = currentLevel.getGameTime(); FRAME.partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    }
    /**
     * Entry point for drawing the BEFORE_SKY stage from outside the event system. It builds the
     * frame from its arguments and the current RenderSystem model-view matrix, since no event
     * supplies them.
     */
    public static void beforeSky(Matrix4f projection, float partialTick, Camera camera) {
        // Runs only when the compatibility snapshot rates BEFORE_SKY as EXACT. Under
        // SAFE_EMULATION the stage is drawn from the AFTER_SKY event instead, so it never runs
        // twice.
        world(); if (currentLevel == null || !SCENE.enabled || compatibility.shaderPackActive()) return; if (compatibility.stagePrecision(RenderStage.BEFORE_SKY) != Compatibility.StagePrecision.EXACT) return;
        Vec3 pos = camera.getPosition(); resolveActiveTarget(); FRAME.view.set(RenderSystem.getModelViewMatrix()); FRAME.projection.set(projection); FRAME.x = pos.x; FRAME.y = pos.y; FRAME.z = pos.z; FRAME.tick = currentLevel.getGameTime(); FRAME.partial = partialTick;
        // A failing stage is logged and skipped, so the rest of the frame keeps drawing.
        try { presentStage(RenderStage.BEFORE_SKY); } catch (RuntimeException error) { CosmicEntropy.LOGGER.error("Cosmic Entropy BEFORE_SKY stage paused; renderer ownership preserved.", error); }
    }
    /**
     * Copies the current attachment ids and size into locals. The returned view therefore stays
     * tied to the framebuffer of this call, even after later stages overwrite the fields.
     */
    private static PipelineEngine.ExternalResources sceneResources() {
        int color = stageColorTexture;
        int depth = stageDepthTexture;
        int width = FRAME.width;
        int height = FRAME.height;
        return new PipelineEngine.ExternalResources() {
            // Lookup order is custom SceneAttachments first, then the built-in albedo and depth
            // when their texture id is positive, otherwise null.
            @Override public PipelineEngine.ExternalTextureView resolve(String id) {
                SceneAttachments.TextureView custom = SceneAttachments.resolve(id);
                if (custom != null) return new PipelineEngine.ExternalTextureView(custom.texture(), custom.target(), custom.width(), custom.height(), custom.format(), custom.depth());
                if (id.equals(SceneAttachments.Attachment.ALBEDO.id) && color > 0) return new PipelineEngine.ExternalTextureView(color, GL11C.GL_TEXTURE_2D, width, height, RenderGraph.Format.RGBA8, false);
                // Depth is reported as R32F with the depth flag set, while albedo is reported as
                // RGBA8.
                if (id.equals(SceneAttachments.Attachment.DEPTH.id) && depth > 0) return new PipelineEngine.ExternalTextureView(depth, GL11C.GL_TEXTURE_2D, width, height, RenderGraph.Format.R32F, true);
                return null;
            }
            @Override public PipelineEngine.ExternalBufferView resolveBuffer(String id) { ExternalBuffers.BufferView v = ExternalBuffers.resolve(id); return v == null ? null : new PipelineEngine.ExternalBufferView(v.buffer(), v.bytes(), v.kind()); }
            // The list is in insertion order: albedo, then depth, then custom ids. The set drops a
            // custom id equal to a built-in one, and callers receive a read-only view.
            @Override public Set<String> available() { LinkedHashSet<String> out = new LinkedHashSet<>(); if (color > 0) out.add(SceneAttachments.Attachment.ALBEDO.id); if (depth > 0) out.add(SceneAttachments.Attachment.DEPTH.id); out.addAll(SceneAttachments.availableIds()); return Collections.unmodifiableSet(out); }
        };
    }
    /**
     * Returns null when no registered feature applies to this stage. Otherwise the engine is
     * created once per stage, with its budget converted from MiB to bytes, so 64 becomes
     * 67,108,864.
     */
    private static PipelineEngine pipeline(RenderStage stage) { if (!CosmicRender.hasFeatures(stage, compatibility)) return null; return PIPELINES.computeIfAbsent(stage, s -> new PipelineEngine(pipelineResources(Minecraft.getInstance().getResourceManager()), ClientConfig.FRAMEWORK_TARGET_BUDGET.get() * 1024L * 1024L, s, compatibility, sceneResources())); }
    /**
     * bridge() is called on every run to hand the engine the latest compatibility snapshot and
     * this frame's attachments. Null means either that no pipeline exists or that the engine
     * produced no output.
     */
    private static PipelineEngine.RenderResult runStage(RenderStage stage) { PipelineEngine p = pipeline(stage); if (p == null) return null; p.bridge(compatibility, sceneResources()); com.github.prinevo.cosmicentropy.client.gpu.RenderTarget output = p.render(FRAME); return output == null ? null : new PipelineEngine.RenderResult(p, output); }
    /**
     * Draws the stage output into the target described by the shared frame. Nothing happens when
     * runStage returned null.
     */
    private static void presentStage(RenderStage stage) { PipelineEngine.RenderResult result = runStage(stage); if (result != null) result.engine().present(result.output(), FRAME); }
    /**
     * Handles the render event for each level stage, doing nothing until a level is loaded and the
     * scene is enabled. The frame is refilled first, so every stage sees the framebuffer bound at
     * that moment.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        world(); if (currentLevel == null || !SCENE.enabled) return; fillFrame(event); RenderLevelStageEvent.Stage s = event.getStage();
        // AFTER_SKY covers the emulated BEFORE_SKY, AFTER_SKY and BEFORE_TERRAIN. Later vanilla
        // stages each map to one or two mod stages. At AFTER_LEVEL the FINAL output goes to
        // renderer.renderWorld, and when that returns false, or a shader pack bypasses the
        // renderer, the pipeline presents the output itself.
        try {
            // skyRendered is cleared before drawing, so a frame where the sky is skipped or fails
            // also disables cloud replacement.
            if (s == RenderLevelStageEvent.Stage.AFTER_SKY) { skyRendered = false; if (!compatibility.shaderPackActive()) { if (renderer == null) renderer = new EntropyRenderer(SCENE, resources(Minecraft.getInstance().getResourceManager())); skyRendered = renderer.renderSky(FRAME); } if (compatibility.stagePrecision(RenderStage.BEFORE_SKY) == Compatibility.StagePrecision.SAFE_EMULATION) presentStage(RenderStage.BEFORE_SKY); presentStage(RenderStage.AFTER_SKY); presentStage(RenderStage.BEFORE_TERRAIN); }
            else if (s == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) presentStage(RenderStage.AFTER_OPAQUE_TERRAIN);
            else if (s == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) presentStage(RenderStage.BEFORE_ENTITIES);
            else if (s == RenderLevelStageEvent.Stage.AFTER_ENTITIES) presentStage(RenderStage.AFTER_ENTITIES);
            else if (s == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) { presentStage(RenderStage.AFTER_TRANSLUCENT); presentStage(RenderStage.BEFORE_PARTICLES); }
            else if (s == RenderLevelStageEvent.Stage.AFTER_PARTICLES) { presentStage(RenderStage.AFTER_PARTICLES); presentStage(RenderStage.BEFORE_WEATHER); }
            else if (s == RenderLevelStageEvent.Stage.AFTER_WEATHER) { presentStage(RenderStage.AFTER_WEATHER); presentStage(RenderStage.PRE_COMPOSITE); }
            else if (s == RenderLevelStageEvent.Stage.AFTER_LEVEL) { PipelineEngine.RenderResult result = runStage(RenderStage.FINAL); com.github.prinevo.cosmicentropy.client.gpu.RenderTarget output = result == null ? null : result.output(); if (!compatibility.shaderPackActive()) { if (renderer == null) renderer = new EntropyRenderer(SCENE, resources(Minecraft.getInstance().getResourceManager())); if (!renderer.renderWorld(FRAME, output) && output != null) result.engine().present(output, FRAME);} else if (output != null) result.engine().present(output, FRAME);}
        } catch (RuntimeException error) { CosmicEntropy.LOGGER.error("Cosmic Entropy stage {} paused; third-party renderer ownership is preserved.", stageName(event), error); }
    }
    /**
     * String.valueOf also yields text when the stage is null.
     */
    private static String stageName(RenderLevelStageEvent event) { return String.valueOf(event.getStage()); }
    /**
     * Leaves the fog colour alone unless the chaos sky is on and the built-in renderer exists and
     * reports itself available.
     */
    @SubscribeEvent public static void fog(ViewportEvent.ComputeFogColor event) {
        if (!SCENE.chaos || !SCENE.enabled || compatibility.shaderPackActive() || renderer == null || !renderer.available()) return;
        // Each channel is scaled and lifted. White fog (1,1,1) becomes about (0.146, 0.104,
        // 0.264), and black becomes (0.006, 0.004, 0.014).
        event.setRed(event.getRed() * 0.14f + 0.006f); event.setGreen(event.getGreen() * 0.10f + 0.004f); event.setBlue(event.getBlue() * 0.25f + 0.014f);
    }

    /**
     * Registers the /entropyclient tree. Its handlers write straight into the shared scene state
     * or print diagnostics, and most of them return 1.
     */
    @SubscribeEvent public static void commands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("entropyclient");
        root.then(Commands.literal("status").executes(c -> {
            // GPU time shows "pending" while negative, and the last error is appended only when it
            // is non-empty.
            String status = renderer == null ? "Built-in renderer idle/compat mode." : String.format(Locale.ROOT,"%s | %d visible / %d active | %d draws | CPU %.2f ms | GPU %s ms | %.1f MiB targets | %d bytes uploaded", renderer.backend, renderer.visibleCount, SCENE.count(), renderer.drawCalls, renderer.cpuMilliseconds, renderer.gpuMilliseconds < 0 ? "pending" : String.format(Locale.ROOT,"%.2f", renderer.gpuMilliseconds), renderer.targetMiB(), renderer.lastUploadBytes) + (renderer.lastError.isEmpty() ? "" : " | " + renderer.lastError);
            c.getSource().sendSuccess(() -> Component.literal(status), false);
            c.getSource().sendSuccess(() -> Component.literal("Bridge: " + compatibility.mode() + " renderers=" + compatibility.renderers() + " shaderPack=" + compatibility.shaderPackActive() + " | " + compatibility.note()), false);
            return 1;
        }));
        LiteralArgumentBuilder<CommandSourceStack> quality = Commands.literal("quality"); String[] names = {"low","balanced","high"};
        // Each literal stores its array index as the quality, so low=0, balanced=1 and high=2. The
        // per-iteration copy gives each lambda its own value.
        for (int i = 0; i < names.length; i++) { int selected = i; quality.then(Commands.literal(names[i]).executes(c -> { SCENE.quality = selected; c.getSource().sendSuccess(() -> Component.literal("Entropy quality: " + names[selected]), false); return 1; })); }
        root.then(quality);
        LiteralArgumentBuilder<CommandSourceStack> worldModes = Commands.literal("world"); String[] modes = {"off", "surface", "fold"};
        // Modes map to 0, 1 and 2. Any non-zero mode also forces the chaos sky on and sets the
        // local override, so server sky packets cannot turn it back off; mode 0 leaves the sky
        // unchanged.
        for (int i = 0; i < modes.length; i++) { int mode = i; worldModes.then(Commands.literal(modes[i]).executes(c -> { SCENE.worldMode = mode; if (mode > 0) { localSky = true; SCENE.chaos = true; } c.getSource().sendSuccess(() -> Component.literal("World renderer: " + modes[mode] + (compatibility.shaderPackActive() ? " (suppressed by shader-pack compatibility mode)" : "")), false); return 1; }) ); }
        root.then(worldModes);
        // Brigadier rejects values outside -2 to 2 before the handler runs.
        root.then(Commands.literal("curvature").then(Commands.argument("amount", FloatArgumentType.floatArg(-2f, 2f)).executes(c -> { SCENE.curvature = FloatArgumentType.getFloat(c, "amount"); return 1; })));
        root.then(Commands.literal("worldstrength").then(Commands.argument("amount", FloatArgumentType.floatArg(0f, 1f)).executes(c -> { SCENE.worldStrength = FloatArgumentType.getFloat(c, "amount"); return 1; })));
        // Clears the voxel grid so the following ticks rebuild it through SCENE.voxels.update.
        root.then(Commands.literal("rebuild").executes(c -> { SCENE.voxels.reset(); return 1; }));
        root.then(Commands.literal("bloom").then(Commands.argument("amount", FloatArgumentType.floatArg(0f, 2f)).executes(c -> { SCENE.bloom = FloatArgumentType.getFloat(c, "amount"); return 1; })));
        root.then(Commands.literal("distortion").then(Commands.argument("amount", FloatArgumentType.floatArg(0f, 1f)).executes(c -> { SCENE.distortion = FloatArgumentType.getFloat(c, "amount"); return 1; })));
        LiteralArgumentBuilder<CommandSourceStack> pipelineCommands = Commands.literal("pipeline");
        pipelineCommands.then(Commands.literal("status").executes(c -> { if (PIPELINES.isEmpty()) c.getSource().sendSuccess(() -> Component.literal("No active stage pipelines."), false); else PIPELINES.forEach((stage,p) -> c.getSource().sendSuccess(() -> Component.literal(stage + " " + p.statistics()), false)); return 1; }));
        pipelineCommands.then(Commands.literal("compatibility").executes(c -> { c.getSource().sendSuccess(() -> Component.literal(compatibility.toString()), false); return 1; }));
        pipelineCommands.then(Commands.literal("stages").executes(c -> { compatibility.stages().forEach((stage,precision) -> c.getSource().sendSuccess(() -> Component.literal(stage + " = " + precision), false)); return 1; }));
        pipelineCommands.then(Commands.literal("capabilities").executes(c -> { if (PIPELINES.isEmpty()) c.getSource().sendSuccess(() -> Component.literal("No active stage pipelines; GPU capabilities are queried lazily."), false); else PIPELINES.forEach((stage,p) -> c.getSource().sendSuccess(() -> Component.literal(stage + " " + p.capabilitiesDescription()), false)); return 1; }));
        // Built from the ids captured by the latest resolveActiveTarget(), so it shows the
        // previous frame's framebuffer.
        pipelineCommands.then(Commands.literal("attachments").executes(c -> { c.getSource().sendSuccess(() -> Component.literal("External scene attachments: " + sceneResources().available()), false); return 1; }));
        // Each line of the description is sent as its own chat message.
        pipelineCommands.then(Commands.literal("graph").executes(c -> { if (PIPELINES.isEmpty()) c.getSource().sendSuccess(() -> Component.literal("No active stage pipelines."), false); else PIPELINES.forEach((stage,p) -> { c.getSource().sendSuccess(() -> Component.literal("[" + stage + "]"), false); for (String line : p.graphDescription().split("\n")) c.getSource().sendSuccess(() -> Component.literal(line), false); }); return 1; }));
        // Sends no message at all when no pipeline exists or none reports timings.
        pipelineCommands.then(Commands.literal("timings").executes(c -> { PIPELINES.forEach((stage,p) -> p.passCpuMilliseconds().forEach((name,ms) -> c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "%s/%s CPU %.3f ms", stage, name, ms)), false))); return 1; }));
        pipelineCommands.then(Commands.literal("faults").executes(c -> { if (PIPELINES.isEmpty()) c.getSource().sendSuccess(() -> Component.literal("No active stage pipelines."), false); else PIPELINES.forEach((stage,p) -> { c.getSource().sendSuccess(() -> Component.literal(stage + " quarantined=" + p.quarantinedFeatures()), false); p.featureFaults().forEach((id,msg) -> c.getSource().sendSuccess(() -> Component.literal(" - " + id + ": " + msg), false)); }); return 1; }));
        root.then(pipelineCommands);
        root.then(Commands.literal("clear").executes(c -> { SCENE.clearEffects(); return 1; }));
        // Sets the override as well as the scene flag, so later server sky packets keep the chosen
        // state.
        root.then(Commands.literal("sky").then(Commands.literal("on").executes(c -> { localSky = true; SCENE.chaos = true; return 1; })).then(Commands.literal("off").executes(c -> { localSky = false; SCENE.chaos = false; return 1; })));
        // Runs the same reload as the resource listener, but immediately on the command thread
        // instead of being queued.
        root.then(Commands.literal("reload").executes(c -> { if (renderer != null) renderer.reload(resources(Minecraft.getInstance().getResourceManager())); for (PipelineEngine p : PIPELINES.values()) p.reload(pipelineResources(Minecraft.getInstance().getResourceManager())); return 1; }));
        event.getDispatcher().register(root);
    }
    private ClientHooks() { }
}
