/*
 * Immutable record of what one OpenGL context supports, with feature flags and numeric limits. Two
 * derived checks decide which render paths may run. The shorter constructor fills the newer limits
 * with fixed defaults.
 */
package com.github.prinevo.cosmicentropy.api.render;

/** Immutable renderer facts for one OpenGL context. */
public record Capabilities(
        boolean tessellation,
        boolean imageLoadStore,
        boolean compute,
        boolean independentBlend,
        boolean indirectDraw,
        boolean multiDrawIndirect,
        int maxTextureSize,
        int maxColorAttachments,
        int maxVertexAttributes,
        long maxStorageBlockBytes,
        int maxUniformBlockBytes,
        int max3DTextureSize,
        int maxTextureUnits,
        int maxImageUnits,
        int maxStorageBufferBindings,
        int maxSamples
) {
    /**
     * Defaults the extra limits to a 3D texture size of 0, 8 texture units, 4 image units, 8
     * storage buffer bindings and 1 sample. With size 0, programmableFields() always returns false
     * for records built this way.
     */
    public Capabilities(
            boolean tessellation,
            boolean imageLoadStore,
            boolean compute,
            boolean independentBlend,
            boolean indirectDraw,
            boolean multiDrawIndirect,
            int maxTextureSize,
            int maxColorAttachments,
            int maxVertexAttributes,
            long maxStorageBlockBytes,
            int maxUniformBlockBytes
    ) {
        this(tessellation, imageLoadStore, compute, independentBlend, indirectDraw,
                multiDrawIndirect, maxTextureSize, maxColorAttachments,
                maxVertexAttributes, maxStorageBlockBytes, maxUniformBlockBytes,
                0, 8, 4, 8, 1);
    }

    /**
     * All three features are required; missing any one of them fails the check.
     */
    public boolean modernGpuPath() {
        return compute && indirectDraw && imageLoadStore;
    }

    /** True when image load/store and 3D textures are both available. */
    public boolean programmableFields() {
        return imageLoadStore && max3DTextureSize > 0;
    }
}
