/*
 * Checks VoxelVolume, a window of sections around a centre whose slots wrap. It covers slot
 * mapping and the packing of a voxel word. It also checks that recentring keeps overlapping
 * sections, that update reads sections nearest first within a budget, and that chunk events drop
 * or requeue a column.
 */
package com.github.prinevo.cosmicentropy.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VoxelVolumeTest {
    @Test
    void slotsWrapAndAnyWindowHasDistinctSlots() {
        // Slots repeat every 6 sections in x, 4 in y and 6 in z, so -1 maps like 5, 3 and 5.
        assertEquals(VoxelVolume.slot(-1, -1, -1), VoxelVolume.slot(5, 3, 5));
        Set<Integer> slots = new HashSet<>();
        // A 6x4x6 window at an odd origin hits 144 distinct slots, which the assertion equates
        // with SECTIONS.
        for (int z = -4; z < 2; z++) for (int y = 7; y < 11; y++) for (int x = -9; x < -3; x++) slots.add(VoxelVolume.slot(x, y, z));
        assertEquals(VoxelVolume.SECTIONS, slots.size());
    }

    @Test
    void packStoresColourLightFlagsAndHeat() {
        int word = VoxelVolume.pack(0xFF8040, 20, 3, VoxelVolume.SOLID, 0.5f);
        // The low 16 bits hold RGB565: 0xFF>>3 = 31, 0x80>>2 = 32 and 0x40>>3 = 8.
        assertEquals(31 << 11 | 32 << 5 | 8, word & 0xFFFF);
        // A light of 20 is clamped to 15 in bits 16-19, and 3 sits in bits 20-23.
        assertEquals(15, word >>> 16 & 15);
        assertEquals(3, word >>> 20 & 15);
        // pack adds KNOWN to the given flags in bits 24-27.
        assertEquals(VoxelVolume.SOLID | VoxelVolume.KNOWN, word & 0x0F000000);
        // A heat of 0.5 is stored as 6 in the top four bits, and a negative heat as 0.
        assertEquals(6, word >>> 28);
        assertEquals(0, VoxelVolume.pack(0, 0, 0, 0, -3f) >>> 28);
    }

    @Test
    void recentringKeepsSectionsStillInTheWindow() {
        VoxelVolume volume = new VoxelVolume();
        volume.center(8, 8, 8);
        // The reader fills out and returns true, so one update with a budget of SECTIONS makes the
        // whole window resident.
        volume.update((x, y, z, out) -> { out[0] = x; return true; }, 0, VoxelVolume.SECTIONS, Long.MAX_VALUE);
        assertEquals(VoxelVolume.SECTIONS, volume.residentCount());
        int kept = VoxelVolume.slot(0, 0, 0);
        long revision = volume.revision[kept];
        // Moving the centre from block 8 to block 24 shifts it one section in x, so minX goes from
        // -3 to -2.
        volume.center(24, 8, 8);
        assertEquals(1, volume.minX - -3);
        // Section 0 stays inside the window, so it keeps its data and its revision.
        assertTrue(volume.ready(kept));
        assertEquals(revision, volume.revision[kept]);
        // Only the new plane at x = 3 is pending, one section thick: Y * Z sections.
        assertEquals(VoxelVolume.Y * VoxelVolume.Z, volume.pendingCount());
        assertFalse(volume.ready(VoxelVolume.slot(3, 0, 0)));
    }

    @Test
    void updateReadsNearestFirstAndRetriesFailuresLater() {
        VoxelVolume volume = new VoxelVolume();
        volume.center(8, 8, 8);
        List<int[]> reads = new ArrayList<>();
        // A failing read still uses up the budget of 2, and the first section read is the centre
        // one.
        volume.update((x, y, z, out) -> { reads.add(new int[] {x, y, z}); return false; }, 100, 2, Long.MAX_VALUE);
        assertArrayEquals(new int[] {0, 0, 0}, reads.get(0));
        assertEquals(2, reads.size());
        reads.clear();
        // At tick 110 the failed centre section is not the first one read.
        volume.update((x, y, z, out) -> { reads.add(new int[] {x, y, z}); return true; }, 110, 1, Long.MAX_VALUE);
        assertNotEquals(List.of(0, 0, 0), List.of(reads.get(0)[0], reads.get(0)[1], reads.get(0)[2]));
        // By tick 120, with a full budget, the centre section is read again and nothing stays
        // pending.
        volume.update((x, y, z, out) -> { reads.add(new int[] {x, y, z}); return true; }, 120, VoxelVolume.SECTIONS, Long.MAX_VALUE);
        assertTrue(volume.ready(VoxelVolume.slot(0, 0, 0)));
        assertEquals(0, volume.pendingCount());
    }

    @Test
    void chunkUnloadDropsColumnAndSampleOutsideIsZero() {
        VoxelVolume volume = new VoxelVolume();
        volume.center(8, 8, 8);
        // Every voxel of every section is filled with KNOWN | 7.
        volume.update((x, y, z, out) -> { java.util.Arrays.fill(out, VoxelVolume.KNOWN | 7); return true; }, 0, VoxelVolume.SECTIONS, Long.MAX_VALUE);
        assertEquals(VoxelVolume.KNOWN | 7, volume.sample(5, 5, 5));
        // Block z 48 is in section 3, outside the window's z range, so sample returns 0.
        assertEquals(0, volume.sample(5, 5, 16 * 3));
        long revision = volume.revision[VoxelVolume.slot(0, 0, 0)];
        // Unloading chunk (0, 0) clears its column: samples read 0, the revision changes, and its
        // Y sections become pending.
        volume.chunk(0, 0, true);
        assertEquals(0, volume.sample(5, 5, 5));
        assertNotEquals(revision, volume.revision[VoxelVolume.slot(0, 0, 0)]);
        assertEquals(VoxelVolume.Y, volume.pendingCount());
        // Loading chunk (1, 0) keeps its current data readable but queues its column, adding
        // another Y pending sections.
        volume.chunk(1, 0, false);
        assertEquals(VoxelVolume.KNOWN | 7, volume.sample(16 + 5, 5, 5));
        assertEquals(2 * VoxelVolume.Y, volume.pendingCount());
    }
}
