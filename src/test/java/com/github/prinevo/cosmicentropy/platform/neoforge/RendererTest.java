/*
 * Drives the shared test game through commands and rendered frames, then compares chosen pixels
 * and the client status line. The checks cover effects drawn only where they stand, the chaos sky,
 * the uniform-buffer backend, world mode, a broken shader on reload, and the limit and distance
 * culling. Each test starts from TestGame.fresh. Any test that edits the client config or the
 * resource pack restores it and reloads in finally, so the next test sees the defaults.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.cosmicentropy.core.VoxelVolume;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Launcher;
import launcher.TestGame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RendererTest {
    /**
     * These are indices into frame(), whose row 0 is at the bottom. CENTER is the middle pixel and
     * CORNER is five pixels in from the bottom-left corner, where an effect spawned ahead must not
     * reach.
     */
    static final int W = Launcher.WIDTH, H = Launcher.HEIGHT, CENTER = H / 2 * W + W / 2, CORNER = 5 * W + 5;

    @BeforeEach
    void fresh() throws Exception { TestGame.fresh(); }

    /**
     * Returns the first printed line of the client status, which names the backend and gives the
     * visible and active counts, draws and uploaded bytes.
     */
    static String status() throws Exception { return TestGame.run("/entropyclient status").get(0); }

    @Test
    void effectIsDrawnWhereItStandsAndNotFarAway() throws Exception {
        int[] empty = TestGame.frame();
        TestGame.run("/entropy spawn sphere 2 30 1");
        int[] drawn = TestGame.frame();
        assertNotEquals(empty[CENTER], drawn[CENTER]);
        assertEquals(empty[CORNER], drawn[CORNER]);
        // The pattern fixes the backend and one visible of one active effect, and accepts any
        // figures for draws, memory and uploads.
        assertTrue(status().matches("\\[chat\\] SSBO / GLSL 4.30 \\| 1 visible / 1 active \\| \\d+ draws \\| CPU .* MiB targets \\| \\d+ bytes uploaded"));
    }

    @Test
    void chaosSkyIsDrawnTintsFogAndReplacesCloudsOnlyWhenDrawn() throws Exception {
        List<String> off = TestGame.run("frame " + TestGame.dir.resolve("sky.png"));
        int[] plain = TestGame.frame();
        assertTrue(off.get(0).endsWith("replaceClouds=false fog=0.470,0.650,1.000"));
        List<String> on = TestGame.run("/entropy sky on", "frame " + TestGame.dir.resolve("sky.png"));
        assertTrue(on.get(1).endsWith("replaceClouds=true fog=0.072,0.069,0.264"), on.get(1));
        int[] sky = TestGame.frame();
        assertNotEquals(plain[CORNER], sky[CORNER]);
        assertNotEquals(plain[CENTER], sky[CENTER]);
    }

    @Test
    void uniformBufferBackendDrawsTheSameScene() throws Exception {
        Path file = TestGame.dir.resolve("config/cosmicentropy-client.toml");
        String defaults = Files.readString(file);
        try {
            // Turning preferSsbo off makes the config reload select the uniform-buffer backend,
            // whose name the status check below expects.
            Files.writeString(file, defaults.replace("preferSsbo = true", "preferSsbo = false"));
            int[] empty = TestGame.frame();
            TestGame.run("reload config", "/entropy spawn nebula 2 30 1");
            int[] drawn = TestGame.frame();
            assertTrue(status().startsWith("[chat] UBO + integer 3D texture / GLSL 1.50 | 1 visible / 1 active"));
            assertNotEquals(empty[CENTER], drawn[CENTER]);
            assertEquals(empty[CORNER], drawn[CORNER]);
        } finally {
            // The defaults are restored even when an assertion fails, because every test shares
            // this config file.
            Files.writeString(file, defaults);
            TestGame.run("reload config");
        }
    }

    @Test
    void worldModeDrawsTheGroundBelowTheHorizon() throws Exception {
        TestGame.run("/entropyclient sky on", "look 0 20");
        int[] sky = TestGame.frame();
        TestGame.run("/entropyclient world surface", "tick 60");
        int[] ground = TestGame.frame();
        TestGame.run("place 0 64 4", "tick");
        // Placing a block must mark its section as changed so the voxel copy reads it again; the
        // SOLID bit is masked out of the packed sample.
        assertEquals(VoxelVolume.SOLID, ClientHooks.SCENE.voxels.sample(0, 64, 4) & VoxelVolume.SOLID, "the changed section is read again");
        TestGame.run("break 0 64 4", "tick", "/entropyclient world fold");
        assertEquals(0, ClientHooks.SCENE.voxels.sample(0, 64, 4) & VoxelVolume.SOLID);
        int[] fold = TestGame.frame();
        TestGame.run("/entropyclient world off");
        // Row 10 lies near the bottom of the image, where ground must replace sky. Row H - 40 lies
        // near the top, where fold mode must differ from surface mode.
        assertNotEquals(sky[10 * W + W / 2], ground[10 * W + W / 2]);
        assertNotEquals(ground[(H - 40) * W + W / 2], fold[(H - 40) * W + W / 2]);
    }

    @Test
    void brokenShaderOnReloadKeepsTheFrameAndIsReported() throws Exception {
        Path broken = TestGame.dir.resolve("resourcepacks/assets/cosmicentropy/shaders/effect.frag");
        int[] empty = TestGame.frame();
        TestGame.run("/entropy spawn sdf 2 30 1", "tick 20");
        int[] drawn = TestGame.frame();
        try {
            Files.createDirectories(broken.getParent());
            Files.writeString(broken, "#version 150\nnot a shader\n");
            TestGame.run("reload resources");
            int[] kept = TestGame.frame();
            // Each of the three 8-bit channels of every pixel must stay within 8 of the frame
            // drawn before the reload, so the old shader keeps drawing.
            for (int i = 0; i < kept.length; i++) for (int shift = 0; shift < 24; shift += 8)
                assertTrue(Math.abs((kept[i] >> shift & 255) - (drawn[i] >> shift & 255)) <= 8, "pixel " + i);
            assertNotEquals(empty[CENTER], kept[CENTER]);
            assertTrue(status().contains("effect.frag"));
        } finally {
            Files.delete(broken);
            TestGame.run("reload resources");
        }
        TestGame.frame();
        assertFalse(status().contains("effect.frag"));
    }

    @Test
    void effectLimitAndDistanceCullTheFarthest() throws Exception {
        Path file = TestGame.dir.resolve("config/cosmicentropy-client.toml");
        String defaults = Files.readString(file);
        try {
            // Ten effects spawn ahead of the fresh player. From z = -30 they are still within the
            // 40-block distance, so only the limit of 8 is visible. From z = -50 they all lie
            // beyond it.
            Files.writeString(file, defaults.replace("effectLimit = 96", "effectLimit = 8").replace("effectDistance = 256", "effectDistance = 40"));
            TestGame.run("reload config");
            for (int i = 0; i < 10; i++) TestGame.run("/entropy spawn sphere 1 30 " + i);
            TestGame.run("move 0.5 64 -30");
            TestGame.frame();
            assertTrue(status().startsWith("[chat] SSBO / GLSL 4.30 | 8 visible / 10 active"), status());
            TestGame.run("move 0.5 64 -50");
            TestGame.frame();
            assertTrue(status().startsWith("[chat] SSBO / GLSL 4.30 | 0 visible / 10 active"), status());
        } finally {
            Files.writeString(file, defaults);
            TestGame.run("reload config");
        }
    }

    @Test
    void worldSnapshotPacksTheFlatWorldsTopSection() throws Exception {
        WorldSnapshot snapshot = new WorldSnapshot();
        int[] words = new int[VoxelVolume.WORDS];
        // Without a level, read has nothing to pack and returns false.
        assertFalse(snapshot.read(0, 3, 0, words));
        snapshot.level = TestGame.get().minecraft().level;
        assertTrue(snapshot.read(0, 3, 0, words));
        // The word at x 1, y 15, z 2 of section (0, 3, 0) is on the section's top layer, the
        // surface under the spawn at y 64, while word 0 is the solid block at the lowest corner.
        int grass = words[1 + 16 * (15 + 16 * 2)];
        assertEquals(VoxelVolume.pack(0x7FB238, 0, 0, VoxelVolume.SOLID, 0.8F), grass);
        assertEquals(VoxelVolume.pack(0x707070, 0, 0, VoxelVolume.SOLID, 0.8F), words[0]);
        assertTrue(snapshot.read(0, 4, 0, words));
        assertEquals(VoxelVolume.pack(0, 15, 0, 0, 0.8F), words[0]);
        // A section far above the ground still reads, but a column 99 sections along x gives
        // false.
        assertTrue(snapshot.read(0, 40, 0, words));
        assertFalse(snapshot.read(99, 3, 0, words));
    }
}
