// Stand-in for Minecraft's FormattedText: text made of runs that each carry a Style.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface FormattedText {
    FormattedText EMPTY = (sink, parentStyle) -> {};

    /** Hands each run of text, with its own style applied over parentStyle, to sink in reading order. */
    void visit(BiConsumer<Style, String> sink, Style parentStyle);

    /** The plain text of all runs. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> sb.append(text), Style.EMPTY);
        return sb.toString();
    }

    static FormattedText of(String text) { return of(text, Style.EMPTY); }

    static FormattedText of(String text, Style style) {
        return (sink, parentStyle) -> sink.accept(style.applyTo(parentStyle), text);
    }
}
