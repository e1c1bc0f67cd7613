/*
 * Mirrors the chunk cells of a VoxelVolume onto the GPU, either as a shader storage buffer or as a
 * 96x64x96 GL_R32UI 3D texture on texture unit 7. update() re-uploads only chunks whose revision
 * differs from the last uploaded one and rebuilds a residency bitmask of ready chunks. uniforms()
 * then passes the volume's camera-relative origin, ring offset, that bitmask and the texture unit
 * to a shader, so it must follow update() in each frame.
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import static org.lwjgl.opengl.GL32C.*;
import static org.lwjgl.opengl.GL43C.GL_SHADER_STORAGE_BUFFER;

import com.github.prinevo.cosmicentropy.core.VoxelVolume;

import java.nio.IntBuffer;
import java.util.Arrays;

import org.lwjgl.BufferUtils;

public final class VoxelBuffer implements AutoCloseable {
	private final boolean ssbo;
	private final int id;
	/**
	 * Revision last sent per chunk; it starts at Long.MIN_VALUE so the first update sends every
	 * ready chunk.
	 */
	private final long[] uploaded = new long[VoxelVolume.SECTIONS];
	private final IntBuffer staging = BufferUtils.createIntBuffer(VoxelVolume.WORDS);
	/**
	 * Five ints hold 160 residency bits, one per chunk.
	 */
	private final IntBuffer resident = BufferUtils.createIntBuffer(5);
	public int uploadedBytes;

	public VoxelBuffer(final boolean ssbo) {
		this.ssbo = ssbo;
		Arrays.fill(uploaded, Long.MIN_VALUE);
		if (ssbo) {
			id = glGenBuffers();
			glBindBuffer(GL_SHADER_STORAGE_BUFFER, id);
			glBufferData(GL_SHADER_STORAGE_BUFFER, 2359296L, GL_DYNAMIC_DRAW);
		} else {
			id = glGenTextures();
			glActiveTexture(GL_TEXTURE7);
			glBindTexture(GL_TEXTURE_3D, id);
			glTexImage3D(GL_TEXTURE_3D, 0, GL_R32UI, 96, 64, 96, 0,
					GL_RED_INTEGER, GL_UNSIGNED_INT, (IntBuffer) null);
			glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
			glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
			glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_R, GL_CLAMP_TO_EDGE);
		}
	}

	/**
	 * Binding comes first because the sub-data and sub-image uploads write to whatever object is
	 * currently bound.
	 */
	public void update(final VoxelVolume volume) {
		uploadedBytes = 0;
		if (ssbo) {
			glBindBuffer(GL_SHADER_STORAGE_BUFFER, id);
		} else {
			glActiveTexture(GL_TEXTURE7);
			glBindTexture(GL_TEXTURE_3D, id);
		}
		// The mask is zeroed and rebuilt on every call, so chunks that are no longer ready drop
		// out.
		resident.clear();
		for (int i = 0; i < 5; i++) {
			resident.put(0);
		}
		resident.flip();
		for (int i = 0; i < VoxelVolume.SECTIONS; i++) {
			if (volume.ready(i)) {
				if (uploaded[i] != volume.revision[i]) {
					staging.clear();
					staging.put(volume.cells[i]);
					staging.flip();
					if (ssbo) {
						// Chunk i starts at byte i times WORDS times 4, one contiguous slice per
						// chunk.
						glBufferSubData(GL_SHADER_STORAGE_BUFFER, i * VoxelVolume.WORDS * 4L, staging);
					} else {
						// chunk i occupies one 16^3 block in a 6x4x6 grid
						glTexSubImage3D(GL_TEXTURE_3D, 0, (i % VoxelVolume.X) * 16, ((i / VoxelVolume.X) % VoxelVolume.Y) * 16, (i / (VoxelVolume.X * VoxelVolume.Y)) * 16, 16, 16, 16,
								GL_RED_INTEGER, GL_UNSIGNED_INT, staging);
					}
					uploaded[i] = volume.revision[i];
					// A 16x16x16 block of 4-byte words is 16384 bytes.
					uploadedBytes += 16384;
				}
				// one bit per ready chunk
				resident.put(i / 32, resident.get(i / 32) | (1 << (i % 32)));
			}
		}
		if (ssbo) {
			// Binding point 2 is used here, while WorldBuffers takes points 0 and 1.
			glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, id);
		}
	}

	public void uniforms(final ShaderProgram shader, final VoxelVolume v, final double ox, final double oy,
			final double oz) {
		// Subtracting the origin in double before casting keeps precision at large world
		// coordinates.
		shader.v3("uVoxelMin", (float) (v.minX * 16 - ox), (float) (v.minY * 16 - oy),
				(float) (v.minZ * 16 - oz));
		// floorMod keeps the ring offset non-negative for negative chunk minima, for example minX
		// = -1 gives (X - 1) * 16.
		final int ringX = Math.floorMod(v.minX, VoxelVolume.X) * 16;
		final int ringY = Math.floorMod(v.minY, VoxelVolume.Y) * 16;
		final int ringZ = Math.floorMod(v.minZ, VoxelVolume.Z) * 16;
		glUniform3i(shader.location("uVoxelRing"), ringX, ringY, ringZ);
		glUniform1iv(shader.location("uResident"), resident);
		shader.i("uVoxelTexture", 7);
	}

	@Override
	public void close() {
		if (ssbo) {
			glDeleteBuffers(id);
		} else {
			glDeleteTextures(id);
		}
	}
}
