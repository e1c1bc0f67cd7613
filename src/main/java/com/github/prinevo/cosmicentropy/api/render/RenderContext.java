/*
 * Defines the command surface that a render pass callback uses to drive one pass on the GPU: it
 * selects a target, sets pipeline state, binds a program, uniforms, textures and buffers, then
 * issues draws, dispatches, barriers or blits. Frame supplies the per-frame camera matrices,
 * positions, timing and history flag that passes read to fill their uniforms. Raster wraps a
 * PipelineState and also converts between it and an older four-field description of depth test,
 * depth write, back-face culling and blend mode. SceneFeatures shows a typical order of calls:
 * target, state, program, texture, uniforms, then fullscreen.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.EnumSet;
import java.util.Set;

import org.joml.Matrix4fc;

public interface RenderContext {
    enum Barrier {
        VERTEX_ATTRIBUTE,
        ELEMENT_ARRAY,
        UNIFORM,
        TEXTURE_FETCH,
        SHADER_IMAGE,
        COMMAND,
        PIXEL_BUFFER,
        TEXTURE_UPDATE,
        BUFFER_UPDATE,
        FRAMEBUFFER,
        TRANSFORM_FEEDBACK,
        ATOMIC_COUNTER,
        SHADER_STORAGE
    }

    enum Blend {
        OPAQUE,
        PREMULTIPLIED,
        ADDITIVE,
        WEIGHTED_OIT
    }

    /**
     * The compact constructor rejects a null state, so every Raster holds a PipelineState and the
     * accessors below can read it without null checks.
     */
    record Raster(PipelineState state) {
        public static final Raster OPAQUE = new Raster(PipelineState.OPAQUE);
        public static final Raster TRANSLUCENT = new Raster(PipelineState.TRANSLUCENT);
        public static final Raster ADDITIVE = new Raster(PipelineState.ADDITIVE);
        public static final Raster FULLSCREEN = new Raster(PipelineState.FULLSCREEN);
        public static final Raster OIT = new Raster(PipelineState.WEIGHTED_OIT);

        public Raster {
            if (state == null) throw new IllegalArgumentException("Pipeline state");
        }

        /**
         * Builds a state from the four legacy fields. The depth compare is fixed to LEQUAL with
         * the remaining depth fields false or zero, and culling is BACK or NONE. Everything else
         * comes from the preset matching the blend. For example, (true, false, true, ADDITIVE)
         * gives depth test on, depth write off, back culling, and the blend, stencil and masks of
         * PipelineState.ADDITIVE.
         */
        public Raster(boolean depthTest, boolean depthWrite, boolean cullBackFaces, Blend blend) {
            this(legacy(depthTest, depthWrite, cullBackFaces, blend));
        }

        private static PipelineState legacy(boolean depthTest, boolean depthWrite, boolean cullBackFaces, Blend blend) {
            // A null blend would reach the switch below, so it is rejected here with a message
            // naming the argument.
            if (blend == null) throw new IllegalArgumentException("Blend");
            var depth = new PipelineState.Depth(depthTest, depthWrite, PipelineState.Compare.LEQUAL, false, false, 0, 0);
            var cull = cullBackFaces ? PipelineState.Cull.BACK : PipelineState.Cull.NONE;
            var base = switch (blend) {
                case OPAQUE -> PipelineState.OPAQUE;
                case PREMULTIPLIED -> PipelineState.TRANSLUCENT;
                case ADDITIVE -> PipelineState.ADDITIVE;
                case WEIGHTED_OIT -> PipelineState.WEIGHTED_OIT;
            };
            // Only depth and cull are replaced; every other component is copied from the chosen
            // preset, so any depth or cull the preset had is discarded.
            return new PipelineState(depth, cull, base.blend(), base.blendColor(), base.attachmentBlends(),
                    base.stencil(), base.polygon(), base.colorMask(), base.framebufferSrgb(), base.logicOp());
        }

        public boolean depthTest() {
            return state.depth().test();
        }

        public boolean depthWrite() {
            return state.depth().write();
        }

        /**
         * Returns true only when the cull mode is BACK; any other mode reads as false.
         */
        public boolean cullBackFaces() {
            return state.cull().mode() == PipelineState.CullMode.BACK;
        }

        /**
         * Maps the state back to the legacy enum, and the order of checks decides ties. Any
         * per-attachment blends report WEIGHTED_OIT first, a disabled blend reports OPAQUE, and
         * only an exact match with BlendState.ADDITIVE reports ADDITIVE. Every other enabled
         * blend, including custom ones, reports PREMULTIPLIED, so this is lossy for states not
         * built from the presets.
         */
        public Blend blend() {
            if (!state.attachmentBlends().isEmpty()) return Blend.WEIGHTED_OIT;
            if (!state.blend().enabled()) return Blend.OPAQUE;
            if (state.blend().equals(PipelineState.BlendState.ADDITIVE)) return Blend.ADDITIVE;
            return Blend.PREMULTIPLIED;
        }
    }

    interface Frame {
        Matrix4fc view();

        Matrix4fc projection();

        Matrix4fc viewProjection();

        Matrix4fc inverseViewProjection();

        Matrix4fc previousViewProjection();

        Matrix4fc previousInverseViewProjection();

        double cameraX();

        double cameraY();

        double cameraZ();

        double previousCameraX();

        double previousCameraY();

        double previousCameraZ();

        long tick();

        float partialTick();

        int width();

        int height();

        long index();

        /**
         * SceneFeatures forwards this flag to its shader as the integer uniform uHistoryValid, 1
         * for true and 0 for false.
         */
        boolean historyValid();

        /// The lifecycle position this invocation represents. Defaults to FINAL.
        default RenderStage renderStage() {
            return RenderStage.FINAL;
        }

        /// Elapsed time in seconds with partial-tick smoothing; the tick count wraps every 1,048,576 ticks.
        default float seconds() {
            // Divides by 20, so 20 ticks count as one second. For example, tick 1048600 with
            // partialTick 0.5 wraps to 24, and (24 + 0.5) / 20 = 1.225 seconds.
            return (tick() % 1048576L + partialTick()) / 20f;
        }

        boolean visible(double x, double y, double z, float radius, double distance);

        /**
         * Implementations that do not override this report the single id "minecraft".
         */
        default Set<String> rendererIds() {
            return Set.of("minecraft");
        }

        default Compatibility.Mode compatibilityMode() {
            return Compatibility.Mode.NATIVE;
        }

        default Compatibility.StagePrecision stagePrecision() {
            return Compatibility.StagePrecision.UNAVAILABLE;
        }
    }

    Frame frame();

    Capabilities capabilities();

    boolean resourceAvailable(String id);

    void target(String id);

    int targetWidth();

    int targetHeight();

    /**
     * Varargs, so a pass can select any number of colour attachments of the current target in one
     * call.
     */
    void drawBuffers(int... attachments);

    void clear(float r, float g, float b, float a, boolean depth);

    void clearAttachment(int attachment, float r, float g, float b, float a);

    void clearDepthStencil(float depth, int stencil);

    /**
     * Accepts the Raster wrapper, while state(PipelineState) takes the full state directly.
     */
    void raster(Raster state);

    void state(PipelineState state);

    void viewport(int x, int y, int width, int height);

    void viewportTarget();

    void scissor(int x, int y, int width, int height);

    void scissorOff();

    void program(String id);

    void material(String id);

    void uniform(String name, int value);

    void uniform(String name, float value);

    void uniform(String name, float x, float y);

    void uniform(String name, float x, float y, float z);

    void uniform(String name, float x, float y, float z, float w);

    void uniform(String name, Matrix4fc matrix);

    void uniform(String name, float[] values);

    void uniformVec4Array(String name, float[] values);

    /**
     * The attachment argument picks which attachment of the resource to sample. SceneFeatures
     * passes -1 to sample the depth attachment, matching SceneBridge.Binding, where -1 selects
     * depth.
     */
    void texture(String resource, int attachment, int unit, String uniform);

    void texture3D(String resource, int unit, String uniform);

    void sampling(int unit, RenderGraph.Sampling sampling);

    void upload(String id, long revision, int offset, ByteBuffer data);

    void uploadMesh(String id, long revision, ByteBuffer vertices, IntBuffer indices);

    void uniformBuffer(String buffer, int binding, String block);

    void storageBuffer(String buffer, int binding, RenderGraph.Access access);

    void image(String id, int attachment, int unit, RenderGraph.Access access);

    void image3D(String resource, int unit, RenderGraph.Access access);

    void draw(String mesh, int instances);

    void drawFromBuffer(String id, String vertices, int instances);

    void drawStream(String id, int instances);

    void drawBufferMesh(
            RenderGraph.VertexLayout layout,
            String vertexBuffer,
            String indexBuffer,
            int indexCount,
            int instances);

    void drawBufferMeshIndirect(
            RenderGraph.VertexLayout layout,
            String vertexBuffer,
            String indexBuffer,
            String commandBuffer,
            int byteOffset);

    void multiDrawBufferMeshIndirect(
            RenderGraph.VertexLayout layout,
            String vertexBuffer,
            String indexBuffer,
            String commandBuffer,
            int byteOffset,
            int drawCount,
            int stride);

    void drawIndirect(String id, String commandBuffer, int byteOffset);

    void multiDrawIndirect(String id, String commandBuffer, int byteOffset, int drawCount, int stride);

    void fullscreen();

    void patchVertices(int vertices);

    void dispatch(int x, int y, int z);

    /**
     * Takes a set, so several barrier kinds can be requested in a single call.
     */
    void memoryBarrier(EnumSet<Barrier> barriers);

    void blit(String source, String destination, boolean color, boolean depth);
}
