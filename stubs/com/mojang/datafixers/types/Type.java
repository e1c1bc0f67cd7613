package com.mojang.datafixers.types;

/** Stand-in for datafixerupper's data type; the mod passes none. */
public abstract class Type<A> {}
