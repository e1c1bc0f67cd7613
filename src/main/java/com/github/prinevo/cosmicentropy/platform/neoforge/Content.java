/*
 * Registers the block, block item, lens item, block entity type and creative tab through deferred
 * registers under the cosmicentropy namespace. register(bus) must be called to attach them, and
 * the static holders resolve only after registration has run. On the client, the anchor block's
 * entity announces a WorldSource for its position to Network.receiver when loaded and withdraws it
 * when removed or unloaded. On the server, the lens either cycles a stored effect mode, starts a
 * Wild Rune through WildEntropyDirector when aimed at an anchor, or spawns the selected effect
 * through ServerEffects.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.WorldSource;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Content {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("cosmicentropy");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cosmicentropy");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "cosmicentropy");
    private static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "cosmicentropy");

    /**
     * Hardness 8, blast resistance 1200, amethyst sounds, and light level 4 in every block state.
     */
    public static final DeferredBlock<AnchorBlock> ANCHOR = BLOCKS.register("entropy_anchor",
        () -> new AnchorBlock(BlockBehaviour.Properties.of().strength(8, 1200).sound(SoundType.AMETHYST)
            .lightLevel(s -> 4)));
    public static final DeferredItem<BlockItem> ANCHOR_ITEM = ITEMS.registerSimpleBlockItem(ANCHOR);
    public static final DeferredItem<Item> LENS = ITEMS.register("entropy_lens",
        () -> new Lens(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * The supplier defers ANCHOR.get() until the type is built during registration, which ties the
     * type to the anchor block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnchorEntity>> ANCHOR_ENTITY =
        BLOCK_ENTITIES.register("entropy_anchor", () -> BlockEntityType.Builder.of(AnchorEntity::new, ANCHOR.get()).build(null));

    static {
        // Runs during class initialization, which precedes any static method call including
        // register(bus), so the tab is queued before TABS is attached.
        TABS.register("phenomena", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.cosmicentropy"))
            .icon(() -> new ItemStack(LENS.get()))
            .displayItems((parameters, out) -> {
                out.accept(LENS.get());
                out.accept(ANCHOR_ITEM.get());
            }).build());
    }

    private Content() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        TABS.register(bus);
    }

    public static final class AnchorBlock extends BaseEntityBlock {
        /**
         * simpleCodec rebuilds the block from its properties alone, which matches the one-argument
         * constructor.
         */
        private static final MapCodec<AnchorBlock> CODEC = simpleCodec(AnchorBlock::new);

        AnchorBlock(Properties properties) { super(properties); }
        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
        /**
         * BaseEntityBlock renders nothing by default, so MODEL is needed to draw the block's
         * model.
         */
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new AnchorEntity(pos, state); }
    }

    public static final class AnchorEntity extends BlockEntity {
        AnchorEntity(BlockPos pos, BlockState state) { super(ANCHOR_ENTITY.get(), pos, state); }

        @Override public void onLoad() {
            super.onLoad();
            // Only client-side instances publish a source. Both id and seed are the packed block
            // position, which is also the key removal uses. The source is centred 1.25 above the
            // block's base, with radius 192 and strength 1.4, inside WorldSource's limits.
            if (level != null && level.isClientSide)
                Network.receiver.source(level.dimension().location(), new WorldSource(worldPosition.asLong(),
                    worldPosition.getX() + 0.5, worldPosition.getY() + 1.25, worldPosition.getZ() + 0.5,
                    192f, 1.4f, worldPosition.asLong()));
        }

        @Override public void setRemoved() {
            // Removal and chunk unload both withdraw the source by dimension and packed position,
            // so a reloaded block adds it again in onLoad.
            if (level != null && level.isClientSide)
                Network.receiver.removeSource(level.dimension().location(), worldPosition.asLong());
            super.setRemoved();
        }

        @Override public void onChunkUnloaded() {
            if (level != null && level.isClientSide)
                Network.receiver.removeSource(level.dimension().location(), worldPosition.asLong());
            super.onChunkUnloaded();
        }
    }

    /** Creative-gated phenomena lens; using it on an Entropy Anchor starts a Wild Rune. */
    private static final class Lens extends Item {
        Lens(Properties properties) { super(properties); }

        private static int mode(ItemStack stack) {
            // Reads the int EntropyMode from custom data; a missing value reads as 0, which is
            // SPHERE. floorMod folds negative or oversized stored values into 0–13, so -1 becomes
            // 13 (ARC).
            return Math.floorMod(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt("EntropyMode"), EffectKind.values().length);
        }

        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // All the work happens on the server. sidedSuccess then reports success on the client
            // and consume on the server.
            if (level instanceof ServerLevel server) {
                // Only creative players or those with permission level 2 may use the lens.
                if (!player.getAbilities().instabuild && !player.hasPermissions(2)) {
                    player.displayClientMessage(Component.literal("The entropy lens is a creative showcase tool."), true);
                    return InteractionResultHolder.fail(stack);
                }
                if (player.isShiftKeyDown()) {
                    // Wraps past the last kind, so ARC (13) goes back to SPHERE (0).
                    int next = (mode(stack) + 1) % EffectKind.values().length;
                    CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt("EntropyMode", next));
                    player.displayClientMessage(Component.literal("Entropy: " +
                        EffectKind.values()[next].name().toLowerCase(Locale.ROOT)), true);
                } else {
                    // The cooldown gates only this path; sneak-use mode cycling ignores it.
                    if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
                    // Casts a ray up to 48 blocks along the view at full partial tick, ignoring
                    // fluids.
                    HitResult hit = player.pick(48.0, 1f, false);
                    // An anchor hit starts a Wild Rune at the point above the anchor and sets an
                    // 80-tick cooldown (4 seconds at 20 ticks per second).
                    if (hit instanceof BlockHitResult blockHit && server.getBlockState(blockHit.getBlockPos()).is(ANCHOR.get())) {
                        BlockPos p = blockHit.getBlockPos();
                        Vec3 look = player.getLookAngle();
                        Vec3 origin = new Vec3(p.getX() + 0.5, p.getY() + 1.25, p.getZ() + 0.5);
                        WildEntropyDirector.start(server, origin, look, player.getRandom().nextLong());
                        player.getCooldowns().addCooldown(this, 80);
                        player.displayClientMessage(Component.literal("The entropy anchor destabilizes into a Wild Rune."), true);
                    } else {
                        EffectKind kind = EffectKind.values()[mode(stack)];
                        Vec3 look = player.getLookAngle();
                        // On a miss, the effect goes 8 blocks ahead of the eyes; otherwise it goes
                        // at the exact hit point.
                        Vec3 pos = hit.getType() == HitResult.Type.MISS ? player.getEyePosition().add(look.scale(8.0)) : hit.getLocation();
                        // FIRE and SHOCKWAVE are raised 0.12 blocks; every other kind is raised
                        // 2.2.
                        pos = pos.add(0, kind == EffectKind.FIRE || kind == EffectKind.SHOCKWAVE ? 0.12 : 2.2, 0);
                        // SHOCKWAVE lasts 80 ticks and the rest 600. The last argument is 1.25 for
                        // FIRE and 2 for every other kind. The seed comes from the player's random
                        // source.
                        ServerEffects.spawn(server, kind, pos, EntropyCommands.axis(kind, look),
                            kind == EffectKind.SHOCKWAVE ? 80 : 600, player.getRandom().nextLong(),
                            kind == EffectKind.FIRE ? 1.25f : 2f);
                        // A short 8-tick cooldown applies to plain effect spawns.
                        player.getCooldowns().addCooldown(this, 8);
                    }
                }
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        /**
         * Shows the current mode, read with the same folding as use(), followed by a usage hint.
         */
        @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            lines.add(Component.literal("Mode: " + EffectKind.values()[mode(stack)].name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.literal("Use: phenomenon \u00b7 Use on Entropy Anchor: Wild Rune \u00b7 Sneak-use: next mode")
                .withStyle(ChatFormatting.GRAY));
        }
    }
}
