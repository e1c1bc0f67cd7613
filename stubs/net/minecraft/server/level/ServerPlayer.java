package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the game's server-side player, joined to its client through a connection. */
public class ServerPlayer extends Player {
    public final Connection connection;
    public int permissionLevel;

    public ServerPlayer(ServerLevel level, UUID uuid, Connection connection) {
        super(level, uuid);
        this.connection = connection;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }
    public void setServerLevel(ServerLevel level) { this.level = level; }

    /**
     * Reads the public field here, unlike the game, which asks the server for the player's
     * operator level.
     */
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override public void displayClientMessage(Component message, boolean actionBar) { connection.sendSystemMessage(message, actionBar); }
}
