package net.minecraft.network.chat;

/** Stand-in for the game's text component: a literal text or a translation key. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, false); }

    static MutableComponent translatable(String key) { return new MutableComponent(key, true); }
}
