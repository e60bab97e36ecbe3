/*
 * Draws the town status from the latest HudPayload in ClientState.hud as coloured text lines in
 * the top-left corner, over a translucent black box sized to the widest line. Nothing is drawn
 * without a player, with the GUI hidden or while the debug screen is open.
 */
package de.dorrovio.client;

import de.dorrovio.network.ClientState;
import de.dorrovio.network.HudPayload;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Dauerhafte Stadt-Info oben links im Spiel.
 */
public final class HudOverlay {

    private HudOverlay() {
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) {
            return;
        }
        HudPayload h = ClientState.hud;
        List<String> lines = new ArrayList<>();
        if (!h.inTown()) {
            // Outside a town, with no coordinates and a zero balance, the overlay stays empty.
            if (h.coords().isEmpty() && h.balance() == 0) {
                return;
            }
            lines.add("§7Wildnis");
            lines.add("§7Konto: §a" + Msg.money(h.balance()));
        } else {
            lines.add("§6§l" + h.town());
            lines.add("§7Bürgermeister: §f" + h.mayor());
            lines.add("§7Einwohner: §f" + h.residents() + " §7+ " + h.children() + " Kinder + "
                    + h.tourists() + " Touristen · Bürger: §f" + h.citizens());
            // The satisfaction, security and health line is left out while the town has no
            // residents.
            if (h.residents() > 0) {
                lines.add("§7Zufriedenheit: " + satisfactionColor(h.satisfaction()) + h.satisfaction()
                        + "% §7· Sicherheit " + satisfactionColor(h.security()) + h.security()
                        + "% §7· Gesundheit " + satisfactionColor(h.healthCare()) + h.healthCare() + "%");
            }
            lines.add("§7Stadtkasse: §e" + Msg.money(h.treasury())
                    + " §7· Steuer " + h.tax() + "% / " + h.incomeTax() + "%");
            if (!h.district().isEmpty()) {
                lines.add("§7Viertel: §b" + h.district() + " §7(Preise ×"
                        + String.format(java.util.Locale.GERMANY, "%.2f", h.priceIndex()) + ")");
            }
            lines.add("§7Hier: §f" + h.location());
            lines.add("§7Konto: §a" + Msg.money(h.balance()));
        }
        // Coordinates are appended both inside and outside towns whenever the payload carries
        // them.
        if (!h.coords().isEmpty()) {
            lines.add("§d" + h.coords());
        }

        Font font = mc.font;
        int width = 0;
        for (String l : lines) {
            width = Math.max(width, font.width(l));
        }
        int x = 4, y = 4;
        // Adds one pixel of spacing per line. The box reaches 2 pixels past the text, so three
        // lines with a lineHeight of 10 fill from y 2 to 35.
        int lineHeight = font.lineHeight + 1;
        g.fill(x - 2, y - 2, x + width + 2, y + lines.size() * lineHeight + 1, 0x90000000);
        for (String l : lines) {
            g.drawString(font, l, x, y, 0xFFFFFF, true);
            y += lineHeight;
        }
    }

    private static String satisfactionColor(int s) {
        // Returns green from 60 up, yellow from 35 to 59 and red below 35; for example, 34 gives
        // red.
        return s >= 60 ? "§a" : s >= 35 ? "§e" : "§c";
    }
}
