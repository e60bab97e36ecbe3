// Stand-in for Minecraft's Font: a fixed 6-pixel advance per character, 9-pixel lines, word wrapping and
// legacy § formatting codes; it measures, GuiGraphics records what is drawn on screens and drawInBatch the text
// renderers put into a recording buffer source.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /** Horizontal advance of every character, in GUI pixels. */
    public static final int ADVANCE = 6;

    public final int lineHeight = 9;

    /** One visible character with the style it is drawn in (formatting codes already applied and removed). */
    public record Glyph(int codePoint, Style style) {}

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int width(String text) { return glyphs(text, Style.EMPTY).size() * ADVANCE; }

    public int width(FormattedText text) { return glyphs(text).size() * ADVANCE; }

    public int width(FormattedCharSequence text) { return glyphs(text).size() * ADVANCE; }

    /** The longest start of the text that is at most maxWidth wide (formatting codes kept, they take no room). */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == ChatFormatting.PREFIX_CODE && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (w + ADVANCE > maxWidth) return text.substring(0, i);
            w += ADVANCE;
            i += Character.charCount(cp);
        }
        return text;
    }

    /** Word-wraps the text into lines of at most maxWidth; a newline always breaks; too long words are cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Glyph> line = new ArrayList<>();
        for (Glyph g : glyphs(text)) {
            if (g.codePoint == '\n') {
                lines.add(sequence(line));
                line = new ArrayList<>();
                continue;
            }
            if (line.size() < perLine) {
                line.add(g);
                continue;
            }
            if (g.codePoint == ' ') {               // the line is full: the space becomes the break
                lines.add(sequence(line));
                line = new ArrayList<>();
                continue;
            }
            int space = lastSpace(line);
            if (space < 0) {                        // one word longer than the line: cut it
                lines.add(sequence(line));
                line = new ArrayList<>(List.of(g));
            } else {                                // move the last word to the next line
                lines.add(sequence(line.subList(0, space)));
                line = new ArrayList<>(line.subList(space + 1, line.size()));
                line.add(g);
            }
        }
        lines.add(sequence(line));
        return lines;
    }

    /** No 3-D drawing: a recording buffer source keeps the visible text in quotes; returns where the text ends. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (buffers instanceof MultiBufferSource.BufferSource b) {
            StringBuilder plain = new StringBuilder();
            for (Glyph g : glyphs(text, Style.EMPTY)) plain.appendCodePoint(g.codePoint);
            b.record("\"" + plain + "\"");
        }
        return (int) (x + width(text)) + (dropShadow ? 1 : 0);
    }

    // --- characters with their styles ---

    /** The visible characters of a legacy string: "§x" codes change the style and are dropped; "§r" returns to base. */
    public List<Glyph> glyphs(String text, Style base) {
        List<Glyph> out = new ArrayList<>();
        decode(text, base, out);
        return out;
    }

    public List<Glyph> glyphs(FormattedText text) {
        List<Glyph> out = new ArrayList<>();
        text.visit((style, s) -> decode(s, style, out), Style.EMPTY);
        return out;
    }

    public List<Glyph> glyphs(FormattedCharSequence text) {
        List<Glyph> out = new ArrayList<>();
        Style[] current = {null};
        boolean[] code = {false};
        text.accept((index, style, cp) -> {
            if (code[0]) {
                code[0] = false;
                ChatFormatting f = ChatFormatting.getByCode((char) cp);
                if (f != null) current[0] = f == ChatFormatting.RESET ? null
                            : (f.isColor() || current[0] == null ? Style.EMPTY : current[0]).applyFormat(f);
            } else if (cp == ChatFormatting.PREFIX_CODE) {
                code[0] = true;
            } else {
                out.add(new Glyph(cp, current[0] == null ? style : current[0].applyTo(style)));
            }
            return true;
        });
        return out;
    }

    private static void decode(String s, Style base, List<Glyph> out) {
        Style style = base;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (cp == ChatFormatting.PREFIX_CODE && i + 1 < s.length()) {
                ChatFormatting f = ChatFormatting.getByCode(s.charAt(i + 1));
                if (f != null) style = f == ChatFormatting.RESET ? base : (f.isColor() ? base : style).applyFormat(f);
                i += 2;
                continue;
            }
            out.add(new Glyph(cp, style));
            i += Character.charCount(cp);
        }
    }

    private static int lastSpace(List<Glyph> line) {
        for (int i = line.size() - 1; i >= 0; i--) if (line.get(i).codePoint == ' ') return i;
        return -1;
    }

    private static FormattedCharSequence sequence(List<Glyph> glyphs) {
        List<Glyph> copy = List.copyOf(glyphs);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) if (!sink.accept(i, copy.get(i).style, copy.get(i).codePoint)) return false;
            return true;
        };
    }
}
