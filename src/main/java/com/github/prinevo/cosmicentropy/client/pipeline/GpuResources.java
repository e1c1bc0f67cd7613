/*
 * Turns RenderGraph resource specs into OpenGL objects: plain buffers, static and streamed meshes,
 * writable 2D and 3D images, and textures decoded from asset bytes. Each nested class checks its
 * spec against Capabilities, then allocates its GL names in the constructor and deletes them in
 * close(), so it must run with a current GL context. The static helpers at the end map RenderGraph
 * enums to GL constants and record vertex layouts and sampling state. Constructors leave their new
 * object bound (copy-write buffer, vertex array, or texture on unit 0).
 */
package com.github.prinevo.cosmicentropy.client.pipeline;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL32C.*;
import static org.lwjgl.stb.STBImage.*;

final class GpuResources {

    /**
     * Owns one GL buffer of exactly spec.bytes() bytes, allocated through GL_COPY_WRITE_BUFFER so
     * no vertex-array or element binding is touched.
     */
    static final class Buffer implements AutoCloseable {
        final int id;
        final int size;
        long revision;
        boolean uploaded;
        Buffer(RenderGraph.Buffer spec) {
            size = spec.bytes();
            id = glGenBuffers();
            glBindBuffer(GL_COPY_WRITE_BUFFER, id);
            glBufferData(GL_COPY_WRITE_BUFFER, size, GL_DYNAMIC_DRAW);
            // The driver-reported size must match the request; on mismatch the name is deleted
            // before throwing so nothing leaks.
            if (glGetBufferParameteri(GL_COPY_WRITE_BUFFER, GL_BUFFER_SIZE) != size) {
                glDeleteBuffers(id);
                throw new IllegalStateException("GPU buffer allocation failed");
            }
            // Zero-fill the storage in chunks of at most 64 KiB; initial(), when present,
            // then overwrites the leading bytes.
            ByteBuffer zero = BufferUtils.createByteBuffer(Math.min(size, 65536));
            for (int offset = 0; offset < size; offset += zero.capacity()) {
                zero.clear();
                // Only the last chunk is shortened: for size 150000 the offsets are 0, 65536 and
                // 131072, and the final limit is 150000 - 131072 = 18928.
                zero.limit(Math.min(zero.capacity(), size - offset));
                glBufferSubData(GL_COPY_WRITE_BUFFER, offset, zero);
            }
            byte[] initial = spec.initial();
            // An empty initial array skips the upload and leaves the buffer all zeros.
            if (initial.length > 0) glBufferSubData(GL_COPY_WRITE_BUFFER, 0, direct(initial));
        }
        @Override public void close() { glDeleteBuffers(id); }
    }

    static class Mesh implements AutoCloseable {
        final RenderGraph.Mesh spec;
        final int vao, vertices, indices, count, vertexBytes;
        Mesh(RenderGraph.Mesh spec, Capabilities caps) {
            // Validation runs before any GL name is generated, so a rejected spec allocates
            // nothing.
            this.spec = spec; validate(spec.attributes(), spec.topology(), caps);
            vao = glGenVertexArrays(); vertices = glGenBuffers(); indices = glGenBuffers();
            glBindVertexArray(vao);
            byte[] data = spec.vertices(); vertexBytes = data.length;
            glBindBuffer(GL_ARRAY_BUFFER, vertices); glBufferData(GL_ARRAY_BUFFER, direct(data), GL_STATIC_DRAW);
            // count is the number of indices, not vertices.
            int[] ix = spec.indices(); count = ix.length;
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices); glBufferData(GL_ELEMENT_ARRAY_BUFFER, ix, GL_STATIC_DRAW);
            bind(vertices);
        }
        /**
         * Points the attributes at the given buffer with this mesh's stride and layout, while
         * keeping this mesh's own index buffer; the constructor passes its own vertex buffer.
         */
        void bind(int source) { bindAttributes(vao, source, indices, spec.stride(), spec.attributes()); }
        @Override public void close() { glDeleteVertexArrays(vao); glDeleteBuffers(vertices); glDeleteBuffers(indices); }
    }

    static final class StreamMesh implements AutoCloseable {
        final RenderGraph.StreamMesh spec;
        /**
         * revision starts at Long.MIN_VALUE so the first upload with any other revision is never
         * skipped; count stays 0 until then.
         */
        final int vao, vertices, indices; int count; long revision = Long.MIN_VALUE;
        StreamMesh(RenderGraph.StreamMesh spec, Capabilities caps) {
            this.spec = spec; validate(spec.attributes(), spec.topology(), caps);
            vao = glGenVertexArrays(); vertices = glGenBuffers(); indices = glGenBuffers();
            glBindVertexArray(vao);
            // Both buffers are sized to the spec's maxima up front; later uploads only overwrite
            // from offset 0 and never reallocate.
            glBindBuffer(GL_ARRAY_BUFFER, vertices); glBufferData(GL_ARRAY_BUFFER, spec.maxVertexBytes(), GL_STREAM_DRAW);
            // Indices are 4-byte ints; multiplying as long keeps large maxIndices from overflowing
            // int.
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices); glBufferData(GL_ELEMENT_ARRAY_BUFFER, spec.maxIndices() * 4L, GL_STREAM_DRAW);
            bind();
        }
        void upload(long nextRevision, ByteBuffer v, IntBuffer ix) {
            // Re-uploading the same revision is a no-op, so callers may call this every frame.
            if (revision == nextRevision) return;
            // Data must be direct and within capacity, and the vertex bytes must be a whole number
            // of strides: with stride 12, 36 bytes pass as 3 vertices while 40 bytes throw.
            if (!v.isDirect() || !ix.isDirect() || v.remaining() > spec.maxVertexBytes()
                    || ix.remaining() > spec.maxIndices() || (v.remaining() % spec.stride()) != 0) {
                throw new IllegalArgumentException("Dynamic mesh upload capacity/layout");
            }
            int verticesCount = v.remaining() / spec.stride();
            // Absolute reads leave ix's position untouched, so remaining() below still covers
            // every index checked here.
            for (int i = ix.position(); i < ix.limit(); i++) {
                // With 3 vertices only indices 0 to 2 are accepted; one bad index rejects the
                // whole upload before any GL call.
                int n = ix.get(i); if (n < 0 || n >= verticesCount) throw new IllegalArgumentException("Dynamic mesh index outside vertex range");
            }
            glBindBuffer(GL_ARRAY_BUFFER, vertices); glBufferSubData(GL_ARRAY_BUFFER, 0, v);
            // Indices go through the copy-write target because binding GL_ELEMENT_ARRAY_BUFFER
            // would change whatever vertex array is currently bound.
            glBindBuffer(GL_COPY_WRITE_BUFFER, indices); glBufferSubData(GL_COPY_WRITE_BUFFER, 0, ix);
            count = ix.remaining(); revision = nextRevision;
        }
        void bind() { bindAttributes(vao, vertices, indices, spec.stride(), spec.attributes()); }
        @Override public void close() { glDeleteVertexArrays(vao); glDeleteBuffers(vertices); glDeleteBuffers(indices); }
    }

    static final class Image2D implements AutoCloseable {
        final int id, width, height; final RenderGraph.Format format; final RenderGraph.Sampling sampling;
        Image2D(RenderGraph.Image2D spec, Capabilities caps) {
            // Allocation itself is refused without image load/store support, even when the image
            // would only be sampled.
            if (!caps.imageLoadStore()) throw new IllegalArgumentException("Writable images require GL 4.2 image load/store");
            if (spec.width() > caps.maxTextureSize() || spec.height() > caps.maxTextureSize()) throw new IllegalArgumentException("2D image device limit");
            width = spec.width(); height = spec.height(); format = spec.format(); sampling = spec.sampling();
            id = glGenTextures();
            glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, id);
            // Null data allocates storage with undefined contents; base format and pixel type are
            // still derived so they match the internal format.
            glTexImage2D(GL_TEXTURE_2D, 0, format.gl, width, height, 0, baseFormat(format), pixelType(format), (ByteBuffer) null);
            applySampling(GL_TEXTURE_2D, sampling, format.integer());
        }
        @Override public void close() { glDeleteTextures(id); }
    }

    static final class Field3D implements AutoCloseable {
        final int id, width, height, depth; final RenderGraph.Format format; final RenderGraph.Sampling sampling;
        Field3D(RenderGraph.Field3D spec, Capabilities caps) {
            if (!caps.imageLoadStore()) throw new IllegalArgumentException("3D writable fields require GL 4.2 image load/store");
            // Each of the three dimensions is checked separately against the 3D texture limit.
            if (spec.width() > caps.max3DTextureSize() || spec.height() > caps.max3DTextureSize() || spec.depth() > caps.max3DTextureSize()) {
                throw new IllegalArgumentException("3D field device limit");
            }
            width = spec.width(); height = spec.height(); depth = spec.depth(); format = spec.format(); sampling = spec.sampling();
            id = glGenTextures();
            glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_3D, id);
            glTexImage3D(GL_TEXTURE_3D, 0, format.gl, width, height, depth, 0, baseFormat(format), pixelType(format), (ByteBuffer) null);
            applySampling(GL_TEXTURE_3D, sampling, format.integer());
        }
        @Override public void close() { glDeleteTextures(id); }
    }

    static final class Texture implements AutoCloseable {
        final int id;
        Texture(RenderGraph.Texture spec, PipelineEngine.Resources resources, Capabilities caps) throws IOException {
            ByteBuffer encoded = direct(resources.read(spec.asset()));
            try (MemoryStack s = MemoryStack.stackPush()) {
                IntBuffer w = s.mallocInt(1), h = s.mallocInt(1), channels = s.mallocInt(1);
                // The header is probed before decoding so empty, oversized or huge images are
                // rejected cheaply; the long product caps the image at 67,108,864 pixels, which is
                // 256 MiB as RGBA.
                if (!stbi_info_from_memory(encoded, w, h, channels)
                        || w.get(0) < 1 || h.get(0) < 1
                        || w.get(0) > caps.maxTextureSize() || h.get(0) > caps.maxTextureSize()
                        || (long) w.get(0) * h.get(0) > 64L * 1024 * 1024) {
                    throw new IOException("Invalid/oversized texture: " + spec.asset());
                }
                // Decoding always yields four channels; channels receives the source's channel
                // count, which the upload ignores.
                ByteBuffer pixels = stbi_load_from_memory(encoded, w, h, channels, STBI_rgb_alpha);
                if (pixels == null) throw new IOException("Cannot decode " + spec.asset() + ": " + stbi_failure_reason());
                try {
                    id = glGenTextures(); glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, id);
                    glTexImage2D(GL_TEXTURE_2D, 0, spec.srgb() ? GL_SRGB8_ALPHA8 : GL_RGBA8, w.get(0), h.get(0), 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
                    int mag = spec.filter() == RenderGraph.Filter.LINEAR ? GL_LINEAR : GL_NEAREST;
                    // With mipmaps, LINEAR picks GL_LINEAR_MIPMAP_LINEAR and NEAREST picks
                    // GL_NEAREST_MIPMAP_NEAREST; without mipmaps the min filter equals the mag
                    // filter.
                    int min = spec.mipmaps() ? (spec.filter() == RenderGraph.Filter.LINEAR ? GL_LINEAR_MIPMAP_LINEAR : GL_NEAREST_MIPMAP_NEAREST) : mag;
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, min); glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, mag);
                    int wrap = wrap(spec.wrap()); glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap); glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap);
                    // Mipmaps are built from level 0 after it is uploaded.
                    if (spec.mipmaps()) glGenerateMipmap(GL_TEXTURE_2D);
                } finally { stbi_image_free(pixels); }
            }
        }
        @Override public void close() { glDeleteTextures(id); }
    }

    private GpuResources() {}
    /**
     * flip() sets position 0 and limit to the array length, so the GL call reads exactly the
     * copied bytes.
     */
    private static ByteBuffer direct(byte[] data) { return BufferUtils.createByteBuffer(data.length).put(data).flip(); }
    static void applySampling(int target, RenderGraph.Sampling s, boolean integer) {
        // Integer formats are forced to GL_NEAREST whatever the spec asks, because integer
        // textures cannot be linearly filtered.
        int min = integer ? GL_NEAREST : s.min() == RenderGraph.Filter.LINEAR ? GL_LINEAR : GL_NEAREST;
        int mag = integer ? GL_NEAREST : s.mag() == RenderGraph.Filter.LINEAR ? GL_LINEAR : GL_NEAREST;
        glTexParameteri(target, GL_TEXTURE_MIN_FILTER, min); glTexParameteri(target, GL_TEXTURE_MAG_FILTER, mag);
        glTexParameteri(target, GL_TEXTURE_WRAP_S, wrap(s.wrapS())); glTexParameteri(target, GL_TEXTURE_WRAP_T, wrap(s.wrapT()));
        // The R wrap mode applies only to 3D targets; 2D targets ignore wrapR().
        if (target == GL_TEXTURE_3D) glTexParameteri(target, GL_TEXTURE_WRAP_R, wrap(s.wrapR()));
    }
    static int wrap(RenderGraph.Wrap w) { return switch (w) { case CLAMP -> GL_CLAMP_TO_EDGE; case REPEAT -> GL_REPEAT; case MIRROR -> GL_MIRRORED_REPEAT; case BORDER -> GL_CLAMP_TO_BORDER; }; }
    /**
     * Integer formats need an integer client format, hence GL_RED_INTEGER for R32UI; formats not
     * listed fall back to GL_RGBA.
     */
    static int baseFormat(RenderGraph.Format f) { return switch (f) { case RG16F, RG32F, RG8, RG8_SNORM -> GL_RG; case R16F, R32F, R8, R8_SNORM -> GL_RED; case R32UI -> GL_RED_INTEGER; case R11F_G11F_B10F -> GL_RGB; default -> GL_RGBA; }; }
    /**
     * Formats not listed, such as the float ones, fall back to GL_FLOAT.
     */
    static int pixelType(RenderGraph.Format f) { return switch (f) { case R32UI -> GL_UNSIGNED_INT; case RGBA8, RG8, R8 -> GL_UNSIGNED_BYTE; case RGBA8_SNORM, RG8_SNORM, R8_SNORM -> GL_BYTE; case RGBA16 -> GL_UNSIGNED_SHORT; case RGB10_A2 -> GL_UNSIGNED_INT_2_10_10_10_REV; case R11F_G11F_B10F -> GL_UNSIGNED_INT_10F_11F_11F_REV; default -> GL_FLOAT; }; }
    static void validate(List<RenderGraph.Attribute> a, RenderGraph.Topology topology, Capabilities caps) {
        // Locations are zero-based, so a location equal to the device maximum is already out of
        // range.
        for (var x : a) if (x.location() >= caps.maxVertexAttributes()) throw new IllegalArgumentException("Attribute device limit");
        if (topology == RenderGraph.Topology.PATCHES && !caps.tessellation()) throw new IllegalArgumentException("Patches require GL 4.0");
    }
    static void bindAttributes(int vao, int vertexBuffer, int indexBuffer, int stride, List<RenderGraph.Attribute> attrs) {
        // The element buffer binding is stored in the vertex array, so the array must be bound
        // first; the vertex buffer is captured per attribute when its pointer is set.
        glBindVertexArray(vao); glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer); glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        for (var a : attrs) {
            glEnableVertexAttribArray(a.location());
            if (a.integer()) glVertexAttribIPointer(a.location(), a.components(), a.type().gl, stride, a.offset());
            else glVertexAttribPointer(a.location(), a.components(), a.type().gl, a.normalized(), stride, a.offset());
        }
    }
}
