// Stand-in for Minecraft's Utf8String: a string on the wire as a VarInt byte count followed by its UTF-8 bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {}

    /** Writes the string; throws IllegalArgumentException if it has more than maxLength characters. */
    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too long in UTF-8 (" + bytes.length + " bytes)");
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /** Reads a string; throws IllegalStateException if it is longer than maxLength characters or the buffer is short. */
    public static String read(ByteBuf buf, int maxLength) {
        int bytes = VarInt.read(buf);
        if (bytes < 0 || bytes > maxLength * 3L) throw new IllegalStateException("String of " + bytes + " bytes exceeds " + maxLength + " characters");
        if (bytes > buf.readableBytes()) throw new IllegalStateException("String of " + bytes + " bytes, only " + buf.readableBytes() + " readable");
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (s.length() > maxLength) throw new IllegalStateException("String too long (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
