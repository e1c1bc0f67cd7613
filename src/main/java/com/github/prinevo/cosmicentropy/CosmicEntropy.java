/*
 * Mod entry point that the loader builds with the mod event bus and container. On the mod bus it
 * registers game content, the network setup listener and the client config spec. On the game bus
 * it adds the command registration listener and the server effect hooks for ticks, logins,
 * dimension changes, respawns and server stop.
 */
package com.github.prinevo.cosmicentropy;

import com.github.prinevo.cosmicentropy.platform.neoforge.ClientConfig;
import com.github.prinevo.cosmicentropy.platform.neoforge.Content;
import com.github.prinevo.cosmicentropy.platform.neoforge.EntropyCommands;
import com.github.prinevo.cosmicentropy.platform.neoforge.Network;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CosmicEntropy.MODID)
public final class CosmicEntropy {
    public static final String MODID = "cosmicentropy";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Both buses are wired here, so every listener is in place before any of the events it handles
     * can fire.
     */
    public CosmicEntropy(IEventBus modBus, ModContainer container) {
        Content.register(modBus);
        modBus.addListener(Network::register);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        NeoForge.EVENT_BUS.addListener(EntropyCommands::register);
        NeoForge.EVENT_BUS.addListener(ServerEffects::tick);
        NeoForge.EVENT_BUS.addListener(ServerEffects::login);
        NeoForge.EVENT_BUS.addListener(ServerEffects::dimension);
        NeoForge.EVENT_BUS.addListener(ServerEffects::respawn);
        NeoForge.EVENT_BUS.addListener(ServerEffects::stop);
    }
}
