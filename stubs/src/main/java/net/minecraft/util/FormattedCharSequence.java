// Stand-in for Minecraft's FormattedCharSequence: styled characters in display order, fed one by one to a sink.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Receives one character: its index within its run, its style and its code point; false stops the feed. */
    @FunctionalInterface
    interface Sink {
        boolean accept(int index, Style style, int codePoint);
    }

    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds every character to the sink in order; returns false if the sink stopped early. */
    boolean accept(Sink sink);

    /** The parts one after another. */
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence p : copy) if (!p.accept(sink)) return false;
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }
}
