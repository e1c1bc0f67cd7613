package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for the client's resource manager: "assets/namespace/path" from a resource pack
 * folder when it holds the file, otherwise from the classpath (the mod's own assets).
 */
public class ResourceManager {
    private final Path resourcePack;

    public ResourceManager(Path resourcePack) { this.resourcePack = resourcePack; }

    public Resource getResourceOrThrow(ResourceLocation id) throws IOException {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        Path file = resourcePack.resolve(path);
        if (Files.isRegularFile(file)) return () -> Files.newInputStream(file);
        if (ResourceManager.class.getClassLoader().getResource(path) == null) throw new FileNotFoundException(id.toString());
        return () -> {
            InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path);
            if (in == null) throw new FileNotFoundException(id.toString());
            return in;
        };
    }
}
