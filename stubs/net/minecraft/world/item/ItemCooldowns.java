/*
 * Tracks each item's cooldown end against a tick counter.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's per-player item cooldowns, counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return endTicks.getOrDefault(item, 0) > tickCount; }

    public void addCooldown(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
