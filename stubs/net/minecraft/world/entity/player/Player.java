package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Stand-in for the game's player: hands, abilities, sneaking, cooldowns and a block pick. */
public abstract class Player extends Entity {
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final RandomSource random;
    private ItemStack mainHand = ItemStack.EMPTY;
    private boolean shiftKeyDown;

    protected Player(Level level, UUID uuid) {
        super(level, uuid);
        random = new RandomSource(uuid.getLeastSignificantBits() ^ System.nanoTime());
    }

    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public RandomSource getRandom() { return random; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean value) { shiftKeyDown = value; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : ItemStack.EMPTY; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; }

    public abstract boolean hasPermissions(int level);
    public abstract void displayClientMessage(Component message, boolean actionBar);

    /** The block the eyes look at within the distance; fluids are never hit here. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // Ignores partialTick here, unlike the game, which uses it to blend eye position and look
        // between ticks.
        return level.clip(getEyePosition(), getEyePosition().add(getLookAngle().scale(distance)));
    }
}
