/*
 * Packs scene effects and world sources into two GPU buffers, uniform or shader-storage depending
 * on the constructor flag, and binds them at points 0 and 1. Positions are stored relative to an
 * origin and start times relative to an epoch, so update() rewrites all effect slots when either
 * one changes and otherwise only slots flagged dirty. The sources buffer is rewritten whole when
 * the origin moves or the scene's source revision changes.
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import static org.lwjgl.opengl.GL32C.*;
import static org.lwjgl.opengl.GL43C.GL_SHADER_STORAGE_BUFFER;

import com.github.prinevo.cosmicentropy.client.SceneState;
import com.github.prinevo.cosmicentropy.core.Deterministic;
import com.github.prinevo.cosmicentropy.core.EffectSpec;
import com.github.prinevo.cosmicentropy.core.WorldSource;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;

public final class WorldBuffers implements AutoCloseable {
	public final boolean ssbo;
	private final int target;
	private final int effects;
	private final int sources;
	private final FloatBuffer effectScratch = BufferUtils.createFloatBuffer(16);
	private final FloatBuffer sourceScratch = BufferUtils.createFloatBuffer(256);
	/**
	 * Long.MIN_VALUE, NaN and first together force a full upload on the first update.
	 */
	private long revision = Long.MIN_VALUE;
	private long epoch = Long.MIN_VALUE;
	private double ox = Double.NaN;
	private double oy = Double.NaN;
	private double oz = Double.NaN;
	private boolean first = true;
	public int uploadedBytes;

	public WorldBuffers(final boolean ssbo) {
		this.ssbo = ssbo;
		this.target = ssbo ? GL_SHADER_STORAGE_BUFFER : GL_UNIFORM_BUFFER;
		this.effects = glGenBuffers();
		this.sources = glGenBuffers();
		glBindBuffer(target, effects);
		// 8192 bytes at 64 bytes per effect slot leaves room for 128 slots.
		glBufferData(target, 8192L, GL_DYNAMIC_DRAW);
		glBindBuffer(target, sources);
		// 1024 bytes is 256 floats, which is 32 sources at eight floats each; sourceScratch has
		// the same capacity, so a 33rd source makes put throw BufferOverflowException.
		glBufferData(target, 1024L, GL_DYNAMIC_DRAW);
	}

	public void update(final SceneState scene, final double x, final double y, final double z, final long timeEpoch) {
		uploadedBytes = 0;
		final boolean rebase = first || x != ox || y != oy || z != oz;
		final boolean retime = first || timeEpoch != epoch;
		ox = x;
		oy = y;
		oz = z;
		epoch = timeEpoch;
		glBindBuffer(target, effects);
		for (int i = 0; i < SceneState.MAX_EFFECTS; i++) {
			// Every slot depends on the origin and the epoch, so a change in either rewrites all
			// of them, not just dirty ones.
			if (rebase || retime || scene.dirty[i]) {
				final EffectSpec e = scene.effects[i];
				effectScratch.clear();
				// An empty slot is zero-filled so that stale data from a removed effect does not
				// remain.
				if (e == null) {
					for (int k = 0; k < 16; k++) {
						effectScratch.put(0);
					}
				} else {
					// Four vec4s per slot: position and radius, direction and kind, timing, seed
					// and padding, then intensity, speed, distortion and padding.
					effectScratch.put((float) (e.x() - ox)).put((float) (e.y() - oy)).put((float) (e.z() - oz))
							.put(e.radius());
					effectScratch.put(e.dx()).put(e.dy()).put(e.dz()).put(e.kind().id);
					// Tick counts are divided by 20, so a duration of 40 ticks is stored as 2.0.
					effectScratch.put((e.startTick() - epoch) / 20f).put(e.durationTicks() / 20f).put(e.seedFloat())
							.put(0);
					effectScratch.put(e.intensity()).put(e.speed()).put(e.distortion()).put(0);
				}
				effectScratch.flip();
				glBufferSubData(target, i * 64L, effectScratch);
				scene.dirty[i] = false;
				uploadedBytes += 64;
			}
		}
		if (rebase || revision != scene.sourceRevision) {
			sourceScratch.clear();
			for (final WorldSource s : scene.sources.values()) {
				sourceScratch.put((float) (s.x() - ox)).put((float) (s.y() - oy)).put((float) (s.z() - oz))
						.put(s.radius());
				// The low 16 bits of the mixed seed divided by 256 give a value from 0 up to just
				// under 256.
				sourceScratch.put(s.strength()).put((Deterministic.mix(s.seed()) & 0xffffL) / 256f).put(0).put(0);
			}
			// Zero padding clears entries left over from a longer earlier list.
			while (sourceScratch.hasRemaining()) {
				sourceScratch.put(0);
			}
			sourceScratch.flip();
			glBindBuffer(target, sources);
			glBufferSubData(target, 0L, sourceScratch);
			uploadedBytes += 1024;
			revision = scene.sourceRevision;
		}
		first = false;
		bind();
	}

	public void bind() {
		glBindBufferBase(target, 0, effects);
		glBindBufferBase(target, 1, sources);
	}

	@Override
	public void close() {
		glDeleteBuffers(effects);
		glDeleteBuffers(sources);
	}
}
