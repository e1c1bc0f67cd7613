/*
 * Holds a 6×4×6 window of 16-cubed sections around the camera, each stored as 4096 packed ints.
 * The sections sit in a ring buffer addressed by floorMod, so moving the window reuses slots that
 * still cover the same section. center() retargets slots and queues the changed ones,
 * dirtySection() and chunk() queue sections for rebuild, update() refills the nearest queued
 * sections through a Reader within a count and time budget, and sample() reads one block word.
 * Revisions come from one increasing counter, so each change to a slot's content or validity gives
 * that slot a fresh number.
 */
package com.github.prinevo.cosmicentropy.core;

import java.util.Arrays;

/** CPU-side section table of packed voxel words around the camera. */
public final class VoxelVolume {
    public static final int X = 6;
    public static final int Y = 4;
    public static final int Z = 6;
    public static final int SECTIONS = X * Y * Z;
    public static final int WORDS = 16 * 16 * 16;
    /**
     * SOLID, FLUID and PARTIAL occupy bits 24–26 and KNOWN bit 27. pack always sets KNOWN, so a
     * packed word is never 0.
     */
    public static final int SOLID = 1 << 24, FLUID = 1 << 25, PARTIAL = 1 << 26, KNOWN = 1 << 27;
    /**
     * cells[slot] holds one section's words, indexed x + 16 * (y + 16 * z) with local coordinates
     * 0–15.
     */
    public final int[][] cells = new int[SECTIONS][WORDS];
    /**
     * The section coordinates each slot currently represents; they are meaningful only after the
     * first center().
     */
    public final int[] sx = new int[SECTIONS], sy = new int[SECTIONS], sz = new int[SECTIONS];
    public final long[] revision = new long[SECTIONS];
    private final boolean[] dirty = new boolean[SECTIONS], ready = new boolean[SECTIONS];
    /**
     * The tick before which a section whose read failed is not tried again.
     */
    private final long[] retryAt = new long[SECTIONS];
    public int minX, minY, minZ, centerX, centerY, centerZ, builtLastTick;
    public double buildMilliseconds;
    private boolean initialized;
    private long serial = 1;

    public static int slot(int x, int y, int z) {
        // Wraps each section coordinate into the window size, so any run of 6 consecutive x values
        // maps to distinct slots. For example, x = -1 gives 5.
        return Math.floorMod(x, X) + X * (Math.floorMod(y, Y) + Y * Math.floorMod(z, Z));
    }

    /**
     * Bit layout: 0–15 RGB565 colour, 16–19 sky light, 20–23 block light, 24–26 caller flags, 27
     * KNOWN, 28–31 heat. Both light levels clamp to 0–15. Heat is round((temperature + 0.5) * 6)
     * clamped to 0–15, so temperature 0.8 gives 7.8, which rounds to 8. Heat of 8 or more sets the
     * sign bit.
     */
    public static int pack(int rgb, int sky, int block, int flags, float temperature) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue. For example, 0xFF8000 becomes red
        // 31, green 32, blue 0.
        int rgb565 = ((rgb >> 19) & 31) << 11 | ((rgb >> 10) & 63) << 5 | (rgb >> 3) & 31;
        int heat = Math.max(0, Math.min(15, Math.round((temperature + 0.5f) * 6f)));
        return rgb565 | (Math.max(0, Math.min(15, sky)) << 16)
            | (Math.max(0, Math.min(15, block)) << 20) | flags | KNOWN | (heat << 28);
    }

    public void reset() {
        // Clearing initialized makes the next center() retarget every slot even if the camera
        // section is unchanged. The revisions are bumped so the old content counts as replaced.
        initialized = false;
        Arrays.fill(ready, false);
        Arrays.fill(dirty, false);
        Arrays.fill(retryAt, 0L);
        for (int i = 0; i < SECTIONS; i++) revision[i] = ++serial;
    }

    public void center(double cameraX, double cameraY, double cameraZ) {
        // Floors before dividing so negative coordinates land in the right section: -0.5 floors to
        // -1, which lies in section -1.
        int cx = Math.floorDiv((int) Math.floor(cameraX), 16);
        int cy = Math.floorDiv((int) Math.floor(cameraY), 16);
        int cz = Math.floorDiv((int) Math.floor(cameraZ), 16);
        // Returns early while the camera stays in the same section, so per-frame calls cost
        // nothing.
        if (initialized && cx == centerX && cy == centerY && cz == centerZ) return;
        centerX = cx; centerY = cy; centerZ = cz;
        // The window spans center-3 to center+2 on x and z, and center-2 to center+1 on y.
        minX = cx - 3; minY = cy - 2; minZ = cz - 3;
        for (int zz = minZ; zz < minZ + Z; zz++)
            for (int yy = minY; yy < minY + Y; yy++)
                for (int xx = minX; xx < minX + X; xx++) {
                    int i = slot(xx, yy, zz);
                    // Slots already holding their target section keep their data and state. Only
                    // remapped slots are invalidated and queued with no retry delay.
                    if (!initialized || sx[i] != xx || sy[i] != yy || sz[i] != zz) {
                        sx[i] = xx; sy[i] = yy; sz[i] = zz;
                        ready[i] = false; dirty[i] = true; retryAt[i] = 0L; revision[i] = ++serial;
                    }
                }
        initialized = true;
    }

    public boolean contains(int x, int y, int z) {
        return initialized && x >= minX && x < minX + X && y >= minY && y < minY + Y && z >= minZ && z < minZ + Z;
    }

    public boolean ready(int i) { return ready[i]; }

    /**
     * Takes section coordinates. Leaves ready set, so the old data is still sampled until a
     * rebuild succeeds. Clearing retryAt makes the section eligible at once.
     */
    public void dirtySection(int x, int y, int z) {
        if (contains(x, y, z)) {
            int i = slot(x, y, z);
            dirty[i] = true;
            retryAt[i] = 0L;
        }
    }

    /**
     * x and z are chunk (section) coordinates, and every y layer of the window in that column is
     * queued. An unload also stops the old data from being sampled.
     */
    public void chunk(int x, int z, boolean unloaded) {
        for (int y = minY; y < minY + Y; y++) if (contains(x, y, z)) {
            int i = slot(x, y, z);
            dirty[i] = true;
            retryAt[i] = 0L;
            if (unloaded) {
                ready[i] = false;
                revision[i] = ++serial;
            }
        }
    }

    /**
     * Must fill out with the section's 4096 packed words for the given section coordinates and
     * return whether that succeeded.
     */
    @FunctionalInterface public interface Reader { boolean read(int x, int y, int z, int[] out); }

    public void update(Reader reader, long tick, int maxSections, long maxNanos) {
        long begin = System.nanoTime();
        builtLastTick = 0;
        // Each pass scans all 144 slots for the queued section nearest the center by squared
        // section distance, skipping those whose retry time has not come. Ties go to the lowest
        // slot index.
        for (int n = 0; initialized && n < maxSections; n++) {
            int best = -1, distance = Integer.MAX_VALUE;
            for (int i = 0; i < SECTIONS; i++) if (dirty[i] && tick >= retryAt[i]) {
                int dx = sx[i] - centerX, dy = sy[i] - centerY, dz = sz[i] - centerZ;
                int d = dx * dx + dy * dy + dz * dz;
                if (d < distance) { distance = d; best = i; }
            }
            if (best < 0) break;
            if (reader.read(sx[best], sy[best], sz[best], cells[best])) {
                ready[best] = true;
                dirty[best] = false;
                revision[best] = ++serial;
                builtLastTick++;
            } else {
                // On failure, a slot that was ready gets a new revision because its content is no
                // longer valid. The section stays queued and waits 20 ticks; since retryAt then
                // exceeds tick, the same call will not pick it again.
                if (ready[best]) revision[best] = ++serial;
                ready[best] = false;
                retryAt[best] = tick + 20;
            }
            // The time is checked only after a read, so one slow section can overrun maxNanos.
            if (System.nanoTime() - begin >= maxNanos) break;
        }
        buildMilliseconds = (System.nanoTime() - begin) / 1_000_000.0;
    }

    public int residentCount() {
        int count = 0;
        for (boolean v : ready) if (v) count++;
        return count;
    }

    public int pendingCount() {
        int count = 0;
        for (boolean v : dirty) if (v) count++;
        return count;
    }

    /**
     * Takes block coordinates. Returns 0 when the section is outside the window or not ready;
     * since packed words always carry KNOWN, 0 means no data.
     */
    public int sample(int x, int y, int z) {
        int a = Math.floorDiv(x, 16), b = Math.floorDiv(y, 16), c = Math.floorDiv(z, 16);
        int i = slot(a, b, c);
        if (!contains(a, b, c) || !ready[i]) return 0;
        return cells[i][(x & 15) + 16 * ((y & 15) + 16 * (z & 15))];
    }
}
