package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's connection from the server to a client: packets as bytes, and messages. */
public interface Connection {
    void send(byte[] packet);

    void sendSystemMessage(Component message, boolean actionBar);
}
