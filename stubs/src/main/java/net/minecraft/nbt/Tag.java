// Stand-in for Minecraft's Tag: the common type of all NBT values, only what Dorrovio and the launcher call.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Type argument of {@link CompoundTag#contains(String, int)} that matches every number tag. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** The value as text: the plain string for a StringTag, the SNBT form for everything else. */
    default String getAsString() { return toString(); }

    Tag copy();
}
