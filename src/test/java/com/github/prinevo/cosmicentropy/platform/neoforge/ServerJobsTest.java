/*
 * Runs the commands, the lens and the anchor through the shared test game and checks what reaches
 * the client scene. The checks cover spawning and argument errors, eviction past 128 effects, the
 * sky toggle across restarts, lens modes and cooldown, the wild rune's lifetime, anchor sources
 * and per-dimension resync. Some tests replace Network.receiver with a wrapper that records
 * packets and forwards them, and restore it in finally.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.EffectSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import launcher.TestGame;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerJobsTest {
    /**
     * Returns the client's live effects in slot order, skipping the empty slots of the scene's
     * array.
     */
    static List<EffectSpec> scene() { return Arrays.stream(ClientHooks.SCENE.effects).filter(Objects::nonNull).toList(); }

    @BeforeEach
    void fresh() throws Exception { TestGame.fresh(); }

    @Test
    void spawnEachKindAheadOfThePlayerAndRefuseBadArguments() throws Exception {
        for (EffectKind kind : EffectKind.values()) {
            String name = kind.name().toLowerCase(Locale.ROOT);
            // As the reply shows, the last two arguments are the duration in seconds and the seed;
            // 5 seconds is the 100 ticks checked below.
            assertEquals(List.of("[chat] " + name + " · 5 seconds · seed 9"), TestGame.run("/entropy spawn " + name + " 2 5 9"));
        }
        List<EffectSpec> effects = scene();
        assertEquals(EffectKind.values().length, effects.size());
        EffectSpec sphere = effects.get(0);
        assertEquals(EffectKind.SPHERE, sphere.kind());
        // The sphere is placed at eye height, 1.62 above feet at y 64, and 6 blocks ahead along +z
        // from the centre of the spawn block.
        assertEquals(0.5, sphere.x(), 1e-6);
        assertEquals(64 + 1.62, sphere.y(), 1e-6);
        assertEquals(0.5 + 6, sphere.z(), 1e-6);
        assertEquals(100, sphere.durationTicks());
        assertEquals(1f, effects.get(EffectKind.FIRE.id).dy());
        // Out-of-range and unknown arguments are refused by the command parser, so none of these
        // spawns adds an effect, as the final count confirms.
        assertTrue(TestGame.run("/entropy spawn sphere 0.05").get(0).startsWith("[error] Float must not be less than 0.1"));
        assertTrue(TestGame.run("/entropy spawn sphere 2 0").get(0).startsWith("[error] Integer must not be less than 1"));
        assertTrue(TestGame.run("/entropy spawn blob").get(0).startsWith("[error] Unknown or incomplete command"));
        // After deop the spawn command is no longer usable, so the dispatcher reports it as
        // unknown rather than refused.
        assertTrue(TestGame.run("deop", "/entropy spawn sphere").get(0).startsWith("[error] Unknown or incomplete command"));
        assertEquals(EffectKind.values().length, scene().size());
    }

    @Test
    void oldestEffectIsEvictedPast128OnTheClientToo() throws Exception {
        TestGame.run("/entropy spawn cloud 1 60 0");
        long first = scene().get(0).id();
        List<Long> removed = new ArrayList<>();
        Network.Receiver client = Network.receiver;
        Network.receiver = new Network.Receiver() {
            @Override public void effect(Network.EffectPacket packet) { client.effect(packet); }
            @Override public void removeEffect(Network.RemoveEffectPacket packet) { removed.add(packet.id()); client.removeEffect(packet); }
        };
        try {
            // Seeds 1 to 128 add 128 more clouds, one past the limit of 128, so exactly the first
            // cloud must be removed.
            for (int i = 1; i < 129; i++) TestGame.run("/entropy spawn cloud 1 60 " + i);
        } finally {
            Network.receiver = client;
        }
        List<EffectSpec> effects = scene();
        assertEquals(128, effects.size());
        assertEquals(List.of(first), removed, "the server removes the first effect");
        assertTrue(effects.stream().anyMatch(e -> e.seed() == 128));
    }

    @Test
    void showcaseClearAndSkyToggle() throws Exception {
        assertEquals(List.of("[chat] Seven phenomena placed for two minutes. /entropy sky on adds the environment."), TestGame.run("/entropy showcase"));
        assertEquals(7, scene().size());
        assertEquals(List.of("[chat] Entropy effects cleared."), TestGame.run("/entropy clear"));
        assertEquals(0, scene().size());
        TestGame.run("/entropy sky on");
        assertTrue(ClientHooks.SCENE.chaos);
        assertEquals(TestGame.get().server().getWorldSeed(), ClientHooks.SCENE.skySeed);
        // The flag is checked both on and off across a restart, so the saved state comes back
        // rather than a default.
        TestGame.run("restart", "tick");
        assertTrue(ClientHooks.SCENE.chaos, "the sky toggle survives a restart");
        TestGame.run("/entropy sky off");
        assertFalse(ClientHooks.SCENE.chaos);
        TestGame.run("restart", "tick");
        assertFalse(ClientHooks.SCENE.chaos);
    }

    @Test
    void lensSpawnsCyclesModeCoolsDownAndRefusesSurvivalPlayers() throws Exception {
        assertEquals(List.of("[actionbar] Entropy: portal", "[use] CONSUME"), TestGame.run("sneakuse"));
        assertEquals("[tooltip] Mode: portal", TestGame.run("tooltip").get(0));
        TestGame.run("look 0 20", "use");
        EffectSpec portal = scene().get(0);
        assertEquals(EffectKind.PORTAL, portal.kind());
        // Looking down, the lens hits the ground at y 64 and places the portal 2.2 above the hit.
        assertEquals(64 + 2.2, portal.y(), 0.05);
        // A second use at once is refused by the cooldown; the 8 ticks below are enough for it to
        // pass.
        assertEquals(List.of("[use] FAIL"), TestGame.run("use"));
        TestGame.run("tick 8", "look 0 -30", "use");
        EffectSpec missed = scene().get(1);
        // With no block in reach, the target is a point in the air 4 above eye height, again
        // raised by 2.2.
        assertEquals(64 + 1.62 + 4 + 2.2, missed.y(), 1e-4);
        // As many sneak-uses as there are kinds bring the mode back round to portal.
        for (int i = 0; i < EffectKind.values().length; i++) TestGame.run("sneakuse");
        assertEquals("[tooltip] Mode: portal", TestGame.run("tooltip").get(0));
        // A deopped survival player is refused with a message, and re-opping alone lets the same
        // survival player use the lens again.
        assertEquals(List.of("[actionbar] The entropy lens is a creative showcase tool.", "[use] FAIL"), TestGame.run("tick 8", "gamemode survival", "deop", "use"));
        assertEquals(List.of("[use] CONSUME"), TestGame.run("op", "use"));
    }

    @Test
    void lensOnAnchorStartsAWildRuneThatEndsByItself() throws Exception {
        List<Network.WildScenePacket> packets = new ArrayList<>();
        Network.Receiver client = Network.receiver;
        Network.receiver = new Network.Receiver() {
            @Override public void wildScene(Network.WildScenePacket packet) { packets.add(packet); client.wildScene(packet); }
        };
        try {
            // The rune's packet carries 640 ticks and a centre 1.25 above the anchor placed at y
            // 64.
            assertEquals("[actionbar] The entropy anchor destabilizes into a Wild Rune.", TestGame.run("place 0 64 5", "look 0 10", "use").get(0));
            assertEquals(640, packets.get(0).durationTicks());
            assertEquals(65.25, packets.get(0).y(), 1e-9);
            assertEquals(List.of("[use] FAIL"), TestGame.run("tick 79", "use"));
            // After 79 + 560 = 639 ticks no end packet has arrived; 9 more pass 640, and a second
            // packet with duration 0 ends the scene.
            TestGame.run("tick 560");
            assertEquals(1, packets.size());
            TestGame.run("tick 9");
            assertEquals(2, packets.size());
            assertEquals(0, packets.get(1).durationTicks());
            TestGame.run("use");
            assertTrue(WildEntropyDirector.active(TestGame.get().server().overworld()));
            TestGame.run("restart");
            assertFalse(WildEntropyDirector.active(TestGame.get().server().overworld()), "the server stop ends the rune");
        } finally {
            Network.receiver = client;
            // Removes the anchor so later tests start without one.
            TestGame.run("break 0 64 5");
        }
    }

    @Test
    void anchorSourceFollowsPlaceBreakAndChunkUnload() throws Exception {
        long key = new BlockPos(3, 64, 3).asLong();
        TestGame.run("place 3 64 3");
        var source = ClientHooks.SCENE.sources.get(key);
        assertEquals(65.25, source.y(), 1e-9);
        assertEquals(192f, source.radius());
        TestGame.run("break 3 64 3");
        assertFalse(ClientHooks.SCENE.sources.containsKey(key));
        // Moving 500 blocks away unloads the anchor's chunk, which must drop its source; walking
        // back must restore it.
        TestGame.run("place 3 64 3", "move 500 64 0");
        assertFalse(ClientHooks.SCENE.sources.containsKey(key));
        TestGame.run("move 0.5 64 0.5");
        assertTrue(ClientHooks.SCENE.sources.containsKey(key));
        TestGame.run("break 3 64 3");
    }

    @Test
    void syncDropsExpiredAndResendsPerDimensionAndStopResetsIds() throws Exception {
        // The one-second sphere lasts 20 ticks and expires by the tick 20, leaving only the
        // nebula.
        TestGame.run("/entropy spawn sphere 1 1 1", "/entropy spawn nebula 1 60 2", "tick 20");
        assertEquals(List.of(EffectKind.NEBULA), scene().stream().map(EffectSpec::kind).toList());
        TestGame.run("dimension nether");
        assertEquals(0, scene().size());
        TestGame.run("/entropy spawn vortex 1 60 3", "tick");
        assertEquals(List.of(EffectKind.VORTEX), scene().stream().map(EffectSpec::kind).toList());
        TestGame.run("dimension overworld", "tick");
        assertEquals(List.of(EffectKind.NEBULA), scene().stream().map(EffectSpec::kind).toList());
        // The scene is emptied by hand after the respawn, so the next tick must resend the
        // overworld's live effects.
        TestGame.run("respawn");
        ClientHooks.SCENE.clearEffects();
        TestGame.run("tick");
        assertEquals(List.of(EffectKind.NEBULA), scene().stream().map(EffectSpec::kind).toList());
        // A restart drops all effects and starts ids over, so the next spawn gets id 1.
        TestGame.run("restart", "tick");
        assertEquals(0, scene().size());
        TestGame.run("/entropy spawn arc 1 5 4");
        assertEquals(1, scene().get(0).id());
    }
}
