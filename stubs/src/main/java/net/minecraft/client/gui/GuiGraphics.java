// Stand-in for Minecraft's GuiGraphics: records what is drawn (strings, fills, gradients, item icons) in screen
// coordinates after the pose transform and the scissor, only what Dorrovio calls; nothing reaches a GPU.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    /** Anything drawn, in drawing order. */
    public sealed interface Element permits Text, Fill, Item {}

    /** An axis-aligned rectangle, x2/y2 exclusive. */
    public record Rect(int x1, int y1, int x2, int y2) {
        public boolean intersects(Rect o) { return x1 < o.x2 && o.x1 < x2 && y1 < o.y2 && o.y1 < y2; }

        public Rect intersect(Rect o) { return new Rect(Math.max(x1, o.x1), Math.max(y1, o.y1), Math.min(x2, o.x2), Math.min(y2, o.y2)); }
    }

    /** A run of characters in one ARGB colour, bold or not. */
    public record Span(String text, int colour, boolean bold) {}

    /**
     * A drawn string: plain text without formatting codes, top-left corner and base colour (ARGB), the scale of
     * the pose it was drawn with, the coloured runs it consists of and the scissor it was drawn under (or null).
     */
    public record Text(String text, int x, int y, int colour, float scale, boolean shadow, List<Span> spans, @Nullable Rect clip) implements Element {
        public int width() { return Math.round(text.codePointCount(0, text.length()) * Font.ADVANCE * scale); }
    }

    /** A filled rectangle, already cut to the scissor; colourBottom differs from colour for a vertical gradient. */
    public record Fill(int x1, int y1, int x2, int y2, int colour, int colourBottom) implements Element {
        public boolean gradient() { return colour != colourBottom; }
    }

    /** An item icon of size x size pixels, with the item's registry id. */
    public record Item(int x, int y, String itemId, int size) implements Element {}

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rect> scissors = new ArrayDeque<>();
    private final List<Element> elements = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public PoseStack pose() { return pose; }

    // --- recorded elements ---

    public List<Element> elements() { return Collections.unmodifiableList(elements); }

    public List<Text> texts() { return texts(0, elements.size()); }

    /** The strings among the elements with index from (inclusive) to (exclusive). */
    public List<Text> texts(int from, int to) {
        List<Text> out = new ArrayList<>();
        for (Element e : elements.subList(from, to)) if (e instanceof Text t) out.add(t);
        return out;
    }

    public List<Item> items() { return only(Item.class); }

    private <T extends Element> List<T> only(Class<T> type) {
        return elements.stream().filter(type::isInstance).map(type::cast).toList();
    }

    // --- scissor ---

    /** Limits drawing to the rectangle (in the current pose) until disableScissor; nested ones intersect. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rect r = transform(x1, y1, x2, y2);
        Rect outer = scissors.peek();
        scissors.push(outer == null ? r : outer.intersect(r));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    // --- fills ---

    public void fill(int x1, int y1, int x2, int y2, int colour) { fillGradient(x1, y1, x2, y2, colour, colour); }

    public void fillGradient(int x1, int y1, int x2, int y2, int colourTop, int colourBottom) {
        Rect r = transform(x1, y1, x2, y2);
        Rect clip = scissors.peek();
        if (clip != null) r = r.intersect(clip);
        if (r.x1 >= r.x2 || r.y1 >= r.y2) return;
        elements.add(new Fill(r.x1, r.y1, r.x2, r.y2, colourTop, colourBottom));
    }

    // --- strings ---

    public int drawString(Font font, String text, int x, int y, int colour) { return drawString(font, text, x, y, colour, true); }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        return draw(font, font.glyphs(text, Style.EMPTY), x, y, colour, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour) { return drawString(font, text, x, y, colour, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return draw(font, font.glyphs(text), x, y, colour, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int colour) { return drawString(font, text, x, y, colour, true); }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return draw(font, font.glyphs(text), x, y, colour, shadow);
    }

    /** Records the string (nothing when it is empty or lies wholly outside the scissor); returns its end x. */
    private int draw(Font font, List<Font.Glyph> glyphs, int x, int y, int colour, boolean shadow) {
        int end = x + glyphs.size() * Font.ADVANCE + (shadow ? 1 : 0);
        if ((colour & 0xFC000000) == 0) colour |= 0xFF000000;   // no alpha given means opaque
        if (glyphs.isEmpty()) return end;
        Matrix4f m = pose.last().pose();
        Vector3f at = m.transformPosition(new Vector3f(x, y, 0));
        float scale = m.m00();
        List<Span> spans = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        StringBuilder run = new StringBuilder();
        int runColour = 0;
        boolean runBold = false;
        for (Font.Glyph g : glyphs) {
            TextColor c = g.style().getColor();
            int argb = c == null ? colour : (colour & 0xFF000000) | c.getValue();
            boolean bold = g.style().isBold();
            if (run.length() > 0 && (argb != runColour || bold != runBold)) {
                spans.add(new Span(run.toString(), runColour, runBold));
                run.setLength(0);
            }
            runColour = argb;
            runBold = bold;
            run.appendCodePoint(g.codePoint());
            all.appendCodePoint(g.codePoint());
        }
        spans.add(new Span(run.toString(), runColour, runBold));
        Text t = new Text(all.toString(), Math.round(at.x), Math.round(at.y), colour, scale, shadow, List.copyOf(spans), scissors.peek());
        Rect box = new Rect(t.x, t.y, t.x + Math.max(1, t.width()), t.y + Math.max(1, Math.round(font.lineHeight * scale)));
        if (t.clip == null || box.intersects(t.clip)) elements.add(t);
        return end;
    }

    // --- items ---

    /** Records the item's icon (a 16x16 square); an empty stack draws nothing. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Rect r = transform(x, y, x + 16, y + 16);
        Rect clip = scissors.peek();
        if (clip != null && !r.intersects(clip)) return;
        elements.add(new Item(r.x1, r.y1, String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), r.x2 - r.x1));
    }

    private Rect transform(int x1, int y1, int x2, int y2) {
        Matrix4f m = pose.last().pose();
        Vector3f a = m.transformPosition(new Vector3f(x1, y1, 0));
        Vector3f b = m.transformPosition(new Vector3f(x2, y2, 0));
        return new Rect(Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)));
    }
}
