package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's typed argument parser. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;

    /** Refuses a parsed number outside [min, max], leaving the cursor at its start. */
    static <N extends Comparable<N>> N range(StringReader reader, int start, N value, N min, N max, String kind) throws CommandSyntaxException {
        if (value.compareTo(min) < 0) {
            reader.setCursor(start);
            throw new CommandSyntaxException(kind + " must not be less than " + min + ", found " + value, start);
        }
        if (value.compareTo(max) > 0) {
            reader.setCursor(start);
            throw new CommandSyntaxException(kind + " must not be more than " + max + ", found " + value, start);
        }
        return value;
    }
}
