package com.mojang.serialization;

/** Stand-in for datafixerupper's map codec; the mod only names and returns it. */
public final class MapCodec<A> {
}
