package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's long argument. */
public final class LongArgumentType implements ArgumentType<Long> {
    public static LongArgumentType longArg() { return new LongArgumentType(); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override public Long parse(StringReader reader) throws CommandSyntaxException { return reader.readLong(); }
}
