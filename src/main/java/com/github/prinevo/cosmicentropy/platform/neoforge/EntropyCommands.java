/*
 * Builds the operator-only /entropy command tree and sends each branch to a helper that calls
 * ServerEffects. The spawn branch gets one literal per EffectKind, each with optional radius,
 * seconds and seed arguments. Every spawn variant ends in the private spawn method, which places
 * the effect ahead of the caller's eyes, picks its axis through axis and converts seconds to
 * ticks. Showcase lays out seven fixed-seed effects in front of the caller; clear and sky act on
 * the caller's level.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EntropyCommands {
    public static void register(RegisterCommandsEvent event) {
        // Because the requirement sits on the root literal, permission level 2 gates every
        // subcommand beneath it.
        var root = Commands.literal("entropy").requires(source -> source.hasPermission(2));

        var spawn = Commands.literal("spawn");
        // Each enum constant becomes one lowercased literal. Locale.ROOT keeps the command names
        // the same under locales with unusual case rules.
        for (var kind : EffectKind.values()) {
            // The bare form uses radius 2, 4 seconds for SHOCKWAVE and 30 for every other kind,
            // and seeds from the level's game time so repeats differ. The radius-only and
            // radius-plus-seconds forms below use 30 seconds for every kind and seed 0.
            Command<CommandSourceStack> defaults = context -> spawn(context.getSource(), kind, 2.0F, kind == EffectKind.SHOCKWAVE ? 4 : 30, context.getSource().getLevel().getGameTime());
            spawn.then(Commands.literal(kind.name().toLowerCase(Locale.ROOT))
                    .executes(defaults)
                    .then(Commands.argument("radius", FloatArgumentType.floatArg(0.1F, 64.0F))
                            .executes(context -> spawn(context.getSource(), kind, FloatArgumentType.getFloat(context, "radius"), 30, 0L))
                            .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                    .executes(context -> spawn(context.getSource(), kind, FloatArgumentType.getFloat(context, "radius"), IntegerArgumentType.getInteger(context, "seconds"), 0L))
                                    .then(Commands.argument("seed", LongArgumentType.longArg())
                                            .executes(context -> spawn(
                                                    context.getSource(),
                                                    kind,
                                                    FloatArgumentType.getFloat(context, "radius"),
                                                    IntegerArgumentType.getInteger(context, "seconds"),
                                                    LongArgumentType.getLong(context, "seed")
                                            ))))));
        }
        root.then(spawn);
        root.then(Commands.literal("showcase").executes(context -> showcase(context.getSource())));
        root.then(Commands.literal("clear").executes(context -> {
            ServerEffects.clear(context.getSource().getLevel());
            // Passing false sends the confirmation only to the caller and does not broadcast it to
            // other operators.
            context.getSource().sendSuccess(() -> Component.literal("Entropy effects cleared."), false);
            return 1;
        }));
        root.then(Commands.literal("sky")
                .then(Commands.literal("on").executes(context -> sky(context.getSource(), true)))
                .then(Commands.literal("off").executes(context -> sky(context.getSource(), false))));
        event.getDispatcher().register(root);
    }

    // Ground-anchored effects stand upright; the rest face the viewer's look direction.
    public static Vec3 axis(EffectKind kind, Vec3 look) {
        // Only spawn calls this; showcase passes its axes directly.
        return switch (kind) {
            case FIRE, SHOCKWAVE, SPIRAL, VORTEX, HELIX -> new Vec3(0.0, 1.0, 0.0);
            default -> look;
        };
    }

    private static int spawn(CommandSourceStack source, EffectKind kind, float radius, int seconds, long seed) {
        // A source with no entity, such as the console, falls back to a +Z look and places the
        // effect exactly at the source position.
        Vec3 look = source.getEntity() != null ? source.getEntity().getLookAngle() : new Vec3(0.0, 0.0, 1.0);
        Vec3 p = source.getPosition();
        if (source.getEntity() != null) {
            // The distance ahead is max(5, 3 × radius): radius 1 gives 5 blocks and radius 4 gives
            // 12.
            p = source.getEntity().getEyePosition().add(look.scale(Math.max(5.0F, radius * 3.0F)));
        }
        // Multiplying seconds by 20 gives ticks; the 3600-second argument cap yields at most
        // 72000, far from int overflow.
        ServerEffects.spawn(source.getLevel(), kind, p, axis(kind, look), seconds * 20, seed, radius);
        source.sendSuccess(() -> Component.literal(kind.name().toLowerCase(Locale.ROOT)
                + " · " + seconds + " seconds · seed " + seed), false);
        return 1;
    }

    private static int sky(CommandSourceStack source, boolean enabled) {
        // The seed comes from the world, not from a command argument. Passing true to sendSuccess
        // broadcasts the change to other operators.
        ServerEffects.sky(source.getLevel(), enabled, source.getLevel().getSeed());
        source.sendSuccess(() -> Component.literal("Chaos environment "
                + (enabled ? "enabled" : "disabled")
                + " in this dimension."), true);
        return 1;
    }

    private static int showcase(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        Vec3 base = source.getPosition();
        Vec3 forward = source.getEntity() != null ? source.getEntity().getLookAngle() : new Vec3(0.0, 0.0, 1.0);
        // Dropping Y keeps the layout level. Looking straight up or down leaves almost nothing, so
        // a lengthSqr under 0.001 falls back to +Z instead of normalizing a near-zero vector.
        forward = new Vec3(forward.x, 0.0, forward.z);
        if (forward.lengthSqr() < 0.001) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }
        // This is forward turned 90° about Y; for example, forward (0,0,1) gives (-1,0,0). It
        // spreads the effects sideways.
        var right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 origin = base.add(forward.scale(10.0));
        // two minutes in ticks
        int duration = 20 * 120;
        // Around the origin 10 blocks ahead, sphere and lightning sit at 5 and 10 on one side and
        // fire and helix at 5 and 10 on the other. The portal is centred, and SDF hangs above
        // vortex a further 10 ahead. Fixed seeds make every showcase look the same.
        ServerEffects.spawn(level, EffectKind.SPHERE, origin.add(right.scale(-5.0)).add(0.0, 3.0, 0.0), forward, duration, 7613L, 2.2F);
        ServerEffects.spawn(level, EffectKind.PORTAL, origin.add(0.0, 3.0, 0.0), forward, duration, 1842L, 2.5F);
        ServerEffects.spawn(level, EffectKind.FIRE, origin.add(right.scale(5.0)).add(0.0, 0.2, 0.0), new Vec3(0.0, 1.0, 0.0), duration, 9571L, 1.3F);
        ServerEffects.spawn(level, EffectKind.SDF, origin.add(forward.scale(10.0)).add(0.0, 7.0, 0.0), forward, duration, 4590L, 3.0F);
        ServerEffects.spawn(level, EffectKind.VORTEX, origin.add(forward.scale(10.0)).add(0.0, 0.6, 0.0), new Vec3(0.0, 1.0, 0.0), duration, 2690L, 3.0F);
        ServerEffects.spawn(level, EffectKind.HELIX, origin.add(right.scale(10.0)).add(0.0, 0.3, 0.0), new Vec3(0.0, 1.0, 0.0), duration, 1969L, 1.3F);
        ServerEffects.spawn(level, EffectKind.LIGHTNING, origin.add(right.scale(-10.0)).add(0.0, 2.0, 0.0), new Vec3(0.0, 1.0, 0.0), duration, 7229L, 1.5F);
        source.sendSuccess(() -> Component.literal("Seven phenomena placed for two minutes. /entropy sky on adds the environment."), false);
        return 1;
    }

    private EntropyCommands() {}
}
