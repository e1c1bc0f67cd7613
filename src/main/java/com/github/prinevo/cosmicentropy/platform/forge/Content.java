/*
 * Registers the mod's block, block item, lens item, block entity type and creative tab through
 * deferred registers under the "cosmicentropy" namespace. On the client, an anchor block entity
 * adds a world source to the shared network receiver when it loads and removes it on removal or
 * chunk unload, keyed by dimension and packed position. On the server, the lens either cycles a
 * mode stored in the item's tag, starts a Wild Rune on an anchor, or spawns the selected effect
 * through ServerEffects. Nothing is created until register attaches the four registers to an event
 * bus.
 */
package com.github.prinevo.cosmicentropy.platform.forge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.core.WorldSource;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Registers the entropy anchor block, its block entity and the creative entropy lens. */
public final class Content {
    /**
     * All four registers share the mod namespace. Their entries are only built when the registry
     * events fire after register(bus).
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.f_256747_, "cosmicentropy");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "cosmicentropy");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.f_256922_, "cosmicentropy");
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "cosmicentropy");

    public static final RegistryObject<AnchorBlock> ANCHOR = BLOCKS.register("entropy_anchor",
            () -> new AnchorBlock(BlockBehaviour.Properties.m_284310_().m_60913_(8F, 1200F).m_60918_(SoundType.f_154654_).m_60953_(s -> 4)));
    public static final RegistryObject<BlockItem> ANCHOR_ITEM = ITEMS.register("entropy_anchor",
            () -> new BlockItem(ANCHOR.get(), new Item.Properties()));
    public static final RegistryObject<Item> LENS = ITEMS.register("entropy_lens",
            () -> new Lens(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<BlockEntityType<AnchorEntity>> ANCHOR_ENTITY = ENTITIES.register("entropy_anchor",
            () -> BlockEntityType.Builder.m_155273_(AnchorEntity::new, ANCHOR.get()).m_58966_(null));

    static {
        // The tab uses a lens as its icon and lists exactly two entries, the lens and then the
        // anchor item.
        TABS.register("phenomena", () -> CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup.cosmicentropy"))
                .m_257737_(() -> new ItemStack(LENS.get()))
                .m_257501_((p, out) -> {
                    out.m_246326_(LENS.get());
                    out.m_246326_(ANCHOR_ITEM.get());
                })
                .m_257652_());
    }

    /**
     * Must be given the mod event bus before registration runs. Skipping any of the four calls
     * leaves that registry's entries unregistered, and their get() calls then fail.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus); TABS.register(bus);
    }

    public static final class AnchorBlock extends BaseEntityBlock {
        AnchorBlock(BlockBehaviour.Properties properties) { super(properties); }
        /**
         * Renders as a normal block model even though it is a BaseEntityBlock.
         */
        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
        /**
         * Each placed anchor gets its own AnchorEntity, which is what drives the client world
         * source.
         */
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new AnchorEntity(pos, state); }
    }

    public static final class AnchorEntity extends BlockEntity {
        AnchorEntity(BlockPos pos, BlockState state) { super(ANCHOR_ENTITY.get(), pos, state); }
        /** On the client, registers a world source keyed by this block's packed position. */
        @Override public void onLoad() {
            super.onLoad();
            // Only client levels add a source. The position sits 1.25 above the block centre, the
            // same point the lens uses as the Wild Rune origin. The packed position serves both as
            // the key and as the last constructor argument.
            if (f_58857_ != null && f_58857_.f_46443_) {
                Network.receiver.source(f_58857_.m_46472_().m_135782_(), new WorldSource(
                        f_58858_.m_121878_(), f_58858_.m_123341_() + 0.5D,
                        f_58858_.m_123342_() + 1.25D, f_58858_.m_123343_() + 0.5D,
                        192F, 1.4F, f_58858_.m_121878_()));
            }
        }
        @Override public void m_7651_() {
            // Uses the same dimension and packed-position key as onLoad, so the source added there
            // is dropped when the block entity is removed.
            if (f_58857_ != null && f_58857_.f_46443_)
                Network.receiver.removeSource(f_58857_.m_46472_().m_135782_(), f_58858_.m_121878_());
            super.m_7651_();
        }
        @Override public void onChunkUnloaded() {
            // Chunk unload also removes the source; without this the source would stay registered
            // after its block leaves memory.
            if (f_58857_ != null && f_58857_.f_46443_)
                Network.receiver.removeSource(f_58857_.m_46472_().m_135782_(), f_58858_.m_121878_());
            super.onChunkUnloaded();
        }
    }

    /** Creative showcase tool: sneak-use cycles the mode; normal use spawns the selected phenomenon or starts a Wild Rune on an anchor. */
    private static final class Lens extends Item {
        Lens(Properties properties) { super(properties); }
        private static int mode(ItemStack stack) {
            // A stack with no tag reads mode 0. floorMod keeps any stored value, including a
            // negative or too-large one, inside the EffectKind range, so a stored -1 maps to the
            // last kind.
            return Math.floorMod(stack.m_41782_() ? stack.m_41783_().m_128451_("EntropyMode") : 0, EffectKind.values().length);
        }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (level instanceof ServerLevel server) {
                // Only players who pass the ability check or have permission level 2 may use the
                // lens. Everyone else gets the action-bar message and a failed result.
                if (!player.m_150110_().f_35937_ && !player.m_20310_(2)) {
                    player.m_5661_(Component.m_237113_("The entropy lens is a creative showcase tool."), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (player.m_6144_()) {
                    // Wraps to the first kind after the last, and the new index is written back to
                    // the stack's tag.
                    int next = (mode(stack) + 1) % EffectKind.values().length;
                    stack.m_41784_().m_128405_("EntropyMode", next);
                    player.m_5661_(Component.m_237113_("Entropy: " + EffectKind.values()[next].name()
                            .toLowerCase(Locale.ROOT)), true);
                } else {
                    // While the cooldown from either branch below is running, use fails without
                    // effect.
                    if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);
                    // Ray picks up to 48 blocks ahead without fluids, so the result may be a miss.
                    HitResult hit = player.m_19907_(48D, 1F, false);
                    if (hit instanceof BlockHitResult block && server.m_8055_(block.m_82425_()).m_60713_(ANCHOR.get())) {
                        BlockPos p = block.m_82425_();
                        Vec3 look = player.m_20154_();
                        // Same point as the anchor's client world source: block centre, 1.25
                        // above.
                        Vec3 origin = new Vec3(p.m_123341_() + 0.5D, p.m_123342_() + 1.25D, p.m_123343_() + 0.5D);
                        WildEntropyDirector.start(server, origin, look, player.m_217043_().m_188505_());
                        // The Wild Rune sets an 80-tick cooldown, compared with 8 ticks for an
                        // ordinary spawn.
                        player.m_36335_().m_41524_(this, 80);
                        player.m_5661_(Component.m_237113_("The entropy anchor destabilizes into a Wild Rune."), true);
                    } else {
                        EffectKind kind = EffectKind.values()[mode(stack)];
                        Vec3 look = player.m_20154_();
                        // On a miss, the effect is placed eight blocks along the look vector;
                        // otherwise at the exact hit location.
                        Vec3 pos = hit.m_6662_() == HitResult.Type.MISS ? player.m_146892_().m_82549_(look.m_82490_(8D)) : hit.m_82450_();
                        // Fire and shockwaves stay near the hit point; other phenomena are lifted above it.
                        pos = pos.m_82520_(0D, kind == EffectKind.FIRE || kind == EffectKind.SHOCKWAVE ? 0.12D : 2.2D, 0D);
                        // Lifetime is in ticks: 80 (four seconds) for shockwave, 600 (thirty
                        // seconds) for the rest, matching the command defaults of 4 and 30
                        // seconds. Radius is 1.25 for fire and 2 otherwise, and the seed comes
                        // from the player's random source.
                        ServerEffects.spawn(server, kind, pos, EntropyCommands.axis(kind, look),
                                kind == EffectKind.SHOCKWAVE ? 80 : 600, player.m_217043_().m_188505_(),
                                kind == EffectKind.FIRE ? 1.25F : 2F);
                        player.m_36335_().m_41524_(this, 8);
                    }
                }
            }
            // Both sides return the same holder. The client only gets the side flag, because all
            // the work above runs on the server.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            // Uses the same wrapped mode index as use, so the tooltip always names the kind that
            // would spawn.
            lines.add(Component.m_237113_("Mode: " + EffectKind.values()[mode(stack)].name()
                    .toLowerCase(Locale.ROOT)).m_130940_(ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.m_237113_("Use: phenomenon · Use on Entropy Anchor: Wild Rune · Sneak-use: next mode")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    private Content() {}
}
