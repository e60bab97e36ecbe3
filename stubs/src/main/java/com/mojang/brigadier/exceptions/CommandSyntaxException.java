// Stand-in for Mojang brigadier's CommandSyntaxException: only what Dorrovio calls.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed, or a command that refused its input. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT = 12;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** An error at a position of the command line; the position is shown in getMessage(). */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() { return input; }

    /** Position in the input where the error was found, or -1 when it has none. */
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - CONTEXT), at);
        return rawMessage + " at position " + at + ": " + (at > CONTEXT ? "..." : "") + before + "<--[HERE]";
    }
}
