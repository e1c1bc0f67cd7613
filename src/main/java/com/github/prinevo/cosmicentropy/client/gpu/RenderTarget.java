/*
 * Creates an OpenGL framebuffer whose color textures each use a requested internal format, plus an
 * optional depth or depth-stencil texture, and deletes them all again. The constructor maps each
 * format to a matching upload format and pixel type, allocates each texture through texture(),
 * attaches it, enables every color attachment for drawing and checks completeness. If any step
 * throws, all objects made so far are deleted. Callers then use bind() before drawing, clear()
 * while it is bound, and close() to free the GPU objects.
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import static org.lwjgl.opengl.GL32C.*;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.stream.IntStream;

import org.lwjgl.system.MemoryStack;

public final class RenderTarget implements AutoCloseable {
	public final int framebuffer;
	public final int width;
	public final int height;
	public final int depth;
	public final int depthFormat;
	/**
	 * Color texture names in attachment order; index i is attached at GL_COLOR_ATTACHMENT0 + i and
	 * uses formats[i].
	 */
	public final int[] color;
	public final int[] formats;

	/**
	 * Convenience form: for example, attachments = 3 gives three GL_RGBA16F color textures.
	 */
	public RenderTarget(final int width, final int height, final int attachments, final int depthFormat) {
		this(width, height, IntStream.range(0, attachments).map(i -> GL_RGBA16F).toArray(), depthFormat);
	}

	public RenderTarget(final int width, final int height, final int[] formats, final int depthFormat) {
		this.width = width;
		this.height = height;
		this.formats = formats.clone();
		this.depthFormat = depthFormat;
		final int attachments = formats.length;
		this.color = new int[attachments];
		framebuffer = glGenFramebuffers();
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
		// Kept local because the final depth field is assigned only after the framebuffer proves
		// complete.
		int d = 0;
		try {
			for (int i = 0; i < attachments; i++) {
				final var internal = formats[i];
				final var format = baseFormat(internal);
				final var type = pixelType(internal);
				// Integer textures such as GL_R32UI cannot be linearly filtered in OpenGL, so they
				// get nearest filtering.
				color[i] = texture(width, height, internal, format, type, !integer(internal));
				glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, color[i], 0);
			}
			if (depthFormat != 0) {
				final var stencil = hasStencil(depthFormat);
				final var format = stencil ? GL_DEPTH_STENCIL : GL_DEPTH_COMPONENT;
				// The pixel type must match the depth format even though no data is uploaded:
				// GL_DEPTH32F_STENCIL8 needs the float-plus-stencil packed type,
				// GL_DEPTH24_STENCIL8 needs the 24_8 type, and plain depth formats use GL_FLOAT.
				final var type = stencil ? depthFormat == GL_DEPTH32F_STENCIL8 ? GL_FLOAT_32_UNSIGNED_INT_24_8_REV
						: GL_UNSIGNED_INT_24_8 : GL_FLOAT;
				d = texture(width, height, depthFormat, format, type, false);
				glFramebufferTexture2D(GL_FRAMEBUFFER, stencil ? GL_DEPTH_STENCIL_ATTACHMENT : GL_DEPTH_ATTACHMENT,
						GL_TEXTURE_2D, d, 0);
			}
			// Without this, only attachment 0 would receive fragment output; with zero attachments
			// an empty list is passed.
			try (var stack = MemoryStack.stackPush()) {
				final var buffers = stack.mallocInt(attachments);
				for (int i = 0; i < attachments; i++) {
					buffers.put(GL_COLOR_ATTACHMENT0 + i);
				}
				buffers.flip();
				glDrawBuffers(buffers);
			}
			final var status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
			if (status != GL_FRAMEBUFFER_COMPLETE) {
				throw new IllegalStateException("Cosmic Entropy FBO: 0x" + Integer.toHexString(status));
			}
		} catch (final RuntimeException e) {
			// Unfilled slots of color are still 0, so only textures that were actually created are
			// deleted.
			for (final int texture : color) {
				if (texture != 0) {
					glDeleteTextures(texture);
				}
			}
			if (d != 0) {
				glDeleteTextures(d);
			}
			glDeleteFramebuffers(framebuffer);
			throw e;
		}
		this.depth = d;
	}

	/**
	 * Stencil is reported only when a depth texture exists and its format carries stencil bits.
	 */
	public boolean hasStencil() {
		return depth != 0 && hasStencil(depthFormat);
	}

	private static boolean hasStencil(final int format) {
		return format == GL_DEPTH24_STENCIL8 || format == GL_DEPTH32F_STENCIL8;
	}

	private static boolean integer(final int internal) {
		return internal == GL_R32UI;
	}

	/**
	 * Unlisted formats, including GL_RGBA16F, fall through to GL_RGBA; pixelType likewise falls
	 * back to GL_FLOAT.
	 */
	private static int baseFormat(final int internal) {
		if (internal == GL_R32UI) {
			return GL_RED_INTEGER;
		}
		if (internal == GL_R8 || internal == GL_R16F || internal == GL_R32F || internal == GL_R8_SNORM) {
			return GL_RED;
		}
		if (internal == GL_RG8 || internal == GL_RG16F || internal == GL_RG32F || internal == GL_RG8_SNORM) {
			return GL_RG;
		}
		return GL_RGBA;
	}

	private static int pixelType(final int internal) {
		if (internal == GL_R32UI) {
			return GL_UNSIGNED_INT;
		}
		if (internal == GL_R8 || internal == GL_RG8 || internal == GL_RGBA8) {
			return GL_UNSIGNED_BYTE;
		}
		if (internal == GL_R8_SNORM || internal == GL_RG8_SNORM || internal == GL_RGBA8_SNORM) {
			return GL_BYTE;
		}
		if (internal == GL_RGBA16) {
			return GL_UNSIGNED_SHORT;
		}
		if (internal == GL_RGB10_A2) {
			return GL_UNSIGNED_INT_2_10_10_10_REV;
		}
		if (internal == GL_R11F_G11F_B10F) {
			return GL_UNSIGNED_INT_10F_11F_11F_REV;
		}
		return GL_FLOAT;
	}

	private static int texture(final int w, final int h, final int internal, final int format, final int type,
			final boolean linear) {
		final int id = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, id);
		// A null pointer allocates storage without uploading any texels.
		glTexImage2D(GL_TEXTURE_2D, 0, internal, w, h, 0, format, type, (ByteBuffer) null);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, linear ? GL_LINEAR : GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, linear ? GL_LINEAR : GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		// Compare mode is off, so depth textures sample as plain depth values rather than
		// comparison results.
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
		return id;
	}

	public void bind() {
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
		glViewport(0, 0, width, height);
	}

	/**
	 * Acts on whichever framebuffer is bound for drawing, so call bind() first.
	 */
	public void clear() {
		try (var stack = MemoryStack.stackPush()) {
			final FloatBuffer zero = stack.floats(0, 0, 0, 0);
			for (int i = 0; i < color.length; i++) {
				// An integer attachment must be cleared with the unsigned-integer call; the float
				// call is used for every other format.
				if (formats[i] == GL_R32UI) {
					glClearBufferuiv(GL_COLOR, i, stack.ints(0, 0, 0, 0));
				} else {
					glClearBufferfv(GL_COLOR, i, zero);
				}
			}
			if (depth != 0) {
				if (hasStencil()) {
					// Depth is reset to 1 and stencil to 0.
					glClearBufferfi(GL_DEPTH_STENCIL, 0, 1f, 0);
				} else {
					glClearBufferfv(GL_DEPTH, 0, stack.floats(1f));
				}
			}
		}
	}

	@Override
	public void close() {
		for (final int t : color) {
			glDeleteTextures(t);
		}
		if (depth != 0) {
			glDeleteTextures(depth);
		}
		glDeleteFramebuffers(framebuffer);
	}
}
