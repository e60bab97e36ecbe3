// Stand-in for Minecraft's Component: chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    /** The components appended after this one's own text; they inherit its style. */
    List<Component> getSiblings();

    /** A new component with the same contents and style and a new list of the same siblings. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    /** Own text first, then each sibling, every run with the styles of its ancestors applied. */
    @Override
    default void visit(BiConsumer<Style, String> sink, Style parentStyle) {
        Style own = getStyle().applyTo(parentStyle);
        String text = getContents().text();
        if (!text.isEmpty()) sink.accept(own, text);
        for (Component sibling : getSiblings()) sibling.visit(sink, own);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(text), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, args), new ArrayList<>(), Style.EMPTY);
    }
}
