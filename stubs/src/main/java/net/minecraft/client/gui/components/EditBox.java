// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, maximum length and hint text;
// only what Dorrovio calls plus typing for the launcher.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private static final int TEXT_COLOUR = 0xFFE0E0E0;
    private static final int HINT_COLOUR = 0xFF707070;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    @Nullable private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Sets the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    /** Inserts text at the cursor, as far as the maximum length allows. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127 && c != ChatFormatting.PREFIX_CODE) clean.append(c);
        String add = clean.substring(0, Math.min(clean.length(), maxLength - value.length()));
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == ChatFormatting.PREFIX_CODE) return false;
        insertText(String.valueOf(c));
        return true;
    }

    /** Editing and cursor keys; Enter and everything else are left to the screen. */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A frame, a black box, the text (its end when too long) or the hint when empty, and the cursor when focused. */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int tx = x + 4;
        int ty = y + (height - 8) / 2;
        int room = width - 8;
        int start = 0;
        while (start < cursor && font.width(value.substring(start, cursor)) > room) start++;
        String shown = font.plainSubstrByWidth(value.substring(start), room);
        if (!shown.isEmpty()) g.drawString(font, shown, tx, ty, TEXT_COLOUR, true);
        else if (hint != null) g.drawString(font, hint, tx, ty, HINT_COLOUR, false);
        if (isFocused()) {
            int cx = tx + font.width(value.substring(start, cursor));
            g.fill(cx, ty - 1, cx + 1, ty + font.lineHeight, 0xFFD0D0D0);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int i = (int) ((mouseX - getX() - 4) / Font.ADVANCE);
        cursor = Math.max(0, Math.min(value.length(), i));
    }
}
