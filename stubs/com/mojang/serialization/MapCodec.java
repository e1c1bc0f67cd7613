package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in for datafixerupper's map codec; here it only keeps the factory a block is rebuilt with. */
public final class MapCodec<A> {
    private final Function<?, A> factory;

    public MapCodec(Function<?, A> factory) { this.factory = factory; }

    public Function<?, A> factory() { return factory; }
}
