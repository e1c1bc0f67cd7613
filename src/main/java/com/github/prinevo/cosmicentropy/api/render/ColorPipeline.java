/*
 * Adds one fullscreen color grading pass to a render graph. Its records validate their values on
 * construction. At draw time the pass binds the grade values as uniforms, then the channel mixer,
 * then either the palette or a zero palette count. The short attach overload supplies the identity
 * mixer.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Fullscreen color grading pass with an optional palette mapping. */
public final class ColorPipeline {
    public record Stop(float at, float r, float g, float b) {
        public Stop {
            // The position must lie in [0, 1] and all components must be finite; color values have
            // no range limit.
            if (!finite(at, r, g, b) || at < 0f || at > 1f) {
                throw new IllegalArgumentException("Palette stop");
            }
        }
    }

    /**
     * Stops are copied and must number from 2 to 8, in non-decreasing order; equal positions are
     * allowed. amount must lie in [0, 1].
     */
    public record Palette(List<Stop> stops, float amount) {
        public Palette {
            stops = List.copyOf(stops);
            if (stops.size() < 2 || stops.size() > 8 || !finite(amount) || amount < 0f || amount > 1f) {
                throw new IllegalArgumentException("Palette");
            }
            // Starting at -1 lets a first stop at 0 pass the order check.
            float last = -1f;
            for (Stop s : stops) {
                if (s.at < last) throw new IllegalArgumentException("Palette stops must be sorted");
                last = s.at;
            }
        }

        /**
         * Fills fixed arrays of 8 slots by repeating the last stop. With 3 stops, slots 3 to 7 all
         * copy the third. uPaletteCount still reports the real count, 3. Alpha is always 1.
         */
        void bind(RenderContext c) {
            float[] at = new float[8], rgba = new float[32];
            Stop tail = stops.get(stops.size() - 1);
            for (int i = 0; i < 8; i++) {
                Stop s = i < stops.size() ? stops.get(i) : tail;
                at[i] = s.at;
                rgba[i * 4] = s.r;
                rgba[i * 4 + 1] = s.g;
                rgba[i * 4 + 2] = s.b;
                rgba[i * 4 + 3] = 1f;
            }
            c.uniform("uPaletteCount", stops.size());
            c.uniform("uPaletteAt[0]", at);
            c.uniformVec4Array("uPaletteColor[0]", rgba);
            c.uniform("uPaletteAmount", amount);
        }
    }

    /** RGB mixer. Each row is r/g/b weights plus an offset. */
    public record ChannelTransform(
            float r0, float r1, float r2, float ro,
            float g0, float g1, float g2, float go,
            float b0, float b1, float b2, float bo
    ) {
        /**
         * Only finiteness is checked, so negative weights and offsets are accepted.
         */
        public ChannelTransform {
            if (!finite(r0, r1, r2, ro, g0, g1, g2, go, b0, b1, b2, bo)) {
                throw new IllegalArgumentException("Channel transform");
            }
        }

        /**
         * Weights of 1 on the diagonal and offsets of 0 pass each channel through unchanged.
         */
        public static ChannelTransform identity() {
            return new ChannelTransform(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        }

        void bind(RenderContext c) {
            c.uniform("uChannel0", r0, r1, r2, ro);
            c.uniform("uChannel1", g0, g1, g2, go);
            c.uniform("uChannel2", b0, b1, b2, bo);
        }
    }

    public record Grade(
            float exposure, float contrast, float saturation, float gamma,
            float temperature, float tint, float posterize, float highlightRollOff,
            float luminanceBands, float chromaBands, float hueShift
    ) {
        /**
         * contrast, saturation and the band counts must be at least 0, gamma above 0, posterize
         * and the band counts at most 64, highlightRollOff in [0, 1], and |hueShift| at most about
         * 2π (6.2832).
         */
        public Grade {
            if (!finite(exposure, contrast, saturation, gamma, temperature, tint,
                    posterize, highlightRollOff, luminanceBands, chromaBands, hueShift)
                    || contrast < 0f || saturation < 0f || gamma <= 0f
                    || posterize < 0f || posterize > 64f || highlightRollOff < 0f
                    || highlightRollOff > 1f || luminanceBands < 0f || luminanceBands > 64f
                    || chromaBands < 0f || chromaBands > 64f || Math.abs(hueShift) > 6.2832f) {
                throw new IllegalArgumentException("Color grade");
            }
        }

        /** Shorter form: no band quantization and no hue rotation. */
        public Grade(float exposure, float contrast, float saturation, float gamma,
                     float temperature, float tint, float posterize,
                     float highlightRollOff) {
            this(exposure, contrast, saturation, gamma, temperature, tint,
                    posterize, highlightRollOff, 0f, 0f, 0f);
        }

        /**
         * Gives exposure 0, contrast, saturation and gamma 1, no temperature, tint or posterize,
         * and a highlight roll-off of 0.35.
         */
        public static Grade neutral() {
            return new Grade(0f, 1f, 1f, 1f, 0f, 0f, 0f, .35f, 0f, 0f, 0f);
        }
    }

    public static void attach(
            RenderGraph.Builder g,
            String prefix,
            String input,
            String destination,
            Palette palette,
            Grade grade
    ) {
        // Applies the identity mixer, which leaves the channels unchanged.
        attach(g, prefix, input, destination, palette, grade, ChannelTransform.identity());
    }

    public static void attach(
            RenderGraph.Builder g,
            String prefix,
            String input,
            String destination,
            Palette palette,
            Grade grade,
            ChannelTransform transform
    ) {
        RenderGraph.id(prefix);
        RenderGraph.id(input);
        RenderGraph.id(destination);
        Objects.requireNonNull(grade);
        Objects.requireNonNull(transform);
        String program = prefix + "/program", pass = prefix + "/grade";
        g.program(program, RenderGraph.Program.raster(
                "cosmicentropy:shaders/api/fullscreen.vert",
                "cosmicentropy:shaders/api/color_grade.frag"));
        // Equal names would also make Map.of below reject the duplicate key; this check throws
        // first with its own message.
        if (input.equals(destination)) throw new IllegalArgumentException("Color pipeline output aliases input");
        g.pass(pass, Map.of(input, RenderGraph.Access.READ, destination, RenderGraph.Access.WRITE), c -> {
            c.target(destination);
            c.state(PipelineState.FULLSCREEN);
            c.program(program);
            c.texture(input, 0, 0, "uInput");
            c.uniform("uExposure", grade.exposure);
            c.uniform("uContrast", grade.contrast);
            c.uniform("uSaturation", grade.saturation);
            c.uniform("uGamma", grade.gamma);
            c.uniform("uTemperature", grade.temperature);
            c.uniform("uTint", grade.tint);
            c.uniform("uPosterize", grade.posterize);
            c.uniform("uHighlightRollOff", grade.highlightRollOff);
            c.uniform("uLuminanceBands", grade.luminanceBands);
            c.uniform("uChromaBands", grade.chromaBands);
            c.uniform("uHueShift", grade.hueShift);
            transform.bind(c);
            // palette is not null-checked. A null palette sends count 0 and amount 0, so no
            // palette mapping is set up.
            if (palette != null) palette.bind(c);
            else {
                c.uniform("uPaletteCount", 0);
                c.uniform("uPaletteAmount", 0);
            }
            c.fullscreen();
        });
    }

    private static boolean finite(float... v) {
        for (float f : v) if (!Float.isFinite(f)) return false;
        return true;
    }

    private ColorPipeline() {
    }
}
