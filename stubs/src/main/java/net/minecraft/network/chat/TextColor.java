// Stand-in for Minecraft's TextColor: an RGB text colour, named when it is one of the 16 chat colours.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    @Nullable private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    /** The colour of a colour formatting, null for a format. */
    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** RGB as 0xRRGGBB. */
    public int getValue() { return value; }

    /** The chat colour name ("gold") or "#RRGGBB". */
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor c && c.value == value && java.util.Objects.equals(c.name, name); }

    @Override
    public int hashCode() { return java.util.Objects.hash(value, name); }

    @Override
    public String toString() { return serialize(); }
}
