package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's command source: who runs a command, where, with which permission. */
public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permission;
    private final Consumer<Component> output;

    public CommandSourceStack(Entity entity, ServerLevel level, Vec3 position, int permission, Consumer<Component> output) {
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permission = permission;
        this.output = output;
    }

    public Entity getEntity() { return entity; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public boolean hasPermission(int level) { return permission >= level; }

    /**
     * allowLogging is ignored here; in the game, true also broadcasts the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { output.accept(message.get()); }
}
