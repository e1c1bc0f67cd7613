package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

/** Stand-in for the game's item component keys that the mod reads. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");

    private DataComponents() {}
}
