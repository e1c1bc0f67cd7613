/*
 * Parses and runs in one pass, with none of the redirects, forks or result consumers of
 * brigadier's dispatcher; the context holds only the source and the parsed arguments.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for brigadier's dispatcher: walks the tree word by word, trying each usable child,
 * and runs the command of the node where the input ends.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(root, reader, source, arguments);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        // Unlike brigadier, which tries a literal that matches the next word on its own, ahead of
        // argument nodes, this stub tries every usable child in the order getChildren gives.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
                Map<String, Object> nested = new HashMap<>(arguments);
                if (value != null) nested.put(child.getName(), value);
                CommandNode<S> end = walk(child, reader, source, nested);
                arguments.putAll(nested);
                return end;
            } catch (CommandSyntaxException e) {
                // A word that matches no literal says nothing; an argument's error or one further on is kept.
                boolean telling = !(child instanceof LiteralCommandNode) || e.getCursor() > start;
                if (telling && (failure == null || e.getCursor() > failure.getCursor())) failure = e;
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command", start);
    }
}
