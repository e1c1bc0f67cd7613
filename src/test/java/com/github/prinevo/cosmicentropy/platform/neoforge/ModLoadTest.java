/*
 * Starts the test game and checks that the mod's block, item and block entity type are registered
 * and that its creative tab lists them. It also checks that its five payloads are registered in
 * order with version 1, that the client config file exists, that the network receiver comes from
 * ClientHooks, and that the three command roots answer.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import launcher.TestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ModLoadTest {
    @Test
    void launcherLoadsContentPayloadsConfigReceiverAndCommands() throws Exception {
        TestGame.get();
        ResourceLocation anchor = ResourceLocation.parse("cosmicentropy:entropy_anchor");
        // The registry returns the same block instance that Content.ANCHOR holds, and the block
        // entity type is registered under the same id.
        assertSame(Content.ANCHOR.get(), BuiltInRegistries.BLOCK.get(anchor));
        assertNotNull(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cosmicentropy:entropy_lens")));
        assertSame(Content.ANCHOR_ENTITY.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(anchor));
        assertEquals(List.of("[tab] cosmicentropy:phenomena \"Cosmic Entropy\": Entropy Lens, Entropy Anchor"), TestGame.run("tabs"));
        // Payload paths are compared in order, so the assertion relies on the registry map keeping
        // registration order.
        assertEquals(List.of("effect", "remove_effect", "sky", "clear", "wild_scene"),
            NetworkRegistry.PAYLOADS.keySet().stream().map(ResourceLocation::getPath).toList());
        NetworkRegistry.PAYLOADS.values().forEach(p -> assertEquals("1", p.version()));
        assertTrue(java.nio.file.Files.exists(TestGame.dir.resolve("config/cosmicentropy-client.toml")));
        // The receiver's class name starts with ClientHooks's name, as a nested or anonymous
        // class's name would.
        assertTrue(Network.receiver.getClass().getName().startsWith(ClientHooks.class.getName()));
        // Each command root replies, which shows that all three were registered.
        assertTrue(TestGame.run("/entropy clear").contains("[chat] Entropy effects cleared."));
        assertTrue(TestGame.run("/entropyclient pipeline stages").contains("[chat] FINAL = EXACT"));
        assertTrue(TestGame.run("/entropylogo status").get(0).startsWith("[chat] Procedural E: "));
    }
}
