package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's parse and dispatch error, with the cursor where it failed. */
public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message, int cursor) {
        super(message, null, false, false);
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }
}
