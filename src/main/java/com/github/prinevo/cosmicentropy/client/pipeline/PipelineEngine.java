/*
 * Compiles the render features registered for one stage into a render graph, creates the graph's
 * GPU objects and sized render targets, and runs the graph's passes once per frame between a
 * capture and a restore of the host GL state. Each render call can rebuild the graph when a
 * registry revision changes or a reload was requested. It then resizes targets to the source frame
 * and copies the source framebuffer into the scene and output targets. Next it calls each pass's
 * draw callback with one shared Context, which checks every GPU call against the access the pass
 * declared. A feature that fails while compiling or drawing is quarantined by id and the graph is
 * rebuilt without it, while other failures keep the previous graph or pause rendering. FrameData
 * carries camera matrices and positions from one frame to the next, and present copies a finished
 * output target into a host framebuffer.
 */
package com.github.prinevo.cosmicentropy.client.pipeline;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.ExternalBuffers;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.api.render.RendererAdapters;
import com.github.prinevo.cosmicentropy.api.render.SceneAttachments;
import com.github.prinevo.cosmicentropy.api.render.ShaderPatches;
import com.github.prinevo.cosmicentropy.client.EntropyRenderer;
import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.GpuTimer;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

/**
 * Owns the GPU objects of a compiled render graph and executes its passes.
 */
public final class PipelineEngine implements AutoCloseable {

    /**
     * Reads raw resource bytes by id.
     */
    @FunctionalInterface
    public interface Resources { byte[] read(String id) throws IOException; }

    /**
     * A validated host-supplied external render-graph texture.
     */
    public record ExternalTextureView(int texture, int target, int width, int height,
            RenderGraph.Format format, boolean depth) {
        /**
         * Rejects a non-positive GL name or an empty size, so a resolver cannot hand a pass
         * texture 0 or a zero-sized view; the format must also be non-null.
         */
        public ExternalTextureView {
            if (texture <= 0 || width < 1 || height < 1) {
                throw new IllegalArgumentException("External texture view");
            }
            Objects.requireNonNull(format);
        }
    }

    /**
     * A validated host-supplied external buffer.
     */
    public record ExternalBufferView(int buffer, int bytes, ExternalBuffers.Kind kind) {
        /**
         * Same rule as the texture view: the buffer name and byte size must be positive, so the
         * size checks in bufferRef always compare against at least one byte.
         */
        public ExternalBufferView {
            if (buffer <= 0 || bytes < 1) {
                throw new IllegalArgumentException("External buffer view");
            }
            Objects.requireNonNull(kind);
        }
    }

    /**
     * Host resolver for external textures and buffers. Returning null while
     * one is required is a pipeline error; passes may test availability
     * explicitly.
     */
    public interface ExternalResources {
        /**
         * Queried during a pass each time an external texture is bound or probed; a null result
         * makes texture() throw and makes resourceAvailable() report false.
         */
        ExternalTextureView resolve(String id);

        /**
         * Defaults to no buffers, so a resolver that only overrides resolve leaves every external
         * buffer unavailable.
         */
        default ExternalBufferView resolveBuffer(String id) { return null; }

        /**
         * The engine copies this set at construction and in bridge() and compares the copies; any
         * difference forces a graph reload.
         */
        default Set<String> available() { return Set.of(); }

        /**
         * Resolver with nothing available, used by the two shorter constructors.
         */
        ExternalResources NONE = new ExternalResources() {
            @Override public ExternalTextureView resolve(String id) { return null; }
        };
    }

    /**
     * Snapshot built by statistics(): counters from the last render call, sizes from the active
     * graph and the last error text; gpuMs is -1 while no graph is active.
     */
    public record Statistics(int passes, int draws, int indirectDraws, int dispatches,
            int uploadedBytes, int sceneCaptures, long targetBytes,
            double cpuMs, double gpuMs, long frames, String error) {}
    /**
     * Pairs an engine with a target produced by its render call.
     */
    public record RenderResult(PipelineEngine engine, RenderTarget output) {}

    /**
     * A compile failure attributed to the feature that declared the failing
     * program or resource, so that feature alone can be isolated.
     */
    private static final class FeatureCompileException extends RuntimeException {
        /**
         * Feature id taken from the graph's ownership lookup; when it is null, rebuild cannot
         * quarantine anyone and rejects the whole reload instead.
         */
        final String owner;

        FeatureCompileException(String owner, String message, Throwable cause) {
            super(message, cause); this.owner = owner;
        }
    }

    /**
     * Source of shader and asset bytes for programs, textures and model loading; replaced by
     * reload().
     */
    private Resources resources;
    /**
     * Upper bound in bytes for all render targets of one graph, with history copies counted twice;
     * checked in Compiled.resize before anything is allocated.
     */
    private final long targetBudget;
    /**
     * Captures host GL state when render, present and close start, and restores it when they
     * return.
     */
    private final GlState state = new GlState();
    /**
     * One FrameData and one Context are reused for every frame and pass, so they carry per-frame
     * and per-pass state between calls.
     */
    private final FrameData frame = new FrameData();
    private final Context context = new Context();

    /**
     * Queried lazily on the first render, when a GL context is current, and then kept for the
     * engine's lifetime.
     */
    private Capabilities caps;
    /**
     * The compiled graph that render runs; null before the first successful rebuild and whenever
     * the built graph has no passes.
     */
    private Compiled active;
    /**
     * Combined registry revision that rebuild last tried, whether or not it was activated;
     * Long.MIN_VALUE makes the first comparison differ.
     */
    private long attemptedRevision = Long.MIN_VALUE;
    /**
     * Set by reload, bridge, close and runtime quarantine, so the next render rebuilds even when
     * the revision is unchanged.
     */
    private boolean reload = true;
    /**
     * Set when render throws outside an owned pass; render then returns null until a rebuild
     * clears the flag.
     */
    private boolean failed;
    /**
     * Per-frame counters, zeroed at the start of each render call.
     */
    private int draws, indirectDraws, dispatches, uploadedBytes;
    private int captures;
    private double cpuMs;
    private final RenderStage stage;
    private Compatibility.Snapshot compatibility;
    private ExternalResources externalResources;
    private Set<String> externalAvailable;

    /**
     * CPU time of each pass in the last frame, kept in pass order.
     */
    private final LinkedHashMap<String, Double> passCpuMs = new LinkedHashMap<>();
    /**
     * Feature id to its latest failure text; at the start of each rebuild attempt only entries of
     * quarantined features survive, and build faults are recorded again.
     */
    private final LinkedHashMap<String, String> featureFaults = new LinkedHashMap<>();
    /**
     * Features left out entirely when building; filled by compile and runtime failures, and
     * emptied by reload, a bridge change or close.
     */
    private final LinkedHashSet<String> quarantinedFeatures = new LinkedHashSet<>();

    /**
     * Empty after a clean rebuild; otherwise names isolated features, a rejected reload or the
     * reason the pipeline paused.
     */
    private String lastError = "";

    /**
     * Uses a 512 MiB target budget (536,870,912 bytes), the FINAL stage, the current compatibility
     * snapshot and no external resources.
     */
    public PipelineEngine(Resources resources) {
        this(resources, 512L * 1024L * 1024L, RenderStage.FINAL,
                Compatibility.snapshot(), ExternalResources.NONE);
    }

    public PipelineEngine(Resources resources, long targetBudget) {
        this(resources, targetBudget, RenderStage.FINAL,
                Compatibility.snapshot(), ExternalResources.NONE);
    }

    /**
     * Takes its own copy of the resolver's available ids, so a later change in that set is only
     * noticed through bridge().
     */
    public PipelineEngine(Resources resources, long targetBudget, RenderStage stage,
            Compatibility.Snapshot compatibility, ExternalResources externalResources) {
        this.resources = Objects.requireNonNull(resources);
        // A budget below one byte would make every graph with targets fail, so it is rejected up
        // front.
        if (targetBudget < 1L) throw new IllegalArgumentException("Target budget");
        this.targetBudget = targetBudget;
        this.stage = Objects.requireNonNull(stage);
        this.compatibility = Objects.requireNonNull(compatibility);
        this.externalResources = Objects.requireNonNull(externalResources);
        this.externalAvailable = Set.copyOf(externalResources.available());
    }
    /** Swaps the resource source and recompiles on the next render. */
    public void reload(Resources next) { resources = Objects.requireNonNull(next); reload = true; failed = false;
        // Clearing quarantines gives every feature another chance with the new resources, and
        // resetting failed lets render run again instead of returning null.
        quarantinedFeatures.clear(); featureFaults.clear(); }

    /**
     * Rebinds the compatibility bridge. A changed bridge or external resource
     * set forces a reload and clears quarantines.
     */
    public void bridge(Compatibility.Snapshot compatibility, ExternalResources externalResources) {
        Objects.requireNonNull(compatibility); Objects.requireNonNull(externalResources);
        Set<String> available = Set.copyOf(externalResources.available());
        // Only a real change triggers a reload; rebinding an equal snapshot with the same
        // available ids keeps the active graph and its quarantines.
        if (!this.compatibility.equals(compatibility) || !externalAvailable.equals(available)) {
            reload = true; failed = false; quarantinedFeatures.clear(); featureFaults.clear();
        }
        // The resolver object is replaced even when nothing else changed, so later resolve calls
        // during passes reach the new one.
        this.compatibility = compatibility; this.externalResources = externalResources;
        externalAvailable = available;
    }

    public RenderStage stage() { return stage; }

    /**
     * Counters describe the last render call; cpuMs covers the whole call including any rebuild,
     * and frames counts completed frames since the last invalidation.
     */
    public Statistics statistics() {
        return new Statistics(active == null ? 0 : active.graph.passes.size(),
                draws, indirectDraws, dispatches,
                uploadedBytes, captures, active == null ? 0 : active.targetBytes,
                cpuMs, active == null ? -1 : active.timer.milliseconds,
                frame.index, lastError);
    }

    /**
     * Returns a copy so the caller's view does not change when the next render clears and refills
     * the map.
     */
    public Map<String, Double> passCpuMilliseconds() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(passCpuMs));
    }

    public Map<String, String> featureFaults() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(featureFaults));
    }

    public Set<String> quarantinedFeatures() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(quarantinedFeatures));
    }

    /**
     * Can be called before the first render, when caps is still null.
     */
    public String capabilitiesDescription() {
        return (caps == null ? "GPU capabilities have not been queried yet." : caps.toString())
                + " | stage=" + stage + " | bridge=" + compatibility.mode()
                + " | externals=" + externalAvailable;
    }

    /**
     * Lists each pass with its declared resource accesses in execution order.
     */
    public String graphDescription() {
        if (active == null) return "No active render graph.";
        StringBuilder b = new StringBuilder("passes=").append(active.graph.passes.size())
                .append(" resources=").append(active.graph.resources.size())
                .append(" programs=").append(active.graph.programs.size())
                .append(" materials=").append(active.graph.materials.size());
        for (RenderGraph.Pass p : active.graph.passes) {
            b.append("\n - ").append(p.id()).append(' ').append(p.resources());
        }
        return b.toString();
    }

    /**
     * Needs a current GL context and at least OpenGL 3.2. Several limits are clamped, for example
     * color attachments and texture units to at most 8 and image units to at most 4, so every
     * later slot check uses the clamped values.
     */
    private void capabilities() {
        if (caps != null) return;
        GLCapabilities gl = GL.getCapabilities();
        if (!gl.OpenGL32) throw new IllegalStateException("OpenGL 3.2 required");
        // Optional features follow core version flags, and limits that depend on a missing version
        // are reported as zero instead of being queried; the sample count is at least 1.
        caps = new Capabilities(gl.OpenGL40, gl.OpenGL42, gl.OpenGL43,
                gl.OpenGL40, gl.OpenGL40,
                gl.OpenGL43, GL43C.glGetInteger(GL43C.GL_MAX_TEXTURE_SIZE),
                Math.min(8, Math.min(GL43C.glGetInteger(GL43C.GL_MAX_COLOR_ATTACHMENTS),
                        GL43C.glGetInteger(GL43C.GL_MAX_DRAW_BUFFERS))),
                GL43C.glGetInteger(GL43C.GL_MAX_VERTEX_ATTRIBS),
                gl.OpenGL43 ? GL43C.glGetInteger64(GL43C.GL_MAX_SHADER_STORAGE_BLOCK_SIZE) : 0,
                GL43C.glGetInteger(GL43C.GL_MAX_UNIFORM_BLOCK_SIZE),
                GL43C.glGetInteger(GL43C.GL_MAX_3D_TEXTURE_SIZE),
                Math.min(8, GL43C.glGetInteger(GL43C.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)),
                gl.OpenGL42 ? Math.min(4, GL43C.glGetInteger(GL42C.GL_MAX_IMAGE_UNITS)) : 0,
                gl.OpenGL43 ? Math.min(8, GL43C.glGetInteger(GL43C.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS)) : 0,
                Math.max(1, GL43C.glGetInteger(GL43C.GL_MAX_SAMPLES)));
    }

    /**
     * Folds the five registry revisions into one number by repeatedly multiplying by 31 and
     * adding. With CosmicRender at 1 and the rest at 0 the result is 31^4 = 923,521. A change in
     * any registry usually changes the result, and rebuild compares it against attemptedRevision.
     */
    private long frameworkRevision() {
        long r = CosmicRender.revision();
        r = r * 31L + ShaderPatches.revision();
        r = r * 31L + SceneAttachments.revision();
        r = r * 31L + ExternalBuffers.revision();
        r = r * 31L + RendererAdapters.revision();
        return r;
    }

    /**
     * Builds a complete candidate graph. A feature exception is attributed to
     * that feature and rebuilding is retried without it. The complete graph is
     * then compiled; if the current revision cannot be activated, the prior
     * graph remains active and the same revision is not retried every frame.
     */
    private void rebuild(int width, int height, int depth) {
        long revision = frameworkRevision();
        // Skips all work unless a reload was requested or a registry moved, so a revision that
        // failed to activate is not tried again until something changes.
        if (!reload && attemptedRevision == revision) return;
        reload = false;
        // Taken once, so every retry below sees the same feature list.
        CosmicRender.Snapshot snapshot = CosmicRender.snapshot(stage, compatibility);
        // Recorded before trying, so a rejected revision is not attempted again on the next frame.
        attemptedRevision = revision;
        Compiled next = null;
        int attempts = 0;
        // attempts runs from 0 to size+1, which allows size+2 tries. Each compile failure that
        // continues the loop quarantines a new feature, and a feature cannot be quarantined twice.
        // With 3 features that gives 5 attempts.
        while (attempts++ <= snapshot.entries().size() + 1) {
            try {
                RenderGraph.Builder builder = new RenderGraph.Builder();
                // Drops build faults left by the previous attempt; only quarantine reasons carry
                // over, and build faults are recorded afresh in the loop below.
                featureFaults.entrySet().removeIf(entry ->
                        !quarantinedFeatures.contains(entry.getKey()));
                for (CosmicRender.Entry feature : snapshot.entries()) {
                    if (quarantinedFeatures.contains(feature.id())) continue;
                    // Each feature declares under its own owner tag after a checkpoint, so a
                    // throwing feature's partial declarations are rolled back without touching
                    // those of earlier features.
                    RenderGraph.Builder.Checkpoint checkpoint = builder.checkpoint();
                    builder.owner(feature.id());
                    try {
                        feature.feature().build(builder, caps);
                        builder.clearOwner();
                        // Building here validates the graph with this feature added, so an invalid
                        // declaration fails now and is charged to this feature instead of failing
                        // the final build.
                        builder.build();
                    } catch (Exception e) {
                        // Build faults roll back the feature but do not quarantine it; the feature
                        // is simply absent from this graph and is tried again on the next rebuild.
                        builder.rollback(checkpoint);
                        featureFaults.put(feature.id(), "build: " + e.getMessage());
                    }
                }

                // Final build of every surviving feature; an exception here reaches the general
                // handler, which keeps the old graph.
                RenderGraph built = builder.build();
                // A graph without passes leaves next null, so active becomes null and render
                // returns null until some feature adds passes.
                if (!built.passes.isEmpty()) {
                    next = new Compiled(built);
                    // Targets are allocated before activation, so a budget or device-limit failure
                    // rejects the whole reload and the previous graph stays.
                    next.resize(width, height, depth);
                }
                Compiled old = active;
                active = next;
                // The old graph is closed only after the new one is fully built, so a failure at
                // any earlier point leaves it running.
                if (old != null) old.close();
                // History from the old graph does not match the new targets, so the next frame
                // starts with previous values equal to current ones.
                frame.invalidate();
                failed = false;
                lastError = featureFaults.isEmpty() ? ""
                        : "Some features were isolated: " + featureFaults.keySet();
                return;
            } catch (FeatureCompileException e) {
                if (next != null) { next.close(); next = null; }
                // Quarantining the owner and continuing rebuilds the whole graph without it; if
                // the owner is unknown or already quarantined, the reload is rejected instead.
                if (e.owner != null && quarantinedFeatures.add(e.owner)) {
                    featureFaults.put(e.owner, "compile: " + e.getMessage());
                    continue;
                }
                lastError = "Graph reload rejected; previous graph retained: " + e.getMessage();
                return;
            } catch (Exception e) {
                // Any other failure closes the half-built graph and keeps the previous one active.
                if (next != null) { next.close(); next = null; }
                lastError = "Graph reload rejected; previous graph retained: " + e.getMessage();
                return;
            }
        }
        // Reached only when every attempt ended in a new quarantine; the previous graph remains
        // active.
        lastError = "Graph reload aborted after repeated feature faults.";
    }

    /** Renders into the returned target; the captured GL state is restored before return. */
    public RenderTarget render(EntropyRenderer.Frame source) {
        // Counters are reset before the early returns, so statistics show zeros for a skipped
        // frame.
        captures = uploadedBytes = dispatches = indirectDraws = draws = 0;
        passCpuMs.clear();
        // Needs a source size of at least 1x1 and a depth texture, plus either an active graph or
        // a registered feature for this stage; otherwise GL state is not even captured.
        if (source.width < 1 || source.height < 1 || source.depthTexture <= 0
                || (active == null && !CosmicRender.hasFeatures(stage, compatibility))) return null;
        long start = System.nanoTime();
        // Everything after this point runs between capture and restore, so the host gets its own
        // GL state back whether the frame succeeds, is skipped or throws.
        state.capture();
        try {
            // Capabilities are queried here because a GL context is current during render.
            state.prepare(); capabilities();
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, source.depthTexture);
            // The internal format of the source depth texture chooses the depth formats of all
            // targets; for example a GL_DEPTH32F_STENCIL8 source gives stencil targets that same
            // format.
            int depth = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT);

            rebuild(source.width, source.height, depth);
            // failed stays set until a rebuild clears it, so after a pause frames are skipped
            // until reload, a bridge change, close or a revision change.
            if (active == null || failed) return null;
            // A new size or depth format reallocates targets and drops history, because the
            // previous-frame targets no longer match.
            if (active.resize(source.width, source.height, depth)) frame.invalidate();
            // Must come after any invalidate, so that on an invalidated frame the previous
            // matrices and camera position equal the current ones.
            frame.update(source);
            active.timer.begin();

            // Capture the source frame into the scene target, then seed the output from it.
            RenderTarget scene = active.targets.get(RenderGraph.SCENE).current;
            RenderTarget output = active.targets.get(RenderGraph.OUTPUT).current;
            // Color and depth are copied with nearest filtering, scaled if the scene target's size
            // differs from the source.
            blit(source.framebuffer, source.width, source.height, scene, true, true); captures++;
            // Passes that only add to the image can then draw straight into output on top of the
            // captured scene.
            blit(scene.framebuffer, scene.width, scene.height, output, true, true);

            for (RenderGraph.Pass pass : active.graph.passes) {
                long ps = System.nanoTime();
                // begin resets bindings and pipeline state, so no pass inherits GL settings from
                // the pass before it.
                context.begin(pass);
                try {
                    pass.draw().render(context);
                    // Adds a full memory barrier after a pass that wrote through storage buffers,
                    // images or compute, so the next pass reads finished data.
                    context.barrier();
                } catch (Exception e) {
                    // A failing owned pass quarantines its feature and skips this frame.
                    String owner = active.graph.ownerOfPass(pass.id());
                    // Only a pass tied to a feature can be isolated. The feature is quarantined,
                    // reload forces a rebuild without it on the next frame, and this frame returns
                    // null.
                    if (owner != null) {
                        quarantinedFeatures.add(owner);
                        featureFaults.put(owner, "runtime " + pass.id() + ": " + e.getMessage());
                        reload = true;
                        lastError = "Feature quarantined: " + owner + " after " + pass.id() + " failed";
                        return null;
                    }
                    // A failure in a pass with no owner goes to the outer handler, which pauses
                    // the pipeline.
                    throw new IllegalStateException("Pass " + pass.id() + ": " + e.getMessage(), e);
                } finally {
                    context.pass = null;
                    // Recorded in finally, so a failing pass still reports its time.
                    passCpuMs.put(pass.id(), (System.nanoTime() - ps) / 1_000_000.0);
                }
            }
            active.timer.end();
            // Swapping after all passes makes this frame's current targets readable as @previous
            // next frame; pairs without history are not touched.
            for (TargetPair t : active.targets.values()) if (t.previous != null) t.swap();
            // Only a completed frame raises the index and marks history valid.
            frame.finish();
            return output;
        } catch (Exception e) {
            failed = true; lastError = "Pipeline paused until reload: " + e.getMessage();
            return null;
        } finally {
            // Ends the timer on early returns and exceptions too; on success this runs after the
            // normal end call.
            if (active != null) active.timer.end();
            context.pass = null;
            // cpuMs covers the whole call, including rebuild and restore.
            state.restore(); cpuMs = (System.nanoTime() - start) / 1_000_000.0;
        }
    }

    /** Blits the output target into the destination framebuffer. */
    public void present(RenderTarget output, EntropyRenderer.Frame to) {
        // Runs inside its own capture and restore pair, separate from render.
        state.capture();
        try {
            state.prepare();
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, output.framebuffer);
            GL11C.glReadBuffer(GL30C.GL_COLOR_ATTACHMENT0);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, to.framebuffer);
            // Framebuffer 0 is the default framebuffer, whose color buffer is selected with
            // GL_BACK instead of an attachment.
            GL11C.glDrawBuffer(to.framebuffer == 0 ? GL11C.GL_BACK : GL30C.GL_COLOR_ATTACHMENT0);
            // Copies color and depth with nearest filtering, scaling the output to the destination
            // size.
            GL30C.glBlitFramebuffer(0, 0, output.width, output.height, 0, 0, to.width, to.height,
                    GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT, GL11C.GL_NEAREST);
        } finally { state.restore(); }
    }

    /**
     * Copies the first color buffer and/or the depth of framebuffer from into the whole
     * destination target; reading from framebuffer 0 uses GL_BACK. Used for the scene capture and
     * for Context.blit.
     */
    private static void blit(int from, int width, int height, RenderTarget to, boolean color, boolean depth) {
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, from);
        if (color) GL11C.glReadBuffer(from == 0 ? GL11C.GL_BACK : GL30C.GL_COLOR_ATTACHMENT0);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, to.framebuffer);
        // Drawing into attachment 0 alone keeps the blit from writing the source color into every
        // attachment of the destination.
        if (color) GL11C.glDrawBuffer(GL30C.GL_COLOR_ATTACHMENT0);
        GL30C.glBlitFramebuffer(0, 0, width, height, 0, 0, to.width, to.height,
                (color ? GL11C.GL_COLOR_BUFFER_BIT : 0) | (depth ? GL11C.GL_DEPTH_BUFFER_BIT : 0),
                GL11C.GL_NEAREST);
        // Afterwards every attachment is enabled again so later draws write all outputs; with
        // three colors that restores ATTACHMENT0 to ATTACHMENT2.
        if (color && to.color.length > 1) {
            try (MemoryStack s = MemoryStack.stackPush()) {
                IntBuffer b = s.mallocInt(to.color.length);
                for (int i = 0; i < to.color.length; i++) b.put(GL30C.GL_COLOR_ATTACHMENT0 + i);
                b.flip(); GL20C.glDrawBuffers(b);
            }
        }
    }

    /**
     * Deletes GL objects with the host state captured and restored. The engine stays usable
     * afterwards, because the reset revision and reload flag make the next render rebuild from
     * scratch.
     */
    @Override public void close() {
        if (active != null) {
            state.capture();
            try { active.close(); active = null; } finally { state.restore(); }
        }
        attemptedRevision = Long.MIN_VALUE;
        reload = true; failed = false; quarantinedFeatures.clear(); featureFaults.clear();
        frame.invalidate();
    }

    private static final class TargetPair implements AutoCloseable {
        RenderTarget current, previous;
        TargetPair(int w, int h, int[] formats, int depth, boolean history) {
            current = new RenderTarget(w, h, formats, depth);
            // If allocation or clearing fails, whatever was created is closed before the exception
            // is rethrown.
            try {
                // Depth writes are enabled before clearing because a clear leaves depth alone
                // while the depth mask is off.
                current.bind(); GL11C.glDepthMask(true); current.clear();
                if (history) {
                    previous = new RenderTarget(w, h, formats, depth);
                    // The history copy is cleared too, so the first @previous read sees cleared
                    // contents.
                    previous.bind(); previous.clear();
                }
            } catch (RuntimeException e) { close(); throw e; }
        }
        /**
         * Swaps references only; no GPU data is copied.
         */
        void swap() { RenderTarget t = previous; previous = current; current = t; }
        @Override public void close() {
            if (current != null) current.close();
            if (previous != null) previous.close();
        }
    }

    /**
     * All GPU objects of one graph, created in the order programs, resources, shared vertex array.
     * Targets come separately from resize because they depend on the frame size. A failure during
     * construction closes everything created so far.
     */
    private final class Compiled implements AutoCloseable {
        final RenderGraph graph;
        final Map<String, GpuProgram> programs = new LinkedHashMap<>();
        final Map<String, GpuResources.Buffer> buffers = new LinkedHashMap<>();
        final Map<String, GpuResources.Mesh> meshes = new LinkedHashMap<>();
        final Map<String, GpuResources.StreamMesh> streams = new LinkedHashMap<>();
        final Map<String, GpuResources.Texture> textures = new LinkedHashMap<>();
        final Map<String, GpuResources.Image2D> images2d = new LinkedHashMap<>();
        final Map<String, GpuResources.Field3D> fields = new LinkedHashMap<>();
        /**
         * Sampler objects are created on first use for each distinct sampling spec and reused
         * across passes.
         */
        final Map<RenderGraph.Sampling, Integer> samplers = new HashMap<>();
        /**
         * Not final because resize replaces the whole map.
         */
        Map<String, TargetPair> targets = new LinkedHashMap<>();
        final GpuTimer timer = new GpuTimer();
        /**
         * Size and depth format the targets were last built for; zero until the first resize, so
         * the first call always allocates.
         */
        int width, height, depth, vao;
        long targetBytes;

        Compiled(RenderGraph graph) throws IOException {
            this.graph = graph;
            try {
                // Programs compile before resources, so a shader error is reported first and
                // charged to the feature that declared the program.
                for (Map.Entry<String, RenderGraph.Program> e : graph.programs.entrySet()) {
                    try {
                        programs.put(e.getKey(), new GpuProgram(e.getValue(), resources, caps));
                    } catch (Exception ex) {
                        throw new FeatureCompileException(graph.ownerOfProgram(e.getKey()),
                                "Program " + e.getKey() + ": " + ex.getMessage(), ex);
                    }
                }
                // Each resource kind goes into its own map; kinds not matched here, such as
                // targets and external resources, create no object at this point.
                for (Map.Entry<String, RenderGraph.Resource> e : graph.resources.entrySet()) {
                    RenderGraph.Resource r = e.getValue();
                    String name = e.getKey();
                    try {
                        if (r instanceof RenderGraph.Buffer buffer)
                            buffers.put(name, new GpuResources.Buffer(buffer));
                        else if (r instanceof RenderGraph.Mesh mesh)
                            meshes.put(name, new GpuResources.Mesh(mesh, caps));
                        else if (r instanceof RenderGraph.StreamMesh stream)
                            streams.put(name, new GpuResources.StreamMesh(stream, caps));
                        else if (r instanceof RenderGraph.Model model)
                            meshes.put(name, new GpuResources.Mesh(GltfLoader.load(model, resources), caps));
                        else if (r instanceof RenderGraph.Texture texture)
                            textures.put(name, new GpuResources.Texture(texture, resources, caps));
                        else if (r instanceof RenderGraph.Image2D image)
                            images2d.put(name, new GpuResources.Image2D(image, caps));
                        else if (r instanceof RenderGraph.Field3D field)
                            fields.put(name, new GpuResources.Field3D(field, caps));
                    } catch (Exception ex) {
                        // Any failure, including an IOException from model or texture loading, is
                        // wrapped with the owning feature so rebuild can quarantine just that
                        // feature.
                        throw new FeatureCompileException(graph.ownerOfResource(name),
                                "Resource " + name + ": " + ex.getMessage(), ex);
                    }
                }
                // One vertex array shared by fullscreen draws and by meshes described through
                // buffers.
                vao = GL30C.glGenVertexArrays();
            } catch (RuntimeException e) { close(); throw e; }
        }

        /**
         * Returns false when nothing changed. Otherwise it computes the memory of every target
         * first and only then allocates, so a limit or budget failure leaves the current targets
         * intact.
         */
        boolean resize(int w, int h, int d) {
            if (width == w && height == h && depth == d) return false;
            LinkedHashMap<String, RenderGraph.Target> descriptions = new LinkedHashMap<>();
            // The built-in scene and output targets are added first; a graph target with the same
            // name replaces the description but keeps its position.
            descriptions.put(RenderGraph.SCENE, RenderGraph.Target.hdr(1, true));
            descriptions.put(RenderGraph.OUTPUT, RenderGraph.Target.hdr(1, true));
            graph.resources.forEach((name, resource) -> {
                if (resource instanceof RenderGraph.Target target)
                    descriptions.put(name, target);
            });
            long bytes = 0;
            for (RenderGraph.Target t : descriptions.values()) {
                // The divisor scales resolution down with a floor of 1 pixel: at 1920x1080 a
                // divisor of 2 gives 960x540, and a width of 3 with divisor 4 gives 1.
                int tw = Math.max(1, w / t.divisor());
                int th = Math.max(1, h / t.divisor());
                if (tw > caps.maxTextureSize() || th > caps.maxTextureSize()
                        || t.colors().size() > caps.maxColorAttachments())
                    throw new IllegalArgumentException("Target device limits");
                // Stencil targets use float depth with stencil when the source uses that format,
                // otherwise 24-bit depth with stencil; depth without stencil copies the source
                // format exactly.
                int df = !t.depth() ? 0 : t.stencil()
                        ? (d == GL30C.GL_DEPTH32F_STENCIL8 ? GL30C.GL_DEPTH32F_STENCIL8 : GL30C.GL_DEPTH24_STENCIL8)
                        : d;
                // Bytes per pixel are the sum of each color format's size, plus 8 for float depth
                // with stencil or 4 for any other depth. One 8-byte color and 4-byte depth at
                // 1920x1080 is 24,883,200 bytes, doubled to 49,766,400 with history.
                long bpp = t.colors().stream().mapToInt(f -> f.bytes).sum()
                        + (df == 0 ? 0 : df == GL30C.GL_DEPTH32F_STENCIL8 ? 8 : 4);
                bytes += (long) tw * th * bpp * (t.history() ? 2 : 1);
            }
            // The message rounds both figures down to whole MiB.
            if (bytes > targetBudget) throw new IllegalStateException("Render targets need "
                    + (bytes / (1024 * 1024)) + " MiB; budget " + (targetBudget / (1024 * 1024)) + " MiB");

            // New targets go into a separate map and are swapped in only when all of them succeed;
            // on failure the ones already built are closed.
            Map<String, TargetPair> next = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, RenderGraph.Target> e : descriptions.entrySet()) {
                    RenderGraph.Target t = e.getValue();
                    int df = !t.depth() ? 0 : t.stencil()
                            ? (d == GL30C.GL_DEPTH32F_STENCIL8 ? GL30C.GL_DEPTH32F_STENCIL8 : GL30C.GL_DEPTH24_STENCIL8)
                            : d;
                    next.put(e.getKey(), new TargetPair(Math.max(1, w / t.divisor()),
                            Math.max(1, h / t.divisor()),
                            t.colors().stream().mapToInt(f -> f.gl).toArray(), df, t.history()));
                }
            } catch (RuntimeException e) {
                next.values().forEach(TargetPair::close); throw e;
            }
            // Old framebuffers are dropped from GlState tracking before deletion, then the stored
            // size is updated so the next call with equal arguments returns false.
            disposeTargets(); targets = next; width = w; height = h; depth = d;
            targetBytes = bytes; return true;
        }

        RenderTarget target(String name) {
            boolean previous = name.endsWith("@previous");
            TargetPair pair = targets.get(previous ? name.substring(0, name.length() - 9) : name);
            if (pair == null || previous && pair.previous == null)
                throw new IllegalArgumentException("Not a target: " + name);
            return previous ? pair.previous : pair.current;
        }

        /**
         * Min and mag are each linear or nearest, with no mipmap filtering; wrap modes are set for
         * all three axes, so one sampler serves both 2D and 3D textures.
         */
        int sampler(RenderGraph.Sampling spec) {
            return samplers.computeIfAbsent(spec, s -> {
                int id = GL33C.glGenSamplers();
                int min = s.min() == RenderGraph.Filter.LINEAR ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
                int mag = s.mag() == RenderGraph.Filter.LINEAR ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
                GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_MIN_FILTER, min);
                GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_MAG_FILTER, mag);
                GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_WRAP_S, GpuResources.wrap(s.wrapS()));
                GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_WRAP_T, GpuResources.wrap(s.wrapT()));
                GL33C.glSamplerParameteri(id, GL12C.GL_TEXTURE_WRAP_R, GpuResources.wrap(s.wrapR()));
                return id;
            });
        }

        /**
         * GlState forgets each framebuffer before it is deleted.
         */
        void disposeTargets() {
            for (TargetPair t : targets.values()) {
                state.forgetFramebuffer(t.current.framebuffer);
                if (t.previous != null) state.forgetFramebuffer(t.previous.framebuffer);
                t.close();
            }
        }

        /**
         * Also cleans up a partly built graph; the maps then hold only what was actually created.
         */
        @Override public void close() {
            programs.values().forEach(GpuProgram::close);
            buffers.values().forEach(GpuResources.Buffer::close);
            meshes.values().forEach(GpuResources.Mesh::close);
            streams.values().forEach(GpuResources.StreamMesh::close);
            textures.values().forEach(GpuResources.Texture::close);
            images2d.values().forEach(GpuResources.Image2D::close);
            fields.values().forEach(GpuResources.Field3D::close);
            samplers.values().forEach(GL33C::glDeleteSamplers); samplers.clear();
            disposeTargets(); timer.close();
            // vao is zero when construction failed before it was generated.
            if (vao != 0) GL30C.glDeleteVertexArrays(vao);
        }
    }

    /**
     * Per-frame camera data handed to passes as RenderContext.Frame, with the last frame's
     * matrices and camera position kept alongside the current ones.
     */
    private final class FrameData implements RenderContext.Frame {
        final Matrix4f view = new Matrix4f(), projection = new Matrix4f();
        final Matrix4f vp = new Matrix4f(), inverse = new Matrix4f();
        final Matrix4f previousVp = new Matrix4f(), previousInverse = new Matrix4f();
        final FrustumIntersection frustum = new FrustumIntersection();
        double x, y, z, px, py, pz;
        long tick, index;
        float partial;
        int width, height;
        boolean history;

        /**
         * Makes the next update treat the frame as the first one, with no valid history and an
         * index of 0.
         */
        void invalidate() { index = 0; history = false; }

        void update(EntropyRenderer.Frame f) {
            // With valid history, the last frame's values move into the previous slots before
            // being overwritten.
            if (history) {
                previousVp.set(vp); previousInverse.set(inverse);
                px = x; py = y; pz = z;
            }
            // vp is projection times view and inverse is its inverse; the frustum planes are taken
            // from the same vp.
            view.set(f.view); projection.set(f.projection); vp.set(projection).mul(view);
            inverse.set(vp).invert(); frustum.set(vp);
            x = f.x; y = f.y; z = f.z; tick = f.tick; partial = f.partial;
            width = f.width; height = f.height;
            // Without history, previous equals current, so any difference a pass computes between
            // them is zero.
            if (!history) { previousVp.set(vp); previousInverse.set(inverse); px = x; py = y; pz = z; }
        }

        /**
         * Called once per completed frame in render.
         */
        void finish() { index++; history = true; }

        @Override public Matrix4fc view() { return view; }
        @Override public Matrix4fc projection() { return projection; }
        @Override public Matrix4fc viewProjection() { return vp; }
        @Override public Matrix4fc inverseViewProjection() { return inverse; }
        @Override public Matrix4fc previousViewProjection() { return previousVp; }
        @Override public Matrix4fc previousInverseViewProjection() { return previousInverse; }
        @Override public double cameraX() { return x; }
        @Override public double cameraY() { return y; }
        @Override public double cameraZ() { return z; }
        @Override public double previousCameraX() { return px; }
        @Override public double previousCameraY() { return py; }
        @Override public double previousCameraZ() { return pz; }
        @Override public long tick() { return tick; }
        @Override public float partialTick() { return partial; }
        @Override public int width() { return width; }
        @Override public int height() { return height; }
        @Override public long index() { return index; }
        @Override public boolean historyValid() { return history; }
        @Override public RenderStage renderStage() { return stage; }
        @Override public Compatibility.StagePrecision stagePrecision() {
            return compatibility.stagePrecision(stage);
        }
        @Override public Compatibility.Mode compatibilityMode() { return compatibility.mode(); }
        @Override public Set<String> rendererIds() { return compatibility.renderers(); }

        /**
         * Camera at the origin, point at (100,0,0), radius 5, distance 90: 10000 is more than 95
         * squared (9025), so the point is not visible and the frustum is never tested.
         */
        @Override public boolean visible(double vx, double vy, double vz, float radius, double distance) {
            double dx = vx - x, dy = vy - y, dz = vz - z;
            // A negative radius or distance is never visible. The frustum test receives the offset
            // from the camera, not world coordinates.
            return radius >= 0 && distance >= 0
                    && dx * dx + dy * dy + dz * dz <= (distance + radius) * (distance + radius)
                    && frustum.testSphere((float) dx, (float) dy, (float) dz, radius);
        }
    }

    /**
     * Single encoder handed to every pass. Its fields track the current pass, program, target and
     * bound images, and begin resets them. Resource calls check the pass's declared access before
     * touching GL.
     */
    private final class Context implements RenderContext {
        RenderGraph.Pass pass;
        GpuProgram program;
        RenderTarget target;
        String targetName;
        /**
         * Set by storage writes, image writes and dispatches; barrier() turns it into one full
         * memory barrier.
         */
        boolean gpuWrites;
        /**
         * Ids bound as images per unit in this pass, used to stop one target from being
         * framebuffer and image at the same time.
         */
        final String[] images = new String[4];
        /**
         * Compute work-group limits, queried on the first dispatch and then cached.
         */
        final int[] groups = new int[3];
        /**
         * Patch vertex limit, queried on first use; zero means not yet queried.
         */
        int maxPatch;

        /**
         * Resets the encoder and GL bindings so a pass starts with no program, the default
         * framebuffer and the FULLSCREEN state.
         */
        void begin(RenderGraph.Pass p) {
            pass = p; program = null; target = null; targetName = null; gpuWrites = false;
            Arrays.fill(images, null);
            GL20C.glUseProgram(0); GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
            // Applied while target is still null.
            state(PipelineState.FULLSCREEN);
            // Every pass starts with empty texture, sampler, buffer and image bindings.
            for (int i = 0; i < 8; i++) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + i); GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
                GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, 0);
                // Sampler objects need GL 3.3, so on a 3.2 context the loop only unbinds textures
                // and buffers.
                if (GL.getCapabilities().OpenGL33) GL33C.glBindSampler(i, 0);
                GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, i, 0);
                // Storage buffer bindings exist only when compute is supported.
                if (caps.compute()) GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, i, 0);
            }
            // Image units are reset with a placeholder read-only format, since texture 0 has none.
            if (caps.imageLoadStore()) for (int i = 0; i < 4; i++)
                GL42C.glBindImageTexture(i, 0, 0, false, 0, GL15C.GL_READ_ONLY, GL11C.GL_RGBA8);
        }

        void check(String id, RenderGraph.Access access) {
            if (pass == null) throw new IllegalStateException("Encoder outside pass");
            RenderGraph.Access d = pass.resources().get(id);
            if (d == null || access.reads() && !d.reads() || access.writes() && !d.writes())
                throw new IllegalArgumentException("Undeclared " + access + " access: " + id);
        }

        void requireProgram() {
            if (pass == null || program == null) throw new IllegalStateException("Select program first");
        }

        /**
         * Drawing needs a non-compute program and a target selected in this pass.
         */
        void requireRaster() {
            requireProgram();
            if (program.compute || target == null) throw new IllegalStateException("Raster program and target required");
        }

        /**
         * Accepts 0 to max-1; with max 8, a slot of 8 fails with "Binding outside 0..7".
         */
        void slot(int s, int max) {
            if (s < 0 || s >= max) throw new IllegalArgumentException("Binding outside 0.." + (max - 1));
        }

        /**
         * Clears the flag after issuing the barrier, so a second call without new writes does
         * nothing.
         */
        void barrier() {
            if (gpuWrites) { GL42C.glMemoryBarrier(GL42C.GL_ALL_BARRIER_BITS); gpuWrites = false; }
        }

        @Override public RenderContext.Frame frame() {
            if (pass == null) throw new IllegalStateException("Outside pass"); return frame;
        }
        @Override public Capabilities capabilities() { return caps; }

        /**
         * Only external textures and buffers can be missing; any other id, even one the graph does
         * not declare, reports true.
         */
        @Override public boolean resourceAvailable(String id) {
            if (pass == null) throw new IllegalStateException("Outside pass");
            RenderGraph.Resource r = active.graph.resources.get(base(id));
            if (r instanceof RenderGraph.ExternalTexture) return externalResources.resolve(base(id)) != null;
            if (r instanceof RenderGraph.ExternalBuffer) return externalResources.resolveBuffer(base(id)) != null;
            return true;
        }

        @Override public void target(String id) {
            check(id, RenderGraph.Access.WRITE);
            // A target bound as an image in this pass cannot also become the framebuffer.
            for (String image : images) if (id.equals(image))
                throw new IllegalArgumentException("Framebuffer aliases bound image");
            // Binding resets draw buffers to all attachments, so attachment choices made for an
            // earlier target do not carry over.
            target = active.target(id); targetName = id; target.bind(); drawBuffers();
        }
        @Override public int targetWidth() { if (pass == null || target == null) throw new IllegalStateException("Select target first"); return target.width; }
        @Override public int targetHeight() { if (pass == null || target == null) throw new IllegalStateException("Select target first"); return target.height; }

        /**
         * No arguments means all attachments. Otherwise each index must be within the target's
         * attachments and appear once: attachments 0 and 2 on a three-color target select
         * ATTACHMENT0 and ATTACHMENT2.
         */
        @Override public void drawBuffers(int... attachments) {
            if (pass == null || target == null) throw new IllegalStateException("Select target first");
            if (attachments == null || attachments.length == 0) {
                try (MemoryStack s = MemoryStack.stackPush()) {
                    IntBuffer b = s.mallocInt(target.color.length);
                    for (int i = 0; i < target.color.length; i++) b.put(GL30C.GL_COLOR_ATTACHMENT0 + i);
                    b.flip(); GL20C.glDrawBuffers(b); return;
                }
            }
            // Also bounded by the clamped device limit, not just the target's own count.
            if (attachments.length > caps.maxColorAttachments()) throw new IllegalArgumentException("Draw buffer device limit");
            boolean[] seen = new boolean[target.color.length];
            try (MemoryStack s = MemoryStack.stackPush()) {
                IntBuffer b = s.mallocInt(attachments.length);
                for (int a : attachments) {
                    slot(a, target.color.length); if (seen[a]) throw new IllegalArgumentException("Duplicate draw attachment");
                    seen[a] = true; b.put(GL30C.GL_COLOR_ATTACHMENT0 + a);
                }
                b.flip(); GL20C.glDrawBuffers(b);
            }
        }

        @Override public void clear(float r, float g, float b, float a, boolean depth) {
            if (pass == null || target == null) throw new IllegalStateException("Select target before clear");
            try (MemoryStack s = MemoryStack.stackPush()) {
                // Every color attachment is cleared, whatever the current draw buffers select.
                for (int i = 0; i < target.color.length; i++) clearColor(i, r, g, b, a, s);
                if (depth && target.depth != 0) {
                    // The current depth mask is read and restored, because the clear needs writes
                    // enabled while later draws expect the mask set by state().
                    boolean mask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
                    GL11C.glDepthMask(true);
                    // Stencil targets clear depth to 1 and stencil to 0 in one call.
                    if (target.hasStencil())
                        GL30C.glClearBufferfi(GL30C.GL_DEPTH_STENCIL, 0, 1f, 0);
                    else
                        GL30C.glClearBufferfv(GL11C.GL_DEPTH, 0, s.floats(1f));
                    GL11C.glDepthMask(mask);
                }
            }
        }

        @Override public void clearAttachment(int attachment, float r, float g, float b, float a) {
            if (pass == null || target == null) throw new IllegalStateException("Select target before clear");
            slot(attachment, target.color.length);
            try (MemoryStack s = MemoryStack.stackPush()) { clearColor(attachment, r, g, b, a, s); }
        }

        /**
         * Depth must be a finite value from 0 to 1, and a nonzero stencil value needs a stencil
         * attachment.
         */
        @Override public void clearDepthStencil(float depthValue, int stencilValue) {
            if (pass == null || target == null || target.depth == 0)
                throw new IllegalStateException("Depth target required");
            if (!Float.isFinite(depthValue) || depthValue < 0f || depthValue > 1f)
                throw new IllegalArgumentException("Depth clear 0..1");
            boolean mask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
            GL11C.glDepthMask(true);
            if (target.hasStencil()) {
                GL30C.glClearBufferfi(GL30C.GL_DEPTH_STENCIL, 0, depthValue, stencilValue);
            } else {
                if (stencilValue != 0) throw new IllegalArgumentException("Target has no stencil attachment");
                try (MemoryStack s = MemoryStack.stackPush()) { GL30C.glClearBufferfv(GL11C.GL_DEPTH, 0, s.floats(depthValue)); }
            }
            GL11C.glDepthMask(mask);
        }

        /**
         * R32UI attachments take unsigned integer clears, with each float truncated by the cast
         * (1.9 becomes 1); every other format clears with floats.
         */
        private void clearColor(int attachment, float r, float g, float b, float a, MemoryStack s) {
            if (target.formats[attachment] == GL30C.GL_R32UI)
                GL30C.glClearBufferuiv(GL11C.GL_COLOR, attachment,
                        s.ints((int) r, (int) g, (int) b, (int) a));
            else
                GL30C.glClearBufferfv(GL11C.GL_COLOR, attachment, s.floats(r, g, b, a));
        }

        @Override public void raster(RenderContext.Raster r) {
            if (r == null) throw new IllegalArgumentException("Raster");
            state(r.state());
        }

        /**
         * Sets every piece of fixed-function state from the description on each call instead of
         * comparing with the last state, so nothing is left over from an earlier state.
         */
        @Override
        public void state(PipelineState p) {
            if (pass == null) throw new IllegalStateException("Outside pass");
            Objects.requireNonNull(p);

            PipelineState.Depth d = p.depth();
            toggle(GL11C.GL_DEPTH_TEST, d.test());
            GL11C.glDepthFunc(compare(d.function()));
            GL11C.glDepthMask(d.write());
            toggle(GL32C.GL_DEPTH_CLAMP, d.clamp());
            toggle(GL11C.GL_POLYGON_OFFSET_FILL, d.polygonOffset());
            // Offset factor and units are only set when the offset is enabled.
            if (d.polygonOffset()) GL11C.glPolygonOffset(d.offsetFactor(), d.offsetUnits());

            PipelineState.Cull c = p.cull();
            // CullMode NONE disables culling instead of choosing a face.
            toggle(GL11C.GL_CULL_FACE, c.mode() != PipelineState.CullMode.NONE);
            if (c.mode() != PipelineState.CullMode.NONE) GL11C.glCullFace(cull(c.mode()));
            GL11C.glFrontFace(c.frontFace() == PipelineState.FrontFace.CCW
                    ? GL11C.GL_CCW : GL11C.GL_CW);

            PipelineState.Polygon poly = p.polygon();
            // Core GL has a single polygon mode for both faces, so differing front and back modes
            // are refused.
            if (poly.front() != poly.back())
                throw new IllegalArgumentException("OpenGL core exposes one polygon mode for both faces");
            GL11C.glPolygonMode(GL11C.GL_FRONT_AND_BACK, polygon(poly.front()));
            GL11C.glLineWidth(poly.lineWidth());
            GL11C.glPointSize(poly.pointSize());

            PipelineState.ColorMask mask = p.colorMask();
            GL11C.glColorMask(mask.red(), mask.green(), mask.blue(), mask.alpha());
            toggle(GL30C.GL_FRAMEBUFFER_SRGB, p.framebufferSrgb());

            // LogicOp NONE disables the logic op; any other value enables it.
            if (p.logicOp() != PipelineState.LogicOp.NONE) {
                GL11C.glEnable(GL11C.GL_COLOR_LOGIC_OP); GL11C.glLogicOp(logic(p.logicOp()));
            } else GL11C.glDisable(GL11C.GL_COLOR_LOGIC_OP);

            PipelineState.Stencil st = p.stencil(); toggle(GL11C.GL_STENCIL_TEST, st.enabled());
            if (st.enabled()) {
                // Stencil state needs a target with stencil, so target() must be called before a
                // state that enables it.
                if (target == null || !target.hasStencil()) throw new IllegalStateException("Stencil state requires a stencil-capable target");
                applyStencil(GL11C.GL_FRONT, st.front()); applyStencil(GL11C.GL_BACK, st.back());
            }
            GL14C.glBlendColor(p.blendColor().red(), p.blendColor().green(),
                    p.blendColor().blue(), p.blendColor().alpha());
            // With indexed blending, each attachment's blend enable is cleared first, so
            // attachments not covered below keep no earlier setting.
            if (caps.independentBlend())
                for (int i = 0; i < caps.maxColorAttachments(); i++) GL40C.glDisablei(GL11C.GL_BLEND, i);
            // With no per-attachment entries, one blend state applies to all attachments through
            // the non-indexed calls.
            if (p.attachmentBlends().isEmpty()) applyBlend(p.blend());
            else {
                if (!caps.independentBlend() || target == null)
                    throw new IllegalStateException("Per-attachment blending requires GL 4.0 and an active target");
                // Each attachment first gets the default blend, then the listed attachments
                // override it; an index beyond the target's attachments throws.
                GL11C.glDisable(GL11C.GL_BLEND);
                for (int i = 0; i < target.color.length; i++) applyBlendIndexed(i, p.blend());
                for (PipelineState.AttachmentBlend a : p.attachmentBlends()) {
                    slot(a.attachment(), target.color.length); applyBlendIndexed(a.attachment(), a.state());
                }
            }
        }

        private void applyBlend(PipelineState.BlendState blend) {
            toggle(GL11C.GL_BLEND, blend.enabled());
            GL20C.glBlendEquationSeparate(equation(blend.rgbEquation()), equation(blend.alphaEquation()));
            GL14C.glBlendFuncSeparate(factor(blend.srcRgb()), factor(blend.dstRgb()),
                    factor(blend.srcAlpha()), factor(blend.dstAlpha()));
        }

        private void applyBlendIndexed(int index, PipelineState.BlendState blend) {
            if (blend.enabled()) GL40C.glEnablei(GL11C.GL_BLEND, index);
            else GL40C.glDisablei(GL11C.GL_BLEND, index);
            GL40C.glBlendEquationSeparatei(index, equation(blend.rgbEquation()),
                    equation(blend.alphaEquation()));
            GL40C.glBlendFuncSeparatei(index, factor(blend.srcRgb()), factor(blend.dstRgb()),
                    factor(blend.srcAlpha()), factor(blend.dstAlpha()));
        }

        /**
         * Function, masks and the three operations are set per face, so front and back can differ.
         */
        private void applyStencil(int face, PipelineState.StencilFace s) {
            GL20C.glStencilFuncSeparate(face, compare(s.function()), s.reference(), s.readMask());
            GL20C.glStencilMaskSeparate(face, s.writeMask());
            GL20C.glStencilOpSeparate(face, stencilOp(s.stencilFail()),
                    stencilOp(s.depthFail()), stencilOp(s.pass()));
        }

        @Override public void viewport(int x, int y, int width, int height) {
            // Width and height must be at least 1; the origin may be negative.
            if (pass == null || width < 1 || height < 1) throw new IllegalArgumentException("Viewport");
            GL11C.glViewport(x, y, width, height);
        }

        @Override public void viewportTarget() {
            if (pass == null || target == null) throw new IllegalStateException("Select target first");
            GL11C.glViewport(0, 0, target.width, target.height);
        }

        @Override public void scissor(int x, int y, int width, int height) {
            // Zero width or height is allowed and enables the test with an empty box.
            if (pass == null || width < 0 || height < 0) throw new IllegalArgumentException("Scissor");
            GL11C.glEnable(GL11C.GL_SCISSOR_TEST); GL11C.glScissor(x, y, width, height);
        }

        @Override public void scissorOff() {
            if (pass == null) throw new IllegalStateException("Outside pass");
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        }

        /**
         * The program stays selected for later uniform and draw calls in the pass; an unknown id
         * leaves program null, so those calls then fail requireProgram.
         */
        @Override public void program(String id) {
            if (pass == null) throw new IllegalStateException("Outside pass");
            program = active.programs.get(id);
            if (program == null) throw new IllegalArgumentException("Unknown program: " + id);
            GL20C.glUseProgram(program.id);
        }

        /**
         * Applies raster state before the program, then binds each sampler through texture or
         * texture3D, so the material's resources must also be declared readable by the pass.
         */
        @Override public void material(String id) {
            if (pass == null) throw new IllegalStateException("Outside pass");
            RenderGraph.Material m = active.graph.materials.get(id);
            if (m == null) throw new IllegalArgumentException("Unknown material: " + id);
            state(m.raster().state()); program(m.program());
            for (RenderGraph.Sampler s : m.samplers()) {
                RenderGraph.Resource r = active.graph.resources.get(base(s.resource()));
                if (r instanceof RenderGraph.Field3D) texture3D(s.resource(), s.unit(), s.uniform());
                else texture(s.resource(), s.attachment(), s.unit(), s.uniform());
                sampling(s.unit(), s.sampling());
            }
        }

        /**
         * Each setter needs a selected program and finds the location by name through GpuProgram.
         */
        @Override public void uniform(String name, int value) { requireProgram(); GL20C.glUniform1i(program.location(name), value); }
        @Override public void uniform(String name, float value) { requireProgram(); GL20C.glUniform1f(program.location(name), value); }
        @Override public void uniform(String name, float x, float y) { requireProgram(); GL20C.glUniform2f(program.location(name), x, y); }
        @Override public void uniform(String name, float x, float y, float z) { requireProgram(); GL20C.glUniform3f(program.location(name), x, y, z); }
        @Override public void uniform(String name, float x, float y, float z, float w) { requireProgram(); GL20C.glUniform4f(program.location(name), x, y, z, w); }
        @Override public void uniform(String name, Matrix4fc value) { requireProgram(); program.matrix(name, value); }

        /**
         * Accepts 1 to 256 floats, copied to stack memory for the upload.
         */
        @Override public void uniform(String name, float[] values) {
            requireProgram(); if (values == null || values.length < 1 || values.length > 256)
                throw new IllegalArgumentException("Uniform float array 1..256");
            try (MemoryStack s = MemoryStack.stackPush()) {
                FloatBuffer b = s.mallocFloat(values.length); b.put(values).flip();
                GL20C.glUniform1fv(program.location(name), b);
            }
        }

        /**
         * Length must be a multiple of 4 from 4 to 1024, which is 1 to 256 vec4 values; 10 floats
         * are rejected.
         */
        @Override public void uniformVec4Array(String name, float[] values) {
            requireProgram(); if (values == null || values.length < 4 || values.length % 4 != 0 || values.length > 1024)
                throw new IllegalArgumentException("Uniform vec4 array");
            try (MemoryStack s = MemoryStack.stackPush()) {
                FloatBuffer b = s.mallocFloat(values.length); b.put(values).flip();
                GL20C.glUniform4fv(program.location(name), b);
            }
        }

        /**
         * Lookup order is external texture, asset texture, 2D image, then render target; a 3D
         * field is refused and must go through texture3D.
         */
        @Override public void texture(String id, int attachment, int unit, String sampler) {
            check(id, RenderGraph.Access.READ); slot(unit, caps.maxTextureUnits()); requireProgram();
            String base = base(id);
            RenderGraph.Resource resource = active.graph.resources.get(base);
            if (resource instanceof RenderGraph.ExternalTexture) {
                // External views accept 0 or -1 and bind the view's own texture target.
                if (attachment != 0 && attachment != -1)
                    throw new IllegalArgumentException("External attachment must be 0/-1");
                ExternalTextureView view = externalResources.resolve(base);
                if (view == null)
                    throw new IllegalStateException("External scene resource unavailable: " + base);
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
                GL11C.glBindTexture(view.target(), view.texture()); uniform(sampler, unit); return;
            }
            GpuResources.Texture asset = active.textures.get(base);
            int texture;
            if (asset != null) {
                if (attachment != 0) throw new IllegalArgumentException("Asset attachment must be 0");
                texture = asset.id;
            } else {
                GpuResources.Image2D image2d = active.images2d.get(base);
                if (image2d != null) {
                    if (attachment != 0) throw new IllegalArgumentException("2D image attachment must be 0");
                    texture = image2d.id;
                } else {
                    if (active.fields.containsKey(base)) throw new IllegalArgumentException("Use texture3D for field: " + id);
                    RenderTarget t = active.target(id);
                    // -1 selects the depth attachment; any other value indexes the color
                    // attachments.
                    if (attachment == -1) { if (t.depth == 0) throw new IllegalArgumentException("No depth"); texture = t.depth; }
                    else { slot(attachment, t.color.length); texture = t.color[attachment]; }
                }
            }
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit); GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
            uniform(sampler, unit);
        }

        /**
         * Binds a 3D field to a unit and points the sampler uniform at it.
         */
        @Override public void texture3D(String id, int unit, String sampler) {
            check(id, RenderGraph.Access.READ); slot(unit, caps.maxTextureUnits()); requireProgram();
            GpuResources.Field3D f = active.fields.get(base(id));
            if (f == null) throw new IllegalArgumentException("Not a 3D field: " + id);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit); GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, f.id);
            uniform(sampler, unit);
        }

        @Override public void sampling(int unit, RenderGraph.Sampling spec) {
            if (pass == null) throw new IllegalStateException("Outside pass"); slot(unit, caps.maxTextureUnits());
            Objects.requireNonNull(spec);
            // With GL 3.3 a cached sampler object is bound to the unit, leaving the texture's own
            // parameters alone.
            if (GL.getCapabilities().OpenGL33) GL33C.glBindSampler(unit, active.sampler(spec));
            else {
                // Without sampler objects the parameters of the texture bound
                // to the unit are changed in place.
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
                int bound2d = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
                int bound3d = GL11C.glGetInteger(GL12C.GL_TEXTURE_BINDING_3D);
                // 3D is chosen when both a 2D and a 3D texture are bound to the unit.
                int target = bound3d != 0 ? GL12C.GL_TEXTURE_3D : GL11C.GL_TEXTURE_2D;
                // With nothing bound to the unit there is no texture to change, so the call does
                // nothing.
                if (bound2d == 0 && bound3d == 0) return;
                GpuResources.applySampling(target, spec, false);
            }
        }

        private String base(String id) {
            return id.endsWith("@previous") ? id.substring(0, id.length() - 9) : id;
        }

        /**
         * Owned buffers take precedence over external ones with the same id. An external buffer
         * counts only when the graph declares it as ExternalBuffer and the host's buffer holds at
         * least minBytes.
         */
        BufferRef bufferRef(String id) {
            GpuResources.Buffer b = active.buffers.get(id);
            if (b != null) return new BufferRef(b.id, b.size, false);
            ExternalBufferView ext = externalResources.resolveBuffer(id);
            if (ext != null) {
                RenderGraph.Resource spec = active.graph.resources.get(id);
                if (spec instanceof RenderGraph.ExternalBuffer eb && ext.bytes() >= eb.minBytes())
                    return new BufferRef(ext.buffer(), ext.bytes(), true);
            }
            throw new IllegalArgumentException("Unavailable buffer: " + id);
        }
        /**
         * Only owned buffers accept uploads; external ones belong to the host.
         */
        GpuResources.Buffer ownedBuffer(String id) {
            GpuResources.Buffer b = active.buffers.get(id);
            if (b == null) throw new IllegalArgumentException("Not an owned buffer: " + id);
            return b;
        }

        @Override public void upload(String id, long revision, int offset, ByteBuffer data) {
            check(id, RenderGraph.Access.WRITE); GpuResources.Buffer b = ownedBuffer(id);
            // The sum is computed as a long so a large offset cannot wrap; offset 100 with 60
            // remaining bytes needs a buffer of at least 160.
            if (!data.isDirect() || offset < 0 || (long) offset + data.remaining() > b.size)
                throw new IllegalArgumentException("Direct upload buffer/range");
            // Repeated uploads are skipped by revision alone, so a caller must change the revision
            // whenever the contents change.
            if (b.uploaded && b.revision == revision) return;
            // Shader writes recorded so far in this pass are made visible before the buffer is
            // overwritten.
            barrier();
            int bytes = data.remaining();
            GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, b.id);
            GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, offset, data);
            // Bytes are counted only when an upload actually happens.
            uploadedBytes += bytes; b.revision = revision; b.uploaded = true;
        }

        @Override public void uploadMesh(String id, long revision, ByteBuffer vertices, IntBuffer indices) {
            check(id, RenderGraph.Access.WRITE);
            GpuResources.StreamMesh m = active.streams.get(id);
            if (m == null) throw new IllegalArgumentException("Not a stream mesh: " + id);
            // Indices count 4 bytes each: 1000 vertex bytes and 300 indices add 2200, counted
            // whatever the stream mesh does with the revision.
            barrier(); int bytes = vertices.remaining() + indices.remaining() * 4;
            m.upload(revision, vertices, indices); uploadedBytes += bytes;
        }

        @Override public void uniformBuffer(String id, int binding, String block) {
            // Uniform buffer bindings are limited to 0 to 7, matching the bindings begin clears.
            check(id, RenderGraph.Access.READ); slot(binding, 8); requireProgram();
            BufferRef b = bufferRef(id);
            if (b.size > caps.maxUniformBlockBytes()) throw new IllegalArgumentException("UBO device limit");
            int index = GL31C.glGetUniformBlockIndex(program.id, block);
            if (index == GL31C.GL_INVALID_INDEX) throw new IllegalArgumentException("Inactive block: " + block);
            // The buffer must hold the shader's whole block; a 64-byte block needs at least 64
            // bytes.
            if (GL31C.glGetActiveUniformBlocki(program.id, index, GL31C.GL_UNIFORM_BLOCK_DATA_SIZE) > b.size)
                throw new IllegalArgumentException("UBO smaller than shader block");
            // The block is tied to the binding point before the buffer is bound there.
            GL31C.glUniformBlockBinding(program.id, index, binding);
            GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, binding, b.id);
        }

        @Override public void storageBuffer(String id, int binding, RenderGraph.Access access) {
            if (!caps.compute()) throw new IllegalStateException("SSBO requires GL 4.3");
            check(id, access); slot(binding, caps.maxStorageBufferBindings());
            BufferRef b = bufferRef(id);
            if (b.size > caps.maxStorageBlockBytes()) throw new IllegalArgumentException("SSBO device limit");
            GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, binding, b.id);
            // A write access marks work pending, so the pass ends with a barrier.
            gpuWrites |= access.writes();
        }

        @Override public void image(String id, int attachment, int unit, RenderGraph.Access access) {
            if (!caps.imageLoadStore()) throw new IllegalStateException("Image operations require GL 4.2");
            check(id, access); slot(unit, caps.maxImageUnits());
            GpuResources.Image2D img = active.images2d.get(base(id));
            if (img != null) {
                if (attachment != 0) throw new IllegalArgumentException("2D image attachment must be 0");
                // READ maps to read-only, WRITE to write-only, and anything else to read-write.
                GL42C.glBindImageTexture(unit, img.id, 0, false, 0,
                        access == RenderGraph.Access.READ ? GL31C.GL_READ_ONLY
                                : access == RenderGraph.Access.WRITE ? GL31C.GL_WRITE_ONLY
                                : GL31C.GL_READ_WRITE, img.format.gl);
                gpuWrites |= access.writes(); images[unit] = id; return;
            }
            RenderTarget t = active.target(id); slot(attachment, t.color.length);
            // A target that is the current framebuffer cannot also be bound as an image.
            if (id.equals(targetName)) throw new IllegalArgumentException("Image aliases framebuffer");
            GL42C.glBindImageTexture(unit, t.color[attachment], 0, false, 0,
                    access == RenderGraph.Access.READ ? GL31C.GL_READ_ONLY : access == RenderGraph.Access.WRITE ? GL31C.GL_WRITE_ONLY : GL31C.GL_READ_WRITE,
                    t.formats[attachment]);
            gpuWrites |= access.writes(); images[unit] = id;
        }

        /**
         * Binds the whole 3D texture layered, so shaders can reach every slice.
         */
        @Override public void image3D(String id, int unit, RenderGraph.Access access) {
            if (!caps.imageLoadStore()) throw new IllegalStateException("3D image operations require GL 4.2");
            check(id, access); slot(unit, caps.maxImageUnits());
            GpuResources.Field3D f = active.fields.get(id);
            if (f == null) throw new IllegalArgumentException("Not a 3D field: " + id);
            GL42C.glBindImageTexture(unit, f.id, 0, true, 0,
                    access == RenderGraph.Access.READ ? GL31C.GL_READ_ONLY : access == RenderGraph.Access.WRITE ? GL31C.GL_WRITE_ONLY : GL31C.GL_READ_WRITE,
                    f.format.gl);
            gpuWrites |= access.writes(); images[unit] = id;
        }

        /**
         * Shared checks for indexed mesh draws: read access, a raster program and target, 1 to
         * 1,000,000 instances, and a static or model mesh.
         */
        GpuResources.Mesh mesh(String id, int instances) {
            check(id, RenderGraph.Access.READ); requireRaster();
            if (instances < 1 || instances > 1_000_000) throw new IllegalArgumentException("Instances 1..1000000");
            GpuResources.Mesh m = active.meshes.get(id);
            if (m == null) throw new IllegalArgumentException("Not a static/model mesh: " + id);
            // A tessellation program requires PATCHES topology, and PATCHES requires a
            // tessellation program.
            if (program.tessellation != (m.spec.topology() == RenderGraph.Topology.PATCHES))
                throw new IllegalArgumentException("Tessellation requires PATCHES");
            return m;
        }

        @Override public void draw(String id, int instances) {
            // Binds the mesh with its own vertex buffer.
            GpuResources.Mesh m = mesh(id, instances); m.bind(m.vertices);
            GL31C.glDrawElementsInstanced(m.spec.topology().gl, m.count, GL11C.GL_UNSIGNED_INT, 0L, instances);
            draws++;
        }

        /**
         * Reuses the mesh's indices and layout with another buffer's vertices, which must hold at
         * least as many bytes as the mesh's own vertex data.
         */
        @Override public void drawFromBuffer(String id, String vertices, int instances) {
            GpuResources.Mesh m = mesh(id, instances);
            check(vertices, RenderGraph.Access.READ); BufferRef b = bufferRef(vertices);
            if (b.size < m.vertexBytes) throw new IllegalArgumentException("Vertex buffer too small");
            m.bind(b.id); GL31C.glDrawElementsInstanced(m.spec.topology().gl, m.count, GL11C.GL_UNSIGNED_INT, 0L, instances);
            draws++;
        }

        @Override public void drawStream(String id, int instances) {
            check(id, RenderGraph.Access.READ); requireRaster();
            if (instances < 1 || instances > 1_000_000) throw new IllegalArgumentException("Instances 1..1000000");
            GpuResources.StreamMesh m = active.streams.get(id);
            if (m == null) throw new IllegalArgumentException("Not a stream mesh: " + id);
            // An empty stream is skipped without counting a draw, before the topology check.
            if (m.count < 1) return;
            if (program.tessellation != (m.spec.topology() == RenderGraph.Topology.PATCHES))
                throw new IllegalArgumentException("Tessellation requires PATCHES");
            m.bind(); GL31C.glDrawElementsInstanced(m.spec.topology().gl, m.count, GL11C.GL_UNSIGNED_INT, 0L, instances);
            draws++;
        }

        @Override public void drawBufferMesh(RenderGraph.VertexLayout layout, String vertexBuffer,
                String indexBuffer, int indexCount, int instances) {
            Objects.requireNonNull(layout); check(vertexBuffer, RenderGraph.Access.READ);
            check(indexBuffer, RenderGraph.Access.READ); requireRaster();
            if (indexCount < 1 || instances < 1 || instances > 1_000_000)
                throw new IllegalArgumentException("Buffered mesh counts");
            BufferRef vb = bufferRef(vertexBuffer), ib = bufferRef(indexBuffer);
            // Indices are 32-bit, so 300 indices need 1200 bytes; vertex storage is only checked
            // to hold one vertex stride.
            if (indexCount * 4L > ib.size || vb.size < layout.stride())
                throw new IllegalArgumentException("Buffered mesh storage too small");
            GpuResources.validate(layout.attributes(), layout.topology(), caps);
            if (program.tessellation != (layout.topology() == RenderGraph.Topology.PATCHES))
                throw new IllegalArgumentException("Tessellation requires PATCHES");
            // Attributes go into the shared vertex array, so a later draw that uses it sees these
            // bindings.
            GpuResources.bindAttributes(active.vao, vb.id, ib.id, layout.stride(), layout.attributes());
            GL31C.glDrawElementsInstanced(layout.topology().gl, indexCount, GL11C.GL_UNSIGNED_INT, 0L, instances);
            draws++;
        }

        @Override public void drawBufferMeshIndirect(RenderGraph.VertexLayout layout,
                String vertexBuffer, String indexBuffer, String commandBuffer, int byteOffset) {
            if (!caps.indirectDraw()) throw new IllegalStateException("Indirect draws require GL 4.0");
            Objects.requireNonNull(layout); check(vertexBuffer, RenderGraph.Access.READ);
            check(indexBuffer, RenderGraph.Access.READ); check(commandBuffer, RenderGraph.Access.READ);
            requireRaster();
            if (byteOffset < 0 || byteOffset % 4 != 0) throw new IllegalArgumentException("Indirect offset");
            BufferRef vb = bufferRef(vertexBuffer), ib = bufferRef(indexBuffer), cmd = bufferRef(commandBuffer);
            // 20 bytes is one indirect command of five 32-bit values (count, instance count, first
            // index, base vertex, base instance); offset 40 needs a 60-byte buffer.
            if (byteOffset + 20 > cmd.size || vb.size < layout.stride() || ib.size < 4)
                throw new IllegalArgumentException("Buffered indirect storage too small");
            GpuResources.validate(layout.attributes(), layout.topology(), caps);
            if (program.tessellation != (layout.topology() == RenderGraph.Topology.PATCHES))
                throw new IllegalArgumentException("Tessellation requires PATCHES");
            GpuResources.bindAttributes(active.vao, vb.id, ib.id, layout.stride(), layout.attributes());
            GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, cmd.id);
            GL40C.glDrawElementsIndirect(layout.topology().gl, GL11C.GL_UNSIGNED_INT, byteOffset);
            draws++; indirectDraws++;
        }

        @Override
        public void multiDrawBufferMeshIndirect(RenderGraph.VertexLayout layout,
                String vertexBuffer, String indexBuffer, String commandBuffer,
                int byteOffset, int drawCount, int stride) {
            if (!caps.multiDrawIndirect()) throw new IllegalStateException("Multi-draw indirect requires GL 4.3");
            Objects.requireNonNull(layout); check(vertexBuffer, RenderGraph.Access.READ);
            check(indexBuffer, RenderGraph.Access.READ); check(commandBuffer, RenderGraph.Access.READ);
            requireRaster();
            if (byteOffset < 0 || byteOffset % 4 != 0 || drawCount < 1
                    || drawCount > 65_535 || stride < 20 || stride % 4 != 0)
                throw new IllegalArgumentException("Buffered multi-draw range");
            BufferRef vb = bufferRef(vertexBuffer), ib = bufferRef(indexBuffer), cmd = bufferRef(commandBuffer);
            // The last command starts at the offset plus (drawCount-1) times stride and needs 20
            // bytes: offset 0, 10 draws and stride 32 need 308 bytes. Long math keeps large counts
            // from overflowing.
            long needed = byteOffset + (long) (drawCount - 1) * stride + 20L;
            if (needed > cmd.size || vb.size < layout.stride() || ib.size < 4)
                throw new IllegalArgumentException("Buffered multi-draw storage too small");
            GpuResources.validate(layout.attributes(), layout.topology(), caps);
            if (program.tessellation != (layout.topology() == RenderGraph.Topology.PATCHES))
                throw new IllegalArgumentException("Tessellation requires PATCHES");
            GpuResources.bindAttributes(active.vao, vb.id, ib.id, layout.stride(), layout.attributes());
            GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, cmd.id);
            GL43C.glMultiDrawElementsIndirect(layout.topology().gl, GL11C.GL_UNSIGNED_INT,
                    byteOffset, drawCount, stride);
            // draws counts the call once, while indirectDraws counts each command.
            draws++; indirectDraws += drawCount;
        }

        @Override public void drawIndirect(String id, String commandBuffer, int byteOffset) {
            if (!caps.indirectDraw()) throw new IllegalStateException("Indirect draws require GL 4.0");
            check(commandBuffer, RenderGraph.Access.READ); requireRaster();
            if (byteOffset < 0 || byteOffset % 4 != 0) throw new IllegalArgumentException("Indirect offset");
            BufferRef cmd = bufferRef(commandBuffer);
            if (byteOffset + 20 > cmd.size) throw new IllegalArgumentException("Indirect command outside buffer");
            int topology = bindAnyMesh(id); GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, cmd.id);
            GL40C.glDrawElementsIndirect(topology, GL11C.GL_UNSIGNED_INT, byteOffset);
            draws++; indirectDraws++;
        }

        @Override public void multiDrawIndirect(String id, String commandBuffer, int byteOffset, int drawCount, int stride) {
            if (!caps.multiDrawIndirect()) throw new IllegalStateException("Multi-draw indirect requires GL 4.3");
            check(commandBuffer, RenderGraph.Access.READ); requireRaster();
            // Stride 0 means tightly packed commands; it is treated as 20 for the size check and
            // passed to GL unchanged.
            if (byteOffset < 0 || byteOffset % 4 != 0 || drawCount < 1 || drawCount > 65_535 || (stride != 0 && stride < 20) || stride % 4 != 0)
                throw new IllegalArgumentException("Multi-draw indirect range");
            BufferRef cmd = bufferRef(commandBuffer);
            long needed = byteOffset + (long) (drawCount - 1) * (stride == 0 ? 20 : stride) + 20L;
            if (needed > cmd.size) throw new IllegalArgumentException("Indirect commands outside buffer");
            int topology = bindAnyMesh(id); GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, cmd.id);
            GL43C.glMultiDrawElementsIndirect(topology, GL11C.GL_UNSIGNED_INT, byteOffset, drawCount, stride);
            draws++; indirectDraws += drawCount;
        }

        /**
         * Accepts either a static or model mesh or a stream mesh, binds it and returns its GL
         * topology for the indirect call.
         */
        private int bindAnyMesh(String id) {
            check(id, RenderGraph.Access.READ); GpuResources.Mesh m = active.meshes.get(id);
            if (m != null) {
                if (program.tessellation != (m.spec.topology() == RenderGraph.Topology.PATCHES))
                    throw new IllegalArgumentException("Tessellation requires PATCHES");
                m.bind(m.vertices); return m.spec.topology().gl;
            }
            GpuResources.StreamMesh s = active.streams.get(id);
            if (s != null) {
                if (program.tessellation != (s.spec.topology() == RenderGraph.Topology.PATCHES))
                    throw new IllegalArgumentException("Tessellation requires PATCHES");
                s.bind(); return s.spec.topology().gl;
            }
            throw new IllegalArgumentException("Not a mesh: " + id);
        }

        /**
         * Draws three vertices as one triangle from the shared vertex array without indices;
         * tessellation programs are refused.
         */
        @Override public void fullscreen() {
            requireRaster(); if (program.tessellation) throw new IllegalArgumentException("Fullscreen cannot use patches");
            GL30C.glBindVertexArray(active.vao); GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3); draws++;
        }

        @Override public void patchVertices(int n) {
            if (pass == null || !caps.tessellation()) throw new IllegalStateException("Patches require GL 4.0 and active pass");
            // The limit is queried once and cached for later calls.
            if (maxPatch == 0) maxPatch = GL11C.glGetInteger(GL40C.GL_MAX_PATCH_VERTICES);
            if (n < 1 || n > maxPatch) throw new IllegalArgumentException("Patch size");
            GL40C.glPatchParameteri(GL40C.GL_PATCH_VERTICES, n);
        }

        /**
         * Every dispatch marks writes pending, so the pass ends with a barrier.
         */
        @Override public void dispatch(int x, int y, int z) {
            requireProgram(); if (!program.compute) throw new IllegalStateException("Compute program required");
            // Work-group limits are queried on the first dispatch, when groups[0] is still zero.
            if (groups[0] == 0) for (int i = 0; i < 3; i++)
                groups[i] = GL43C.glGetIntegeri(GL43C.GL_MAX_COMPUTE_WORK_GROUP_COUNT, i);
            if (x < 1 || y < 1 || z < 1 || x > groups[0] || y > groups[1] || z > groups[2])
                throw new IllegalArgumentException("Workgroup limits");
            GL43C.glDispatchCompute(x, y, z); dispatches++; gpuWrites = true;
        }

        @Override public void memoryBarrier(EnumSet<RenderContext.Barrier> barriers) {
            if (!caps.imageLoadStore()) throw new IllegalStateException("Memory barriers require GL 4.2+");
            // An empty or null set issues nothing and leaves pending writes flagged.
            if (barriers == null || barriers.isEmpty()) return;
            int bits = 0; for (RenderContext.Barrier b : barriers) bits |= barrierBit(b);
            // An explicit barrier clears the pending flag, so the end of the pass does not add a
            // full barrier.
            GL42C.glMemoryBarrier(bits); gpuWrites = false;
        }

        @Override public void blit(String from, String to, boolean color, boolean depth) {
            check(from, RenderGraph.Access.READ); check(to, RenderGraph.Access.WRITE);
            RenderTarget source = active.target(from), destination = active.target(to);
            // Copying a target onto itself, or copying neither color nor depth, is refused.
            if (from.equals(to) || !color && !depth) throw new IllegalArgumentException("Invalid blit");
            // Only attachment 0 is compared, because the shared blit reads attachment 0; integer
            // and float color cannot be mixed in one blit.
            if (color && integerFormat(source.formats[0]) != integerFormat(destination.formats[0]))
                throw new IllegalArgumentException("Integer/float blit mismatch");
            if (depth && (source.depth == 0 || destination.depth == 0 || source.width != destination.width || source.height != destination.height))
                throw new IllegalArgumentException("Depth blit requires equal depth targets");
            PipelineEngine.blit(source.framebuffer, source.width, source.height, destination, color, depth);
            // The blit rebinds framebuffers, so the current target is cleared and the next draw
            // needs target() again.
            target = null; targetName = null;
        }

        /**
         * external marks a buffer the host owns, as opposed to one in the graph's own map.
         */
        record BufferRef(int id, int size, boolean external) {}
    }

    /**
     * R32UI is the only format treated as integer here.
     */
    private static boolean integerFormat(int f) {
        return f == GL30C.GL_R32UI;
    }

    private static void toggle(int cap, boolean enabled) { if (enabled) GL11C.glEnable(cap); else GL11C.glDisable(cap); }
    /**
     * One GL comparison constant for each compare value.
     */
    private static int compare(PipelineState.Compare v) { return switch (v) {
        case NEVER -> GL11C.GL_NEVER; case LESS -> GL11C.GL_LESS; case EQUAL -> GL11C.GL_EQUAL;
        case LEQUAL -> GL11C.GL_LEQUAL; case GREATER -> GL11C.GL_GREATER; case NOTEQUAL -> GL11C.GL_NOTEQUAL;
        case GEQUAL -> GL11C.GL_GEQUAL; case ALWAYS -> GL11C.GL_ALWAYS; }; }
    /**
     * NONE maps to BACK only so the switch covers every value; state() disables culling for NONE
     * and never passes it here.
     */
    private static int cull(PipelineState.CullMode v) { return switch (v) {
        case FRONT -> GL11C.GL_FRONT; case BACK, NONE -> GL11C.GL_BACK; case FRONT_AND_BACK -> GL11C.GL_FRONT_AND_BACK; }; }
    private static int equation(PipelineState.Equation v) { return switch (v) {
        case ADD -> GL14C.GL_FUNC_ADD; case SUBTRACT -> GL14C.GL_FUNC_SUBTRACT;
        case REVERSE_SUBTRACT -> GL14C.GL_FUNC_REVERSE_SUBTRACT;
        case MIN -> GL14C.GL_MIN; case MAX -> GL14C.GL_MAX; }; }
    private static int factor(PipelineState.Factor v) { return switch (v) {
        case ZERO -> GL11C.GL_ZERO; case ONE -> GL11C.GL_ONE;
        case SRC_COLOR -> GL11C.GL_SRC_COLOR; case ONE_MINUS_SRC_COLOR -> GL11C.GL_ONE_MINUS_SRC_COLOR;
        case DST_COLOR -> GL11C.GL_DST_COLOR; case ONE_MINUS_DST_COLOR -> GL11C.GL_ONE_MINUS_DST_COLOR;
        case SRC_ALPHA -> GL11C.GL_SRC_ALPHA; case ONE_MINUS_SRC_ALPHA -> GL11C.GL_ONE_MINUS_SRC_ALPHA;
        case DST_ALPHA -> GL11C.GL_DST_ALPHA; case ONE_MINUS_DST_ALPHA -> GL11C.GL_ONE_MINUS_DST_ALPHA;
        case CONSTANT_COLOR -> GL14C.GL_CONSTANT_COLOR;
        case ONE_MINUS_CONSTANT_COLOR -> GL14C.GL_ONE_MINUS_CONSTANT_COLOR;
        case CONSTANT_ALPHA -> GL14C.GL_CONSTANT_ALPHA;
        case ONE_MINUS_CONSTANT_ALPHA -> GL14C.GL_ONE_MINUS_CONSTANT_ALPHA;
        case SRC_ALPHA_SATURATE -> GL11C.GL_SRC_ALPHA_SATURATE; }; }
    private static int stencilOp(PipelineState.StencilOp v) { return switch (v) {
        case KEEP -> GL11C.GL_KEEP; case ZERO -> GL11C.GL_ZERO; case REPLACE -> GL11C.GL_REPLACE;
        case INCR -> GL11C.GL_INCR; case INCR_WRAP -> GL14C.GL_INCR_WRAP;
        case DECR -> GL11C.GL_DECR; case DECR_WRAP -> GL14C.GL_DECR_WRAP;
        case INVERT -> GL11C.GL_INVERT; }; }
    private static int polygon(PipelineState.PolygonMode v) { return switch (v) {
        case FILL -> GL11C.GL_FILL; case LINE -> GL11C.GL_LINE; case POINT -> GL11C.GL_POINT; }; }
    /**
     * NONE maps to COPY only so the switch covers every value; state() disables the logic op for
     * NONE.
     */
    private static int logic(PipelineState.LogicOp v) { return switch (v) {
        case NONE, COPY -> GL11C.GL_COPY; case CLEAR -> GL11C.GL_CLEAR; case SET -> GL11C.GL_SET;
        case COPY_INVERTED -> GL11C.GL_COPY_INVERTED; case NOOP -> GL11C.GL_NOOP;
        case INVERT -> GL11C.GL_INVERT; case AND -> GL11C.GL_AND; case NAND -> GL11C.GL_NAND;
        case OR -> GL11C.GL_OR; case NOR -> GL11C.GL_NOR; case XOR -> GL11C.GL_XOR;
        case EQUIV -> GL11C.GL_EQUIV; case AND_REVERSE -> GL11C.GL_AND_REVERSE;
        case AND_INVERTED -> GL11C.GL_AND_INVERTED; case OR_REVERSE -> GL11C.GL_OR_REVERSE;
        case OR_INVERTED -> GL11C.GL_OR_INVERTED; }; }

    /**
     * Each barrier value maps to one GL bit, and memoryBarrier ORs them together.
     */
    private static int barrierBit(RenderContext.Barrier v) { return switch (v) {
        case VERTEX_ATTRIBUTE -> GL42C.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT;
        case ELEMENT_ARRAY -> GL42C.GL_ELEMENT_ARRAY_BARRIER_BIT;
        case UNIFORM -> GL42C.GL_UNIFORM_BARRIER_BIT;
        case TEXTURE_FETCH -> GL42C.GL_TEXTURE_FETCH_BARRIER_BIT;
        case SHADER_IMAGE -> GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT;
        case COMMAND -> GL42C.GL_COMMAND_BARRIER_BIT;
        case PIXEL_BUFFER -> GL42C.GL_PIXEL_BUFFER_BARRIER_BIT;
        case TEXTURE_UPDATE -> GL42C.GL_TEXTURE_UPDATE_BARRIER_BIT;
        case BUFFER_UPDATE -> GL42C.GL_BUFFER_UPDATE_BARRIER_BIT;
        case FRAMEBUFFER -> GL42C.GL_FRAMEBUFFER_BARRIER_BIT;
        case TRANSFORM_FEEDBACK -> GL42C.GL_TRANSFORM_FEEDBACK_BARRIER_BIT;
        case ATOMIC_COUNTER -> GL42C.GL_ATOMIC_COUNTER_BARRIER_BIT;
        case SHADER_STORAGE -> GL43C.GL_SHADER_STORAGE_BARRIER_BIT;
        }; }
}
