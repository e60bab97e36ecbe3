// Stand-in for Mojang brigadier's CommandDispatcher: only what Dorrovio calls, plus execute for the launcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs command lines against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a top-level command; one registered under the same name before is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    /** Parses the line (without a leading '/') against the tree and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), arguments, source);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Matches the rest of the line below {@code node}, which was matched just before the cursor.
     * Children are tried literals first, then arguments; when the rest fails after a child, the
     * next child is tried. If all fail, the error found furthest into the line is thrown.
     */
    private Command<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        if (node != root) {
            // End of the line (a single trailing space is forgiven).
            if (!reader.canRead() || (reader.peek() == ' ' && !reader.canRead(2))) {
                if (node.getCommand() != null) return node.getCommand();
                throw reader.error("Unknown or incomplete command");
            }
            if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildrenInParseOrder()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) continue;
                Command<S> command = parse(child, reader, childArguments, source);
                arguments.clear();
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        reader.setCursor(start);
        if (best != null) throw best;
        reader.readUnquotedString(); // point the error at the end of the word nothing matched
        throw reader.error(node == root ? "Unknown command" : "Unknown or incomplete command");
    }
}
