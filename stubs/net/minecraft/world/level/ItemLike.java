package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Stand-in for the game's "can be an item" type. */
public interface ItemLike {
    Item asItem();
}
