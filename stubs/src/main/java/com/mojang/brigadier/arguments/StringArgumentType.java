// Stand-in for Mojang brigadier's StringArgumentType: only what Dorrovio calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    /** WORD: up to the next space; PHRASE: a quoted string or one word; GREEDY: the rest of the line. */
    public enum StringType { WORD, PHRASE, GREEDY }

    private final StringType type;

    private StringArgumentType(StringType type) { this.type = type; }

    public static StringArgumentType word() { return new StringArgumentType(StringType.WORD); }
    public static StringArgumentType string() { return new StringArgumentType(StringType.PHRASE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() { return type; }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean quoted = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'');
        String value;
        switch (type) {
            case GREEDY -> {
                value = reader.getRemaining();
                reader.setCursor(reader.getString().length());
            }
            case PHRASE -> value = reader.readString();
            default -> value = reader.readUnquotedString();
        }
        // Brigadier's parse has no such check and returns an empty word or rest of line. Here an
        // empty value throws unless it came from a pair of quotes, so '' still gives an empty
        // string.
        if (value.isEmpty() && !(type == StringType.PHRASE && quoted)) {
            reader.setCursor(start);
            throw reader.error("Expected string");
        }
        return value;
    }
}
