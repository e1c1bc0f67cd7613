package net.minecraft.core.component;

/** Stand-in for the game's typed item component key. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
