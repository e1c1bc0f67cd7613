/*
 * Saves OpenGL pipeline state before a rendering pass, sets a fixed baseline for the pass, and
 * writes the saved state back afterwards. A caller runs capture(), then prepare(), may call the
 * two remember methods while the pass changes textures, and ends with restore(). restore() only
 * replays what capture() and the remember calls stored, so it must follow them. Capability flags
 * read in capture() decide which sampler, storage-buffer, tessellation, independent-blend and
 * image-unit state is read, and the same flags gate prepare() and restore(). Both remember maps
 * are emptied at the start of capture() and again at the end of restore().
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBImaging;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;

/** Captures and restores the GL state a pass changes. */
public final class GlState {

    // viewport, scissor, polygon mode and color mask
    private final IntBuffer viewport        = BufferUtils.createIntBuffer(4);
    private final IntBuffer scissorBox      = BufferUtils.createIntBuffer(4);
    private final IntBuffer polygonMode     = BufferUtils.createIntBuffer(2);
    private final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
    /**
     * Per-draw-buffer write masks, created lazily in capture() for the first drawBufferCount slots
     * only; restore() reads the same slots, so it needs a prior capture().
     */
    private final ByteBuffer[] colorMaski = new ByteBuffer[8];

    // blend state
    private final FloatBuffer blendColor    = BufferUtils.createFloatBuffer(4);

    /**
     * Keyed by texture object and target, so a texture bound on two units has its parameters saved
     * once, from the first unit it was seen on.
     */
    private record TextureSampling(int target, int texture) {}
    /**
     * unit holds the GL_TEXTUREi enum as read from GL_ACTIVE_TEXTURE, not a zero-based index, so
     * it can be passed straight to glActiveTexture.
     */
    private record TextureBinding(int unit, int target) {}
    /**
     * Insertion order is kept, so restore() replays bindings in the order they were first
     * remembered.
     */
    private final Map<TextureBinding, Integer> externalBindings = new LinkedHashMap<>();
    /**
     * Value layout: min filter, mag filter, wrap S, wrap T, wrap R (0 unless the target is 3D),
     * then the active-unit enum at remember time.
     */
    private final Map<TextureSampling, int[]> textureSampling = new LinkedHashMap<>();
    // GL_TEXTURE_2D/3D bindings for units 0-7
    private final int[] textures   = new int[8];
    /**
     * Parallel arrays indexed by texture unit or buffer binding index 0-7; units and indices above
     * 7 are neither saved nor restored.
     */
    private final int[] textures3d = new int[8];
    private final int[] samplers = new int[8];
    private final int[] ubos = new int[8];
    private final int[] ssbos = new int[8];
    /**
     * Offsets and sizes come from 64-bit queries; a size of 0 marks a whole-buffer binding, which
     * restoreRange replays with glBindBufferBase.
     */
    private final long[] uboStart = new long[8];
    private final long[] uboSize = new long[8];
    private final long[] ssboStart = new long[8];
    private final long[] ssboSize = new long[8];
    // Client pixel-store unpack state.
    private static final int[] UNPACK = {
        GL42C.GL_UNPACK_ALIGNMENT,
        GL42C.GL_UNPACK_ROW_LENGTH,
        GL42C.GL_UNPACK_IMAGE_HEIGHT,
        GL42C.GL_UNPACK_SKIP_PIXELS,
        GL42C.GL_UNPACK_SKIP_ROWS,
        GL42C.GL_UNPACK_SKIP_IMAGES,
        GL42C.GL_UNPACK_SWAP_BYTES
    };
    /**
     * Holds values by index in parallel with UNPACK.
     */
    private final int[] unpackValues = new int[UNPACK.length];

    // names / scalar state
    private int program, vao, array, unpack, readFbo, drawFbo;
    /**
     * drawBufferCount is capped at 8 to fit the per-buffer arrays; active holds the GL_TEXTUREi
     * enum that was active at capture.
     */
    private int readBuffer, drawBufferCount, indirect, active;
    private int depthFunc, srcRGB, dstRGB, srcA, dstA, eqRGB, eqA;
    private int ubo, ssbo, logicOpMode;
    private final int[] drawBuffers = new int[8];
    /**
     * Per-draw-buffer blend factors and equations; filled only when hasIndependentBlend is set,
     * otherwise left at their previous values and not replayed.
     */
    private final int[] blendSrcRGBi = new int[8];
    private final int[] blendDstRGBi = new int[8];
    private final int[] blendSrcAi = new int[8];
    private final int[] blendDstAi = new int[8];
    private final int[] blendEqRGBi = new int[8];
    private final int[] blendEqAi = new int[8];
    private final boolean[] blendEnabledi = new boolean[8];

    // booleans
    private boolean depth, blend, cull, scissor, srgb, stencil, discard;
    private boolean depthWrite, depthClamp, polygonOffsetFill, logicOp;
    /**
     * Refreshed on every capture() from the current context's capabilities.
     */
    private boolean hasSamplers, hasSsbo, hasIndependentBlend;

    // floats
    private float lineWidth, pointSize, polygonOffsetFactor, polygonOffsetUnits;

    // stencil state: separate front and back faces
    private int stencilFrontFunc, stencilFrontRef, stencilFrontReadMask, stencilFrontWriteMask;
    private int stencilFrontFail, stencilFrontDepthFail, stencilFrontPass;
    private int stencilBackFunc, stencilBackRef, stencilBackReadMask, stencilBackWriteMask;
    private int stencilBackFail, stencilBackDepthFail, stencilBackPass;

    // bound image units: (name, level, layered, layer, access, format)
    private final int[][] images = new int[4][6];
    /**
     * images has 4 rows, so only image units 0-3 are saved; the six fields per row are in the
     * argument order glBindImageTexture takes.
     */
    private boolean hasTessellation, hasImages;
    private int copyRead, copyWrite;
    // raster: tessellation patch size, cull face mode, winding
    private int patchVertices, cullMode, frontFace;

    /** A framebuffer was deleted: forget its stale binding so restore() binds the default one instead. */
    public void forgetFramebuffer(int id) {
        // Both bindings are checked separately because one framebuffer can be bound for reading
        // and drawing at the same time.
        if (readFbo == id) readFbo = 0;
        if (drawFbo == id) drawFbo = 0;
    }

    /** Snapshots the current pipeline state. */
    public void capture() {
        textureSampling.clear();
        externalBindings.clear();
        // Each flag is a GL version check; independent blend and tessellation share the OpenGL 4.0
        // check.
        hasSamplers = GL.getCapabilities().OpenGL33;
        hasSsbo = GL.getCapabilities().OpenGL43;
        hasTessellation = GL.getCapabilities().OpenGL40;
        hasIndependentBlend = GL.getCapabilities().OpenGL40;
        hasImages = GL.getCapabilities().OpenGL42;
        copyRead = GL42C.glGetInteger(GL42C.GL_COPY_READ_BUFFER);
        copyWrite = GL42C.glGetInteger(GL42C.GL_COPY_WRITE_BUFFER);
        cullMode = GL42C.glGetInteger(GL42C.GL_CULL_FACE_MODE);
        frontFace = GL42C.glGetInteger(GL42C.GL_FRONT_FACE);
        // The patch size query exists only with tessellation, so without it patchVertices keeps
        // its previous value and restore() skips it.
        if (hasTessellation) patchVertices = GL42C.glGetInteger(GL42C.GL_PATCH_VERTICES);
        if (hasImages) for (int i = 0; i < images.length; i++) {
            int[] bind = images[i];
            bind[0] = GL42C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_NAME, i);
            bind[1] = GL42C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LEVEL, i);
            // Layered is stored as an int and turned back into a boolean in restore() by comparing
            // against 0.
            bind[2] = GL42C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYERED, i);
            bind[3] = GL42C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYER, i);
            bind[4] = GL42C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_ACCESS, i);
            bind[5] = GL42C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_FORMAT, i);
        }
        program     = GL42C.glGetInteger(GL42C.GL_CURRENT_PROGRAM);
        vao         = GL42C.glGetInteger(GL42C.GL_VERTEX_ARRAY_BINDING);
        array       = GL42C.glGetInteger(GL42C.GL_ARRAY_BUFFER_BINDING);
        unpack      = GL42C.glGetInteger(GL42C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        readFbo     = GL42C.glGetInteger(GL42C.GL_READ_FRAMEBUFFER_BINDING);
        drawFbo     = GL42C.glGetInteger(GL42C.GL_DRAW_FRAMEBUFFER_BINDING);
        readBuffer  = GL42C.glGetInteger(GL42C.GL_READ_BUFFER);
        // Example: a driver that reports 16 draw buffers gives drawBufferCount 8, so buffers 8-15
        // are left untouched.
        drawBufferCount = Math.min(8, GL42C.glGetInteger(GL42C.GL_MAX_DRAW_BUFFERS));
        for (int i = 0; i < drawBufferCount; i++) {
            drawBuffers[i] = GL42C.glGetInteger(GL42C.GL_DRAW_BUFFER0 + i);
            if (colorMaski[i] == null) colorMaski[i] = BufferUtils.createByteBuffer(4);
            GL42C.glGetBooleani_v(GL42C.GL_COLOR_WRITEMASK, i, colorMaski[i]);
            blendEnabledi[i] = GL42C.glIsEnabledi(GL42C.GL_BLEND, i);
            if (hasIndependentBlend) {
                blendSrcRGBi[i] = GL42C.glGetIntegeri(GL42C.GL_BLEND_SRC_RGB, i);
                blendDstRGBi[i] = GL42C.glGetIntegeri(GL42C.GL_BLEND_DST_RGB, i);
                blendSrcAi[i] = GL42C.glGetIntegeri(GL42C.GL_BLEND_SRC_ALPHA, i);
                blendDstAi[i] = GL42C.glGetIntegeri(GL42C.GL_BLEND_DST_ALPHA, i);
                blendEqRGBi[i] = GL42C.glGetIntegeri(GL42C.GL_BLEND_EQUATION_RGB, i);
                blendEqAi[i] = GL42C.glGetIntegeri(GL42C.GL_BLEND_EQUATION_ALPHA, i);
            }
        }
        // Gated on the OpenGL 4.0 flag; without it the binding is recorded as 0 and restore() does
        // not touch the indirect target.
        indirect = hasTessellation
            ? GL42C.glGetInteger(GL42C.GL_DRAW_INDIRECT_BUFFER_BINDING) : 0;
        // Read before the texture loop below, which switches the active unit and would otherwise
        // hide the caller's choice.
        active      = GL42C.glGetInteger(GL42C.GL_ACTIVE_TEXTURE);
        GL42C.glGetIntegerv(GL42C.GL_VIEWPORT, viewport);
        GL42C.glGetIntegerv(GL42C.GL_SCISSOR_BOX, scissorBox);
        // Two values are read, but restore() applies only the first to both faces.
        GL42C.glGetIntegerv(GL42C.GL_POLYGON_MODE, polygonMode);
        GL42C.glGetBooleanv(GL42C.GL_COLOR_WRITEMASK, colorMask);
        lineWidth        = GL42C.glGetFloat(GL42C.GL_LINE_WIDTH);
        pointSize        = GL42C.glGetFloat(GL42C.GL_POINT_SIZE);
        polygonOffsetFactor = GL42C.glGetFloat(GL42C.GL_POLYGON_OFFSET_FACTOR);
        polygonOffsetUnits  = GL42C.glGetFloat(GL42C.GL_POLYGON_OFFSET_UNITS);
        depth            = GL42C.glIsEnabled(GL42C.GL_DEPTH_TEST);
        blend            = GL42C.glIsEnabled(GL42C.GL_BLEND);
        cull             = GL42C.glIsEnabled(GL42C.GL_CULL_FACE);
        scissor          = GL42C.glIsEnabled(GL42C.GL_SCISSOR_TEST);
        srgb             = GL42C.glIsEnabled(GL42C.GL_FRAMEBUFFER_SRGB);
        stencil          = GL42C.glIsEnabled(GL42C.GL_STENCIL_TEST);
        discard          = GL42C.glIsEnabled(GL42C.GL_RASTERIZER_DISCARD);
        depthClamp       = GL42C.glIsEnabled(GL42C.GL_DEPTH_CLAMP);
        polygonOffsetFill = GL42C.glIsEnabled(GL42C.GL_POLYGON_OFFSET_FILL);
        logicOp          = GL42C.glIsEnabled(GL42C.GL_COLOR_LOGIC_OP);
        logicOpMode      = GL42C.glGetInteger(GL42C.GL_LOGIC_OP_MODE);
        depthWrite       = GL42C.glGetBoolean(GL42C.GL_DEPTH_WRITEMASK);
        depthFunc        = GL42C.glGetInteger(GL42C.GL_DEPTH_FUNC);
        // Read through the ARBImaging constant; restore() writes it back with the core
        // glBlendColor.
        GL42C.glGetFloatv(ARBImaging.GL_BLEND_COLOR, blendColor);
        srcRGB           = GL42C.glGetInteger(GL42C.GL_BLEND_SRC_RGB);
        dstRGB           = GL42C.glGetInteger(GL42C.GL_BLEND_DST_RGB);
        srcA             = GL42C.glGetInteger(GL42C.GL_BLEND_SRC_ALPHA);
        dstA             = GL42C.glGetInteger(GL42C.GL_BLEND_DST_ALPHA);
        eqRGB            = GL42C.glGetInteger(GL42C.GL_BLEND_EQUATION_RGB);
        eqA              = GL42C.glGetInteger(GL42C.GL_BLEND_EQUATION_ALPHA);
        // The plain stencil queries report front-face state, paired with the BACK queries below so
        // both faces can be replayed separately.
        stencilFrontFunc      = GL42C.glGetInteger(GL42C.GL_STENCIL_FUNC);
        stencilFrontRef       = GL42C.glGetInteger(GL42C.GL_STENCIL_REF);
        stencilFrontReadMask  = GL42C.glGetInteger(GL42C.GL_STENCIL_VALUE_MASK);
        stencilFrontWriteMask = GL42C.glGetInteger(GL42C.GL_STENCIL_WRITEMASK);
        stencilFrontFail      = GL42C.glGetInteger(GL42C.GL_STENCIL_FAIL);
        stencilFrontDepthFail = GL42C.glGetInteger(GL42C.GL_STENCIL_PASS_DEPTH_FAIL);
        stencilFrontPass      = GL42C.glGetInteger(GL42C.GL_STENCIL_PASS_DEPTH_PASS);
        stencilBackFunc       = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_FUNC);
        stencilBackRef        = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_REF);
        stencilBackReadMask   = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_VALUE_MASK);
        stencilBackWriteMask  = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_WRITEMASK);
        stencilBackFail       = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_FAIL);
        stencilBackDepthFail  = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_PASS_DEPTH_FAIL);
        stencilBackPass       = GL42C.glGetInteger(GL42C.GL_STENCIL_BACK_PASS_DEPTH_PASS);
        // Each unit must be made active to query its 2D, 3D and sampler bindings, so capture()
        // itself leaves unit 7 active; prepare() resets it to unit 0.
        for (int i = 0; i < 8; i++) {
            GL42C.glActiveTexture(GL42C.GL_TEXTURE0 + i);
            textures[i]   = GL42C.glGetInteger(GL42C.GL_TEXTURE_BINDING_2D);
            textures3d[i] = GL42C.glGetInteger(GL42C.GL_TEXTURE_BINDING_3D);
            // sampler binding belongs to the active texture unit
            if (hasSamplers) samplers[i] = GL42C.glGetInteger(GL42C.GL_SAMPLER_BINDING);
        }
        for (int i = 0; i < UNPACK.length; i++) unpackValues[i] = GL42C.glGetInteger(UNPACK[i]);
        // The generic buffer bindings are saved apart from the indexed ones because indexed binds
        // in restore() also change the generic binding.
        ubo = GL42C.glGetInteger(GL42C.GL_UNIFORM_BUFFER_BINDING);
        if (hasSsbo) ssbo = GL42C.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING);

        // Name, offset and size are all needed so a range binding can be rebuilt exactly rather
        // than widened to the whole buffer.
        for (int i = 0; i < 8; i++) {
            ubos[i] = GL42C.glGetIntegeri(GL42C.GL_UNIFORM_BUFFER_BINDING, i);
            uboStart[i] = GL42C.glGetInteger64i(GL42C.GL_UNIFORM_BUFFER_START, i);
            uboSize[i] = GL42C.glGetInteger64i(GL42C.GL_UNIFORM_BUFFER_SIZE, i);
            if (hasSsbo) {
                ssbos[i] = GL42C.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, i);
                ssboStart[i] = GL42C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_START, i);
                ssboSize[i] = GL42C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_SIZE, i);
            }
        }
    }

    /** Sets a known state for the pass, so draws do not depend on caller state. */
    public void prepare() {
        // Unit 0 is made active so texture binds in the pass start on a known unit, not on the
        // unit capture() left active.
        GL42C.glActiveTexture(GL42C.GL_TEXTURE0);
        GL42C.glBindBuffer(GL42C.GL_PIXEL_UNPACK_BUFFER, 0);
        if (hasTessellation) GL42C.glBindBuffer(GL42C.GL_DRAW_INDIRECT_BUFFER, 0);
        // Alignment is set to 4 and every other unpack option to 0, so uploads read tightly
        // described rows with no skipping or byte swapping.
        for (int option : UNPACK) GL42C.glPixelStorei(option, option == GL42C.GL_UNPACK_ALIGNMENT ? 4 : 0);
        GL42C.glDisable(GL42C.GL_CULL_FACE);
        GL42C.glDisable(GL42C.GL_SCISSOR_TEST);
        GL42C.glDisable(GL42C.GL_FRAMEBUFFER_SRGB);
        GL42C.glDisable(GL42C.GL_STENCIL_TEST);
        GL42C.glDisable(GL42C.GL_RASTERIZER_DISCARD);
        GL42C.glDisable(GL42C.GL_DEPTH_CLAMP);
        GL42C.glDisable(GL42C.GL_POLYGON_OFFSET_FILL);
        GL42C.glDisable(GL42C.GL_COLOR_LOGIC_OP);
        GL42C.glPolygonMode(GL42C.GL_FRONT_AND_BACK, GL42C.GL_FILL);
        GL42C.glLineWidth(1.0F);
        GL42C.glPointSize(1.0F);
        GL42C.glColorMask(true, true, true, true);
        GL42C.glBlendEquationSeparate(GL42C.GL_FUNC_ADD, GL42C.GL_FUNC_ADD);
        // Unbinding every sampler lets each texture's own filter and wrap parameters take effect
        // during the pass.
        if (hasSamplers) for (int i = 0; i < 8; i++) GL42C.glBindSampler(i, 0);
    }

    /**
     * Maps a texture target to the query enum for its current binding; any other value, such as a
     * single cube-map face, throws IllegalArgumentException.
     */
    private static int textureBinding(int target) {
        return switch (target) {
            case GL42C.GL_TEXTURE_1D -> GL42C.GL_TEXTURE_BINDING_1D;
            case GL42C.GL_TEXTURE_2D -> GL42C.GL_TEXTURE_BINDING_2D;
            case GL42C.GL_TEXTURE_3D -> GL42C.GL_TEXTURE_BINDING_3D;
            case GL42C.GL_TEXTURE_RECTANGLE -> GL42C.GL_TEXTURE_BINDING_RECTANGLE;
            case GL42C.GL_TEXTURE_CUBE_MAP -> GL42C.GL_TEXTURE_BINDING_CUBE_MAP;
            case GL42C.GL_TEXTURE_1D_ARRAY -> GL42C.GL_TEXTURE_BINDING_1D_ARRAY;
            case GL42C.GL_TEXTURE_2D_ARRAY -> GL42C.GL_TEXTURE_BINDING_2D_ARRAY;
            case GL42C.GL_TEXTURE_BUFFER -> GL42C.GL_TEXTURE_BINDING_BUFFER;
            case GL42C.GL_TEXTURE_CUBE_MAP_ARRAY -> GL42C.GL_TEXTURE_BINDING_CUBE_MAP_ARRAY;
            case GL42C.GL_TEXTURE_2D_MULTISAMPLE -> GL42C.GL_TEXTURE_BINDING_2D_MULTISAMPLE;
            case GL42C.GL_TEXTURE_2D_MULTISAMPLE_ARRAY -> GL42C.GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY;
            default -> throw new IllegalArgumentException("Unsupported external texture target: " + target);
        };
    }

    /** Saves the binding of a non-2D/3D target on the active unit so restore() puts it back. */
    public void rememberTextureBinding(int target) {
        // 2D and 3D bindings on units 0-7 are already saved by capture(), so they are skipped
        // here.
        if (target == GL42C.GL_TEXTURE_2D || target == GL42C.GL_TEXTURE_3D) return;
        int binding = textureBinding(target);
        // computeIfAbsent keeps the first binding seen per unit and target; calling again after
        // the pass has bound its own texture does not overwrite it. The call must happen while the
        // intended unit is active.
        externalBindings.computeIfAbsent(new TextureBinding(GL42C.glGetInteger(GL42C.GL_ACTIVE_TEXTURE), target),
            key -> GL42C.glGetInteger(binding));
    }

    /** Saves sampling parameters of the texture bound to target; false if there is none to save. */
    public boolean rememberTextureSampling(int target) {
        // Buffer and multisample textures do not take filter or wrap parameters, so there is
        // nothing to save for them.
        if (target == GL42C.GL_TEXTURE_BUFFER
            || target == GL42C.GL_TEXTURE_2D_MULTISAMPLE
            || target == GL42C.GL_TEXTURE_2D_MULTISAMPLE_ARRAY) return false;
        int texture = GL42C.glGetInteger(textureBinding(target));
        if (texture == 0) return false;
        // The first save for a texture wins, and the active unit is stored with it so restore()
        // rebinds the texture on that same unit before setting the parameters.
        textureSampling.computeIfAbsent(new TextureSampling(target, texture), key -> new int[] {
            GL42C.glGetTexParameteri(target, GL42C.GL_TEXTURE_MIN_FILTER),
            GL42C.glGetTexParameteri(target, GL42C.GL_TEXTURE_MAG_FILTER),
            GL42C.glGetTexParameteri(target, GL42C.GL_TEXTURE_WRAP_S),
            GL42C.glGetTexParameteri(target, GL42C.GL_TEXTURE_WRAP_T),
            target == GL42C.GL_TEXTURE_3D
                ? GL42C.glGetTexParameteri(target, GL42C.GL_TEXTURE_WRAP_R) : 0,
            GL42C.glGetInteger(GL42C.GL_ACTIVE_TEXTURE)
        });
        return true;
    }

    private static void toggle(int cap, boolean on) {
        if (on) GL42C.glEnable(cap);
        else GL42C.glDisable(cap);
    }

    /**
     * A zero buffer or a non-positive size is restored with a base binding. Example: buffer 5 at
     * offset 256 with size 64 is rebound as a range; buffer 5 with size 0 becomes a whole-buffer
     * binding.
     */
    private static void restoreRange(int target, int index, int buffer, long start, long size) {
        if (buffer == 0 || size <= 0) GL42C.glBindBufferBase(target, index, buffer);
        else GL42C.glBindBufferRange(target, index, buffer, start, size);
    }

    /** Replays the snapshot after pass. */
    public void restore() {
        // The order of steps below matters: framebuffers come before their read and draw buffers,
        // global blend and mask state before per-buffer state, and textures before the final
        // active unit.
        GL42C.glBindBuffer(GL42C.GL_COPY_READ_BUFFER, copyRead);
        GL42C.glBindBuffer(GL42C.GL_COPY_WRITE_BUFFER, copyWrite);
        GL42C.glCullFace(cullMode); GL42C.glFrontFace(frontFace);
        if (hasTessellation) GL42C.glPatchParameteri(GL42C.GL_PATCH_VERTICES, patchVertices);
        if (hasImages) for (int i = 0; i < images.length; i++) {
            int[] bind = images[i];
            GL42C.glBindImageTexture(i, bind[0], bind[1], bind[2] != 0,
                bind[3], bind[4], bind[5]);
        }
        GL42C.glUseProgram(program);
        GL42C.glBindVertexArray(vao);
        GL42C.glBindBuffer(GL42C.GL_ARRAY_BUFFER, array);
        GL42C.glBindBuffer(GL42C.GL_PIXEL_UNPACK_BUFFER, unpack);

        // Each framebuffer is bound before its read or draw buffers are set, because those buffers
        // are stored per framebuffer.
        GL42C.glBindFramebuffer(GL42C.GL_READ_FRAMEBUFFER, readFbo);
        GL42C.glReadBuffer(readBuffer);
        GL42C.glBindFramebuffer(GL42C.GL_DRAW_FRAMEBUFFER, drawFbo);
        // The default framebuffer takes one draw buffer, the first saved one; a framebuffer object
        // gets the full list of drawBufferCount entries.
        if (drawFbo == 0) GL42C.glDrawBuffer(drawBuffers[0]);
        else {
            IntBuffer buffers = BufferUtils.createIntBuffer(drawBufferCount);
            for (int i = 0; i < drawBufferCount; i++) buffers.put(drawBuffers[i]);
            buffers.flip();
            GL42C.glDrawBuffers(buffers);
        }
        if (hasTessellation) GL42C.glBindBuffer(GL42C.GL_DRAW_INDIRECT_BUFFER, indirect);

        GL42C.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
        GL42C.glScissor(scissorBox.get(0), scissorBox.get(1), scissorBox.get(2), scissorBox.get(3));
        GL42C.glPolygonMode(GL42C.GL_FRONT_AND_BACK, polygonMode.get(0));
        GL42C.glLineWidth(lineWidth);
        GL42C.glPointSize(pointSize);
        GL42C.glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
        GL42C.glLogicOp(logicOpMode);
        GL42C.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
            colorMask.get(2) != 0, colorMask.get(3) != 0);
        toggle(GL42C.GL_DEPTH_TEST, depth);
        toggle(GL42C.GL_BLEND, blend);
        toggle(GL42C.GL_CULL_FACE, cull);
        toggle(GL42C.GL_SCISSOR_TEST, scissor);
        toggle(GL42C.GL_FRAMEBUFFER_SRGB, srgb);
        toggle(GL42C.GL_STENCIL_TEST, stencil);
        toggle(GL42C.GL_RASTERIZER_DISCARD, discard);
        toggle(GL42C.GL_DEPTH_CLAMP, depthClamp);
        toggle(GL42C.GL_POLYGON_OFFSET_FILL, polygonOffsetFill);
        toggle(GL42C.GL_COLOR_LOGIC_OP, logicOp);
        GL42C.glDepthMask(depthWrite);
        GL42C.glDepthFunc(depthFunc);
        GL42C.glStencilFuncSeparate(GL42C.GL_FRONT, stencilFrontFunc, stencilFrontRef, stencilFrontReadMask);
        GL42C.glStencilMaskSeparate(GL42C.GL_FRONT, stencilFrontWriteMask);
        GL42C.glStencilOpSeparate(GL42C.GL_FRONT, stencilFrontFail, stencilFrontDepthFail, stencilFrontPass);
        GL42C.glStencilFuncSeparate(GL42C.GL_BACK, stencilBackFunc, stencilBackRef, stencilBackReadMask);
        GL42C.glStencilMaskSeparate(GL42C.GL_BACK, stencilBackWriteMask);
        GL42C.glStencilOpSeparate(GL42C.GL_BACK, stencilBackFail, stencilBackDepthFail, stencilBackPass);
        GL42C.glBlendColor(blendColor.get(0), blendColor.get(1), blendColor.get(2), blendColor.get(3));
        GL42C.glBlendFuncSeparate(srcRGB, dstRGB, srcA, dstA);
        GL42C.glBlendEquationSeparate(eqRGB, eqA);
        // Per-buffer masks, enables and blend settings come after the global calls above, since
        // glColorMask, toggle(GL_BLEND) and the global blend calls set every draw buffer and would
        // override them.
        for (int i = 0; i < drawBufferCount; i++) {
            ByteBuffer mask = colorMaski[i];
            GL42C.glColorMaski(i, mask.get(0) != 0, mask.get(1) != 0,
                mask.get(2) != 0, mask.get(3) != 0);
            if (blendEnabledi[i]) GL42C.glEnablei(GL42C.GL_BLEND, i);
            else GL42C.glDisablei(GL42C.GL_BLEND, i);
            if (hasIndependentBlend) {
                GL42C.glBlendFuncSeparatei(i, blendSrcRGBi[i], blendDstRGBi[i], blendSrcAi[i], blendDstAi[i]);
                GL42C.glBlendEquationSeparatei(i, blendEqRGBi[i], blendEqAi[i]);
            }
        }

        GL42C.glActiveTexture(GL42C.GL_TEXTURE0);
        // Each saved texture is rebound on its saved unit so the parameters land on the right
        // object; those temporary binds are then replaced by the external and 2D/3D bindings
        // restored below.
        textureSampling.forEach((key, param) -> {
            GL42C.glActiveTexture(param[5]);
            GL42C.glBindTexture(key.target(), key.texture());
            GL42C.glTexParameteri(key.target(), GL42C.GL_TEXTURE_MIN_FILTER, param[0]);
            GL42C.glTexParameteri(key.target(), GL42C.GL_TEXTURE_MAG_FILTER, param[1]);
            GL42C.glTexParameteri(key.target(), GL42C.GL_TEXTURE_WRAP_S, param[2]);
            GL42C.glTexParameteri(key.target(), GL42C.GL_TEXTURE_WRAP_T, param[3]);
            if (key.target() == GL42C.GL_TEXTURE_3D)
                GL42C.glTexParameteri(key.target(), GL42C.GL_TEXTURE_WRAP_R, param[4]);
        });
        textureSampling.clear();
        // Replayed after the sampling entries so the final binding of each remembered target is
        // the one saved, not the texture used to restore parameters.
        externalBindings.forEach((key, texture) -> {
            GL42C.glActiveTexture(key.unit());
            GL42C.glBindTexture(key.target(), texture);
        });
        externalBindings.clear();
        // 2D and 3D bindings and samplers come last among texture steps, so those targets on units
        // 0-7 end with their captured bindings.
        for (int i = 0; i < 8; i++) {
            GL42C.glActiveTexture(GL42C.GL_TEXTURE0 + i);
            GL42C.glBindTexture(GL42C.GL_TEXTURE_2D, textures[i]);
            GL42C.glBindTexture(GL42C.GL_TEXTURE_3D, textures3d[i]);
            if (hasSamplers) GL42C.glBindSampler(i, samplers[i]);
        }
        for (int i = 0; i < UNPACK.length; i++) GL42C.glPixelStorei(UNPACK[i], unpackValues[i]);
        // Reset after the loops above, which leave unit 7 active.
        GL42C.glActiveTexture(active);
        // Indexed uniform and storage bindings are replayed before the generic ones, because each
        // indexed bind also moves the generic binding of that target.
        for (int i = 0; i < 8; i++) {
            restoreRange(GL42C.GL_UNIFORM_BUFFER, i, ubos[i], uboStart[i], uboSize[i]);
            if (hasSsbo) restoreRange(GL43C.GL_SHADER_STORAGE_BUFFER, i, ssbos[i],
                ssboStart[i], ssboSize[i]);
        }
        GL42C.glBindBuffer(GL42C.GL_UNIFORM_BUFFER, ubo);
        if (hasSsbo) GL42C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, ssbo);
    }
}
