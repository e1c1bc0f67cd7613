package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for one resource file. */
@FunctionalInterface
public interface Resource {
    InputStream open() throws IOException;
}
