/*
 * Block reference resolving its item through the block.
 */
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** Stand-in for NeoForge's deferred block reference. */
public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> implements ItemLike {
    DeferredBlock(ResourceLocation id) { super(Registries.BLOCK, id); }

    @Override public Item asItem() { return get().asItem(); }
}
