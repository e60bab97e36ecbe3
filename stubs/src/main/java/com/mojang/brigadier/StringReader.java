// Stand-in for Mojang brigadier's StringReader: a cursor over one command line, only what the stand-in needs.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    /** Everything up to the next space (or the end). */
    public String readUnquotedString() {
        // Takes every character up to a space, where Brigadier stops at the first one that is not
        // a digit, letter or one of _ - . +.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A string in double or single quotes; backslash escapes the quote and itself. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw error("Expected quote to start a string");
        int start = cursor;
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\') {
                if (!canRead() || (peek() != quote && peek() != '\\')) {
                    throw error("Invalid escape sequence in quoted string");
                }
                out.append(read());
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        cursor = start;
        throw error("Unclosed quoted string");
    }

    /** A quoted string when it starts with a quote, else one word. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    private String readNumber(String what) throws CommandSyntaxException {
        int start = cursor;
        // Reads the whole word, so "12abc" is an invalid number here, while Brigadier reads only
        // digits, '.' and '-' and stops there.
        String word = readUnquotedString();
        if (word.isEmpty()) {
            cursor = start;
            throw error("Expected " + what);
        }
        return word;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String word = readNumber("integer");
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + word + "'");
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String word = readNumber("long");
        try {
            return Long.parseLong(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid long '" + word + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        // Brigadier reads this with readString, so a quoted "true" also works there but not here.
        String word = readUnquotedString();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        cursor = start;
        throw error(word.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + word + "'");
    }
}
