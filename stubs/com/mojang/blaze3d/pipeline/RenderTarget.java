/*
 * Allocates at construction a framebuffer made of an RGBA8 colour texture and a 32-bit float depth
 * texture, both nearest-filtered, and throws if it is incomplete.
 */
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL30C;

/** Stand-in for the game's main render target: a framebuffer with colour and depth textures. */
public class RenderTarget {
    public final int width, height, frameBufferId;
    private final int colorTextureId, depthTextureId;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        colorTextureId = texture(GL30C.GL_RGBA8, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE);
        depthTextureId = texture(GL30C.GL_DEPTH_COMPONENT32F, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT);
        frameBufferId = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBufferId);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_TEXTURE_2D, colorTextureId, 0);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_TEXTURE_2D, depthTextureId, 0);
        if (GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER) != GL30C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Main target incomplete");
    }

    private int texture(int internal, int format, int type) {
        int id = GL30C.glGenTextures();
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, id);
        GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, internal, width, height, 0, format, type, (java.nio.ByteBuffer) null);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_NEAREST);
        return id;
    }

    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthTextureId; }

    public void bindWrite() {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBufferId);
        GL30C.glViewport(0, 0, width, height);
    }
}
