/*
 * Collects vertices as raw bytes and indices as non-negative ints, then hands copies of both to a
 * RenderGraph.Mesh. Every vertex must be exactly stride bytes long, whether it is passed as a
 * ByteBuffer or as floats written in native byte order. triangle and quad only append indices and
 * never check them against the vertex count. build needs at least one vertex and one index.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** CPU mesh builder that validates vertex width and emits an immutable Mesh. */
public final class MeshBuilder {
    private final int stride;
    private final List<RenderGraph.Attribute> attributes;
    private final RenderGraph.Topology topology;
    private final ByteArrayOutputStream vertices = new ByteArrayOutputStream();
    private final ArrayList<Integer> indices = new ArrayList<>();

    public MeshBuilder(int stride, List<RenderGraph.Attribute> attributes, RenderGraph.Topology topology) {
        if (stride < 1) {
            throw new IllegalArgumentException("stride");
        }
        this.stride = stride;
        this.attributes = List.copyOf(attributes);
        this.topology = topology;
        // probe constructor validation up front
        new RenderGraph.Mesh(new byte[stride], stride, new int[] {0}, attributes, topology);
    }

    public int vertexCount() {
        // The division is exact because every write adds exactly stride bytes; with stride 12, 36
        // bytes gives 3 vertices.
        return vertices.size() / stride;
    }

    public MeshBuilder vertex(ByteBuffer packed) {
        if (packed.remaining() != stride) {
            throw new IllegalArgumentException("Vertex must be exactly " + stride + " bytes");
        }
        byte[] b = new byte[stride];
        // Consumes the bytes, so the caller's buffer position advances by stride.
        packed.get(b);
        vertices.writeBytes(b);
        return this;
    }

    public MeshBuilder vertex(float... values) {
        ByteBuffer b = ByteBuffer.allocate(stride).order(ByteOrder.nativeOrder());
        // The float count times four must equal stride; stride 12 takes exactly three floats, and
        // two or four throw.
        if (values.length * Float.BYTES != stride) {
            throw new IllegalArgumentException("Float vertex does not fill stride");
        }
        for (float value : values) {
            b.putFloat(value);
        }
        // flip sets position 0 and limit stride, so remaining() equals stride for the check in
        // vertex(ByteBuffer).
        return vertex(b.flip());
    }

    public MeshBuilder index(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index");
        }
        indices.add(index);
        return this;
    }

    public MeshBuilder triangle(int a, int b, int c) {
        return index(a).index(b).index(c);
    }

    public MeshBuilder quad(int a, int b, int c, int d) {
        // Splits along the a–c diagonal into a,b,c and a,c,d, which adds six indices with matching
        // winding.
        return triangle(a, b, c).triangle(a, c, d);
    }

    public RenderGraph.Mesh build() {
        if (vertexCount() == 0 || indices.isEmpty()) {
            throw new IllegalStateException("Empty mesh");
        }
        // Unboxes into a new array, so later index calls on this builder do not affect the built
        // mesh.
        int[] ix = new int[indices.size()];
        for (int i = 0; i < ix.length; i++) {
            ix[i] = indices.get(i);
        }
        return new RenderGraph.Mesh(vertices.toByteArray(), stride, ix, attributes, topology);
    }
}
