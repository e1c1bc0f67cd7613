package net.minecraft.network;

/** Stand-in for the game's packet buffer with registry access (the mod's codecs use none). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] bytes) { super(bytes); }
}
