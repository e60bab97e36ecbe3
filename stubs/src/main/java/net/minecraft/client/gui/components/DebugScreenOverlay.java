// Stand-in for Minecraft's DebugScreenOverlay (the F3 screen): only whether it is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() { return shown; }

    public void toggleOverlay() { shown = !shown; }
}
