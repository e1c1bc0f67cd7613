/*
 * Exercises the client side through the test game. It covers packets reaching ClientHooks.SCENE,
 * the /entropyclient commands and the client config file that change it, and how a level change or
 * a restart resets it. Each test starts from TestGame.fresh(), and the static scene is read back
 * directly after each step.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientJobsTest {
    @BeforeEach
    void fresh() throws Exception { TestGame.fresh(); }

    @Test
    void packetsOfAnotherDimensionAreIgnoredAndLevelChangeOrLogoutResets() throws Exception {
        // The player starts in the overworld, so packets tagged with the nether are dropped:
        // neither the effect nor the sky state reaches the scene.
        var player = TestGame.get().player();
        var effect = new EffectSpec(900, EffectKind.SDF, 0, 70, 8, 0, 1, 0, 0, 200, 1, 2, 1, 1, 1);
        PacketDistributor.sendToPlayer(player, new Network.EffectPacket(ResourceLocation.parse("the_nether"), effect),
            new Network.SkyPacket(ResourceLocation.parse("the_nether"), true, 5));
        assertEquals(0, ClientHooks.SCENE.count());
        assertFalse(ClientHooks.SCENE.chaos);
        // The same effect tagged with the overworld is added.
        PacketDistributor.sendToPlayer(player, new Network.EffectPacket(ResourceLocation.parse("overworld"), effect));
        assertEquals(1, ClientHooks.SCENE.count());
        // The client turns the sky on and the server then sends off, yet the local choice keeps
        // chaos on.
        TestGame.run("/entropyclient sky on", "/entropy sky off");
        assertTrue(ClientHooks.SCENE.chaos, "a local sky choice wins over the server's");
        // Leaving and returning to the overworld clears the effects and ends the local override,
        // so the server's off now applies.
        TestGame.run("dimension nether", "dimension overworld", "/entropy sky off");
        assertFalse(ClientHooks.SCENE.chaos);
        assertEquals(0, ClientHooks.SCENE.count());
        // A restart after a local on leaves chaos off, and only the server's next on turns it back
        // on.
        TestGame.run("/entropyclient sky on", "restart");
        assertFalse(ClientHooks.SCENE.chaos);
        TestGame.run("/entropy sky on");
        assertTrue(ClientHooks.SCENE.chaos, "the override ended with the logout");
    }

    @Test
    void clientCommandsChangeWhatTheyName() throws Exception {
        // "high" is stored as quality 2.
        assertEquals(List.of("[chat] Entropy quality: high"), TestGame.run("/entropyclient quality high"));
        assertEquals(2, ClientHooks.SCENE.quality);
        // Choosing the fold world renderer stores worldMode 2 and also turns chaos on.
        assertEquals(List.of("[chat] World renderer: fold"), TestGame.run("/entropyclient world fold"));
        assertEquals(2, ClientHooks.SCENE.worldMode);
        assertTrue(ClientHooks.SCENE.chaos);
        TestGame.run("/entropyclient curvature -1.5", "/entropyclient worldstrength 0.25", "/entropyclient bloom 1.75", "/entropyclient distortion 0.5");
        assertEquals(-1.5f, ClientHooks.SCENE.curvature);
        assertEquals(0.25f, ClientHooks.SCENE.worldStrength);
        assertEquals(1.75f, ClientHooks.SCENE.bloom);
        assertEquals(0.5f, ClientHooks.SCENE.distortion);
        // Curvature above 2.0 and negative bloom are refused by the argument ranges, and a refused
        // command leaves the earlier curvature in place.
        assertTrue(TestGame.run("/entropyclient curvature 3").get(0).startsWith("[error] Float must not be more than 2.0"));
        assertTrue(TestGame.run("/entropyclient bloom -1").get(0).startsWith("[error] Float must not be less than 0.0"));
        assertEquals(-1.5f, ClientHooks.SCENE.curvature);
        // Five ticks give the voxel volume time to load sections, and rebuild then drops all of
        // them.
        TestGame.run("tick 5");
        assertTrue(ClientHooks.SCENE.voxels.residentCount() > 0);
        TestGame.run("/entropyclient rebuild");
        assertEquals(0, ClientHooks.SCENE.voxels.residentCount());
        // The client's clear command removes a beam spawned by the server command.
        TestGame.run("/entropy spawn beam", "/entropyclient clear");
        assertEquals(0, ClientHooks.SCENE.count());
        // Sets sky, world and quality back to balanced defaults, which also turns chaos off.
        TestGame.run("/entropyclient sky off", "/entropyclient world off", "/entropyclient quality balanced");
        assertFalse(ClientHooks.SCENE.chaos);
        // Without addons, only the albedo and depth attachments are listed.
        assertEquals(List.of("[chat] External scene attachments: [cosmicentropy:scene/albedo, cosmicentropy:scene/depth]"), TestGame.run("/entropyclient pipeline attachments"));
        assertTrue(TestGame.run("/entropyclient pipeline compatibility").get(0).contains("NATIVE"));
        // The stages command answers with 13 lines.
        assertEquals(13, TestGame.run("/entropyclient pipeline stages").size());
    }

    @Test
    void configFileReachesTheSceneAtStartAndOnReload() throws Exception {
        // The config text written at start is kept so the finally block can restore it exactly.
        Path file = TestGame.dir.resolve("config/cosmicentropy-client.toml");
        String defaults = Files.readString(file);
        // The bloom set by command is not written to the file, so reloading brings back 0.8, with
        // effectLimit at 96.
        TestGame.run("/entropyclient bloom 0", "reload config");
        assertEquals(96, ClientHooks.SCENE.effectLimit);
        assertEquals(0.8f, ClientHooks.SCENE.bloom);
        try {
            // Each replace swaps one default line for a new value, including enabled = false. Each
            // one depends on the exact default text.
            Files.writeString(file, defaults.replace("quality = 1", "quality = 0").replace("preferSsbo = true", "preferSsbo = false")
                .replace("bloom = 0.8", "bloom = 1.5").replace("distortion = 1.0", "distortion = 0.25").replace("effectLimit = 96", "effectLimit = 20")
                .replace("effectDistance = 256", "effectDistance = 64").replace("enabled = true", "enabled = false"));
            TestGame.run("reload config");
            var scene = ClientHooks.SCENE;
            // effectDistance shows up in the scene as maxDistance.
            assertEquals(List.of(0, false, 1.5f, 0.25f, 20, 64f, false),
                List.of(scene.quality, scene.preferSsbo, scene.bloom, scene.distortion, scene.effectLimit, scene.maxDistance, scene.enabled));
        } finally {
            // Restores the default text and reloads, so the scene ends enabled with a distance of
            // 256, as checked below.
            Files.writeString(file, defaults);
            TestGame.run("reload config");
        }
        assertTrue(ClientHooks.SCENE.enabled);
        assertEquals(256f, ClientHooks.SCENE.maxDistance);
    }
}
