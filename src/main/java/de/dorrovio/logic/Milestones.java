/*
 * Holds a fixed list of one-time town goals and measures each town through a Stats snapshot.
 * check() rebuilds the snapshot for every town, records each newly met goal in town.milestones so
 * it pays out once, adds its tokens to the town's pending counters, marks the data dirty and
 * announces the goal to the town. show() prints the same list with progress and any queued
 * rewards; no tokens are handed out here.
 */
package de.dorrovio.logic;

import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * Stadtaufgaben: einmalige Ziele einer Gemeinde mit Zuzugsschein-Belohnung.
 * Beim Erfuellen geht eine Meldung an die Stadt; die Belohnung wird
 * vorgemerkt und vom Buergermeister am Rathaus abgeholt.
 */
public final class Milestones {

    /** Kennzahlen einer Gemeinde fuer die Aufgabenpruefung. */
    public record Stats(long residents, long shops, long plots, long treasury, long hotelBookings, boolean hall) {}

    /** Einmaliges Ziel mit Belohnung in (goldenen) Zuzugsscheinen. */
    public record Milestone(String id, String title, String goal, long target,
                            ToLongFunction<Stats> progress,
                            int tokens, int goldTokens) {
        /**
         * A goal counts as met once its progress reaches the target; for grundstein the hall flag
         * becomes 1 or 0, checked against target 1.
         */
        public boolean done(Stats s) { return progress.applyAsLong(s) >= target; }
    }

    /**
     * List order is the order of checking and display, and several goals can complete in one check
     * call, each sending its own message.
     */
    public static final List<Milestone> ALL = List.of(
            new Milestone("grundstein", "Grundstein", "Stelle ein Rathaus auf", 1,
                    s -> s.hall ? 1 : 0, 2, 0),
            new Milestone("bauland", "Bauland", "Lege 3 Grundstücke an", 3,
                    s -> s.plots, 1, 0),
            new Milestone("erste_mieter", "Erste Nachbarn", "Erreiche 3 Einwohner", 3,
                    s -> s.residents, 2, 0),
            new Milestone("ladenstrasse", "Ladenstraße", "Eröffne 2 Läden (Ladentheken)", 2,
                    s -> s.shops, 1, 0),
            new Milestone("tourismus", "Tourismus", "5 Hotelbuchungen", 5,
                    s -> s.hotelBookings, 0, 1),
            new Milestone("kasse", "Volle Stadtkasse", "1.000 Taler in der Stadtkasse", 1000,
                    s -> s.treasury, 0, 1),
            new Milestone("kleinstadt", "Kleinstadt", "Erreiche 10 Einwohner", 10,
                    s -> s.residents, 2, 1),
            new Milestone("marktplatz", "Marktplatz", "Eröffne 5 Läden", 5,
                    s -> s.shops, 2, 0),
            new Milestone("grossstadt", "Großstadt", "Erreiche 25 Einwohner", 25,
                    s -> s.residents, 3, 2),
            new Milestone("metropole", "Metropole", "Erreiche 50 Einwohner", 50,
                    s -> s.residents, 5, 3));

    private Milestones() {}

    public static Stats stats(StadtData data, Town town) {
        long res = 0;
        for (NpcRecord n : data.npcsOf(town)) {
            // Only NPCs with status WOHNT count as residents, and tourists are left out even when
            // they live in the town.
            if (n.status == NpcRecord.Status.WOHNT && n.wealth != NpcRecord.Wealth.TOURIST) res++;
        }
        long shops = data.shops.stream().filter(town::contains).count();
        return new Stats(res, shops, data.plotsOf(town).size(), town.treasury,
                town.hotelBookings, town.hallPos != null);
    }

    /** Prueft alle Staedte; erfuellte Aufgaben schreiben ihre Belohnung gut. */
    public static void check(MinecraftServer server, StadtData data) {
        for (Town town : data.towns.values()) {
            Stats s = stats(data, town);
            for (Milestone m : ALL) {
                // The recorded id makes each reward one-time, so the goal is skipped later even if
                // the town's stats fall back below the target.
                if (town.milestones.contains(m.id()) || !m.done(s)) continue;
                town.milestones.add(m.id());
                // Pending rewards add up until they are collected; for example, kleinstadt adds 2
                // tokens and 1 gold token.
                town.pendingTokens += m.tokens();
                town.pendingGoldTokens += m.goldTokens();
                data.setDirty();
                Msg.toTown(server, town, "Stadtaufgabe erfüllt: " + m.title() + "! Belohnung: "
                        + reward(m) + ". Der Bürgermeister kann sie am Rathaus abholen.",
                        ChatFormatting.LIGHT_PURPLE);
            }
        }
    }

    public static String reward(Milestone m) {
        StringBuilder sb = new StringBuilder();
        // Parts with a count of zero are left out: tourismus gives "1x Goldener Zuzugsschein",
        // grossstadt gives "3x Zuzugsschein + 2x Goldener Zuzugsschein", and a goal with both
        // counts at zero gives an empty string.
        if (m.tokens > 0) sb.append(m.tokens).append("x Zuzugsschein");
        if (m.goldTokens > 0) {
            if (!sb.isEmpty()) sb.append(" + ");
            sb.append(m.goldTokens).append("x Goldener Zuzugsschein");
        }
        return sb.toString();
    }

    /** Zeigt die Stadtaufgaben mit Fortschritt und abholbereiten Belohnungen. */
    public static void show(Player p, StadtData data, Town town) {
        Stats s = stats(data, town);
        Msg.header(p, "Stadtaufgaben von " + town.name);
        for (Milestone m : ALL) {
            // Done state comes from the recorded ids and not from live stats, so a goal that was
            // once met shows [x] without a count.
            boolean done = town.milestones.contains(m.id());
            // Progress is capped at the target; 1200 talers against kasse shows 1000/1000 when the
            // goal is met but not yet recorded by check.
            long prog = Math.min(m.target(), m.progress().applyAsLong(s));
            Msg.plain(p, (done ? "[x] " : "[ ] ") + m.title() + ": " + m.goal()
                    + (done ? "" : " (" + prog + "/" + m.target() + ")")
                    + " -> " + reward(m));
        }
        // The pickup hint appears only while at least one token of either kind is waiting.
        if (town.pendingTokens + town.pendingGoldTokens > 0) {
            Msg.info(p, "Abholbereit: " + town.pendingTokens + " Zuzugsschein(e), "
                    + town.pendingGoldTokens + " goldene. Der Bürgermeister klickt dazu das Rathaus an.");
        }
    }
}
