package de.dorrovio.logic;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

/**
 * Der Bürgermeister wird gewählt, nicht ernannt. Gewählt ist, wer die meisten
 * Stimmen hat (bei Gleichstand bleibt der Amtsinhaber).
 */
public final class Elections {

    /** Zwischen zwei Wahlen liegt eine Amtsperiode: 7 Tage. */
    public static final long TERM = 168_000L;
    /** Dauer der Wahl selbst: ein Tag. */
    public static final long DURATION = 24_000L;

    private Elections() {}

    /** Startet eine Wahl. */
    public static void start(MinecraftServer server, StadtData data, Town town, long now) {
        town.election = new Town.Election();
        town.election.endTime = now + DURATION;
        if (town.mayor != null) town.election.candidates.add(town.mayor); // Amtsinhaber zur Wahl
        data.setDirty();
        Msg.toTown(server, town, "Die Bürgermeisterwahl hat begonnen! Kandidieren: "
            + "/wahl kandidieren, abstimmen: /wahl stimme <name>. Dauer: 1 Minecraft-Tag.", ChatFormatting.AQUA);
    }

    /** Periodisch: Wahlende der laufenden Wahlen bearbeiten, neue Wahlen ansetzen. */
    public static void tick(MinecraftServer server, StadtData data, long now) {
        for (Town town : data.towns.values()) {
            if (town.election == null) {
                // A new election comes only TERM ticks (168,000, 7 days of 24,000) after the
                // previous one ended, and only in towns with at least 2 citizens.
                if (town.citizens.size() >= 2 && now - town.lastElectionEnd >= TERM) start(server, data, town, now);
                continue;
            }
            if (now >= town.election.endTime) finish(server, data, town, now);
        }
    }

    /** Wertet die Wahl aus und setzt den (neuen) Bürgermeister ein. */
    public static void finish(MinecraftServer server, StadtData data, Town town, long now) {
        Town.Election e = town.election;
        if (e == null) return;

        // Auszählen; bei Gleichstand bleibt der Amtsinhaber.
        UUID winner = town.mayor;
        // Starting below zero lets a citizen with zero votes still win. If no counted entry is a
        // citizen, the incumbent stays and the vote count is shown as 0.
        int best = -1;
        for (Map.Entry<UUID, Integer> en : e.tally().entrySet()) {
            if (!town.isCitizen(en.getKey())) continue; // nur Bürger können gewählt werden
            int votes = en.getValue();
            // The incumbent wins any tie. Between other tied candidates, the first one in the
            // tally's iteration order keeps the lead.
            if (votes > best || (votes == best && en.getKey().equals(town.mayor))) {
                best = votes;
                winner = en.getKey();
            }
        }
        town.election = null;
        town.lastElectionEnd = now;
        // If there is no incumbent and no eligible candidate, town.mayor stays null.
        boolean changed = winner != null && !winner.equals(town.mayor);
        if (winner != null) town.mayor = winner;
        data.setDirty();

        String name = data.name(town.mayor);
        Msg.toTown(server, town, changed
            ? "Wahl beendet: " + name + " ist neuer Bürgermeister (" + Math.max(best, 0) + " Stimmen)!"
            : "Wahl beendet: " + name + " bleibt Bürgermeister.", ChatFormatting.AQUA);
    }
}
