/*
 * Renders a menu whose content and actions are described by the server, and reports user actions
 * back to the server. rebuild turns the payload's rows into a Layout list of pre-measured rows
 * with offsets from the content top, sizes and centres the panel, and recreates the optional text
 * box. render walks that list each frame, shifted by the scroll offset and clipped to the content
 * area, and records the clickable ButtonBox rectangles as it draws buttons. mouseClicked hit-tests
 * against the rectangles from the most recent frame, so a click before the first render finds no
 * buttons. Clicks, Enter and closing all become MenuActionPayload packets carrying the menu id.
 */
package de.dorrovio.client;

import de.dorrovio.network.MenuActionPayload;
import de.dorrovio.network.MenuPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Screen zum payload-getriebenen {@link MenuPayload}: der Server bestimmt
 * Inhalt und Aktionen, diese Klasse rendert nur und meldet Klicks,
 * Eingaben und das Schließen an den Server zurück.
 *
 * <p><b>Scrollen:</b> ist der Inhalt höher als das Fenster, lässt er sich
 * mit dem Mausrad verschieben; rechts zeigt eine Skalenleiste die Position.
 */
public class StadtMenuScreen extends Screen {

    /**
     * Inner margin between the panel edge and the content; the content width is the panel width
     * minus twice this.
     */
    private static final int PAD = 12;
    /**
     * Height of the title bar; content starts 6 pixels below it.
     */
    private static final int TITLE_H = 28;
    /** Höhe der Fußzeile mit dem Eingabefeld. */
    private static final int FOOTER_H = 30;
    /**
     * Button height; a BUTTONS row is this plus 4 pixels, and its buttons are drawn 2 pixels below
     * the row top.
     */
    private static final int BTN_H = 18;
    private static final int BTN_GAP = 4;

    /**
     * ARGB colour constants used by renderBackground and render for the panel, title gradient,
     * stripes and separator lines.
     */
    private static final int C_PANEL = -267118046;
    private static final int C_BORDER = -12824472;
    private static final int C_TITLE_TOP = -13874568;
    private static final int C_TITLE_BOTTOM = -14996148;
    private static final int C_ROW_ALT = 419430399;
    private static final int C_LINE = 1624876320;

    private MenuPayload menu;
    /**
     * One entry per payload row, in payload order, refilled by rebuild and read by render every
     * frame.
     */
    private final List<Layout> layout = new ArrayList<>();
    /**
     * Hit boxes of the buttons fully visible in the last rendered frame; cleared at the start of
     * each render and filled by drawButtons.
     */
    private final List<ButtonBox> buttons = new ArrayList<>();
    /**
     * Null when the payload has no input hint; a fresh EditBox replaces it on every rebuild.
     */
    private EditBox input;
    /** Aktuelle (clamped) Scrollposition in Pixeln. */
    private double scroll;

    /**
     * Sum of all row heights in pixels, before scrolling.
     */
    private int contentHeight;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Screen-space bounds of the scrollable area; their difference is the visible height used for
     * scroll clamping and the scroll bar.
     */
    private int contentTop;
    private int contentBottom;

    /**
     * Pre-measured row: y is its offset from the content top without scrolling and h its height;
     * lines and values hold the wrapped label and value text, and stacked marks a STAT row whose
     * value is drawn under its label.
     */
    private record Layout(MenuPayload.Row row, int y, int h, List<FormattedCharSequence> lines,
            List<FormattedCharSequence> values, boolean stacked) {
    }

    /**
     * Screen rectangle of a drawn button, kept so that a click can be matched to the button's
     * action.
     */
    private record ButtonBox(MenuPayload.Button button, int x, int y, int w, int h) {
    }

    public StadtMenuScreen(MenuPayload menu) {
        super(Component.literal(menu.title()));
        this.menu = menu;
    }

    public int menuId() {
        return menu.menuId();
    }

    public MenuPayload payload() {
        return menu;
    }

    /**
     * Neues Payload übernehmen und neu aufbauen – bei gleichem Menü bleiben
     * Scrollposition und Textfeld-Inhalt erhalten, außer der Server gibt
     * einen neuen Wert vor.
     */
    public void update(MenuPayload next) {
        // Two menus count as the same when their titles match; the menu id is not compared.
        boolean sameMenu = next.title().equals(menu.title());
        // Read before rebuild, because rebuild discards the old EditBox.
        String typed = input == null ? "" : input.getValue();
        this.menu = next;
        if (!sameMenu) {
            // A different menu starts at the top; for the same menu the old offset is kept, and
            // rebuild clamps it to the new content height.
            scroll = 0.0;
        }
        rebuild();
        // Runs after rebuild so the typed text replaces the empty server value; a non-empty
        // inputValue from the server takes precedence.
        if (input != null && sameMenu && next.inputValue().isEmpty()) {
            input.setValue(typed);
        }
    }

    @Override
    protected void init() {
        rebuild();
    }

    /** Layout + Widgets neu aufbauen (init und Update). */
    private void rebuild() {
        clearWidgets();
        boolean large = menu.large();
        // The panel is 470 or 340 pixels wide but leaves at least 10 pixels on each side; on a
        // 300-pixel-wide screen it shrinks to 280, with 256 for content.
        panelW = Math.min(large ? 470 : 340, this.width - 20);
        int contentW = panelW - PAD * 2;

        // Höhen je Zeile vorrechnen – das Panel wächst damit.
        layout.clear();
        int y = 0;
        for (MenuPayload.Row r : menu.rows()) {
            List<FormattedCharSequence> lines = List.of();
            List<FormattedCharSequence> values = List.of();
            int h;
            boolean stacked = false;
            switch (r.type()) {
                case HEADER -> h = large ? 24 : 18;
                case TEXT -> {
                    lines = font.split(FormattedText.of(r.text()), contentW);
                    // Example: three wrapped lines in a small menu give 3 * 10 + 3 = 33 pixels.
                    h = lines.size() * lineH() + (large ? 6 : 3);
                }
                case STAT -> {
                    // The single-line layout is used when label, value and a 10-pixel gap fit
                    // beside the optional 20-pixel icon.
                    int iconW = r.icon().isEmpty() ? 0 : 20;
                    int textW = font.width(r.text()) + font.width(r.value()) + 10;
                    if (textW <= contentW - iconW) {
                        lines = font.split(FormattedText.of(r.text()), contentW - iconW);
                        values = font.split(FormattedText.of(r.value()), contentW - iconW);
                        h = r.icon().isEmpty() ? 12 : 19;
                    } else {
                        // Passt nicht in eine Zeile: Label oben, Wert darunter.
                        stacked = true;
                        lines = font.split(FormattedText.of(r.text()), contentW - iconW);
                        values = r.value().isEmpty()
                                ? List.of() : font.split(FormattedText.of(r.value()), contentW - iconW - 8);
                        // Counts 10 pixels per label and value line plus 4, but never less than a
                        // single-line row; two label lines and one value line give 34. Values wrap
                        // 8 pixels narrower than labels.
                        h = Math.max(r.icon().isEmpty() ? 12 : 19, (lines.size() + values.size()) * 10 + 4);
                    }
                }
                case BUTTONS -> h = BTN_H + 4;
                // Any other row type becomes a 6-pixel spacer.
                default -> h = 6;
            }
            layout.add(new Layout(r, y, h, lines, values, stacked));
            y += h;
        }
        contentHeight = y;

        boolean hasInput = !menu.inputHint().isEmpty();
        int maxH = this.height - 20;
        // Normale Menüs schrumpfen auf den Inhalt; große füllen den Bildschirm.
        panelH = large ? maxH : Math.min(maxH, TITLE_H + PAD + contentHeight + PAD + (hasInput ? FOOTER_H : 0));
        panelH = Math.max(panelH, 88); // Mindesthöhe

        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        // Content begins 6 pixels under the title bar and ends 6 pixels above the footer or the
        // panel bottom.
        contentTop = panelY + TITLE_H + 6;
        contentBottom = panelY + panelH - 6 - (hasInput ? FOOTER_H : 0);
        // Scrollposition an die neue Inhaltshöhe anpassen.
        scroll = Mth.clamp(scroll, 0.0, Math.max(0, contentHeight - (contentBottom - contentTop)));

        // clearWidgets already removed the old box; a null value means no field and is checked by
        // update, keyPressed and send.
        input = null;
        if (hasInput) {
            input = new EditBox(font, panelX + PAD, panelY + panelH - FOOTER_H + 4,
                    panelW - PAD * 2, 18, Component.literal(menu.inputHint()));
            // Typed input is capped at 200 characters.
            input.setMaxLength(200);
            // Hint in gedämpftem Grau.
            input.setHint(Component.literal(menu.inputHint()).withStyle(s -> s.withColor(0x808890)));
            // The server value is set here; update may then overwrite it with the previously typed
            // text.
            input.setValue(menu.inputValue());
            addRenderableWidget(input);
            setInitialFocus(input);
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Draws a shadow offset by 3 pixels, a 1-pixel border, the panel fill, the title gradient
        // and a line under the title, in that order, so each layer covers the one before it.
        g.fill(panelX + 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 3, 1610612736);
        g.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, C_BORDER);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, C_PANEL);
        g.fillGradient(panelX, panelY, panelX + panelW, panelY + TITLE_H, C_TITLE_TOP, C_TITLE_BOTTOM);
        g.fill(panelX, panelY + TITLE_H - 1, panelX + panelW, panelY + TITLE_H, -2513632);
        // The footer band appears only when an input field exists, matching the FOOTER_H space
        // reserved in rebuild.
        if (!menu.inputHint().isEmpty()) {
            g.fill(panelX, panelY + panelH - FOOTER_H, panelX + panelW, panelY + panelH, 1073741824);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background and the widgets first, so the text and rows drawn
        // afterwards lie on top.
        super.render(g, mouseX, mouseY, partialTick);
        Font f = font;
        int tx = panelX + 8;
        Item icon = item(menu.icon());
        if (icon != null) {
            g.renderItem(new ItemStack(icon), tx, panelY + 6);
            tx += 20;
        }
        // The title sits at y + 10 when there is no subtitle; otherwise it sits at y + 5, with the
        // subtitle at y + 16.
        g.drawString(f, menu.title(), tx, panelY + (menu.subtitle().isEmpty() ? 10 : 5), -8054, true);
        if (!menu.subtitle().isEmpty()) {
            // The subtitle is cut to the width left over beside the close mark.
            g.drawString(f, f.plainSubstrByWidth(menu.subtitle(), panelW - (tx - panelX) - 24),
                    tx, panelY + 16, -4668208, false);
        }
        // Schließen-Knopf (✕) oben rechts – ESC geht natürlich auch.
        boolean closeHover = isIn(mouseX, mouseY, panelX + panelW - 18, panelY + 6, 14, 14);
        g.drawString(f, "✕", panelX + panelW - 15, panelY + 9, closeHover ? -36752 : -3090208, false);

        // Rebuilt from scratch each frame so that the hit boxes follow the scroll position.
        buttons.clear();
        int x0 = panelX + PAD;
        int contentW = panelW - PAD * 2;
        // The scissor clips rows that lie partly outside the content area.
        g.enableScissor(panelX, contentTop, panelX + panelW, contentBottom);
        int alt = 0; // Streifen-Zähler für Stat-Zeilen
        for (Layout l : layout) {
            // The row offset minus the scroll offset; the cast drops any fractional scroll.
            int y = contentTop + l.y - (int) scroll;
            if (y + l.h < contentTop || y > contentBottom) {
                continue; // komplett außerhalb (oben verdeckt / unten)
            }
            MenuPayload.Row r = l.row;
            switch (r.type()) {
                case HEADER -> {
                    if (menu.large()) {
                        // Large headers are drawn 1.4 times larger by scaling the pose at the row
                        // origin; push and pop keep that scale from affecting later rows.
                        g.pose().pushPose();
                        g.pose().translate(x0, y + 5, 0);
                        g.pose().scale(1.4f, 1.4f, 1f);
                        g.drawString(f, r.text(), 0, 0, r.color(), true);
                        g.pose().popPose();
                        g.fill(x0, y + l.h - 3, x0 + contentW, y + l.h - 2, C_LINE);
                    } else {
                        g.drawString(f, r.text(), x0, y + 5, r.color(), true);
                        g.fill(x0, y + 15, x0 + contentW, y + 16, C_LINE);
                    }
                    // Resetting the counter means the first STAT row after each header is always
                    // striped.
                    alt = 0;
                }
                case TEXT -> {
                    int ly = y + 1;
                    for (FormattedCharSequence ln : l.lines) {
                        g.drawString(f, ln, x0, ly, r.color(), menu.large());
                        ly += lineH();
                    }
                }
                case STAT -> {
                    // Jede zweite Stat-Zeile bekommt einen feinen Streifen.
                    if ((alt++ & 1) == 0) {
                        g.fill(x0 - 4, y, x0 + contentW + 4, y + l.h, C_ROW_ALT);
                    }
                    int lx = x0;
                    Item it = item(r.icon());
                    if (it != null) {
                        g.renderItem(new ItemStack(it), x0, y + 1);
                        lx += 20;
                    }
                    if (l.stacked) {
                        // Gestapelt: Label, darunter der Wert.
                        int ly = y + 2;
                        for (FormattedCharSequence ln : l.lines) {
                            g.drawString(f, ln, lx, ly, -5195584, false);
                            ly += 10;
                        }
                        for (FormattedCharSequence vl : l.values) {
                            // Values are right-aligned to the content edge.
                            g.drawString(f, vl, x0 + contentW - f.width(vl), ly, r.color(), false);
                            ly += 10;
                        }
                    } else {
                        // Centres the 8-pixel text vertically in the row, for example (19 - 8) / 2
                        // = 5 for a row with an icon.
                        int ty = y + (l.h - 8) / 2;
                        // In single-line mode, only the first wrapped line of the label and of the
                        // value is drawn.
                        if (!l.lines.isEmpty()) {
                            g.drawString(f, l.lines.get(0), lx, ty, -5195584, false);
                        }
                        if (!l.values.isEmpty()) {
                            g.drawString(f, l.values.get(0), x0 + contentW - f.width(l.values.get(0)), ty,
                                    r.color(), false);
                        }
                    }
                }
                case BUTTONS -> drawButtons(g, l, x0, y, contentW, mouseX, mouseY);
                default -> {
                }
            }
        }
        g.disableScissor();

        // Skalenleiste nur, wenn es überhaupt etwas zu scrollen gibt.
        int visible = contentBottom - contentTop;
        if (contentHeight > visible) {
            int barX = panelX + panelW - 5;
            g.fill(barX, contentTop, barX + 3, contentBottom, 1090519039);
            // The knob length is the visible share of the track, at least 16 pixels. With 200
            // visible pixels and 400 of content it is 100, and at scroll 100 out of a maximum of
            // 200 it starts 50 pixels down.
            int knob = Math.max(16, visible * visible / contentHeight);
            int knobY = contentTop + (int) ((visible - knob) * (scroll / (contentHeight - visible)));
            g.fill(barX, knobY, barX + 3, knobY + knob, -2513632);
        }
    }

    private void drawButtons(GuiGraphics g, Layout l, int x0, int y, int contentW, int mx, int my) {
        List<MenuPayload.Button> bs = l.row.buttons();
        // Buttons get equal widths with 4-pixel gaps; 316 content pixels and three buttons give
        // (316 - 8) / 3 = 102 each. Math.max only guards the division, and an empty list draws
        // nothing.
        int w = (contentW - (bs.size() - 1) * BTN_GAP) / Math.max(1, bs.size());
        for (int i = 0; i < bs.size(); i++) {
            MenuPayload.Button b = bs.get(i);
            int bx = x0 + i * (w + BTN_GAP);
            int by = y + 2;
            // Klickfläche nur anlegen, wenn der Button vollständig im sichtbaren Bereich
            // liegt – angeschnittene Klickflächen gäbe es sonst.
            boolean visible = by >= contentTop && by + BTN_H <= contentBottom;
            // Hover also requires full visibility, so a partly clipped button never lights up.
            boolean hover = visible && isIn(mx, my, bx, by, w, BTN_H)
                    && b.style() != MenuPayload.Style.DISABLED;
            int base;
            int light;
            switch (b.style()) {
                case PRIMARY -> {
                    base = -13730510;
                    light = -12345273;
                }
                case DANGER -> {
                    base = -7461852;
                    light = -3790808;
                }
                case DISABLED -> {
                    base = -14012618;
                    light = -14012618;
                }
                default -> {
                    base = -13350818;
                    light = -11901308;
                }
            }
            int c = hover ? light : base;
            g.fill(bx, by, bx + w, by + BTN_H, -15986666);
            // The gradient runs from the chosen colour down to its 75 % version, with a faint
            // highlight line along the top.
            g.fillGradient(bx + 1, by + 1, bx + w - 1, by + BTN_H - 1, c, darker(c));
            g.fill(bx + 1, by + 1, bx + w - 1, by + 2, 822083583);
            int color = b.style() == MenuPayload.Style.DISABLED ? -8748406 : 0xFFFFFFFF;
            drawButtonLabel(g, b.label(), bx, by, w, color);
            if (visible) {
                buttons.add(new ButtonBox(b, bx, by, w, BTN_H));
            }
        }
    }

    /** Button-Label mittig; zu breite Beschriftungen skalieren runter (nie unter 75%). */
    private void drawButtonLabel(GuiGraphics g, String label, int bx, int by, int w, int color) {
        int tw = font.width(label);
        int room = w - 6;
        if (tw <= room) {
            g.drawString(font, label, bx + (w - tw) / 2, by + 5, color, true);
            return;
        }
        // The label shrinks to fit but never below 0.75; with 96 pixels of room and a width of
        // 120, the scale is 0.8, which fits exactly.
        float s = Math.max(0.75f, room / (float) tw);
        String text = label;
        // Example: a width of 160 would need 0.6, which is raised to 0.75 and still spans 120 > 96
        // pixels, so the label is cut to 128 pixels minus the ellipsis width.
        if (tw * s > room) {
            // Selbst skaliert zu breit: einkürzen statt überlaufen.
            text = font.plainSubstrByWidth(label, (int) (room / s) - font.width("…")) + "…";
            tw = font.width(text);
        }
        g.pose().pushPose();
        // Centres the scaled text in the button both ways, using the width of the possibly
        // shortened text.
        g.pose().translate(bx + w / 2f - tw * s / 2f, by + BTN_H / 2f - 4f * s, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, 0, 0, color, true);
        g.pose().popPose();
    }

    /**
     * Line height of wrapped TEXT rows; rebuild uses it for their heights and render for their
     * spacing.
     */
    private int lineH() {
        return menu.large() ? 12 : 10;
    }

    /** Farbe auf 75% Helligkeit abdunkeln (Alpha wird voll deckend). */
    private static int darker(int c) {
        // Each channel is multiplied by 3 and divided by 4, rounding down, so 0x80 becomes 0x60.
        int r = (c >> 16 & 0xff) * 3 / 4;
        int gr = (c >> 8 & 0xff) * 3 / 4;
        int b = (c & 0xff) * 3 / 4;
        return 0xff000000 | r << 16 | gr << 8 | b;
    }

    private static boolean isIn(double mx, double my, int x, int y, int w, int h) {
        // The bounds are half-open: the right and bottom edges lie outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Resolves an item id for icons: a null, empty or unparseable id yields null, and air is also
     * treated as no icon, so callers skip drawing.
     */
    private static Item item(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return null;
        }
        Item it = BuiltInRegistries.ITEM.get(rl);
        return it == Items.AIR ? null : it;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go to the default handling.
        if (button == 0) {
            // Same rectangle as the hover test for the close mark in render.
            if (isIn(mx, my, panelX + panelW - 18, panelY + 6, 14, 14)) {
                onClose();
                return true;
            }
            for (ButtonBox b : buttons) {
                // Disabled buttons and buttons without an action are ignored; the first box
                // containing the point wins.
                if (b.button().style() == MenuPayload.Style.DISABLED
                        || b.button().action().isEmpty()) {
                    continue;
                }
                if (isIn(mx, my, b.x(), b.y(), b.w(), b.h())) {
                    send(b.button().action());
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Scrollweite je Mausrad-Raste in Pixeln. */
    private static final int SCROLL_STEP = 14;

    /** Inhalt per Mausrad verschieben. */
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        int visible = contentBottom - contentTop;
        // Turning the wheel up gives a positive scrollY and moves toward the top, 14 pixels per
        // notch, clamped to 0 through contentHeight minus the visible height. The event is always
        // reported as handled.
        scroll = Mth.clamp(scroll - scrollY * SCROLL_STEP, 0.0, Math.max(0, contentHeight - visible));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter löst die Submit-Aktion aus, sofern das Menü eine hat.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && !menu.submitAction().isEmpty()) {
            send(menu.submitAction());
            return true;
        }
        if (input != null && input.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) { // ESC schließt
            // While the box has focus, keys it does not handle are still consumed as long as it
            // can accept input, so they do not reach the screen's default key handling.
            return input.keyPressed(key, scan, mods)
                    || input.canConsumeInput()
                    || super.keyPressed(key, scan, mods);
        }
        // ESC arrives here, and the default handling closes the screen through onClose.
        return super.keyPressed(key, scan, mods);
    }

    private void send(String action) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        // The current input text goes with every action, or an empty string when there is no
        // field.
        PacketDistributor.sendToServer(
                new MenuActionPayload(menu.menuId(), action, input == null ? "" : input.getValue()));
    }

    @Override
    public void onClose() {
        // Server über das Schließen des Menüs informieren.
        PacketDistributor.sendToServer(new MenuActionPayload(menu.menuId(), MenuActionPayload.CLOSE, ""));
        // The close notice is sent before the screen is removed.
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this menu is open.
        return false;
    }
}
