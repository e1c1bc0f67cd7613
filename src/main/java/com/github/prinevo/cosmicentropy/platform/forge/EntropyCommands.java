/*
 * Builds the /entropy command tree with spawn, showcase, clear and sky subcommands, each
 * delegating to ServerEffects on the source's level. Spawn has one literal per EffectKind, and
 * radius, seconds and seed can be given in that order, each optional only from the right. Spawn
 * positions and axes are derived from the executing entity's look direction when there is one. The
 * axis helper is also used by the lens item.
 */
package com.github.prinevo.cosmicentropy.platform.forge;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/** Server-side /entropy commands. Permission level 2 is checked by {@code requires}. */
public final class EntropyCommands {
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("entropy")
                .requires(s -> s.m_6761_(2));
        LiteralArgumentBuilder<CommandSourceStack> spawn = Commands.m_82127_("spawn");
        for (EffectKind kind : EffectKind.values()) {
            // With no arguments: radius 2, 4 seconds for shockwave or 30 otherwise, and the
            // level's game time as seed, so repeated calls vary. Once a radius is given without a
            // seed, the seed is fixed at 0.
            Command<CommandSourceStack> defaults = c -> spawn(c.getSource(), kind, 2F,
                            kind == EffectKind.SHOCKWAVE ? 4 : 30,
                            c.getSource().m_81372_().m_46467_());
            spawn.then(Commands.m_82127_(kind.name().toLowerCase(Locale.ROOT))
                    .executes(defaults)
                    .then(Commands.m_82129_("radius", FloatArgumentType.floatArg(0.1F, 64F))
                            .executes(c -> spawn(c.getSource(), kind,
                                    FloatArgumentType.getFloat(c, "radius"), 30, 0L))
                            .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 3600))
                                    .executes(c -> spawn(c.getSource(), kind,
                                            FloatArgumentType.getFloat(c, "radius"),
                                            IntegerArgumentType.getInteger(c, "seconds"), 0L))
                                    .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                            .executes(c -> spawn(c.getSource(), kind,
                                                    FloatArgumentType.getFloat(c, "radius"),
                                                    IntegerArgumentType.getInteger(c, "seconds"),
                                                    LongArgumentType.getLong(c, "seed")))))));
        }
        root.then(spawn);
        root.then(Commands.m_82127_("showcase").executes(c -> showcase(c.getSource())));
        // Clears the effects in the executing source's level only.
        root.then(Commands.m_82127_("clear").executes(c -> { ServerEffects.clear(c.getSource().m_81372_());
            c.getSource().m_288197_(() -> Component.m_237113_("Entropy effects cleared."), false); return 1; }));
        root.then(Commands.m_82127_("sky")
                .then(Commands.m_82127_("on").executes(c -> sky(c.getSource(), true)))
                .then(Commands.m_82127_("off").executes(c -> sky(c.getSource(), false))));
        event.getDispatcher().register(root);
    }

    /**
     * The listed kinds are always oriented straight up. All others face along the caller's look
     * vector.
     */
    public static Vec3 axis(EffectKind kind, Vec3 look) {
        return switch (kind) {
            case VORTEX, SPIRAL, HELIX, FIRE, SHOCKWAVE -> new Vec3(0D, 1D, 0D);
            default -> look;
        };
    }

    private static int spawn(CommandSourceStack source, EffectKind kind, float radius,
                             int seconds, long seed) {
        // Without an entity (for example a console or command block), the look defaults to +Z and
        // the effect spawns at the source position.
        Vec3 look = source.m_81373_() != null ? source.m_81373_().m_20154_() : new Vec3(0, 0, 1);
        Vec3 p = source.m_81371_();
        // For an entity, the effect is pushed out from the eye by at least 5 blocks or three
        // radii, whichever is larger. Radius 2 gives 6 blocks, and radius 1 gives 5.
        if (source.m_81373_() != null) p = source.m_81373_().m_146892_().m_82549_(look.m_82490_(Math.max(5F, radius * 3F)));
        // Converts seconds to ticks. The 3600-second maximum becomes 72000, well within int range.
        ServerEffects.spawn(source.m_81372_(), kind, p, axis(kind, look), seconds * 20,
                seed, radius);
        source.m_288197_(() -> Component.m_237113_(kind.name().toLowerCase(Locale.ROOT)
                + " · " + seconds + " seconds · seed " + seed), false);
        return 1;
    }

    private static int sky(CommandSourceStack source, boolean enabled) {
        // Passes the level's own seed, so the environment in a given dimension is reproducible.
        ServerEffects.sky(source.m_81372_(), enabled, source.m_81372_().m_7328_());
        source.m_288197_(() -> Component.m_237113_("Chaos environment " + (enabled ? "enabled"
                : "disabled") + " in this dimension."), true);
        return 1;
    }

    /** Places seven phenomena in front of the source for two minutes. */
    private static int showcase(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        Vec3 base = source.m_81371_();
        Vec3 forward = source.m_81373_() != null ? source.m_81373_().m_20154_()
                : new Vec3(0, 0, 1);
        // Drops the vertical part so the layout stays level. Looking straight up or down leaves
        // almost nothing, which the next line replaces with +Z.
        forward = new Vec3(forward.f_82479_, 0D, forward.f_82481_);
        if (forward.m_82556_() < 0.001D) forward = new Vec3(0, 0, 1); else forward = forward.m_82541_();
        // Rotates the forward direction a quarter turn in the horizontal plane. Forward (0,0,1)
        // gives right (-1,0,0).
        Vec3 right = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        // The grid centre is 10 blocks ahead. Effects sit at ±5 and ±10 along right, with two more
        // 10 blocks further forward, all with fixed seeds and 2400 ticks, which is the two minutes
        // stated in the message.
        Vec3 origin = base.m_82549_(forward.m_82490_(10D));
        ServerEffects.spawn(level, EffectKind.SPHERE, origin.m_82549_(right.m_82490_(-5D)).m_82520_(0, 3D, 0), forward, 2400, 7613L, 2.2F);
        ServerEffects.spawn(level, EffectKind.PORTAL, origin.m_82520_(0D, 3D, 0D), forward, 2400, 1842L, 2.5F);
        ServerEffects.spawn(level, EffectKind.FIRE, origin.m_82549_(right.m_82490_(5D)).m_82520_(0, 0.2D, 0), new Vec3(0,1,0), 2400, 9571L, 1.3F);
        ServerEffects.spawn(level, EffectKind.SDF, origin.m_82549_(forward.m_82490_(10D)).m_82520_(0, 7D, 0), forward, 2400, 4590L, 3F);
        ServerEffects.spawn(level, EffectKind.VORTEX, origin.m_82549_(forward.m_82490_(10D)).m_82520_(0, 0.6D, 0), new Vec3(0,1,0), 2400, 2690L, 3F);
        ServerEffects.spawn(level, EffectKind.HELIX, origin.m_82549_(right.m_82490_(10D)).m_82520_(0, 0.3D, 0), new Vec3(0,1,0), 2400, 1969L, 1.3F);
        ServerEffects.spawn(level, EffectKind.LIGHTNING, origin.m_82549_(right.m_82490_(-10D)).m_82520_(0, 2D, 0), new Vec3(0,1,0), 2400, 7229L, 1.5F);
        source.m_288197_(() -> Component.m_237113_("Seven phenomena placed for two minutes. /entropy sky on adds the environment."), false);
        return 1;
    }

    private EntropyCommands() {}
}
