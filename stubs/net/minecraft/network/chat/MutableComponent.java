package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Stand-in for the game's styled component. */
public final class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /**
     * The format is ignored here, so no colour is kept, unlike the game, which adds it to the
     * component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) { return this; }

    @Override public String getString() { return translatable ? Language.getOrDefault(text) : text; }

    @Override public String toString() { return getString(); }
}
