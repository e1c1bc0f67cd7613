package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** Stand-in for brigadier's root of a dispatcher's tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(s -> true, null); }

    @Override public String getName() { return ""; }
    @Override public Object parse(StringReader reader) { return null; }
}
