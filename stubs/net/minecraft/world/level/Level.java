package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's level: a small flat world, solid below y 64 (grass, dirt and stone in
 * the overworld, netherrack in the nether) and air above, with blocks that can be placed.
 */
public abstract class Level {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.parse("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.parse("the_nether"));
    public static final int GROUND = 64, MIN_Y = -64, MAX_Y = 320;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> placed = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public int getMinSection() { return MIN_Y >> 4; }
    public int getMaxSection() { return MAX_Y >> 4; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
    public Biome biome() { return dimension == NETHER ? Biome.NETHER_WASTES : Biome.PLAINS; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) return state;
        int y = pos.getY();
        Block block = y < MIN_Y || y >= GROUND ? Blocks.AIR : dimension == NETHER ? Blocks.NETHERRACK
            : y == GROUND - 1 ? Blocks.GRASS_BLOCK : y >= GROUND - 4 ? Blocks.DIRT : Blocks.STONE;
        return block.defaultBlockState();
    }

    /** Whether block entities at this position are live; every chunk of a server level is. */
    public boolean isLoaded(BlockPos pos) { return true; }

    /** Replaces the block, removing the old block entity and adding (and loading) a new one. */
    public void setBlock(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        placed.put(key, state);
        BlockEntity old = blockEntities.remove(key);
        if (old != null) old.setRemoved();
        if (isLoaded(key)) addBlockEntity(key, state);
    }

    protected void addBlockEntity(BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntity entity = block.newBlockEntity(pos, state);
        entity.setLevel(this);
        blockEntities.put(pos, entity);
        entity.onLoad();
    }

    public java.util.Set<BlockPos> placedPositions() { return placed.keySet(); }


    /** Sky light is 15 above the highest block of the column, 0 below; block light falls by one a block. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            int top = dimension == NETHER ? MAX_Y : GROUND - 1;
            for (var e : placed.entrySet()) {
                BlockPos p = e.getKey();
                if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && !e.getValue().isAir()) top = Math.max(top, p.getY());
            }
            return pos.getY() > top ? 15 : 0;
        }
        int light = 0;
        for (var e : placed.entrySet()) {
            BlockPos p = e.getKey();
            int distance = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
            light = Math.max(light, e.getValue().getLightEmission(this, p) - distance);
        }
        return light;
    }

    /** Steps along the ray in small increments and returns the first non-air block, or a miss at the end. */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        int steps = (int) Math.ceil(delta.length() / 0.01);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale(i / (double) steps));
            BlockPos pos = new BlockPos((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
            if (!getBlockState(pos).isAir()) return new BlockHitResult(p, pos, false);
        }
        return new BlockHitResult(to, new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)), true);
    }
}
