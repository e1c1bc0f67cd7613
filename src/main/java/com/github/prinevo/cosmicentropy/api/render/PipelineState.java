/*
 * Immutable description of fixed-function render state: depth, culling, blending, stencil, polygon
 * mode, colour mask, sRGB and logic op. Each nested record checks its own fields in its
 * constructor. The outer constructor copies the attachment blend list, rejects duplicate
 * attachment indices, and forbids a logic op while any blending is enabled. Every with* method
 * builds a new instance through that constructor, so the checks run again on each change. Shared
 * presets cover opaque, translucent, additive, fullscreen and weighted OIT drawing.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record PipelineState(Depth depth, Cull cull, BlendState blend, BlendColor blendColor,
                            List<AttachmentBlend> attachmentBlends, Stencil stencil, Polygon polygon,
                            ColorMask colorMask, boolean framebufferSrgb, LogicOp logicOp) {
    /**
     * Comparison shared by the depth test and the stencil faces.
     */
    public enum Compare {
        NEVER,
        LESS,
        EQUAL,
        LEQUAL,
        GREATER,
        NOTEQUAL,
        GEQUAL,
        ALWAYS
    }

    public enum CullMode {
        NONE,
        FRONT,
        BACK,
        FRONT_AND_BACK
    }

    public enum FrontFace {
        CCW,
        CW
    }

    public enum Equation {
        ADD,
        SUBTRACT,
        REVERSE_SUBTRACT,
        MIN,
        MAX
    }

    public enum Factor {
        ZERO,
        ONE,
        SRC_COLOR,
        ONE_MINUS_SRC_COLOR,
        DST_COLOR,
        ONE_MINUS_DST_COLOR,
        SRC_ALPHA,
        ONE_MINUS_SRC_ALPHA,
        DST_ALPHA,
        ONE_MINUS_DST_ALPHA,
        CONSTANT_COLOR,
        ONE_MINUS_CONSTANT_COLOR,
        CONSTANT_ALPHA,
        ONE_MINUS_CONSTANT_ALPHA,
        SRC_ALPHA_SATURATE
    }

    public enum StencilOp {
        KEEP,
        ZERO,
        REPLACE,
        INCR,
        INCR_WRAP,
        DECR,
        DECR_WRAP,
        INVERT
    }

    public enum PolygonMode {
        FILL,
        LINE,
        POINT
    }

    /** Color logic operations; cannot be combined with enabled blending. */
    public enum LogicOp {
        /**
         * Only NONE may be combined with enabled blending; any other value is rejected by the
         * outer constructor if blending is on.
         */
        NONE,
        CLEAR,
        SET,
        COPY,
        COPY_INVERTED,
        NOOP,
        INVERT,
        AND,
        NAND,
        OR,
        NOR,
        XOR,
        EQUIV,
        AND_REVERSE,
        AND_INVERTED,
        OR_REVERSE,
        OR_INVERTED
    }

    /**
     * The bias values are used together with the polygonOffset flag; the constructor only requires
     * them to be finite, so NaN or infinity throws while negative values pass.
     */
    public record Depth(boolean test, boolean write, Compare function, boolean clamp, boolean polygonOffset,
                        float offsetFactor, float offsetUnits) {
        public Depth {
            Objects.requireNonNull(function);
            if (!Float.isFinite(offsetFactor) || !Float.isFinite(offsetUnits)) {
                throw new IllegalArgumentException("Depth bias");
            }
        }
        /**
         * OPAQUE tests and writes depth, READ_ONLY tests without writing, and OFF does neither and
         * compares with ALWAYS.
         */
        public static final Depth OPAQUE = new Depth(true, true, Compare.LEQUAL, false, false, 0, 0);
        public static final Depth READ_ONLY = new Depth(true, false, Compare.LEQUAL, false, false, 0, 0);
        public static final Depth OFF = new Depth(false, false, Compare.ALWAYS, false, false, 0, 0);

        /**
         * Always switches polygonOffset on; to turn it off, construct a Depth directly.
         */
        public Depth withBias(float factor, float units) {
            return new Depth(test, write, function, clamp, true, factor, units);
        }

        public Depth withClamp(boolean value) {
            return new Depth(test, write, function, value, polygonOffset, offsetFactor, offsetUnits);
        }
    }

    public record Cull(CullMode mode, FrontFace frontFace) {
        public Cull {
            Objects.requireNonNull(mode);
            Objects.requireNonNull(frontFace);
        }

        /**
         * Both presets treat counter-clockwise winding as the front face.
         */
        public static final Cull BACK = new Cull(CullMode.BACK, FrontFace.CCW);
        public static final Cull NONE = new Cull(CullMode.NONE, FrontFace.CCW);
    }

    public record BlendState(boolean enabled, Equation rgbEquation, Equation alphaEquation, Factor srcRgb,
                             Factor dstRgb, Factor srcAlpha, Factor dstAlpha) {
        /**
         * The factors must be non-null even when enabled is false, which is why OPAQUE still
         * spells out ONE and ZERO.
         */
        public BlendState {
            Objects.requireNonNull(rgbEquation);
            Objects.requireNonNull(alphaEquation);
            Objects.requireNonNull(srcRgb);
            Objects.requireNonNull(dstRgb);
            Objects.requireNonNull(srcAlpha);
            Objects.requireNonNull(dstAlpha);
        }
        public static final BlendState OPAQUE =
                new BlendState(false, Equation.ADD, Equation.ADD, Factor.ONE, Factor.ZERO, Factor.ONE, Factor.ZERO);
        /**
         * With ADD, the result is src·1 + dst·(1−srcAlpha): a source of 0.5 with alpha 0.5 over a
         * destination of 1.0 gives 0.5 + 0.5 = 1.0, assuming the colour is already multiplied by
         * alpha.
         */
        public static final BlendState PREMULTIPLIED = new BlendState(
                true,
                Equation.ADD,
                Equation.ADD,
                Factor.ONE,
                Factor.ONE_MINUS_SRC_ALPHA,
                Factor.ONE,
                Factor.ONE_MINUS_SRC_ALPHA);
        public static final BlendState ADDITIVE =
                new BlendState(true, Equation.ADD, Equation.ADD, Factor.ONE, Factor.ONE, Factor.ONE, Factor.ONE);
        /**
         * The colour becomes src·dst + dst·0 = src·dst, so 0.5 over 0.8 gives 0.4; alpha uses the
         * premultiplied over rule.
         */
        public static final BlendState MULTIPLY = new BlendState(
                true,
                Equation.ADD,
                Equation.ADD,
                Factor.DST_COLOR,
                Factor.ZERO,
                Factor.ONE,
                Factor.ONE_MINUS_SRC_ALPHA);
        /**
         * The colour becomes src + dst·(1−src), so 0.5 over 0.5 gives 0.75 and the result never
         * falls below either input in 0..1.
         */
        public static final BlendState SCREEN = new BlendState(
                true,
                Equation.ADD,
                Equation.ADD,
                Factor.ONE,
                Factor.ONE_MINUS_SRC_COLOR,
                Factor.ONE,
                Factor.ONE_MINUS_SRC_ALPHA);

        /** Minimum blend; factors are not used by the MIN equation. */
        public static BlendState min() {
            return new BlendState(true, Equation.MIN, Equation.MIN, Factor.ONE, Factor.ONE, Factor.ONE, Factor.ONE);
        }

        /** Maximum blend; factors are not used by the MAX equation. */
        public static BlendState max() {
            return new BlendState(true, Equation.MAX, Equation.MAX, Factor.ONE, Factor.ONE, Factor.ONE, Factor.ONE);
        }
    }

    public record BlendColor(float red, float green, float blue, float alpha) {
        public BlendColor {
            // Only finiteness is checked, so components outside 0..1 are accepted.
            if (!Float.isFinite(red) || !Float.isFinite(green) || !Float.isFinite(blue) || !Float.isFinite(alpha)) {
                throw new IllegalArgumentException("Blend color");
            }
        }

        public static final BlendColor ZERO = new BlendColor(0, 0, 0, 0);
    }

    /** Per-color-attachment blend state. */
    public record AttachmentBlend(int attachment, BlendState state) {
        public AttachmentBlend {
            // Valid indices are 0 to 7 inclusive, eight attachments in total; 8 or −1 throws.
            if (attachment < 0 || attachment > 7) {
                throw new IllegalArgumentException("Blend attachment 0..7");
            }
            Objects.requireNonNull(state);
        }
    }

    /**
     * stencilFail applies when the stencil test fails, depthFail when the stencil test passes but
     * depth fails, and pass when both pass; the reference and the masks are not range-checked.
     */
    public record StencilFace(Compare function, int reference, int readMask, int writeMask, StencilOp stencilFail,
                              StencilOp depthFail, StencilOp pass) {
        public StencilFace {
            Objects.requireNonNull(function);
            Objects.requireNonNull(stencilFail);
            Objects.requireNonNull(depthFail);
            Objects.requireNonNull(pass);
        }

        public static final StencilFace KEEP = new StencilFace(
                Compare.ALWAYS, 0, 0xff, 0xff, StencilOp.KEEP, StencilOp.KEEP, StencilOp.KEEP);

        /**
         * Always passes and replaces the stored value with reference wherever the fragment also
         * passes depth, with both masks at 0xff.
         */
        public static StencilFace write(int reference) {
            return new StencilFace(
                    Compare.ALWAYS,
                    reference,
                    0xff,
                    0xff,
                    StencilOp.KEEP,
                    StencilOp.KEEP,
                    StencilOp.REPLACE);
        }

        /**
         * Passes only where the stored value equals reference under mask 0xff, and write mask 0
         * leaves the stencil buffer unchanged.
         */
        public static StencilFace testEqual(int reference) {
            return new StencilFace(
                    Compare.EQUAL, reference, 0xff, 0, StencilOp.KEEP, StencilOp.KEEP, StencilOp.KEEP);
        }
    }

    public record Stencil(boolean enabled, StencilFace front, StencilFace back) {
        public Stencil {
            Objects.requireNonNull(front);
            Objects.requireNonNull(back);
        }

        public static final Stencil OFF = new Stencil(false, StencilFace.KEEP, StencilFace.KEEP);

        public static Stencil both(StencilFace face) {
            // Uses one face for both windings and turns stencil on.
            return new Stencil(true, face, face);
        }
    }

    public record Polygon(PolygonMode front, PolygonMode back, float lineWidth, float pointSize) {
        public Polygon {
            Objects.requireNonNull(front);
            Objects.requireNonNull(back);
            // Both sizes must be finite and strictly positive, so 0 is rejected like NaN.
            if (!Float.isFinite(lineWidth) || !Float.isFinite(pointSize) || lineWidth <= 0f || pointSize <= 0f) {
                throw new IllegalArgumentException("Line/point size");
            }
            // The back field therefore always equals front, which is why wire and points set both
            // to the same mode.
            if (front != back) {
                throw new IllegalArgumentException("OpenGL core supports one polygon mode for FRONT_AND_BACK");
            }
        }

        public static final Polygon FILL = new Polygon(PolygonMode.FILL, PolygonMode.FILL, 1f, 1f);

        public static Polygon wire(float width) {
            // Only the line width varies; the point size stays at 1.
            return new Polygon(PolygonMode.LINE, PolygonMode.LINE, width, 1f);
        }

        public static Polygon points(float size) {
            return new Polygon(PolygonMode.POINT, PolygonMode.POINT, 1f, size);
        }
    }

    /**
     * RGB leaves destination alpha unwritten, and NONE writes no colour at all.
     */
    public record ColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        public static final ColorMask ALL = new ColorMask(true, true, true, true);
        public static final ColorMask NONE = new ColorMask(false, false, false, false);
        public static final ColorMask RGB = new ColorMask(true, true, true, false);
    }

    public PipelineState {
        Objects.requireNonNull(depth);
        Objects.requireNonNull(cull);
        Objects.requireNonNull(blend);
        Objects.requireNonNull(blendColor);
        // Makes the stored list immutable; List.copyOf throws on a null list or a null element.
        attachmentBlends = List.copyOf(attachmentBlends);
        Objects.requireNonNull(stencil);
        Objects.requireNonNull(polygon);
        Objects.requireNonNull(colorMask);
        Objects.requireNonNull(logicOp);
        // Two entries for the same attachment, for example two for attachment 1, throw here.
        Set<Integer> seen = new HashSet<>();
        for (AttachmentBlend a : attachmentBlends) {
            if (!seen.add(a.attachment())) {
                throw new IllegalArgumentException("Duplicate per-attachment blend");
            }
        }
        // A global BlendState or any per-attachment state with enabled true counts; XOR with
        // BlendState.OPAQUE passes, while XOR with PREMULTIPLIED throws.
        if (logicOp != LogicOp.NONE
                && (blend.enabled() || attachmentBlends.stream().anyMatch(a -> a.state().enabled()))) {
            throw new IllegalArgumentException("Color logic operations and blending cannot be enabled together");
        }
    }

    /**
     * OPAQUE writes depth and culls back faces without blending, while TRANSLUCENT and ADDITIVE
     * read depth without writing it and cull nothing.
     */
    public static final PipelineState OPAQUE = new PipelineState(
            Depth.OPAQUE, Cull.BACK, BlendState.OPAQUE, BlendColor.ZERO, List.of(), Stencil.OFF, Polygon.FILL,
            ColorMask.ALL, false, LogicOp.NONE);
    public static final PipelineState TRANSLUCENT = new PipelineState(
            Depth.READ_ONLY, Cull.NONE, BlendState.PREMULTIPLIED, BlendColor.ZERO, List.of(), Stencil.OFF,
            Polygon.FILL, ColorMask.ALL, false, LogicOp.NONE);
    public static final PipelineState ADDITIVE = new PipelineState(
            Depth.READ_ONLY, Cull.NONE, BlendState.ADDITIVE, BlendColor.ZERO, List.of(), Stencil.OFF, Polygon.FILL,
            ColorMask.ALL, false, LogicOp.NONE);
    /**
     * Depth off, no culling and no blending; PostStack's short stage overload uses this state.
     */
    public static final PipelineState FULLSCREEN = new PipelineState(
            Depth.OFF, Cull.NONE, BlendState.OPAQUE, BlendColor.ZERO, List.of(), Stencil.OFF, Polygon.FILL,
            ColorMask.ALL, false, LogicOp.NONE);
    /** Standard weighted-blended OIT accumulate phase. */
    public static final PipelineState WEIGHTED_OIT = new PipelineState(
            Depth.READ_ONLY,
            Cull.NONE,
            BlendState.OPAQUE,
            BlendColor.ZERO,
            List.of(
                    new AttachmentBlend(
                            0,
                            new BlendState(true, Equation.ADD, Equation.ADD,
                                    Factor.ONE, Factor.ONE, Factor.ONE, Factor.ONE)),
                    new AttachmentBlend(
                            1,
                            new BlendState(true, Equation.ADD, Equation.ADD,
                                    Factor.ZERO, Factor.ONE_MINUS_SRC_COLOR,
                                    Factor.ZERO, Factor.ONE_MINUS_SRC_ALPHA))),
            Stencil.OFF,
            Polygon.FILL,
            ColorMask.ALL,
            false,
            LogicOp.NONE);

    /**
     * Like every with* method, this goes through the canonical constructor, so the result is
     * validated again and can throw.
     */
    public PipelineState withDepth(Depth value) {
        return new PipelineState(
                value, cull, blend, blendColor, attachmentBlends, stencil, polygon, colorMask,
                framebufferSrgb, logicOp);
    }

    public PipelineState withCull(Cull value) {
        return new PipelineState(
                depth, value, blend, blendColor, attachmentBlends, stencil, polygon, colorMask,
                framebufferSrgb, logicOp);
    }

    /**
     * Also replaces the per-attachment blends with an empty list, so presets such as WEIGHTED_OIT
     * lose their attachment overrides.
     */
    public PipelineState withBlend(BlendState value) {
        return new PipelineState(
                depth, cull, value, blendColor, List.of(), stencil, polygon, colorMask, framebufferSrgb,
                logicOp);
    }

    public PipelineState withBlendColor(BlendColor value) {
        return new PipelineState(
                depth, cull, blend, value, attachmentBlends, stencil, polygon, colorMask, framebufferSrgb,
                logicOp);
    }

    /**
     * Replaces all per-attachment entries; the new list is copied and checked for duplicates and
     * logic-op conflicts.
     */
    public PipelineState withAttachmentBlends(List<AttachmentBlend> value) {
        return new PipelineState(
                depth, cull, blend, blendColor, value, stencil, polygon, colorMask, framebufferSrgb,
                logicOp);
    }

    public PipelineState withStencil(Stencil value) {
        return new PipelineState(
                depth, cull, blend, blendColor, attachmentBlends, value, polygon, colorMask, framebufferSrgb,
                logicOp);
    }

    public PipelineState withPolygon(Polygon value) {
        return new PipelineState(
                depth, cull, blend, blendColor, attachmentBlends, stencil, value, colorMask, framebufferSrgb,
                logicOp);
    }

    public PipelineState withColorMask(ColorMask value) {
        return new PipelineState(
                depth, cull, blend, blendColor, attachmentBlends, stencil, polygon, value, framebufferSrgb,
                logicOp);
    }

    public PipelineState withSrgb(boolean value) {
        return new PipelineState(
                depth, cull, blend, blendColor, attachmentBlends, stencil, polygon, colorMask, value,
                logicOp);
    }

    /**
     * Setting anything but NONE throws if blending is enabled anywhere, for example
     * withLogicOp(XOR) on TRANSLUCENT.
     */
    public PipelineState withLogicOp(LogicOp value) {
        return new PipelineState(
                depth, cull, blend, blendColor, attachmentBlends, stencil, polygon, colorMask, framebufferSrgb,
                value);
    }
}
