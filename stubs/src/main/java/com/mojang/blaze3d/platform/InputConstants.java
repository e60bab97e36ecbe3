// Stand-in for Mojang's InputConstants (blaze3d): only the kinds of input a key mapping can be bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    /** What a key code means: a keyboard key (GLFW key code), a scan code or a mouse button. */
    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
