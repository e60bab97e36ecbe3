// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Type getType() { return type; }

    public int getKeyCode() { return keyCode; }

    /** True once per press made since the last calls. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Counts one press of this mapping. */
    public void click() { clickCount++; }

    /** Presses every keyboard mapping bound to the GLFW key code; returns how many there were. */
    public static int click(int keyCode) {
        int n = 0;
        synchronized (ALL) {
            for (KeyMapping m : ALL) {
                if (m.type == InputConstants.Type.KEYSYM && m.keyCode == keyCode) {
                    m.click();
                    n++;
                }
            }
        }
        return n;
    }

    /** Forgets presses nobody consumed (a new game starts with none). */
    public static void releaseAll() {
        synchronized (ALL) {
            for (KeyMapping m : ALL) m.clickCount = 0;
        }
    }

    @Override
    public String toString() { return name + " (" + category + ")"; }
}
