package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for the game's own blocks that make up the stand-in flat world. */
public final class Blocks {
    /**
     * Strength stays zero for every block here, unlike the game, where dirt and stone take time to
     * break.
     */
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air());
    public static final Block GRASS_BLOCK = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.GRASS));
    public static final Block DIRT = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT));
    public static final Block STONE = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE));
    public static final Block NETHERRACK = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.NETHER));

    private Blocks() {}
}
