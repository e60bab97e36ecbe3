// Stand-in for Mojang brigadier's LiteralCommandNode: only what Dorrovio calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.Map;
import java.util.function.Predicate;

/** Matches exactly one word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    public String getLiteral() { return getName(); }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        // A mismatch returns false with the cursor restored, while Brigadier's node throws an
        // incorrect-literal error.
        if (reader.readUnquotedString().equals(getName())) return true;
        reader.setCursor(start);
        return false;
    }
}
