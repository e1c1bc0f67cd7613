package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Stand-in for the game's item: properties, use and tooltip. */
public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public Item(Properties properties) {}

    @Override public Item asItem() { return this; }

    /**
     * A block without a block item gives null here, unlike the game, which gives air.
     */
    public static Item byBlock(Block block) { return BY_BLOCK.get(block); }

    /** An item without a use of its own passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(net.minecraft.world.InteractionResult.PASS, player.getItemInHand(hand));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        public Properties stacksTo(int size) { return this; }
        public Properties rarity(Rarity value) { return this; }
    }
}
