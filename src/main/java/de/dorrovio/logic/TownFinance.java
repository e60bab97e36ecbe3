package de.dorrovio.logic;

import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

/**
 * Kasse der Stadt: die Grundsteuer von jedem Grundstück, das
 * Bürgermeistergehalt, und die Höchstsätze für Gehalt und Steuer.
 */
public final class TownFinance {

    /** Höchstsatz des Bürgermeistergehalts an den Steuereinnahmen. */
    public static final int MAX_SALARY_PERCENT = 10;
    /** Höchstsatz der Grundsteuer pro Tag, in Promille des Grundstückswerts. */
    public static final int MAX_PROPERTY_TAX_PERMILLE = 20;

    private TownFinance() {}

    /**
     * Steuerbemessung: Verkaufswert des Grundstücks. Einheiten, die demselben
     * Eigentümer gehören wie ihr Gebäude, werden nicht eigens besteuert.
     */
    public static long taxableValue(StadtData data, Plot plot) {
        // Ownerless plots and plots with a service are never taxed.
        if (plot.owner == null || plot.service != null) return 0;
        if (plot.isUnit()) {
            Plot building = data.plots.get(plot.parentId);
            // Only when both owner and NPC flag match is the unit counted as part of its building.
            if (building != null && plot.owner.equals(building.owner)
                    && plot.ownerIsNpc == building.ownerIsNpc) {
                return 0;
            }
        }
        return plot.suggestedSale(data.priceIndexOf(plot));
    }

    /**
     * Tageswechsel einer Stadt: Grundsteuer buchen, Bürgermeistergehalt anweisen.
     * Was Spielerinnen nicht decken können, landet in den Steuerschulden; NPC
     * entrichten nur, was ihre Mittel hergeben.
     */
    public static void daily(MinecraftServer server, StadtData data, Town town) {
        Map<UUID, Long> charged = new HashMap<>();
        for (Plot plot : data.plotsOf(town)) {
            long value = taxableValue(data, plot);
            if (value <= 0) continue;
            long due = town.propertyTaxDue(value);
            if (due <= 0) continue;

            if (plot.ownerIsNpc) {
                NpcRecord npc = data.npcs.get(plot.owner);
                // NPCs without a record pay nothing, and no arrears are kept for them.
                if (npc == null) continue;
                // The part an NPC cannot pay is dropped.
                long paid = Math.min(due, npc.money);
                npc.money -= paid;
                town.treasury += paid;
                town.taxToday += paid;
                continue; // reiner Kassenverkehr, keine Meldung
            }
            charged.merge(plot.owner, due, Long::sum);
        }

        // Eine Abbuchung je Person über alle ihre Immobilien — zusammen mit den Steuerschulden.
        for (Map.Entry<UUID, Long> e : charged.entrySet()) {
            UUID player = e.getKey();
            // Old arrears in this town are collected together with today's tax. Whatever is still
            // open replaces the old arrears entry of this town.
            Map<String, Long> arrears = data.taxArrears.computeIfAbsent(player, k -> new HashMap<>());
            long total = e.getValue() + arrears.getOrDefault(town.name, 0L);
            long paid = Math.min(total, data.balance(player));
            data.withdraw(player, paid);
            town.treasury += paid;
            town.taxToday += paid;
            long open = total - paid;
            if (open > 0) {
                arrears.put(town.name, open);
                Msg.toPlayer(server, player, "Grundsteuer " + town.name + ": " + Msg.money(open)
                        + " konnten nicht abgebucht werden (Steuerschulden). Sie werden beim nächsten"
                        + " Geldeingang eingezogen.", ChatFormatting.RED);
            } else {
                arrears.remove(town.name);
                if (arrears.isEmpty()) data.taxArrears.remove(player);
                Msg.toPlayer(server, player, "Grundsteuer " + town.name + " für deine Immobilien: "
                        + Msg.money(paid), ChatFormatting.GRAY);
            }
        }

        // Gehalt des Bürgermeisters an den Steuereinnahmen, gedeckelt an der Kasse.
        long salary = Math.min(town.treasury, town.taxToday * town.mayorSalaryPercent / 100);
        if (town.mayor != null && salary > 0) {
            town.treasury -= salary;
            data.deposit(town.mayor, salary);
            Msg.toPlayer(server, town.mayor,
                    "Bürgermeistergehalt: " + Msg.money(salary) + " (" + town.mayorSalaryPercent
                            + "% von " + Msg.money(town.taxToday) + " Steuereinnahmen).",
                    ChatFormatting.GOLD);
        }
        // Reset only after the salary, because the salary is based on it.
        town.taxToday = 0;
        data.setDirty();
    }
}
