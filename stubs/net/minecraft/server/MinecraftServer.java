package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in for the game's integrated server: the overworld and the nether of one world folder,
 * its players and commands. Saved data is read on first use and written when the server stops.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final long seed;

    public MinecraftServer(Path worldDir) throws IOException {
        Path seedFile = worldDir.resolve("seed.txt");
        if (!Files.exists(seedFile)) {
            Files.createDirectories(worldDir);
            Files.writeString(seedFile, Long.toString(new java.util.Random().nextLong()));
        }
        seed = Long.parseLong(Files.readString(seedFile).strip());
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldDir.resolve("data"))));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new DimensionDataStorage(worldDir.resolve("DIM-1/data"))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }
    public long getWorldSeed() { return seed; }

    /** One game tick: time moves on, player cooldowns count down, then the tick event is posted. */
    public void tickServer() {
        // No ServerTickEvent.Pre is posted here, unlike NeoForge, which posts it before the tick's
        // work.
        for (ServerLevel level : levels.values()) level.setGameTime(level.getGameTime() + 1);
        playerList.getPlayers().forEach(p -> p.getCooldowns().tick());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stopServer() throws IOException {
        // Players are dropped without any logout event here, while the game removes each player
        // and posts its logout event.
        playerList.getPlayers().clear();
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
