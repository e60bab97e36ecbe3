// Stand-in for Minecraft's StringTag: an NBT text value.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = Objects.requireNonNull(value, "null string"); }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public String getAsString() { return value; }
    @Override public StringTag copy() { return this; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return quote(value); }

    /** SNBT quoting: double quotes, with backslash and double quote escaped. */
    static String quote(String s) {
        // Always uses double quotes; Minecraft switches to single quotes when the text's first
        // quote character is a double quote.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
