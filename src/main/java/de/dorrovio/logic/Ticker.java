package de.dorrovio.logic;

import de.dorrovio.data.StadtData;

import net.minecraft.server.MinecraftServer;

/**
 * Server-Tick: Wahlen, Meilensteine, Läden, NPC-Betrieb, Arbeitsmarkt —
 * und der Tageswechsel.
 */
public final class Ticker {

    private Ticker() {}

    public static void tick(MinecraftServer server) {
        StadtData data = StadtData.get(server);
        // The intervals assume 20 ticks per second: 1200 is one minute and 24000 is one in-game
        // day.
        long now = server.overworld().getGameTime();

        // Wahlen: jede Sekunde.
        if (now % 20 == 0) Elections.tick(server, data, now);

        // Meilensteine: alle 60 Sekunden prüfen.
        if (now % 1200 == 0) Milestones.check(server, data);

        // Läden: alle zwei Minuten.
        if (now % 2400 == 0) ShopService.periodic(server, data);

        // NPC-Betrieb: alle fünf Minuten.
        if (now % 6000 == 0) NpcService.periodic(server, data, now);

        // Arbeitsmarkt: alle zwei Minuten.
        if (now % JobMarket.ROUND_TICKS == 0) JobMarket.apply(server, data, now);

        // Tageswechsel.
        long day = now / NpcService.DAY;
        // A negative value means no day has been recorded yet.
        if (data.lastProcessedDay < 0) {
            data.lastProcessedDay = day; // beim ersten Lauf keine Tage nachholen
            data.setDirty();
        } else if (day > data.lastProcessedDay) {
            data.lastProcessedDay = day;
            NpcService.daily(server, data, now);
            NpcService.dailyPlayerRent(server, data, now);
            Jobs.resetDailyCaps(); // Tagesobergrenzen zurücksetzen
            data.setDirty();
        }
    }
}
