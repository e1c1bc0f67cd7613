/*
 * Builds one fixed triangle mesh of a stylised letter E. Each stroke is a chain of cubic Bézier
 * curves, and stroke() samples it into a ribbon of vertex pairs joined by quads. Two seeded random
 * fields then add small square sparks and diamond shards around the letter. build() drives one
 * MeshBuilder through every helper in a set order, so vertices and quads are appended in that
 * order and every call yields the same geometry. Each vertex carries six floats: a position, a
 * ribbon coordinate pair, and a seed plus a role number that tells the kinds of geometry apart.
 */
package com.github.prinevo.cosmicentropy.client.logo;

import com.github.prinevo.cosmicentropy.api.render.MeshBuilder;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;

import java.util.List;
import java.util.Random;

public final class ProceduralEntropyE {
    /**
     * Bytes per vertex: six 4-byte floats, matching the three two-float attributes below that
     * start at byte offsets 0, 8 and 16.
     */
    private static final int STRIDE = 24;
    /**
     * Segments per cubic, so a stroke of n curves gets n*36 segments and n*36+1 vertex pairs.
     */
    private static final int SAMPLES_PER_CURVE = 36;

    private static final List<RenderGraph.Attribute> ATTRIBUTES = List.of(
            new RenderGraph.Attribute(0, 2, RenderGraph.AttributeType.FLOAT, false, false, 0),
            new RenderGraph.Attribute(1, 2, RenderGraph.AttributeType.FLOAT, false, false, 8),
            new RenderGraph.Attribute(2, 2, RenderGraph.AttributeType.FLOAT, false, false, 16));

    /**
     * Only static helpers are used, so no instance is ever made.
     */
    private ProceduralEntropyE() {
    }

    /**
     * Role numbers passed in the vertex data are 0 for main and detail strokes, 4 for blades, 1
     * for sweeps and aura, 2 for sparks and 3 for shards.
     */
    public static RenderGraph.Mesh build() {
        MeshBuilder m = new MeshBuilder(STRIDE, ATTRIBUTES, RenderGraph.Topology.TRIANGLES);

        // E-shaped main strokes.
        stroke(m, mainSpine());
        stroke(m, topBar());
        stroke(m, middleBar());
        stroke(m, bottomBar());
        stroke(m, upperLeftSerif());
        stroke(m, lowerLeftSerif());

        // Small detail strokes.
        stroke(m, topCrown());
        stroke(m, centerHook());
        stroke(m, bottomTail());

        // Thin blade strokes along the E (role 4).
        stroke(m, spineBlade());
        stroke(m, topBlade());
        stroke(m, middleBlade());
        stroke(m, bottomBlade());

        // Inner sweeps (role 1).
        stroke(m, innerSweepA());
        stroke(m, innerSweepB());
        stroke(m, innerSweepC());
        stroke(m, innerSweepD());

        // Aura streamers around the silhouette (role 1).
        stroke(m, auraLeftUpper());
        stroke(m, auraLeftLower());
        stroke(m, auraTop());
        stroke(m, auraRight());
        stroke(m, auraBottom());
        stroke(m, crownWisp());
        stroke(m, lowerWisp());

        addSparkField(m);
        addShardField(m);
        return m.build();
    }

    private static Stroke mainSpine() {
        // Arguments to s() are the start, mid and end half-widths, then seed, role and curves.
        // Each curve starts where the previous one ends, here at (-0.30, 0.18) and (-0.31, -0.53),
        // so the ribbon stays joined.
        return s(0.092f, 0.145f, 0.078f, 0.13f, 0.0f,
                c(-0.30f, 0.80f, -0.44f, 0.64f, -0.41f, 0.38f, -0.30f, 0.18f),
                c(-0.30f, 0.18f, -0.24f, -0.02f, -0.39f, -0.30f, -0.31f, -0.53f),
                c(-0.31f, -0.53f, -0.27f, -0.70f, -0.18f, -0.78f, -0.07f, -0.81f));
    }

    private static Stroke topBar() {
        return s(0.072f, 0.108f, 0.001f, 0.31f, 0.0f,
                c(-0.35f, 0.73f, -0.04f, 0.88f, 0.38f, 0.89f, 0.69f, 0.75f),
                c(0.69f, 0.75f, 0.82f, 0.69f, 0.77f, 0.51f, 0.62f, 0.41f));
    }

    private static Stroke middleBar() {
        return s(0.062f, 0.092f, 0.001f, 0.47f, 0.0f,
                c(-0.30f, 0.09f, -0.05f, 0.19f, 0.30f, 0.18f, 0.45f, 0.08f),
                c(0.45f, 0.08f, 0.54f, 0.01f, 0.49f, -0.13f, 0.35f, -0.18f));
    }

    private static Stroke bottomBar() {
        return s(0.072f, 0.112f, 0.001f, 0.68f, 0.0f,
                c(-0.23f, -0.67f, 0.04f, -0.82f, 0.45f, -0.83f, 0.71f, -0.70f),
                c(0.71f, -0.70f, 0.83f, -0.64f, 0.82f, -0.47f, 0.68f, -0.38f));
    }

    private static Stroke upperLeftSerif() {
        // Start and end half-widths near zero taper this single-curve stroke to points at both
        // ends.
        return s(0.002f, 0.050f, 0.001f, 0.91f, 0.0f,
                c(-0.31f, 0.77f, -0.58f, 0.93f, -0.75f, 0.82f, -0.70f, 0.59f));
    }

    private static Stroke lowerLeftSerif() {
        return s(0.002f, 0.048f, 0.001f, 1.11f, 0.0f,
                c(-0.20f, -0.74f, -0.51f, -0.91f, -0.72f, -0.78f, -0.68f, -0.56f));
    }

    private static Stroke topCrown() {
        return s(0.001f, 0.028f, 0.001f, 1.37f, 0.0f,
                c(-0.67f, 0.62f, -0.78f, 0.78f, -0.72f, 0.95f, -0.58f, 1.00f));
    }

    private static Stroke centerHook() {
        return s(0.032f, 0.050f, 0.001f, 1.63f, 0.0f,
                c(-0.17f, 0.04f, 0.04f, -0.05f, 0.21f, -0.06f, 0.27f, 0.03f),
                c(0.27f, 0.03f, 0.32f, 0.11f, 0.28f, 0.20f, 0.21f, 0.23f));
    }

    private static Stroke bottomTail() {
        return s(0.022f, 0.045f, 0.001f, 1.86f, 0.0f,
                c(-0.07f, -0.78f, 0.03f, -0.95f, 0.19f, -1.00f, 0.29f, -0.90f));
    }

    private static Stroke spineBlade() {
        // Blades run close beside the spine and bars with half-widths of about a tenth of theirs,
        // and their seeds start at 7.10, above those of all other strokes.
        return s(0.008f, 0.012f, 0.006f, 7.10f, 4.0f,
                c(-0.285f, 0.77f, -0.36f, 0.53f, -0.28f, 0.20f, -0.29f, -0.02f),
                c(-0.29f, -0.02f, -0.29f, -0.28f, -0.28f, -0.59f, -0.10f, -0.77f));
    }

    private static Stroke topBlade() {
        return s(0.004f, 0.010f, 0.001f, 7.42f, 4.0f,
                c(-0.35f, 0.755f, -0.02f, 0.85f, 0.40f, 0.84f, 0.69f, 0.73f));
    }

    private static Stroke middleBlade() {
        return s(0.004f, 0.009f, 0.001f, 7.77f, 4.0f,
                c(-0.28f, 0.105f, -0.03f, 0.16f, 0.27f, 0.15f, 0.44f, 0.07f));
    }

    private static Stroke bottomBlade() {
        return s(0.004f, 0.010f, 0.001f, 8.03f, 4.0f,
                c(-0.22f, -0.68f, 0.05f, -0.78f, 0.46f, -0.79f, 0.71f, -0.69f));
    }

    private static Stroke innerSweepA() {
        // Sweeps and aura streamers are thin role-1 strokes with seeds between 2.07 and 6.94.
        return s(0.010f, 0.034f, 0.004f, 2.07f, 1.0f,
                c(-0.52f, 0.50f, -0.15f, 0.65f, 0.10f, 0.43f, -0.08f, 0.24f),
                c(-0.08f, 0.24f, -0.29f, 0.05f, -0.23f, -0.15f, -0.04f, -0.24f));
    }

    private static Stroke innerSweepB() {
        return s(0.008f, 0.028f, 0.003f, 2.43f, 1.0f,
                c(-0.48f, 0.13f, -0.13f, 0.29f, 0.04f, 0.03f, -0.10f, -0.17f),
                c(-0.10f, -0.17f, -0.26f, -0.38f, -0.17f, -0.55f, 0.02f, -0.62f));
    }

    private static Stroke innerSweepC() {
        return s(0.007f, 0.026f, 0.002f, 2.89f, 1.0f,
                c(-0.35f, -0.53f, -0.06f, -0.42f, 0.14f, -0.56f, 0.17f, -0.74f));
    }

    private static Stroke innerSweepD() {
        return s(0.004f, 0.018f, 0.002f, 3.21f, 1.0f,
                c(-0.45f, 0.63f, -0.18f, 0.45f, 0.12f, 0.54f, 0.34f, 0.67f));
    }

    private static Stroke auraLeftUpper() {
        return s(0.002f, 0.019f, 0.001f, 4.02f, 1.0f,
                c(-0.64f, 0.70f, -0.89f, 0.52f, -0.85f, 0.21f, -0.57f, 0.18f),
                c(-0.57f, 0.18f, -0.39f, 0.14f, -0.46f, -0.03f, -0.66f, -0.09f));
    }

    private static Stroke auraLeftLower() {
        return s(0.002f, 0.018f, 0.001f, 4.51f, 1.0f,
                c(-0.59f, 0.02f, -0.85f, -0.10f, -0.83f, -0.44f, -0.59f, -0.49f),
                c(-0.59f, -0.49f, -0.39f, -0.54f, -0.48f, -0.70f, -0.64f, -0.74f));
    }

    private static Stroke auraTop() {
        return s(0.002f, 0.016f, 0.001f, 5.13f, 1.0f,
                c(-0.45f, 0.85f, -0.10f, 1.03f, 0.35f, 1.01f, 0.59f, 0.85f));
    }

    private static Stroke auraRight() {
        return s(0.002f, 0.017f, 0.001f, 5.77f, 1.0f,
                c(0.55f, 0.74f, 0.84f, 0.65f, 0.86f, 0.35f, 0.68f, 0.25f));
    }

    private static Stroke auraBottom() {
        return s(0.002f, 0.021f, 0.001f, 6.29f, 1.0f,
                c(-0.11f, -0.80f, 0.07f, -1.04f, 0.44f, -1.03f, 0.51f, -0.84f));
    }

    private static Stroke crownWisp() {
        return s(0.001f, 0.013f, 0.001f, 6.63f, 1.0f,
                c(-0.12f, 0.91f, 0.03f, 1.07f, 0.20f, 1.08f, 0.31f, 0.98f));
    }

    private static Stroke lowerWisp() {
        return s(0.001f, 0.012f, 0.001f, 6.94f, 1.0f,
                c(0.08f, -0.88f, 0.18f, -1.08f, 0.35f, -1.10f, 0.42f, -0.98f));
    }

    private static void stroke(MeshBuilder m, Stroke stroke) {
        Cubic[] curves = stroke.curves;
        int total = curves.length * SAMPLES_PER_CURVE;
        int prevLeft = -1;
        int prevRight = -1;

        // The inclusive bound adds one last sample so the ribbon reaches the final curve's end
        // point.
        for (int step = 0; step <= total; step++) {
            // At step == total, step / 36 equals curves.length, so the clamp keeps the index on
            // the last curve. At each multiple of 36 the sample jumps to t = 0 of the next curve,
            // which is the same point as the previous curve's end.
            int curveIndex = Math.min(curves.length - 1, step / SAMPLES_PER_CURVE);
            // Local t inside the current curve; it is forced to 1 on the last step, where the
            // modulo would give 0.
            float inner = step == total ? 1.0f : (step % SAMPLES_PER_CURVE) / (float) SAMPLES_PER_CURVE;
            // arc runs 0 to 1 over the whole stroke, not per curve; for example, with two curves
            // step 36 gives arc 0.5.
            float arc = step / (float) total;
            Cubic cubic = curves[curveIndex];
            P2 p = eval(cubic, inner);
            P2 d = derivative(cubic, inner);
            float len = (float) Math.sqrt(d.x * d.x + d.y * d.y);
            // A zero-length tangent, as when control points coincide at an end, would divide by
            // zero; the fallback (1, 0) gives an upward normal.
            if (len < 1.0e-5f) {
                d = new P2(1.0f, 0.0f);
                len = 1.0f;
            }
            // Unit normal is the tangent turned 90 degrees counter-clockwise.
            float nx = -d.y / len;
            float ny = d.x / len;
            // This is a half-width, so the ribbon spans twice this value across.
            float width = width(stroke, arc);

            // Each index is read before its vertex is added. The left edge gets side -1 and the
            // right edge +1, with arc as the other ribbon coordinate.
            int left = m.vertexCount();
            m.vertex(p.x + nx * width, p.y + ny * width, arc, -1.0f, stroke.seed, stroke.role);
            int right = m.vertexCount();
            m.vertex(p.x - nx * width, p.y - ny * width, arc, 1.0f, stroke.seed, stroke.role);
            // The first sample has no earlier pair; each later one closes one quad with the pair
            // before it, so a two-curve stroke gives 73 pairs and 72 quads.
            if (prevLeft >= 0) {
                m.quad(prevLeft, prevRight, right, left);
            }
            prevLeft = left;
            prevRight = right;
        }
    }

    private static void addSparkField(MeshBuilder m) {
        // A fixed seed makes the spark layout identical on every build.
        Random r = new Random(55322762989L);
        // Rejected points undo the increment with i--, so exactly 260 sparks are accepted.
        for (int i = 0; i < 260; i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            // Radius spans 0.24 to 1.06; an exponent below 1 pushes samples outward, so u = 0.25
            // maps to 0.24 + 0.46 * 0.82 ≈ 0.62.
            double radial = 0.24 + Math.pow(r.nextDouble(), 0.56) * 0.82;
            float x = (float) (Math.cos(angle) * radial * 0.84 - 0.01);
            float y = (float) (Math.sin(angle) * radial * 0.96);
            // Jitter of up to ±0.075 on each axis breaks up the elliptical ring.
            x += (r.nextFloat() - 0.5f) * 0.15f;
            y += (r.nextFloat() - 0.5f) * 0.15f;
            // Points outside the box |x| ≤ 0.96, |y| ≤ 1.06 are redrawn and not clipped.
            if (Math.abs(x) > 0.96f || Math.abs(y) > 1.06f) {
                i--;
                continue;
            }
            // The product of two uniforms skews sizes toward the small end of 0.0025 to 0.014.
            float size = 0.0025f + r.nextFloat() * r.nextFloat() * 0.0115f;
            // Spark seeds fall in 10 to 100, apart from shard seeds in 110 to 230.
            float seed = 10.0f + r.nextFloat() * 90.0f;
            addStar(m, x, y, size, seed);
        }
    }

    private static void addShardField(MeshBuilder m) {
        // The fixed seed gives the same 46 shards each build; rejected positions are retried
        // through i--.
        Random r = new Random(826145529581L);
        for (int i = 0; i < 46; i++) {
            float angle = (float) (r.nextDouble() * Math.PI * 2.0);
            // Shards sit in a ring of radius 0.48 to 0.96, scaled to an ellipse below.
            float radial = 0.48f + r.nextFloat() * 0.48f;
            float x = (float) Math.cos(angle) * radial * 0.83f - 0.02f;
            float y = (float) Math.sin(angle) * radial * 0.96f;
            if (Math.abs(x) > 0.92f || Math.abs(y) > 1.02f) {
                i--;
                continue;
            }
            // Length is 0.012 to 0.057, and thickness is 12 to 28 percent of it.
            float length = 0.012f + r.nextFloat() * 0.045f;
            float thick = length * (0.12f + r.nextFloat() * 0.16f);
            // Orientation follows the radial angle, turned up to ±0.7 radians.
            float rot = angle + (r.nextFloat() - 0.5f) * 1.4f;
            float seed = 110.0f + r.nextFloat() * 120.0f;
            addShard(m, x, y, length, thick, rot, seed);
        }
    }

    private static void addStar(MeshBuilder m, float x, float y, float size, float seed) {
        // Square of half-size size, corners counter-clockwise from bottom-left with local
        // coordinates of ±1, tagged role 2.
        int a = m.vertexCount();
        m.vertex(x - size, y - size, -1.0f, -1.0f, seed, 2.0f);
        int b = m.vertexCount();
        m.vertex(x + size, y - size, 1.0f, -1.0f, seed, 2.0f);
        int c = m.vertexCount();
        m.vertex(x + size, y + size, 1.0f, 1.0f, seed, 2.0f);
        int d = m.vertexCount();
        m.vertex(x - size, y + size, -1.0f, 1.0f, seed, 2.0f);
        m.quad(a, b, c, d);
    }

    private static void addShard(MeshBuilder m, float x, float y, float length, float width,
                                 float angle, float seed) {
        // Diamond with tips at ±length along the direction and ±width along its normal; the local
        // coordinates (-1,0), (0,1), (1,0), (0,-1) mark the four tips, tagged role 3.
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        float nx = -dy;
        float ny = dx;

        int a = m.vertexCount();
        m.vertex(x - dx * length, y - dy * length, -1.0f, 0.0f, seed, 3.0f);
        int b = m.vertexCount();
        m.vertex(x + nx * width, y + ny * width, 0.0f, 1.0f, seed, 3.0f);
        int c = m.vertexCount();
        m.vertex(x + dx * length, y + dy * length, 1.0f, 0.0f, seed, 3.0f);
        int d = m.vertexCount();
        m.vertex(x - nx * width, y - ny * width, 0.0f, -1.0f, seed, 3.0f);
        m.quad(a, b, c, d);
    }

    private static float width(Stroke stroke, float arc) {
        // Smoothstep from start to mid over the first half of arc, then from mid to end; for
        // mainSpine at arc 0.25, smooth(0.5) = 0.5 gives 0.092 + 0.053 * 0.5 = 0.1185.
        if (arc < 0.5f) {
            return mix(stroke.startWidth, stroke.midWidth, smooth(arc * 2.0f));
        }
        return mix(stroke.midWidth, stroke.endWidth, smooth((arc - 0.5f) * 2.0f));
    }

    private static P2 eval(Cubic c, float t) {
        // Bernstein weights of a cubic; at t = 0.5 they are 1/8, 3/8, 3/8, 1/8.
        float mt = 1.0f - t;
        float a = mt * mt * mt;
        float b = 3.0f * mt * mt * t;
        float d = 3.0f * mt * t * t;
        float e = t * t * t;
        return new P2(
                c.p0.x * a + c.p1.x * b + c.p2.x * d + c.p3.x * e,
                c.p0.y * a + c.p1.y * b + c.p2.y * d + c.p3.y * e);
    }

    /**
     * The tangent is a quadratic blend of the three control-point differences; only its direction
     * is used, after stroke() normalises it.
     */
    private static P2 derivative(Cubic c, float t) {
        float mt = 1.0f - t;
        return new P2(
                3.0f * mt * mt * (c.p1.x - c.p0.x) + 6.0f * mt * t * (c.p2.x - c.p1.x) + 3.0f * t * t * (c.p3.x - c.p2.x),
                3.0f * mt * mt * (c.p1.y - c.p0.y) + 6.0f * mt * t * (c.p2.y - c.p1.y) + 3.0f * t * t * (c.p3.y - c.p2.y));
    }

    private static Cubic c(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        return new Cubic(new P2(x0, y0), new P2(x1, y1), new P2(x2, y2), new P2(x3, y3));
    }

    private static Stroke s(float startWidth, float midWidth, float endWidth, float seed, float role, Cubic... curves) {
        return new Stroke(curves, startWidth, midWidth, endWidth, seed, role);
    }

    private static float smooth(float t) {
        // Clamping keeps the input in 0..1. Then 3t² - 2t³ has zero slope at both ends, so for
        // example smooth(0.25) = 0.15625.
        t = Math.max(0.0f, Math.min(1.0f, t));
        return t * t * (3.0f - 2.0f * t);
    }

    private static float mix(float a, float b, float t) {
        // Linear blend: t = 0 gives a and t = 1 gives b.
        return a + (b - a) * t;
    }

    private record P2(float x, float y) {
    }

    private record Cubic(P2 p0, P2 p1, P2 p2, P2 p3) {
    }

    /**
     * Holds the varargs array from s() as given, with three half-widths sampled at arc 0, 0.5 and
     * 1.
     */
    private record Stroke(Cubic[] curves, float startWidth, float midWidth, float endWidth, float seed, float role) {
    }
}
