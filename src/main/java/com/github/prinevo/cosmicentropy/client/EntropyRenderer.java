/*
 * Draws the mod's effects, voxel world distortion and chaos sky with OpenGL 3.2 or later on top of
 * a caller's framebuffer, capturing and restoring GL state through GlState around every
 * GL-touching entry point. Shader programs and buffers are built lazily by initialize whenever a
 * reload is pending, preferring an SSBO backend and falling back to uniform buffers plus a 3D
 * texture. Each render call first runs frame to derive camera-relative uniforms and a
 * distance-sorted visible list, then draws into offscreen targets and composites the result back
 * into the caller's framebuffer. Any failure sets failed, which keeps available false until reload
 * or close resets it.
 */
package com.github.prinevo.cosmicentropy.client;

import com.github.prinevo.cosmicentropy.client.gpu.GeneratedMesh;
import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.GpuTimer;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.cosmicentropy.client.gpu.VoxelBuffer;
import com.github.prinevo.cosmicentropy.client.gpu.WorldBuffers;
import com.github.prinevo.cosmicentropy.core.EffectSpec;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import static org.lwjgl.opengl.GL32C.*;
import static org.lwjgl.opengl.GL43C.GL_MAX_FRAGMENT_SHADER_STORAGE_BLOCKS;
import static org.lwjgl.opengl.GL43C.GL_MAX_VERTEX_SHADER_STORAGE_BLOCKS;

public final class EntropyRenderer implements AutoCloseable {
    /** Camera and target snapshot supplied for each frame. */
    public static final class Frame {
        public final Matrix4f view = new Matrix4f(), projection = new Matrix4f();
        public double x, y, z;
        public long tick;
        public float partial;
        /**
         * A framebuffer of 0 means the default framebuffer, drawn through GL_BACK; renderWorld
         * does nothing unless depthTexture, width and height are all positive.
         */
        public int framebuffer, depthTexture, width, height;
    }

    /**
     * Read on every frame for settings, effect slots, voxels and the dirty flags.
     */
    private final SceneState scene;
    private ShaderProgram.Resources resources;
    private final GlState state = new GlState();
    private ShaderProgram effect, ribbon, blur, composite, sky, copy, worldShader;
    private GeneratedMesh quad, ribbonMesh;
    private WorldBuffers buffers;
    private VoxelBuffer voxelBuffer;
    /**
     * Records the backend actually compiled, which is false after an SSBO compile failed even if
     * scene.preferSsbo is set.
     */
    private boolean ssboBackend;
    private GpuTimer timer;
    private RenderTarget captured, fx, bloomA, bloomB, bloomC, bloomD, skyTarget;
    private final Matrix4f viewProj = new Matrix4f(), inverseViewProj = new Matrix4f(), inverseView = new Matrix4f();
    private final Vector3f rayOrigin = new Vector3f();
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Effect slot indices of the visible effects, sorted farthest first; only the first
     * visibleCount entries are meaningful.
     */
    private final int[] visible = new int[SceneState.MAX_EFFECTS];
    /**
     * Indexed by effect slot, not by position in visible, so the sort can look distances up
     * through visible.
     */
    private final double[] distance = new double[SceneState.MAX_EFFECTS];
    /**
     * Reused for every uIndices upload; each use clears, fills and flips it.
     */
    private final IntBuffer indices = BufferUtils.createIntBuffer(SceneState.MAX_EFFECTS);
    private int fullscreenVao, depthFormat;
    /**
     * reload means initialize must compile programs on its next call; failed blocks all rendering
     * until reload or close clears it.
     */
    private boolean reload = true, failed;
    /**
     * The tick epoch and the 256-block origin shift time and positions so that the float uniforms
     * stay small and precise.
     */
    private long epoch;
    private double originX, originY, originZ;
    public int visibleCount, drawCalls, lastUploadBytes;
    /**
     * gpuMilliseconds stays -1 until a world render has completed.
     */
    public double cpuMilliseconds, gpuMilliseconds = -1, skyCpuMilliseconds;
    public String lastError = "", backend = "not initialized";

    public EntropyRenderer(SceneState scene, ShaderProgram.Resources resources) {
        this.scene = scene;
        this.resources = resources;
    }

    /**
     * Only sets flags; compilation happens lazily inside the next render or warmup call, on the GL
     * thread.
     */
    public void reload(ShaderProgram.Resources next) {
        resources = next;
        reload = true;
        failed = false;
        lastError = "";
    }

    public boolean available() {
        return scene.enabled && !failed;
    }

    /** Attempts GPU initialization without submitting draws. */
    public boolean warmup() {
        if (!available() || !supported()) return false;
        // State is captured before the try so the finally block can always restore it.
        state.capture();
        try {
            state.prepare();
            initialize();
            // True whenever programs exist, including earlier ones kept after a failed reload.
            return effect != null;
        } catch (IOException | RuntimeException error) {
            failed = true;
            lastError = error.toString();
            return false;
        } finally {
            state.restore();
        }
    }

    private void initialize() throws IOException {
        if (!reload) return;
        // SSBO is chosen only when preferred, the context has GL 4.3, and at least 2 vertex and 3
        // fragment storage blocks are allowed.
        boolean ssbo = scene.preferSsbo && GL.getCapabilities().OpenGL43
                && glGetInteger(GL_MAX_VERTEX_SHADER_STORAGE_BLOCKS) >= 2
                && glGetInteger(GL_MAX_FRAGMENT_SHADER_STORAGE_BLOCKS) >= 3;
        // Slots 0 to 6 hold effect, ribbon, blur, composite, sky, copy and world, in the order
        // assigned below.
        ShaderProgram[] next = new ShaderProgram[7];
        try {
            try {
                compilePrograms(next, ssbo);
            } catch (IOException | RuntimeException first) {
                // A partial SSBO build is closed and retried once without SSBO; a failure that was
                // already on the fallback path is rethrown.
                for (int i = 0; i < next.length; i++) {
                    if (next[i] != null) next[i].close();
                    next[i] = null;
                }
                if (!ssbo) throw first;
                ssbo = false;
                compilePrograms(next, false);
            }
        } catch (IOException | RuntimeException error) {
            for (ShaderProgram p : next)
                if (p != null) p.close();
            // Clearing reload stops a recompile attempt on every frame; a new reload call is
            // needed to try again.
            reload = false;
            lastError = error.getMessage();
            // Keep the previously compiled programs when a reload fails.
            if (effect != null) return;
            throw error;
        }
        // The old programs are closed only after the whole new set has compiled.
        closePrograms();
        effect = next[0]; ribbon = next[1]; blur = next[2]; composite = next[3];
        sky = next[4]; copy = next[5]; worldShader = next[6];
        if (buffers != null) buffers.close();
        buffers = new WorldBuffers(ssbo);
        ssboBackend = ssbo;
        if (voxelBuffer != null) voxelBuffer.close();
        // Dropped here and recreated lazily in renderWorld so it matches the newly chosen backend.
        voxelBuffer = null;
        backend = ssbo ? "SSBO / GLSL 4.30" : "UBO + integer 3D texture / GLSL 1.50";
        Arrays.fill(scene.dirty, true);
        // The meshes, the VAO and the timer are created once and survive reloads; only close
        // clears them.
        if (quad == null) {
            quad = GeneratedMesh.quad();
            ribbonMesh = GeneratedMesh.ribbon(128);
            // Nothing is attached to this VAO; fullscreen draws three vertices with no vertex
            // buffers.
            fullscreenVao = glGenVertexArrays();
            timer = new GpuTimer();
        }
        reload = false;
        lastError = "";
    }

    private void compilePrograms(ShaderProgram[] next, boolean ssbo) throws IOException {
        next[0] = new ShaderProgram(resources, "effect.vert", "effect.frag", ssbo);
        next[1] = new ShaderProgram(resources, "ribbon.vert", "ribbon.frag", ssbo);
        // Blur, composite and copy always compile with SSBO off, whatever backend the effect,
        // ribbon, sky and world programs use.
        next[2] = new ShaderProgram(resources, "fullscreen.vert", "blur.frag", false);
        next[3] = new ShaderProgram(resources, "fullscreen.vert", "composite.frag", false);
        next[4] = new ShaderProgram(resources, "fullscreen.vert", "sky.frag", ssbo);
        next[5] = new ShaderProgram(resources, "fullscreen.vert", "copy.frag", false);
        next[6] = new ShaderProgram(resources, "fullscreen.vert", "world.frag", ssbo);
    }

    private boolean supported() {
        if (GL.getCapabilities().OpenGL32) return true;
        backend = "unsupported OpenGL context";
        // Setting failed makes available false, so later calls return before this check runs
        // again.
        failed = true;
        lastError = "OpenGL 3.2 is unavailable; Cosmic Entropy rendering skipped to preserve the game framebuffer.";
        return false;
    }

    /** Builds camera-relative float uniforms from double-precision camera and effect coordinates. */
    private void frame(Frame f) {
        // viewProj is projection times view, and the frustum is built from it.
        viewProj.set(f.projection).mul(f.view);
        inverseViewProj.set(viewProj).invert();
        inverseView.set(f.view).invert();
        // Transforming the zero point by the inverse view yields the eye position in the space the
        // view matrix maps from.
        inverseView.transformPosition(rayOrigin.set(0, 0, 0));
        // The origin snaps down to a 256-block grid, keeping camera offsets in [0, 256). Example:
        // f.x = -300.5 gives floor(-1.17) = -2, origin -512, camera offset 211.5.
        originX = Math.floor(f.x / 256.0) * 256.0;
        originY = Math.floor(f.y / 256.0) * 256.0;
        originZ = Math.floor(f.z / 256.0) * 256.0;
        // The tick is rounded down to a multiple of 1,048,576, so tick minus epoch stays below
        // that. Example: tick 3,000,000 gives epoch 2,097,152 and an offset of 902,848.
        epoch = Math.floorDiv(f.tick, 1_048_576L) * 1_048_576L;
        buffers.update(scene, originX, originY, originZ, epoch);
        lastUploadBytes = buffers.uploadedBytes;
        frustum.set(viewProj);
        visibleCount = 0;

        for (int i = 0; i < SceneState.MAX_EFFECTS; i++) {
            EffectSpec e = scene.effects[i];
            if (e == null || e.expired(f.tick) || e.startTick() > f.tick + 1) continue; // one-tick visual look-ahead
            // Both sides are compared squared, so no square root is taken.
            double d = e.distanceSquared(f.x, f.y, f.z), range = scene.maxDistance + e.boundRadius();
            if (d > range * range) continue;
            // The sphere centre is passed relative to the camera position, as floats.
            if (!frustum.testSphere((float) (e.x() - f.x), (float) (e.y() - f.y), (float) (e.z() - f.z), e.boundRadius())) continue;
            distance[i] = d;
            int at = visibleCount++;
            // Insertion sort, descending by distance. Example: squared distances 10, 40, 25
            // arriving in that order leave the slots ordered 40, 25, 10.
            while (at > 0 && distance[visible[at - 1]] < d) { visible[at] = visible[at - 1]; at--; }
            visible[at] = i;
        }

        // effectLimit is clamped to [0, MAX_EFFECTS]; a negative value behaves like 0 and hides
        // every effect.
        int limit = Math.max(0, Math.min(SceneState.MAX_EFFECTS, scene.effectLimit));
        if (limit == 0) visibleCount = 0;
        else if (visibleCount > limit) {
            // Visible indices are sorted farthest first; keep the nearest ones.
            System.arraycopy(visible, visibleCount - limit, visible, 0, limit);
            visibleCount = limit;
        }
    }

    private void uniforms(ShaderProgram p, Frame f, int width, int height) {
        p.use();
        p.matrix("uViewProj", viewProj);
        p.matrix("uInvViewProj", inverseViewProj);
        p.v3("uRayOrigin", rayOrigin.x, rayOrigin.y, rayOrigin.z);
        // The camera is sent relative to the snapped origin and the origin separately, so shaders
        // never see large float positions.
        p.v3("uCamera", (float) (f.x - originX), (float) (f.y - originY), (float) (f.z - originZ));
        p.v3("uOrigin", (float) originX, (float) originY, (float) originZ);
        // Both times are ticks plus the partial tick, divided by 20; uNow counts from the epoch.
        p.f("uNow", ((f.tick - epoch) + f.partial) / 20f);
        p.f("uGlobalTime", (f.tick % 1_048_576L + f.partial) / 20f);
        p.v2("uResolution", width, height);
        p.i("uQuality", scene.quality);
        p.i("uSourceCount", scene.sources.size());
        // Unit 0 is where the world passes bind the scene depth texture.
        p.i("uSceneDepth", 0);
        // Only the low 16 bits of the seed are used, scaled into [0, 256). Example: seed 0x12345
        // keeps 0x2345 = 9029, giving about 35.27.
        p.f("uSkySeed", (scene.skySeed & 0xFFFFL) / 256f);
    }

    private void ensureTargets(Frame f, boolean needsCapture) {
        // Probe the depth texture's internal format; targets are rebuilt when it changes.
        glActiveTexture(GL_TEXTURE0);
        // This leaves f.depthTexture bound on unit 0; the captured state is restored at the end of
        // the render call.
        glBindTexture(GL_TEXTURE_2D, f.depthTexture);
        int format = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
        // Every target is rebuilt on the first call, on a size change, or when the depth format
        // changes.
        if (fx == null || fx.width != f.width || fx.height != f.height || format != depthFormat) {
            closeTargets();
            depthFormat = format;
            if (needsCapture) captured = new RenderTarget(f.width, f.height, 1, depthFormat);
            // The fx colour attachments are used as effect colour (0), bloom source (1) and warp
            // (2) by the passes below.
            fx = new RenderTarget(f.width, f.height, 3, depthFormat);
            // Bloom runs at half and quarter size, never below 1 pixel. Example: 1920x1080 gives
            // 960x540 and 480x270.
            bloomA = new RenderTarget(Math.max(1, f.width / 2), Math.max(1, f.height / 2), 1, 0);
            bloomB = new RenderTarget(bloomA.width, bloomA.height, 1, 0);
            bloomC = new RenderTarget(Math.max(1, f.width / 4), Math.max(1, f.height / 4), 1, 0);
            bloomD = new RenderTarget(bloomC.width, bloomC.height, 1, 0);
            return;
        }
        // The size is unchanged, but whether a capture target is needed may have flipped since the
        // last frame.
        if (needsCapture && captured == null) {
            captured = new RenderTarget(f.width, f.height, 1, depthFormat);
        } else if (!needsCapture && captured != null) {
            captured.close();
            captured = null;
        }
    }

    private static void texture(int unit, int id) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, id);
    }

    private void fullscreen() {
        glBindVertexArray(fullscreenVao);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        drawCalls++;
    }

    private void blur(RenderTarget target, int input, int inputWidth, int inputHeight, boolean horizontal) {
        target.bind();
        blur.use();
        blur.i("uInput", 0);
        // The step is one texel of the input along a single axis. Example: a horizontal pass on a
        // 1920-wide input uses (1/1920, 0).
        blur.v2("uStep", horizontal ? 1f / inputWidth : 0f, horizontal ? 0f : 1f / inputHeight);
        texture(0, input);
        fullscreen();
    }

    private static void blitDepth(RenderTarget from, RenderTarget to) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, from.framebuffer);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, to.framebuffer);
        // OpenGL requires GL_NEAREST when blitting depth.
        glBlitFramebuffer(0, 0, from.width, from.height, 0, 0, to.width, to.height, GL_DEPTH_BUFFER_BIT, GL_NEAREST);
    }

    /** Renders world effects, capturing the caller's framebuffer. */
    public void renderWorld(Frame f) {
        renderWorld(f, null);
    }

    /**
     * Composites effects into the frame. A caller may supply the scene as {@code suppliedScene};
     * otherwise the caller's framebuffer is captured. Returns whether work was submitted.
     */
    public boolean renderWorld(Frame f, RenderTarget suppliedScene) {
        return renderWorld(f, suppliedScene, true);
    }

    /** Composites effects only, without chaos or world distortion. */
    public boolean renderEffects(Frame f, RenderTarget suppliedScene) {
        return renderWorld(f, suppliedScene, false);
    }

    private boolean renderWorld(Frame f, RenderTarget suppliedScene, boolean worldOwned) {
        // Effect-only rendering forces chaos and world mode off.
        boolean chaos = worldOwned && scene.chaos;
        int worldMode = worldOwned ? scene.worldMode : 0;
        // These checks run before any GL state is captured, so a skipped frame costs no GL calls.
        if (!available() || f.width <= 0 || f.height <= 0 || f.depthTexture <= 0
                || (!chaos && scene.count() == 0 && worldMode == 0) || !supported()) return false;
        long start = System.nanoTime();
        state.capture();
        try {
            state.prepare();
            initialize();
            frame(f);
            // Returning here still runs the finally block, which restores state and records the
            // CPU time.
            if (visibleCount == 0 && !chaos && worldMode == 0) return false;
            ensureTargets(f, suppliedScene == null);
            timer.begin();
            drawCalls = 0;
            // capture is the scene source for every pass: the internal copy, or the caller's
            // target when one is supplied.
            RenderTarget capture = suppliedScene == null ? captured : suppliedScene;
            if (suppliedScene == null) {
                glBindFramebuffer(GL_READ_FRAMEBUFFER, f.framebuffer);
                // The default framebuffer is read from its back buffer, and any other framebuffer
                // from attachment 0.
                glReadBuffer(f.framebuffer == 0 ? GL_BACK : GL_COLOR_ATTACHMENT0);
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, capture.framebuffer);
                glDrawBuffer(GL_COLOR_ATTACHMENT0);
                glBlitFramebuffer(0, 0, f.width, f.height, 0, 0, f.width, f.height,
                        GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT, GL_NEAREST);
            }

            // Copy opaque scene depth into the FX target so all world effects share a depth domain.
            fx.bind();
            // glClear honours the depth mask, so depth writes are enabled before fx is cleared.
            glDepthMask(true);
            fx.clear();
            blitDepth(capture, fx);
            // blitDepth leaves the read and draw bindings changed, so fx is bound again before
            // drawing.
            fx.bind();
            // World distortion is a full-screen pass without depth test or blending; it reads
            // scene depth on unit 0 and scene colour on unit 6.
            if (worldMode > 0) {
                if (voxelBuffer == null) voxelBuffer = new VoxelBuffer(ssboBackend);
                voxelBuffer.update(scene.voxels);
                lastUploadBytes += voxelBuffer.uploadedBytes;
                glDisable(GL_DEPTH_TEST);
                glDisable(GL_BLEND);
                glDepthMask(false);
                uniforms(worldShader, f, f.width, f.height);
                voxelBuffer.uniforms(worldShader, scene.voxels, originX, originY, originZ);
                worldShader.i("uWorldMode", scene.worldMode);
                worldShader.f("uWorldStrength", scene.worldStrength);
                worldShader.f("uCurvature", scene.curvature);
                texture(0, capture.depth);
                texture(6, capture.color[0]);
                worldShader.i("uSceneColor", 6);
                fullscreen();
            }
            // Layer 0 draws only non-ribbon effects, with depth testing and depth writes on and
            // premultiplied-alpha blending.
            glDepthMask(true);
            glEnable(GL_DEPTH_TEST);
            glDepthFunc(GL_LEQUAL);
            glEnable(GL_BLEND);
            glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            texture(0, capture.depth);
            uniforms(effect, f, f.width, f.height);
            effect.i("uLayer", 0);
            indices.clear();
            for (int i = 0; i < visibleCount; i++)
                if (!scene.effects[visible[i]].kind().ribbon) indices.put(visible[i]);
            indices.flip();
            if (indices.hasRemaining()) {
                glUniform1iv(effect.location("uIndices"), indices);
                quad.draw(indices.remaining());
                drawCalls++;
            }
            // Copying fx depth, now holding scene depth plus layer 0, into capture lets layer 1
            // shaders sampling capture.depth see layer 0 surfaces.
            blitDepth(fx, capture);
            fx.bind();
            glDepthMask(false);
            // Layer 1 walks the far-to-near list in runs of the same kind, with one draw per run.
            // Example: kinds ribbon, ribbon, quad, ribbon give three draws of 2, 1 and 1 effects.
            for (int cursor = 0; cursor < visibleCount; ) {
                boolean curves = scene.effects[visible[cursor]].kind().ribbon;
                ShaderProgram program = curves ? ribbon : effect;
                uniforms(program, f, f.width, f.height);
                program.i("uLayer", 1);
                indices.clear();
                do {
                    indices.put(visible[cursor++]);
                } while (cursor < visibleCount && scene.effects[visible[cursor]].kind().ribbon == curves);
                indices.flip();
                glUniform1iv(program.location("uIndices"), indices);
                texture(0, capture.depth);
                if (curves) ribbonMesh.draw(indices.remaining() * 4);
                else quad.draw(indices.remaining());
                drawCalls++;
            }
            glDisable(GL_DEPTH_TEST);
            glDisable(GL_BLEND);

            // Bloom filters fx.color[1] horizontally and then vertically at half size, then again
            // at quarter size; bloomB and bloomD feed the near and far bloom inputs.
            if (scene.bloom > 0f) {
                blur(bloomA, fx.color[1], f.width, f.height, true);
                blur(bloomB, bloomA.color[0], bloomA.width, bloomA.height, false);
                blur(bloomC, bloomB.color[0], bloomB.width, bloomB.height, true);
                blur(bloomD, bloomC.color[0], bloomC.width, bloomC.height, false);
            }

            glBindFramebuffer(GL_FRAMEBUFFER, f.framebuffer);
            glDrawBuffer(f.framebuffer == 0 ? GL_BACK : GL_COLOR_ATTACHMENT0);
            glViewport(0, 0, f.width, f.height);
            composite.use();
            texture(0, capture.color[0]);
            composite.i("uScene", 0);
            texture(1, fx.color[0]);
            composite.i("uColor", 1);
            texture(2, fx.color[2]);
            composite.i("uWarp", 2);
            texture(3, bloomB.color[0]);
            composite.i("uBloomNear", 3);
            texture(4, bloomD.color[0]);
            composite.i("uBloomFar", 4);
            texture(5, capture.depth);
            composite.i("uSceneDepth", 5);
            composite.f("uBloom", scene.bloom);
            composite.f("uDistortion", scene.distortion);
            composite.f("uChaos", chaos ? 1f : 0f);
            composite.v2("uResolution", f.width, f.height);
            fullscreen();
            // GPU time covers the passes up to and including the composite, but not the depth copy
            // below.
            timer.end();
            gpuMilliseconds = timer.milliseconds;
            // Copy the effect depth back into the caller's framebuffer.
            glBindFramebuffer(GL_READ_FRAMEBUFFER, fx.framebuffer);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, f.framebuffer);
            glBlitFramebuffer(0, 0, f.width, f.height, 0, 0, f.width, f.height,
                    GL_DEPTH_BUFFER_BIT, GL_NEAREST);
            return true;
        } catch (IOException | RuntimeException error) {
            // The renderer stays disabled until reload is called; the wrapped exception tells the
            // caller why.
            failed = true;
            lastError = error.toString();
            throw new IllegalStateException("Cosmic Entropy renderer disabled until reload", error);
        } finally {
            // The finally block ends the timer and restores GL state on every path, including
            // early returns and failures.
            if (timer != null) timer.end();
            state.restore();
            cpuMilliseconds = (System.nanoTime() - start) / 1.0e6;
        }
    }

    /** Renders the chaos sky at reduced resolution and copies it into the caller's framebuffer. */
    public boolean renderSky(Frame f) {
        // The sky needs chaos enabled but no depth texture.
        if (!available() || !scene.chaos || f.width <= 0 || f.height <= 0 || !supported()) return false;
        long start = System.nanoTime();
        state.capture();
        try {
            state.prepare();
            initialize();
            frame(f);
            // Quality 0 renders the sky at a third of the frame size, and any other quality at
            // half. Example: 1920x1080 at quality 0 gives 640x360.
            int divisor = scene.quality == 0 ? 3 : 2;
            int w = Math.max(1, f.width / divisor), h = Math.max(1, f.height / divisor);
            // skyTarget is kept apart from the world targets and is rebuilt only when the sky size
            // changes.
            if (skyTarget == null || skyTarget.width != w || skyTarget.height != h) {
                if (skyTarget != null) skyTarget.close();
                skyTarget = new RenderTarget(w, h, 1, 0);
            }
            glDisable(GL_BLEND);
            glDisable(GL_DEPTH_TEST);
            glDepthMask(false);
            skyTarget.bind();
            uniforms(sky, f, w, h);
            fullscreen();
            glBindFramebuffer(GL_FRAMEBUFFER, f.framebuffer);
            glDrawBuffer(f.framebuffer == 0 ? GL_BACK : GL_COLOR_ATTACHMENT0);
            glViewport(0, 0, f.width, f.height);
            // The copy pass scales the low-resolution sky up to the full viewport, with blending
            // and depth test off.
            copy.use();
            copy.i("uInput", 0);
            texture(0, skyTarget.color[0]);
            fullscreen();
            return true;
        } catch (IOException | RuntimeException error) {
            failed = true;
            lastError = error.toString();
            throw new IllegalStateException("Cosmic Entropy sky disabled until reload", error);
        } finally {
            state.restore();
            skyCpuMilliseconds = (System.nanoTime() - start) / 1.0e6;
        }
    }

    /** Estimated render-target storage in MiB. */
    public double targetMiB() {
        double bytes = 0;
        for (RenderTarget t : new RenderTarget[] {captured, fx, bloomA, bloomB, bloomC, bloomD, skyTarget})
            if (t != null) bytes += (double) t.width * t.height * (t.color.length * 8 + (t.depth == 0 ? 0 : 4));
        return bytes / (1024 * 1024);
    }

    private void closePrograms() {
        for (ShaderProgram p : new ShaderProgram[] {effect, ribbon, blur, composite, sky, copy, worldShader})
            if (p != null) p.close();
    }

    private void closeTargets() {
        // skyTarget is left out because resizes of the world targets must not discard it; close
        // releases it separately.
        for (RenderTarget t : new RenderTarget[] {captured, fx, bloomA, bloomB, bloomC, bloomD})
            if (t != null) t.close();
        bloomD = bloomC = bloomB = bloomA = fx = captured = null;
    }

    @Override
    public void close() {
        if (!GL.getCapabilities().OpenGL32) {
            reload = true;
            failed = false;
            return; // No OpenGL 3.2 context; nothing to release.
        }
        state.capture();
        try {
            closePrograms();
            worldShader = copy = sky = composite = blur = ribbon = effect = null;
            closeTargets();
            if (skyTarget != null) skyTarget.close();
            skyTarget = null;
            if (buffers != null) buffers.close();
            buffers = null;
            if (quad != null) quad.close();
            if (ribbonMesh != null) ribbonMesh.close();
            if (voxelBuffer != null) voxelBuffer.close();
            voxelBuffer = null;
            if (timer != null) timer.close();
            quad = ribbonMesh = null;
            timer = null;
            if (fullscreenVao != 0) glDeleteVertexArrays(fullscreenVao);
            fullscreenVao = 0;
            // Resetting reload and failed lets a closed renderer be used again, since the next
            // render rebuilds everything through initialize.
            reload = true;
            failed = false;
        } finally {
            state.restore();
        }
    }
}
