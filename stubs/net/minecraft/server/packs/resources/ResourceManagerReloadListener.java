package net.minecraft.server.packs.resources;

/** Stand-in for the game's simple reload listener. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
