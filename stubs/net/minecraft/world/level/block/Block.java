package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's block. */
public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState = new BlockState(this);

    public Block(Properties properties) { super(properties); }

    public Properties properties() { return properties; }
    public BlockState defaultBlockState() { return defaultState; }

    /**
     * Gives null for a block without a block item, where the game gives air.
     */
    @Override public Item asItem() { return Item.byBlock(this); }
}
