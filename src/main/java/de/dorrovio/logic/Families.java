package de.dorrovio.logic;

import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.registry.ModEntities;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Familienleben der Bürger: Kinder wohnen bei den Eltern, reifen heran, lernen in der Schule
 * und ziehen eines Tages in eine eigene Wohnung. Dazu kommen Heiraten und Geburten.
 * Läuft einmal am Tag je Stadt und betrifft alle NPCs der Stadt, nicht nur die geladenen.
 */
public final class Families {

    /** Tage, bis ein Kind erwachsen ist. */
    public static final int ADULT_AGE = 10;
    /** Schultage, ab denen das Kind eine gute Schulbildung hat. */
    public static final int GOOD_EDUCATION = 5;
    /** Höchstens so viele noch nicht erwachsene Kinder pro Haushaltsvorstand. */
    public static final int MAX_CHILDREN = 3;

    /** Schalter für die zufälligen Familienereignisse (Heirat, Geburt). */
    public static boolean randomEvents = true;

    private Families() {
    }

    /** Noch nicht erwachsene Kinder eines NPC. */
    public static List<NpcRecord> children(StadtData data, NpcRecord parent) {
        List<NpcRecord> list = new ArrayList<>();
        for (NpcRecord n : data.npcs.values()) {
            if (n.child && (parent.id.equals(n.parentA) || parent.id.equals(n.parentB))) {
                list.add(n);
            }
        }
        return list;
    }

    /** Familien-Tick einer Stadt (einmal am Tag). */
    public static void daily(ServerLevel level, StadtData data, Town town, long now) {
        var server = level.getServer();
        var rnd = level.random;

        // Kinder: wachsen auf und gehen zur Schule, solange Plätze frei sind.
        int seats = town.schoolSeats;
        // The loop runs over a copy, so changes that growUp makes during the loop do not affect
        // the iteration.
        for (NpcRecord n : new ArrayList<>(data.npcsOf(town))) {
            if (!n.child || n.status != NpcRecord.Status.WOHNT) {
                continue;
            }
            n.ageDays++;
            // School seats go to the first children in list order until the town's schoolSeats run
            // out. A child only earns a school day if workedToday was set and it is at least 2
            // days old.
            if (n.workedToday && n.ageDays >= 2 && seats > 0) {
                n.education++;
                seats--;
            }
            // The flag is cleared every day, so each school day needs a new workedToday.
            n.workedToday = false;
            // With ADULT_AGE 10, the child grows up on the tick that brings ageDays to 10.
            if (n.ageDays >= ADULT_AGE) {
                growUp(server, data, n, now);
            }
        }

        // Heiraten: zufällig zusammengewürfelte, zufriedene und gesunde Singles ziehen in die
        // bessere der beiden Wohnungen zusammen.
        List<NpcRecord> singles = new ArrayList<>();
        for (NpcRecord n : data.npcsOf(town)) {
            if (n.isAdultResident() && n.partner == null && n.satisfaction >= 45 && n.health >= 50) {
                singles.add(n);
            }
        }
        if (randomEvents && singles.size() >= 2 && rnd.nextFloat() < 0.25f) {
            // Removing a first means b cannot be the same NPC. The size check of at least 2 leaves
            // at least one single to draw from.
            NpcRecord a = singles.remove(rnd.nextInt(singles.size()));
            // At most one marriage per town per day, with a 25% chance when there are enough
            // singles.
            NpcRecord b = singles.get(rnd.nextInt(singles.size()));
            marry(server, data, a, b);
        }

        // Schwangerschaft: Ehepaare mit Bett-Platz und Zufriedenheit.
        for (NpcRecord n : new ArrayList<>(data.npcsOf(town))) {
            if (!n.isAdultResident() || n.partner == null) {
                continue;
            }
            Plot home = data.plots.get(n.plotId);
            NpcRecord partner = data.npcs.get(n.partner);
            // Only the head of the home rolls for a child, and only if the partner lives on the
            // same plot.
            if (home == null || partner == null || !StadtData.isHead(n, home)
                    || partner.plotId != home.id) {
                continue;
            }
            if (randomEvents && canHaveChild(data, n, partner, home) && rnd.nextFloat() < 0.15f) {
                birth(level, data, n, partner, home);
            }
        }
    }

    public static boolean canHaveChild(StadtData data, NpcRecord head, NpcRecord partner, Plot home) {
        // The bed check leaves room for one more person. With 4 beds and a household of 3 a birth
        // is allowed; with 4 beds and 4 people it is not.
        return children(data, head).size() < MAX_CHILDREN
                && home.beds >= data.household(home).size() + 1
                && head.satisfaction >= 50 && partner.satisfaction >= 50
                && head.health >= 50 && partner.health >= 50;
    }

    public static void marry(MinecraftServer server, StadtData data, NpcRecord a, NpcRecord b) {
        Plot homeA = data.plots.get(a.plotId);
        Plot homeB = data.plots.get(b.plotId);
        if (homeA == null || homeB == null) {
            return;
        }
        // On a tie, a's home wins.
        boolean aBetter = rate(homeA, a) >= rate(homeB, b);
        NpcRecord head = aBetter ? a : b;
        NpcRecord mover = aBetter ? b : a;
        Plot home = aBetter ? homeA : homeB;
        Plot oldHome = aBetter ? homeB : homeA;

        // Wohnte der Umziehende zur Miete, endet der Mietvertrag; sonst wird sein Haus zur Miete angeboten.
        if (StadtData.isHead(mover, oldHome)) {
            if (mover.id.equals(oldHome.renter)) {
                oldHome.renter = null;
                oldHome.renterIsNpc = false;
                oldHome.rentPaidUntil = 0L;
            } else { // er wohnte im eigenen Haus
                oldHome.offer = Plot.Offer.MIETE;
                oldHome.rentPrice = oldHome.suggestedRent(data.priceIndexOf(oldHome));
            }
        }
        mover.plotId = home.id;
        head.partner = mover.id;
        mover.partner = head.id;
        data.setDirty();

        var town = data.town(head.town);
        if (town != null) {
            Msg.toTown(server, town, "%s und %s haben geheiratet und wohnen jetzt zusammen in \"%s\"!"
                    .formatted(head.name, mover.name, home.name), ChatFormatting.LIGHT_PURPLE);
        }
    }

    /** Grobe Wohnqualität für die Zusammenzugs-Entscheidung. */
    private static int rate(Plot home, NpcRecord npc) {
        // Negative quality counts as 0. Example: 2 beds, quality 30, shapeSize 40 gives 40 + 30 +
        // 10 = 80, then +100 for an own NPC house or -50 for a LADEN plot.
        int r = home.beds * 20 + Math.max(0, home.quality) + home.shapeSize() / 4;
        if (home.ownerIsNpc && npc.id.equals(home.owner)) {
            r += 100; // ein eigenes (NPC-)Haus wiegt schwer
        }
        if (home.type == Plot.Type.LADEN) {
            r -= 50;
        }
        return r;
    }

    /** Geburt: Kind mit zufälligem Vornamen und dem Nachnamen des Haushaltsvorstands; erbt Status und wohnt im Elternhaus. */
    @Nullable
    public static NpcRecord birth(ServerLevel level, StadtData data, NpcRecord head, NpcRecord partner, Plot home) {
        var rnd = level.random;
        String surname = NpcRecord.Names.lastName(head.name);
        var kid = new NpcRecord(UUID.randomUUID(),
                NpcRecord.Names.firstName(rnd) + " " + surname,
                head.wealth == NpcRecord.Wealth.TOURIST ? NpcRecord.Wealth.ARM : head.wealth,
                head.town);
        kid.child = true;
        kid.parentA = head.id;
        kid.parentB = partner.id;
        kid.status = NpcRecord.Status.WOHNT;
        kid.plotId = home.id;
        kid.statusSince = level.getGameTime();
        // If the chunk is not loaded, the flag stays true so the spawn can be tried again later.
        kid.pendingSpawn = true;
        data.npcs.put(kid.id, kid);
        data.setDirty();
        spawnPending(level, data, kid);

        var town = data.town(head.town);
        if (town != null) {
            Msg.toTown(level.getServer(), town, "%s und %s haben ein Kind bekommen: %s!"
                    .formatted(head.name, partner.name, kid.name), ChatFormatting.LIGHT_PURPLE);
        }
        return kid;
    }

    /** Setzt ein vorgemerktes Kind im Elternhaus in die Welt (wenn die Chunks geladen sind). */
    public static void spawnPending(ServerLevel level, StadtData data, NpcRecord n) {
        if (!n.pendingSpawn) {
            return;
        }
        Plot home = data.plots.get(n.plotId);
        if (home == null || !level.isLoaded(home.homePos)) {
            return;
        }
        // An entity with this id already exists, so no second one is created.
        if (level.getEntity(n.id) != null) {
            n.pendingSpawn = false;
            return;
        }
        BuergerEntity entity = ModEntities.BUERGER.get().create(level);
        if (entity == null) {
            return;
        }
        entity.setUUID(n.id);
        entity.moveTo(home.homePos.getX() + 0.5, home.homePos.getY(), home.homePos.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
        entity.markRegistered(n);
        // The flag is only cleared when adding succeeds; otherwise the spawn stays pending.
        if (level.addFreshEntity(entity)) {
            n.pendingSpawn = false;
        }
        data.setDirty();
    }

    /**
     * Erwachsen: Bildung bestimmt Status + Einkommens-Rahmen, Elternerbe als Startkapital,
     * danach sofort Wohnungssuche.
     */
    public static void growUp(MinecraftServer server, StadtData data, NpcRecord n, long now) {
        n.child = false;
        // Only parentA counts for wealth and the gift; without parentA the child falls back to ARM
        // and no gift.
        NpcRecord parent = n.parentA == null ? null : data.npcs.get(n.parentA);
        NpcRecord.Wealth parentWealth = parent == null ? NpcRecord.Wealth.ARM : parent.wealth;
        // At least GOOD_EDUCATION school days give MITTEL, or REICH if the parent is REICH; fewer
        // days always give ARM.
        n.wealth = n.education >= GOOD_EDUCATION
                ? (parentWealth == NpcRecord.Wealth.REICH ? NpcRecord.Wealth.REICH : NpcRecord.Wealth.MITTEL)
                : NpcRecord.Wealth.ARM;
        // dailyIncome folgt dem neuen Status (zufällig im Rahmen)
        var rnd = server.overworld().random;
        // The bound is inclusive. With min 10 and max 20 the income is one of 11 values from 10 to
        // 20. maxIncome must not be below minIncome.
        n.dailyIncome = n.wealth.minIncome + rnd.nextInt(n.wealth.maxIncome - n.wealth.minIncome + 1);

        // The gift is a fifth of the parent's money, capped at 300: 1000 gives 200, 2000 gives
        // 300. The child also gets 100 on top.
        long gift = parent == null ? 0 : Math.min(parent.money / 5, 300);
        if (parent != null) {
            parent.money -= gift;
        }
        n.money += 100 + gift;
        n.status = NpcRecord.Status.SUCHEND;
        // -1 means no home; the house search right after may assign one.
        n.plotId = -1;
        n.statusSince = now;
        data.setDirty();

        var town = data.town(n.town);
        if (town != null) {
            Msg.toTown(server, town, "%s ist erwachsen (%s%s) und sucht eine eigene Wohnung."
                    .formatted(n.name, n.wealth.display,
                    n.education >= GOOD_EDUCATION ? ", gute Schulbildung" : ", wenig Schulbildung"),
                    ChatFormatting.AQUA);
        }
        NpcService.tryHouse(server, data, n, now, true);
    }
}
