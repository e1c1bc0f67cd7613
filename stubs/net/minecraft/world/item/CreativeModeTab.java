package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** Stand-in for the game's creative inventory tab. */
public final class CreativeModeTab {
    private final Component title;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder builder) {
        title = builder.title;
        generator = builder.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return title; }

    /** Runs the tab's generator, as the game does when the tab is shown. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        generator.accept(new ItemDisplayParameters(), item -> items.add(new ItemStack(item)));
        return items;
    }

    public static final class ItemDisplayParameters {}

    @FunctionalInterface public interface Output { void accept(ItemLike item); }

    @FunctionalInterface public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    public static final class Builder {
        private Component title = Component.literal("");
        private DisplayItemsGenerator generator = (parameters, output) -> {};

        public Builder title(Component value) { title = value; return this; }
        /**
         * Drops the icon here, unlike the game, which keeps it for the tab's button.
         */
        public Builder icon(Supplier<ItemStack> value) { return this; }
        public Builder displayItems(DisplayItemsGenerator value) { generator = value; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
