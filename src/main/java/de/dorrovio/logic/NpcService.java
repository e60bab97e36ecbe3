/*
 * Simulates the town's NPC citizens: their arrival at the town hall, the search for a home, moving
 * in, daily money flows, satisfaction, investing, letters, and leaving or dying. All methods are
 * static and mutate one shared StadtData in place (plots, NPC records, job sites, towns), calling
 * setDirty after changes. periodic is the frequent tick: it houses searching citizens, prunes job
 * sites and spawns tourists. daily runs the full day in a fixed order: town upkeep, collecting and
 * then applying departures, deaths and families, and finally market, mail and town finances.
 * Housing choices filter plots with npcCanTake, rank them with score, and then either file a
 * DealRequests request or call moveInto.
 */
package de.dorrovio.logic;

import de.dorrovio.DorroVio;
import de.dorrovio.data.Business;
import de.dorrovio.data.District;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.registry.ModEntities;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Zentrale Logik für Bürger: Ankunft, Wohnungssuche, Geldfluss und das
 * Verlassen der Stadt.
 */
public final class NpcService {

    /**
     * 24000 ticks is one Minecraft day; the rent periods and the search and mail timeouts below
     * are measured in these ticks against game time.
     */
    public static final long DAY = 24000L;

    /** So lange suchen Bewohner, dann ist die Stadt für sie uninteressant. */
    public static final long SEARCH_TIME = DAY;
    /** Nach dieser Zeit werden abreisende Bürger entfernt. */
    public static final long LEAVE_TIME = 1200L;
    /** Arme steigen ab diesem Vermögen in die Mittelschicht auf. */
    public static final long PROMOTE_MITTEL = 600L;
    /** Reich ab diesem Vermögen. */
    public static final long PROMOTE_REICH = 4000L;
    /** Briefe verfallen nach dieser Zeit (3 Tage) und ihr Porto geht an die Stadtkasse. */
    public static final long MAIL_EXPIRY = 72_000L;
    /**
     * Once a town holds this many letters, sendLetters stops adding new ones for that day.
     */
    public static final int MAIL_LIMIT = 40;
    /**
     * market stops buying once an NPC owns this many plots besides its home and its shop.
     */
    public static final int MAX_INVESTMENTS = 3;
    /**
     * Minimum money before market looks for an investment plot; the budget itself only counts
     * money above 800.
     */
    public static final long INVEST_MIN_MONEY = 1500L;
    /**
     * updateSatisfaction counts a day as unhappy when the smoothed satisfaction is below this
     * value; three such days in a row trigger relocate or leaving.
     */
    public static final int UNHAPPY_LIMIT = 25;

    /**
     * Static-only holder, never instantiated.
     */
    private NpcService() {}

    // --- Wohnungsfindung -----------------------------------------------------

    /** Hat der NPC grundsaetzlich Zugriff auf diesen Eintrag? */
    public static boolean npcCanTake(StadtData data, Plot plot) {
        // A plot is open to NPCs only when StadtData reports it rentable and it carries neither a
        // public service nor a widmung.
        if (!data.isRentable(plot) || plot.service != null
                || plot.widmung != null) return false;
        // Storage plots and multi-family buildings themselves are never taken by NPCs.
        if (plot.type == Plot.Type.LAGER || plot.type == Plot.Type.MEHRFAMILIENHAUS) return false;
        // A whole building offered for sale is refused once it has been split into units, so NPCs
        // take the units instead; a unit, or a building without units, passes.
        if (plot.offer == Plot.Offer.VERKAUF && !plot.isUnit() && data.hasUnits(plot)) return false;
        return true;
    }

    /** Gibt es in der Stadt ueberhaupt einen Eintrag, den der NPC nehmen kann? */
    public static boolean hasOfferFor(StadtData data, Town town, NpcRecord.Wealth wealth) {
        // Used by periodic to decide whether a tourist spawn makes sense; returns true as soon as
        // one plot passes npcCanTake and is in the wealth class's wants.
        for (Plot p : data.plotsOf(town)) {
            if (npcCanTake(data, p) && wealth.wants.contains(p.type)) return true;
        }
        return false;
    }

    /** Spawnt einen neuen Bürger am Rathaus der Stadt. */
    @Nullable
    public static NpcRecord spawnAtHall(ServerLevel level, StadtData data, Town town, NpcRecord.Wealth wealth) {
        // Without a hall position there is nowhere to spawn, so nothing is created and null is
        // returned.
        if (town.hallPos == null) return null;
        BuergerEntity entity = ModEntities.BUERGER.get().create(level);
        if (entity == null) return null;

        // The entity is centred on the chosen block with +0.5 on x and z and given a random yaw.
        BlockPos spot = findSpawnSpot(level, town.hallPos);
        entity.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);

        // The record shares the entity's UUID, which links the saved NpcRecord to the live
        // BuergerEntity; statusSince starts the window that daily later compares with SEARCH_TIME.
        NpcRecord record = NpcRecord.random(entity.getUUID(), town.name, wealth, level.random);
        record.statusSince = level.getGameTime();
        data.npcs.put(record.id, record);
        data.setDirty();
        // The record is attached before addFreshEntity, so the entity is already bound to its data
        // when it enters the world.
        entity.markRegistered(record);
        level.addFreshEntity(entity);

        Msg.toTown(level.getServer(), town, record.name + " (" + wealth.display
                + ", Vermögen " + Msg.money(record.money)
                + ", Einkommen " + Msg.money(record.dailyIncome) + "/Tag)"
                + " ist am Rathaus angekommen.", ChatFormatting.AQUA);

        // Tries housing at once and announces any failure to the town; the record is returned
        // whether or not a home was found.
        tryHouse(level.getServer(), data, record, level.getGameTime(), true);
        return record;
    }

    /**
     * Searches square rings of radius 1 to 4 around the hall. Within each ring it tries the
     * heights 0, +1, -1, +2, -2, +3 in that order and returns the first free spot.
     */
    private static BlockPos findSpawnSpot(ServerLevel level, BlockPos hall) {
        for (int r = 1; r <= 4; r++) {
            // The update step alternates sides: 0 becomes 1, 1 becomes -1, -1 becomes 2, 2 becomes
            // -2, -2 becomes 3. The break below stops after 3, because the next value, -3, would
            // still pass the loop condition.
            for (int dy = 0; dy <= 3; dy = dy <= 0 ? -dy + 1 : -dy) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only the outer edge of the ring, where the Chebyshev distance is
                        // exactly r. With r = 2, the point (1, 1) is skipped because ring 1
                        // already tried it.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos pos = hall.offset(dx, dy, dz);
                        if (isFree(level, pos)) return pos;
                    }
                }
                if (dy == 3) break;
            }
        }
        // If no ring has room, falls back to the top of the motion-blocking heightmap at the hall,
        // or to the block just above the hall when that top is not higher.
        BlockPos top = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING, hall);
        return top.getY() > hall.getY() ? top : hall.above();
    }

    private static boolean isFree(ServerLevel level, BlockPos pos) {
        // A spot is free when the block and the one above it have no collision shape (two blocks
        // of head room), the block below renders solid, and the spot holds no fluid.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getBlockState(pos.below()).isSolidRender(level, pos.below())
                && level.getFluidState(pos).isEmpty();
    }

    // --- Wirtschaft ---------------------------------------------------------

    /** Kosten fuer Essen, Verbrauchsgueter und allgemeinen Lebensunterhalt pro Tag. */
    public static long livingCost(NpcRecord.Wealth wealth) {
        // Daily deduction applied in dailyResident; tourists pay nothing.
        return switch (wealth) {
            case ARM -> 1;
            case MITTEL -> 3;
            case REICH -> 6;
            case TOURIST -> 0;
        };
    }

    /** Tatsaechliches, realistisches Einkommen als Orientierungswert. */
    public static long expectedIncome(NpcRecord npc) {
        // Uses the wage when employed, a flat 15 when only assigned to a service plot, and
        // otherwise the stored dailyIncome. Half of lastRevenue is added with integer division, so
        // wage 10 and revenue 21 give 10 + 10 = 20.
        return (npc.workplace != null ? npc.wage : npc.servicePlot >= 0 ? 15 : npc.dailyIncome)
                + npc.lastRevenue / 2;
    }

    /**
     * Both rules compare current money with the price. The rent rule also requires expected income
     * over one rent period to cover the rent: income 20 with rentDays 3 gives 60 >= 50, so a rent
     * of 50 is affordable with at least 50 in hand. Offers other than MIETE and VERKAUF are never
     * affordable.
     */
    public static boolean canAfford(NpcRecord npc, Plot plot) {
        if (plot.offer == Plot.Offer.MIETE) {
            if (npc.money < plot.rentPrice) return false;
            // Touristen brauchen kein laufendes Einkommen
            return npc.wealth == NpcRecord.Wealth.TOURIST
                    || expectedIncome(npc) * plot.type.rentDays >= plot.rentPrice;
        }
        if (plot.offer == Plot.Offer.VERKAUF) {
            // Buying also requires a wealth class whose canBuy allows it, not just enough money.
            return npc.wealth.canBuy() && npc.money >= plot.salePrice;
        }
        return false;
    }

    /**
     * Sucht und bezieht den besten passenden Eintrag.
     * Ist eine Genehmigung noetig, wird ein Gesuch gestellt und false zurueckgegeben.
     */
    public static boolean tryHouse(MinecraftServer server, StadtData data, NpcRecord npc, long now, boolean announceFailure) {
        // The NPC's town is looked up by name; an unknown town means no housing and no message.
        Town town = data.town(npc.town);
        if (town == null) return false;

        Plot best = null;
        long cheapest = Long.MAX_VALUE;
        boolean anyMatching = false;
        for (Plot plot : data.plotsOf(town)) {
            if (!npcCanTake(data, plot) || !npc.wealth.wants.contains(plot.type)) continue;
            anyMatching = true;
            // cheapest is taken before the affordability check, so the failure message can quote
            // an offer the NPC could not pay for.
            cheapest = Math.min(cheapest, plot.currentPrice());
            if (!canAfford(npc, plot)) continue;
            // Highest score wins; on a tie the plot seen first stays.
            if (best == null || score(data, npc, plot) > score(data, npc, best)) {
                best = plot;
            }
        }

        // With announceFailure false, as in periodic, a failed search stays silent.
        if (best == null) {
            if (announceFailure) {
                String wants = npc.wealth.wants.stream().map(t -> t.display)
                        .reduce((a, b) -> a + "/" + b).orElse("?");
                // anyMatching separates two failures: no suitable free plot at all, versus
                // suitable plots that were all unaffordable.
                String reason = !anyMatching
                        ? "findet kein freies Angebot (sucht: " + wants + ")"
                        : "kann sich nichts leisten (Vermögen " + Msg.money(npc.money)
                        + ", Einkommen " + Msg.money(npc.dailyIncome) + "/Tag,"
                        + " günstigstes Angebot " + Msg.money(cheapest) + ")";
                Msg.toTown(server, town, npc.name + " " + reason + " und sucht noch einen Tag weiter.",
                        ChatFormatting.YELLOW);
            }
            return false;
        }

        // When the deal needs approval, a request of kind WOHNEN is filed and the method returns
        // false without moving the NPC in.
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "WOHNEN", now);
            return false;
        }

        // Direct move: payment, plot update and status change all happen in moveInto.
        moveInto(server, data, town, npc, best, now);
        return true;
    }

    /** Bezahlt den Preis, uebernimmt den Plot und setzt den NPC auf "wohnt". */
    static void moveInto(MinecraftServer server, StadtData data, Town town, NpcRecord npc, Plot plot, long now) {
        // Price, seller and seller type are read before the plot changes hands, because
        // transferOwnership below replaces the owner and the old seller must still receive the
        // money.
        long price = plot.currentPrice();
        UUID seller = plot.owner;
        boolean sellerNpc = plot.ownerIsNpc;

        // Money is debited without a floor; the callers in this class check affordability first,
        // through canAfford or, in considerBuying, through the reserve.
        npc.money -= price;
        data.payTo(seller, sellerNpc, town, price);

        String deal;
        if (plot.offer == Plot.Offer.MIETE) {
            plot.renter = npc.id;
            plot.renterIsNpc = true;
            // The first rent period is paid up front: moving in at tick 10000 with rentDays 3
            // makes the rent due again at 10000 + 72000 = 82000.
            plot.rentPaidUntil = now + plot.type.rentDays * DAY;
            plot.vacantDays = 0;
            // Hotel rentals also count toward the town's hotel bookings.
            if (plot.type == Plot.Type.HOTEL) town.hotelBookings++;
            deal = plot.type == Plot.Type.HOTEL ? "bucht ein Zimmer im" : "mietet";
        } else {
            // A purchase makes the NPC the owner and takes the plot off the market by setting its
            // offer to KEINES.
            PlotService.transferOwnership(data, plot, npc.id, true);
            plot.offer = Plot.Offer.KEINES;
            deal = "kauft";
            // Only NPC sellers get a town announcement here; player sellers only receive the
            // payment.
            if (sellerNpc && seller != null) {
                NpcRecord s = data.npcs.get(seller);
                if (s != null) {
                    Msg.toTown(server, town, s.name + " hat \"" + plot.name + "\" an "
                            + npc.name + " verkauft.", ChatFormatting.GRAY);
                }
            }
        }

        // From here the NPC lives at plot.id, and statusSince restarts at now.
        npc.status = NpcRecord.Status.WOHNT;
        npc.plotId = plot.id;
        npc.statusSince = now;
        data.setDirty();

        String business = plot.type == Plot.Type.LADEN && plot.business != null
                ? " und möchte dort eine " + plot.business.display + " führen" : "";
        Msg.toTown(server, town, npc.name + " " + deal + " \"" + plot.name + "\" für "
                + Msg.money(price) + business + " (Ausstattung " + HomeQuality.label(plot) + ").",
                ChatFormatting.GREEN);

        // Laden mit Branche: Geschaeft fuer den Buerger anmelden
        if (plot.type == Plot.Type.LADEN && plot.business != null) {
            BusinessOffice.apply(server, data, town, plot, npc.id, true, npc.name, now);
        }
    }

    /** Bewertung eines Eintrags aus Sicht des NPC. */
    private static long score(StadtData data, NpcRecord npc, Plot plot) {
        // The base value adds size times 10, the price, non-negative quality times 8 and beds
        // times 40. Example: size 20, price 100, quality 50 and two beds give 200 + 100 + 400 + 80
        // = 780. Without a door on a non-shop this halves to 390, a rich buyer of a sale plot
        // doubles it back to 780, and a price index of 1.2 yields 936.
        long s = plot.shapeSize() * 10L + plot.currentPrice() + Math.max(0, plot.quality) * 8L
                + plot.beds * 40L;
        // ohne Tuer zaehlt eine Wohnung nur halb
        if (plot.quality >= 0 && !plot.has(Plot.Feature.TUER)
                && plot.type != Plot.Type.LADEN) s /= 2;
        // Wohlhabende kaufen am liebsten
        if (npc.wealth == NpcRecord.Wealth.REICH && plot.offer == Plot.Offer.VERKAUF) s *= 2;
        // Mittelstand bevorzugt das kleine Geschaeft
        if (npc.wealth == NpcRecord.Wealth.MITTEL && plot.type == Plot.Type.LADEN) s += 500;
        // Fertige Ladeneinrichtung vermietet sich besser
        if (plot.business != null && plot.type == Plot.Type.LADEN) s += 300;
        // Bodenpreis der Lage gewichtet die Bewertung
        return Math.round(s * data.priceIndexOf(plot));
    }

    /** Zieht den Hausstand hinter einem umziehenden Elternteil her. */
    static void moveHousehold(StadtData data, NpcRecord head, int oldPlot) {
        // Runs after moveInto has set head.plotId to the new home. Household members still on
        // oldPlot follow only if they are the head's partner, the head's children or the partner's
        // children.
        for (NpcRecord n : data.npcs.values()) {
            if (n == head || n.plotId != oldPlot) continue;
            boolean family = head.id.equals(n.partner) || head.id.equals(n.parentA)
                    || head.id.equals(n.parentB)
                    || (head.partner != null && (head.partner.equals(n.parentA)
                    || head.partner.equals(n.parentB)));
            // Only plotId changes; the relatives' status and statusSince stay as they were.
            if (family) n.plotId = head.plotId;
        }
    }

    /** Kaufkraeftiger Mieter kauft sich eine passende Wohnung in der Stadt. */
    private static void considerBuying(MinecraftServer server, StadtData data, Town town,
                                       NpcRecord npc, Plot current, long now) {
        // Applies only to wealth classes that may buy, and only to tenants; an NPC who owns its
        // home never moves this way.
        if (!npc.wealth.canBuy()) return;
        if (!npc.id.equals(current.renter)) return; // Hausbesitzer verlassen ihr Eigentum nicht
        // The reserve is 50 plus five days of living cost: 55 for ARM, 65 for MITTEL and 80 for
        // REICH. A MITTEL tenant with 500 can only consider sale prices up to 435.
        long reserve = 50 + livingCost(npc.wealth) * 5;
        int members = data.household(current).size();
        Plot best = null;
        for (Plot plot : data.plotsOf(town)) {
            if (plot == current || !npcCanTake(data, plot)) continue;
            if (plot.offer != Plot.Offer.VERKAUF) continue;
            if (!npc.wealth.wants.contains(plot.type)) continue;
            if (npc.money - reserve < plot.salePrice) continue;
            // For households of two or more, a plot with evaluated (non-negative) quality must
            // offer one bed per member; a negative quality skips the bed check.
            if (members > 1 && plot.quality >= 0 && plot.beds < members) continue;
            if (best == null || score(data, npc, plot) > score(data, npc, best)) best = plot;
        }
        if (best == null) return;
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "WOHNEN", now);
            return;
        }
        // Wohnt er im eigenen Laden, bleibt dessen Miete bestehen, sonst frei machen
        if (current.id != npc.shopPlot) vacate(current, npc);
        Msg.toPlayer(server, current.owner, npc.name + " zieht aus \"" + current.name
                + "\" aus, weil er/sie sich ein eigenes Zuhause kauft.", ChatFormatting.YELLOW);
        moveInto(server, data, town, npc, best, now);
        // Household members still on the old plot follow to the new home that moveInto just
        // assigned.
        moveHousehold(data, npc, current.id);
        Msg.toTown(server, town, npc.name + " lebt nicht mehr zur Miete, sondern im eigenen \""
                + best.name + "\"!", ChatFormatting.GREEN);
    }

    /** Buerger, der im eigenen Laden wohnt, sucht fuer sich und den Hausstand eine Wohnung. */
    static void findHomeFromShop(MinecraftServer server, StadtData data, Town town,
                                 NpcRecord npc, Plot shopHome, long now) {
        // Same selection as tryHouse but without failure messages; if no plot is suitable and
        // affordable, the NPC keeps living in the shop.
        Plot best = null;
        for (Plot p : data.plotsOf(town)) {
            if (!npcCanTake(data, p) || !npc.wealth.wants.contains(p.type)) continue;
            if (!canAfford(npc, p)) continue;
            if (best == null || score(data, npc, p) > score(data, npc, best)) best = p;
        }
        if (best == null) return; // bleibt vorerst im Laden
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "WOHNEN", now);
            return;
        }
        moveInto(server, data, town, npc, best, now);
        moveHousehold(data, npc, shopHome.id);
        Msg.toTown(server, town, npc.name + " wohnt jetzt in \"" + Streets.label(data, best)
                + "\" und führt den Laden weiter.", ChatFormatting.GRAY);
    }

    /**
     * Public entry to the package-private vacate.
     */
    public static void vacateForTest(Plot plot, NpcRecord npc) { vacate(plot, npc); }

    /**
     * Clears the tenancy only when this NPC is the renter; ownership and offer stay unchanged, and
     * plots the NPC does not rent are left untouched.
     */
    static void vacate(Plot plot, NpcRecord npc) {
        if (npc.id.equals(plot.renter)) {
            plot.renter = null;
            plot.renterIsNpc = false;
            plot.rentPaidUntil = 0;
        }
    }

    /** Beendet das Arbeitsverhaeltnis des NPC und gibt seinen Arbeitsplatz frei. */
    public static void quitJob(StadtData data, NpcRecord npc) {
        // The job site is freed only if this NPC is still its recorded worker. The NPC's own job
        // fields, including servicePlot, are reset in every case.
        if (npc.workplace != null) {
            de.dorrovio.data.JobSite site = data.jobSites.get(npc.workplace);
            if (site != null && npc.id.equals(site.worker)) site.worker = null;
        }
        npc.workplace = null;
        npc.employer = null;
        npc.wage = 0;
        npc.servicePlot = -1;
        data.setDirty();
    }

    /** Ein Block wurde abgebaut: Arbeitsplatz entfernen, Mitarbeiter kuendigt. */
    public static void removeJobSite(StadtData data, BlockPos pos) {
        // Removing from the map first makes a second call for the same position return early. The
        // worker's job fields are cleared only if their workplace still points here, and
        // servicePlot is left unchanged.
        de.dorrovio.data.JobSite site = data.jobSites.remove(pos);
        if (site == null) return;
        if (site.worker != null) {
            NpcRecord npc = data.npcs.get(site.worker);
            if (npc != null && pos.equals(npc.workplace)) {
                npc.workplace = null;
                npc.employer = null;
                npc.wage = 0;
            }
        }
        data.setDirty();
    }

    /** Bürger zieht für immer weg. */
    public static void leave(MinecraftServer server, StadtData data, NpcRecord npc, long now, String reason) {
        Town town = data.town(npc.town);
        // Home is resolved before leaveSingle, which resets plotId to -1.
        Plot home = data.plots.get(npc.plotId);

        // Hausstand: Familie zieht geschlossen weg
        List<NpcRecord> family = new ArrayList<>();
        // A household head takes the whole household along. Anyone else only clears the partner's
        // link back, and that partner stays.
        if (home != null && StadtData.isHead(npc, home)) {
            for (NpcRecord n : data.household(home)) if (n != npc) family.add(n);
        } else if (npc.partner != null) {
            NpcRecord p = data.npcs.get(npc.partner);
            if (p != null) p.partner = null;
        }

        // An empty reason marks a departure caused by the town being gone: it is logged with the
        // dissolved-town note and no town message is sent.
        DorroVio.LOGGER.info("[Dorrovio] {} verlässt {}: {}", npc.name, npc.town,
                reason.isEmpty() ? "(Stadt aufgelöst)" : reason);
        // Every member goes through the same release steps, so each departing NPC gives up its
        // jobs, rentals and owned plots.
        leaveSingle(data, npc, now);
        for (NpcRecord n : family) leaveSingle(data, n, now);

        if (town != null && !reason.isEmpty()) {
            Msg.toTown(server, town, npc.name + " " + reason
                    + (family.isEmpty() ? "" : " Die Familie (" + (family.size()) + ") zieht mit."),
                    ChatFormatting.YELLOW);
        }
    }

    /**
     * Order: close the jobs the NPC offers through JobMarket, release its rentals and owned plots,
     * quit its own job, then mark it ABREISEND. daily removes the record once LEAVE_TIME has
     * passed.
     */
    private static void leaveSingle(StadtData data, NpcRecord npc, long now) {
        de.dorrovio.logic.JobMarket.closeNpcJobs(data, npc);
        releaseAll(data, npc);
        quitJob(data, npc);
        npc.plotId = -1;
        npc.status = NpcRecord.Status.ABREISEND;
        npc.statusSince = now;
        data.setDirty();
    }

    /** Tod eines Bürgers: Erbe an den Partner, sonst reisen die Kinder ab. */
    public static void remove(StadtData data, NpcRecord npc) {
        DorroVio.LOGGER.info("[Dorrovio] {} ist gestorben ({}).", npc.name, npc.town);
        Plot home = data.plots.get(npc.plotId);
        // The partner's link is cut before any inheritance check.
        NpcRecord partner = npc.partner == null ? null : data.npcs.get(npc.partner);
        if (partner != null) partner.partner = null;

        // Only the death of the household head changes the household. A partner living on the same
        // plot with status WOHNT takes over the tenancy, every NPC-owned plot of the deceased, and
        // all of its money.
        if (home != null && StadtData.isHead(npc, home)) {
            if (partner != null && partner.plotId == home.id
                    && partner.status == NpcRecord.Status.WOHNT) {
                // Partner uebernimmt Wohnung und Eigentum
                if (npc.id.equals(home.renter)) home.renter = partner.id;
                for (Plot p : data.plots.values()) {
                    if (p.ownerIsNpc && npc.id.equals(p.owner)) {
                        PlotService.transferOwnership(data, p, partner.id, true);
                    }
                }
                partner.money += npc.money; // Erbe
            } else {
                // Kinder ohne verbleibenden Elternteil reisen ab
                for (NpcRecord n : data.household(home)) {
                    // Without such a partner, the household's children are sent away. statusSince
                    // 0 makes them due for removal at the next daily pass, as soon as game time is
                    // at least LEAVE_TIME.
                    if (n != npc && n.child) {
                        n.status = NpcRecord.Status.ABREISEND;
                        n.statusSince = 0;
                        n.plotId = -1;
                    }
                }
            }
        }
        // Same release order as leaveSingle; after an inheritance, releaseAll finds no owned plots
        // left to put up for sale. The record is then deleted outright, with no departing phase.
        de.dorrovio.logic.JobMarket.closeNpcJobs(data, npc);
        releaseAll(data, npc);
        quitJob(data, npc);
        data.npcs.remove(npc.id);
        data.setDirty();
    }

    /**
     * Walks every plot of every town: drops the NPC's tenancies and puts each plot it owned up for
     * sale with no owner, priced by suggestedSale at the local price index.
     */
    private static void releaseAll(StadtData data, NpcRecord npc) {
        for (Plot plot : data.plots.values()) {
            vacate(plot, npc);
            if (plot.ownerIsNpc && npc.id.equals(plot.owner)) {
                PlotService.transferOwnership(data, plot, null, false);
                plot.offer = Plot.Offer.VERKAUF;
                plot.salePrice = plot.suggestedSale(data.priceIndexOf(plot));
            }
        }
        data.setDirty();
    }

    // --- Periodische Aufgaben ------------------------------------------------

    /** Regelmaessig aufgerufen: Wohnungssuche, Arbeitsplaetze, Nachzuegler und Touristen. */
    public static void periodic(MinecraftServer server, StadtData data, long now) {
        // suchende Bürger bei frischem Angebot versorgen
        for (NpcRecord npc : new ArrayList<>(data.npcs.values())) {
            // Only SUCHEND records try again here, and a failure stays silent.
            if (npc.status == NpcRecord.Status.SUCHEND) {
                tryHouse(server, data, npc, now, false);
            }
        }
        // geloeschte/abgebaute Arbeitsstellen sofort entfernen
        validateJobSites(server, data);
        // noch nicht erschienene Familienmitglieder erscheinen lassen
        net.minecraft.server.level.ServerLevel lvl = server.overworld();
        // Loops over a copy of the records, so the map itself can change during the calls without
        // breaking the iteration.
        for (NpcRecord npc : new ArrayList<>(data.npcs.values())) {
            if (npc.pendingSpawn) Families.spawnPending(lvl, data, npc);
        }
        // gelegentlich ein neuer Tourist an den Rathäusern
        RandomSource rnd = lvl.random;
        for (Town town : new ArrayList<>(data.towns.values())) {
            // Tourists spawn only at towns whose hall still exists and whose hall position is set
            // and loaded, and only when a plot a tourist wants is available.
            if (!TownService.hasHall(lvl, data, town) || town.hallPos == null
                    || !lvl.isLoaded(town.hallPos)) continue;
            if (!hasOfferFor(data, town, NpcRecord.Wealth.TOURIST)) continue;
            long waiting = data.npcsOf(town).stream()
                    .filter(n -> n.status == NpcRecord.Status.SUCHEND).count();
            // With fewer than two citizens of this town still searching, a tourist arrives with a
            // 50 percent chance per call.
            if (waiting < 2 && rnd.nextFloat() < 0.5f) {
                spawnAtHall(lvl, data, town, NpcRecord.Wealth.TOURIST);
            }
        }
    }

    /** Arbeitsplaetze von selbst loeschen, wenn ihr Block verschwunden ist oder ihr Inhaber sie nicht mehr fuehrt. */
    private static void validateJobSites(MinecraftServer server, StadtData data) {
        net.minecraft.server.level.ServerLevel level = server.overworld();
        // Iterates a copy because removeJobSite below deletes entries from data.jobSites.
        for (var site : new ArrayList<>(data.jobSites.values())) {
            // NPC-Firma aufgegeben: Stelle geht an den Grundbesitzer oder die Stadt
            if (site.employerIsNpc) {
                NpcRecord boss = data.npcs.get(site.employer);
                // An NPC employer that is gone or no longer runs a business loses the site. The
                // worker quits, the site closes and passes to the player who owns the plot, or to
                // the town when the plot is missing, unowned or NPC-owned.
                if (boss == null || Needs.businessOf(data, boss) == null) {
                    if (site.worker != null) {
                        NpcRecord w = data.npcs.get(site.worker);
                        if (w != null) quitJob(data, w);
                        site.worker = null;
                    }
                    de.dorrovio.data.Plot plot = data.plotAt(site.pos);
                    site.employerIsNpc = false;
                    site.open = false;
                    if (plot == null || plot.owner == null || plot.ownerIsNpc) {
                        site.townOwned = true;
                    } else {
                        site.employer = plot.owner;
                        site.townOwned = false;
                    }
                    data.setDirty();
                }
            }
            // The block check needs a loaded chunk; sites in unloaded chunks are kept unchanged
            // for a later pass.
            if (!level.isLoaded(site.pos)) continue;
            var type = JobSite.WorkType.fromBlock(level.getBlockState(site.pos).getBlock());
            // A site whose block no longer matches its work type, or whose town is gone, is
            // deleted along with its worker's job fields.
            if (type != site.type || data.town(site.town) == null) {
                removeJobSite(data, site.pos);
            }
        }
    }

    /** Einmal täglich: Miete, Löhne, Zufriedenheit, Umzug, Abreise, Markt. */
    public static void daily(MinecraftServer server, StadtData data, long now) {
        ServerLevel level = server.overworld();
        // Number of whole days elapsed, passed to Needs.daily.
        long day = now / DAY;
        for (Town town : data.towns.values()) {
            // Per-town upkeep runs first, so districts, quality, services and needs are current
            // before the NPC pass below reads them.
            Streets.assignAll(data, town);
            Commerce.moveOutOfShops(server, data, town, now);
            updateDistricts(data, town);
            // Ausstattung nur bei bewohnten oder angebotenen Plots neu bewerten
            for (Plot p : data.plotsOf(town)) {
                // Only plots that are rented, NPC-owned or on offer are re-evaluated; all other
                // plots keep their last quality.
                if (p.renter != null || p.ownerIsNpc || p.offer != Plot.Offer.KEINES) {
                    HomeQuality.evaluate(level, p);
                }
            }
            PublicServices.daily(server, data, town);
            BusinessOffice.daily(server, data, town, now);
            Enterprises.daily(level, data, town);
            Needs.daily(level, data, town, day);
        }

        // Two index-aligned lists: toLeave.get(i) departs with leaveReasons.get(i). Departures are
        // applied after the loop, so leave never runs while the NPC map is being iterated.
        List<NpcRecord> toLeave = new ArrayList<>();
        List<String> leaveReasons = new ArrayList<>();

        // Langzeitarbeitslose verlassen die Stadt
        for (Town town : data.towns.values()) {
            // NPCs returned by JobMarket.daily leave with the eight-days-without-work reason.
            for (NpcRecord n : JobMarket.daily(server, data, town)) {
                toLeave.add(n);
                leaveReasons.add("findet seit 8 Tagen keine Arbeit und verlässt die Stadt.");
            }
        }

        // An explicit iterator lets departed records be removed in place with it.remove.
        Iterator<NpcRecord> it = data.npcs.values().iterator();
        while (it.hasNext()) {
            NpcRecord npc = it.next();
            // NPCs whose town no longer exists depart with an empty reason, which suppresses the
            // town message in leave.
            if (data.town(npc.town) == null && npc.status != NpcRecord.Status.ABREISEND) {
                toLeave.add(npc);
                leaveReasons.add("");
                continue;
            }
            switch (npc.status) {
                case SUCHEND -> {
                    // A search lasting one full day (SEARCH_TIME) ends in departure.
                    if (now - npc.statusSince >= SEARCH_TIME) {
                        toLeave.add(npc);
                        leaveReasons.add("hat nichts Passendes gefunden und verlässt die Stadt.");
                    }
                }
                case ABREISEND -> {
                    // Departing records are deleted from the map once LEAVE_TIME, 1200 ticks, has
                    // passed.
                    if (now - npc.statusSince >= LEAVE_TIME) it.remove();
                }
                case WOHNT -> {
                    // Residents run their daily routine; any non-null result, the empty string
                    // included, means leaving.
                    String reason = dailyResident(server, data, npc, now);
                    if (reason != null) {
                        toLeave.add(npc);
                        leaveReasons.add(reason);
                    }
                }
            }
        }

        for (int i = 0; i < toLeave.size(); i++) {
            // Skips NPCs already departing: family members who left with an earlier head in this
            // list, or an NPC listed twice by JobMarket and the status loop.
            if (toLeave.get(i).status != NpcRecord.Status.ABREISEND) {
                leave(server, data, toLeave.get(i), now, leaveReasons.get(i));
            }
        }

        // Öffentliche Dienste: Sterbefälle, danach Familien
        for (Town town : data.towns.values()) {
            // Deaths are handled after departures, and each town's families only after that town's
            // deaths.
            for (NpcRecord dead : PublicServices.events(level, data, town)) {
                // A town healthCare below 0.5 adds the note about missing rescue service.
                Msg.toTown(server, town, dead.name + " ist gestorben"
                        + (town.healthCare < 0.5 ? " – ohne ausreichenden Rettungsdienst." : "."),
                        ChatFormatting.DARK_RED);
                remove(data, dead);
            }
            Families.daily(level, data, town, now);
        }

        // Markt, Briefverkehr, Stadtfinanzen
        for (NpcRecord npc : new ArrayList<>(data.npcs.values())) {
            // Only adult residents trade and may found businesses; the loop runs over a copy of
            // the records.
            if (npc.isAdultResident()) {
                market(server, data, npc, now);
                // Gruendungsidee: eigenen Laden oder Unternehmen eroeffnen
                Town t = data.town(npc.town);
                if (t != null) Commerce.considerBusiness(server, data, t, npc, now, level.random);
            }
        }
        // Mail is read before the day's new letters are written.
        Mail.npcsReadMail(level, data); // Bürger lesen ihre Post
        for (Town town : data.towns.values()) {
            // sendLetters also expires old letters and deal requests before writing new mail.
            sendLetters(server, data, town, now);
            TownFinance.daily(server, data, town);
        }
        data.setDirty();
    }

    /** Tagesablauf eines Bewohners. Liefert einen Abreisegrund oder null. */
    @Nullable
    private static String dailyResident(MinecraftServer server, StadtData data, NpcRecord npc, long now) {
        Town town = data.town(npc.town);
        Plot plot = data.plots.get(npc.plotId);
        // Returns an empty string, not null, so daily treats a resident without a town as leaving.
        if (town == null) return "";
        // When the NPC no longer lives on its plot, a child starts departing and an adult goes
        // back to searching with a fresh search day; neither leaves on this call.
        if (plot == null || !data.livesIn(npc, plot)) {
            if (npc.child) {
                npc.status = NpcRecord.Status.ABREISEND;
                npc.statusSince = now;
            } else {
                npc.status = NpcRecord.Status.SUCHEND;
                npc.plotId = -1;
                npc.statusSince = now;
            }
            return null;
        }

        // Children stop here: no wages, living cost, rent or satisfaction update.
        if (npc.child) return null; // Kinder haben keine eigenen Finanzen

        // Arbeit: Lohn von Stadt, Spieler oder Geschaefts-NPC
        if (npc.employer != null && npc.workplace != null && npc.servicePlot < 0) {
            // Wages apply only with an employer and a workplace and no service plot.
            de.dorrovio.data.JobSite site = data.jobSites.get(npc.workplace);
            boolean npcBoss = site != null && site.employerIsNpc;
            boolean townJob = site != null && site.townOwned;
            NpcRecord boss = npcBoss ? data.npcs.get(npc.employer) : null;
            boolean paid = false;
            // A day without work pays nothing but still counts as paid, so no resignation follows.
            if (!npc.workedToday) {
                paid = true; // ohne Arbeitstag faellt kein Lohn an
            } else if (townJob) {
                // Kommunaler Job: die Stadtkasse zahlt
                if (town.treasury >= npc.wage) {
                    town.treasury -= npc.wage;
                    // The employee receives the wage minus whatever collectTax returns for the
                    // income tax rate, while the payer loses the full wage.
                    npc.money += npc.wage - town.collectTax(npc.wage, town.incomeTaxPercent);
                    paid = true;
                }
            } else if (npcBoss && boss != null && boss.money >= npc.wage) {
                boss.money -= npc.wage;
                npc.money += npc.wage - town.collectTax(npc.wage, town.incomeTaxPercent);
                paid = true;
            } else if (!npcBoss && data.withdraw(npc.employer, npc.wage)) {
                npc.money += npc.wage - town.collectTax(npc.wage, town.incomeTaxPercent);
                paid = true;
            }
            if (!paid) {
                // Non-payment ends the job. The notice goes to the mayor for town jobs, to the
                // employer for player jobs, and to no player (null) for NPC bosses.
                Msg.toPlayer(server, npcBoss ? null : townJob ? town.mayor : npc.employer,
                        npc.name + " hat gekündigt: " + (townJob ? "Die Stadtkasse konnte"
                        : "Du konntest") + " den Lohn (" + Msg.money(npc.wage) + ") nicht bezahlen.",
                        ChatFormatting.RED);
                quitJob(data, npc);
            }
        }
        // Reset after wages, so the next day's pay depends on new work.
        npc.workedToday = false;

        // Lebenshaltung
        npc.money = Math.max(0, npc.money - livingCost(npc.wealth));

        // Miete am Ende des Mietzeitraums
        if (npc.id.equals(plot.renter) && now >= plot.rentPaidUntil) {
            // Rent falls due once the paid-up tick is reached; a tourist at that point checks out
            // and leaves instead of paying.
            if (npc.wealth == NpcRecord.Wealth.TOURIST) {
                return "hat ausgecheckt und reist zufrieden ab.";
            }
            // Partner zahlt mit
            NpcRecord partner = npc.partner == null ? null : data.npcs.get(npc.partner);
            // A partner on the same plot contributes up to half the rent from its own money: with
            // a rent of 50, a partner holding 10 moves 10 and a partner holding 100 moves 25.
            if (partner != null && partner.plotId == plot.id) {
                long share = Math.min(partner.money, plot.rentPrice / 2);
                partner.money -= share;
                npc.money += share;
            }
            // If the combined money still falls short, the owner is told and the NPC leaves; the
            // partner's share is not returned.
            if (npc.money < plot.rentPrice) {
                Msg.toPlayer(server, plot.owner, npc.name + " konnte die Miete für \""
                        + plot.name + "\" nicht zahlen und zieht aus.", ChatFormatting.RED);
                return "kann die Miete nicht mehr zahlen und zieht aus.";
            }
            npc.money -= plot.rentPrice;
            data.payTo(plot.owner, plot.ownerIsNpc, town, plot.rentPrice);
            // The paid-up tick advances one period; if several periods were missed, it restarts
            // from now. Example: rentPaidUntil 0, now 100000 and rentDays 3 give 72000, which is
            // still behind, so 172000.
            plot.rentPaidUntil += plot.type.rentDays * DAY;
            if (plot.rentPaidUntil < now) plot.rentPaidUntil = now + plot.type.rentDays * DAY;
        }

        // Miete fuer den eigenen Laden
        Commerce.payShopRent(server, data, town, npc, now);

        // Tourists skip promotion, buying and satisfaction.
        if (npc.wealth == NpcRecord.Wealth.TOURIST) return null;

        // sozialer Aufstieg
        if (npc.wealth == NpcRecord.Wealth.ARM && npc.money >= PROMOTE_MITTEL) {
            // At most one promotion per day because of the else-if: ARM at 600 becomes MITTEL with
            // 10 more daily income, and MITTEL at 4000 becomes REICH with 30 more.
            npc.wealth = NpcRecord.Wealth.MITTEL;
            npc.dailyIncome += 10;
            Msg.toTown(server, town, npc.name + " ist in die Mittelschicht aufgestiegen!", ChatFormatting.AQUA);
        } else if (npc.wealth == NpcRecord.Wealth.MITTEL && npc.money >= PROMOTE_REICH) {
            npc.wealth = NpcRecord.Wealth.REICH;
            npc.dailyIncome += 30;
            Msg.toTown(server, town, npc.name + " ist jetzt wohlhabend!", ChatFormatting.AQUA);
        }

        // Mieter mit genug Vermögen kaufen ein eigenes Zuhause
        considerBuying(server, data, town, npc, plot, now);
        // Re-read because considerBuying may have moved the NPC to another plot.
        plot = data.plots.get(npc.plotId); // Wohnung kann sich durch den Kauf geaendert haben
        if (plot == null) return null;

        // Zufriedenheit aus allem, was das Leben ausmacht; chronische Unzufriedenheit treibt weg
        updateSatisfaction(data, town, npc, plot);
        // After three unhappy days the counter restarts. Only the household head acts, and a
        // relocate failure means leaving the town.
        if (npc.unhappyDays >= 3) {
            npc.unhappyDays = 0;
            if (!StadtData.isHead(npc, plot)) return null; // Familie folgt dem Hauptbewohner
            if (!relocate(server, data, town, npc, plot, now)) return "ist unzufrieden und verlässt die Stadt.";
        }
        return null;
    }

    /** Gewichtet Miete/Einkommen, Ausstattung, Jobs, Dienste und persoenliche Beduerfnisse. */
    public static void updateSatisfaction(StadtData data, Town town, NpcRecord npc, Plot home) {
        // Starts at 50, adds or subtracts fixed amounts, and then blends the result with the
        // previous value.
        int s = 50;
        // Income is floored at 1, so the rent burden never divides by zero.
        long income = Math.max(1, expectedIncome(npc));
        if (npc.id.equals(home.renter)) {
            // Daily rent as a share of income: a rent of 60 over 3 days with income 50 gives 0.4,
            // worth +5. Under 0.3 gives +20, and 0.6 or more gives -20.
            double burden = (double) home.rentPrice / home.type.rentDays / income;
            s += burden < 0.3 ? 20 : burden < 0.6 ? 5 : -20;
        } else {
            s += 15; // Eigentum beruhigt
        }
        if (npc.hasJob() || Needs.businessOf(data, npc) != null) {
            s += 10; // Arbeit oder eigenes Geschaeft
        } else if (!JobMarket.providedFor(data, npc)) {
            // Unemployed NPCs without support from JobMarket lose 10, or 20 from the third
            // unemployed day on.
            s -= npc.unemployedDays >= 3 ? 20 : 10; // arbeitslos ohne Versorgung
        }

        // Wohnungsausstattung (Wohngebaeude; bei Laden/Lager zaehlt die Lage allein)
        boolean living = home.type != Plot.Type.LADEN && home.type != Plot.Type.LAGER;
        // Equipment counts only once quality has been evaluated (non-negative). With integer
        // division, quality 80 adds 6 and quality 20 subtracts 6. A missing door or too few beds
        // only hurt living plots.
        if (home.quality >= 0) {
            s += (home.quality - 50) / 5;
            if (living && !home.has(Plot.Feature.TUER)) s -= 10;
            if (living && home.beds < data.household(home).size()) s -= 15; // zu wenige Schlafplaetze
        }

        // Grundbeduerfnisse
        if (npc.hungerDays > 0) s -= 15;
        // unerfuellte Beduerfnisse, hoechstens -15
        s -= Math.min(15, npc.unmetNeeds * 5);
        if (npc.health < 60) s -= 10;
        if (npc.crimeDays > 0) s -= 15;

        if (town.security >= 0.5) s += 5;
        if (town.healthCare >= 0.5) s += 5;
        long shops = data.shops.stream().filter(town::contains).count();
        // Each shop in the town adds 2, capped at 10.
        s += (int) Math.min(10, shops * 2);

        // Teure Lage
        if (data.priceIndexOf(home) >= 1.2) s += 5;
        // Bonus aus der Strassenanlage
        s += Streets.satisfactionBonus(data, home);

        // Liquiditaetsdruck
        if (npc.money < 20) s -= 15;

        // traege Anpassung an die Lebensrealitaet
        npc.satisfaction = Mth.clamp((npc.satisfaction * 2 + s) / 3, 0, 100);
        // The smoothed value is two parts old and one part new, clamped to 0..100: old 60 and
        // today's 30 give 50. Unhappy days count consecutively and reset on any day at or above
        // UNHAPPY_LIMIT.
        npc.unhappyDays = npc.satisfaction < UNHAPPY_LIMIT ? npc.unhappyDays + 1 : 0;
    }

    /** Sucht eine bessere Bleibe; nur fuer Mieter. */
    private static boolean relocate(MinecraftServer server, StadtData data, Town town,
                                    NpcRecord npc, Plot current, long now) {
        // Owners never relocate here; returning true keeps them in town without a move.
        if (!npc.id.equals(current.renter)) return true; // Eigentum bleibt
        int members = data.household(current).size();
        Plot best = null;
        for (Plot p : data.plotsOf(town)) {
            // Only rental offers count. Each must be cheaper per day, or better: higher quality,
            // or enough beds where the current home lacks them.
            if (p == current || !npcCanTake(data, p) || p.offer != Plot.Offer.MIETE) continue;
            if (!npc.wealth.wants.contains(p.type) || !canAfford(npc, p)) continue;
            boolean cheaper = (double) p.rentPrice / p.type.rentDays
                    < (double) current.rentPrice / current.type.rentDays;
            boolean better = p.quality > current.quality
                    || (p.beds >= members && current.beds < members);
            if (!cheaper && !better) continue;
            if (best == null || score(data, npc, p) > score(data, npc, best)) best = p;
        }
        if (best == null) return false;
        // A filed approval request counts as success, so the NPC stays while the request is open.
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "WOHNEN", now);
            return true;
        }
        // Wohnt er im eigenen Laden, bleibt dessen Miete bestehen, sonst frei machen
        if (current.id != npc.shopPlot) vacate(current, npc);
        Msg.toPlayer(server, current.owner, npc.name + " ist unzufrieden und zieht aus \""
                + current.name + "\" aus.", ChatFormatting.YELLOW);
        moveInto(server, data, town, npc, best, now);
        moveHousehold(data, npc, current.id);
        // Satisfaction restarts at 50 after a successful move.
        npc.satisfaction = 50;
        return true;
    }

    /** Verkaufsangebote, Kaufentscheidungen und Immobilienpreise. */
    private static void market(MinecraftServer server, StadtData data, NpcRecord npc, long now) {
        Town town = data.town(npc.town);
        if (town == null) return;

        List<Plot> investments = new ArrayList<>();
        for (Plot p : data.plotsOf(town)) {
            // Investments are the NPC-owned plots in this town other than its home and its shop.
            if (p.ownerIsNpc && npc.id.equals(p.owner) && p.id != npc.plotId && p.id != npc.shopPlot) {
                investments.add(p);
            }
        }

        for (Plot p : investments) {
            // Leerstand senkt die Miete, Vermietung hebt sie bis zum 1,5-fachen Marktwert
            long market = p.suggestedRent(data.priceIndexOf(p));
            // For vacant rental offers, the rent drops 10 percent from the second vacant day on,
            // but never below half the market rent. Example: rent 100 with market 120 becomes 90,
            // and later floors at 60.
            if (p.offer == Plot.Offer.MIETE && p.renter == null) {
                p.vacantDays++;
                if (p.vacantDays >= 2) p.rentPrice = Math.max(market / 2, Math.round(p.rentPrice * 0.9));
            } else if (p.renter != null) {
                p.vacantDays = 0;
                // Rented plots rise by 3 percent, at least 1, while below 1.5 times market: a rent
                // of 10 becomes 11 and a rent of 100 becomes 103.
                if (p.rentPrice < market * 3 / 2) p.rentPrice = Math.max(p.rentPrice + 1, Math.round(p.rentPrice * 1.03));
            }
        }

        // Under 20 money, the NPC puts at most one vacant investment up for sale at 90 percent of
        // suggestedSale and does nothing else in the market that day.
        if (npc.money < 20) {
            // Liquiditaetsengpass: ein Renditeobjekt auf den Markt werfen
            for (Plot p : investments) {
                if (p.renter == null && p.offer != Plot.Offer.VERKAUF) {
                    p.offer = Plot.Offer.VERKAUF;
                    p.salePrice = Math.round(p.suggestedSale(data.priceIndexOf(p)) * 0.9);
                    Msg.toTown(server, town, npc.name + " braucht Geld und bietet \"" + p.name
                            + "\" für " + Msg.money(p.salePrice) + " zum Verkauf an.", ChatFormatting.GRAY);
                    break;
                }
            }
            return;
        }

        // Laden vergroessern (kaufen oder anmieten)
        Business business = Needs.businessOf(data, npc);
        Plot shop = Needs.shopOf(data, npc);
        // Expansion needs a running business with a shop, 1500 money, revenue of at least 30, and
        // requestPlot below 0.
        if (business != null && shop != null && npc.money >= 1500 && npc.lastRevenue >= 30
                && npc.requestPlot < 0) {
            Plot bigger = null;
            for (Plot p : data.plotsOf(town)) {
                if (p == shop || p.type != Plot.Type.LADEN || !npcCanTake(data, p)) continue;
                boolean affordable;
                // Renting needs three rents in hand; buying needs purchase rights and 300 left
                // over after the sale price.
                if (p.offer == Plot.Offer.MIETE) affordable = npc.money >= p.rentPrice * 3L;
                else affordable = npc.wealth.canBuy() && npc.money - 300 >= p.salePrice;
                if (!affordable) continue;
                if (p.business != null && p.business != business) continue; // belegt andere Branche
                // The new shop must be at least 1.5 times the current effective size, and among
                // the candidates the largest wins.
                if (p.effectiveSize() < shop.effectiveSize() * 1.5) continue; // lohnt kaum
                if (bigger == null || p.effectiveSize() > bigger.effectiveSize()) bigger = p;
            }
            if (bigger != null) {
                if (DealRequests.needsApproval(data, town, bigger)) {
                    DealRequests.request(server, data, town, npc, bigger, "GESCHAEFT-" + business.name(), now);
                } else {
                    Msg.toTown(server, town, npc.name + " vergrößert sich: die " + business.display
                            + " zieht von \"" + shop.name + "\" nach \"" + bigger.name + "\".",
                            ChatFormatting.GREEN);
                    Commerce.openShop(server, data, town, npc, bigger, business, now);
                }
                // After an expansion, whether requested or carried out, the NPC does not invest on
                // the same day.
                return;
            }
        }

        if (!npc.wealth.canBuy() || npc.money < INVEST_MIN_MONEY) return;
        if (investments.size() >= MAX_INVESTMENTS) return;

        // bestes Preis-Leistungs-Verhaeltnis innerhalb von 60 % des freien Vermoegens
        long budget = Math.round((npc.money - 800) * 0.6);
        Plot best = null;
        double bestRatio = Double.MAX_VALUE;
        for (Plot p : data.plotsOf(town)) {
            if (p.offer != Plot.Offer.VERKAUF || !npcCanTake(data, p) || p.salePrice > budget) continue;
            if (Objects.equals(p.owner, npc.id)) continue;
            // Ratio of asking price to estimated value, with the estimate floored at 1. The lowest
            // ratio wins, and a best ratio above 1.3 is refused.
            double ratio = (double) p.salePrice / Math.max(1, p.suggestedSale(data.priceIndexOf(p)));
            if (ratio < bestRatio) {
                bestRatio = ratio;
                best = p;
            }
        }
        // keine überteuerten Angebote (über 130 % des Schätzwerts)
        if (best == null || bestRatio > 1.3) return;
        // Approval requests use the kind ANLAGE; otherwise the purchase goes through invest at
        // once.
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "ANLAGE", now);
            return;
        }
        invest(server, data, town, npc, best);
    }

    /** Kauft als Kapitalanlage und vermietet zum Marktpreis. */
    static void invest(MinecraftServer server, StadtData data, Town town, NpcRecord npc, Plot best) {
        // Seller data are read before transferOwnership replaces the owner. The plot is then
        // offered for rent at suggestedRent with its vacancy counter reset.
        long price = best.salePrice;
        UUID seller = best.owner;
        boolean sellerNpc = best.ownerIsNpc;
        npc.money -= price;
        data.payTo(seller, sellerNpc, town, price);
        PlotService.transferOwnership(data, best, npc.id, true);
        best.offer = Plot.Offer.MIETE;
        best.rentPrice = best.suggestedRent(data.priceIndexOf(best));
        best.vacantDays = 0;
        // Player sellers get a notice; for an NPC seller the recipient is null.
        Msg.toPlayer(server, sellerNpc ? null : seller, npc.name + " hat \"" + best.name
                + "\" für " + Msg.money(price) + " gekauft.", ChatFormatting.GREEN);
        Msg.toTown(server, town, npc.name + " kauft \"" + best.name
                + "\" als Kapitalanlage und vermietet es für "
                + Msg.money(best.rentPrice) + ".", ChatFormatting.GREEN);
        data.setDirty();
    }

    /**
     * Passt den Bodenpreisindex jedes Viertels an Kaufkraft der Bewohner,
     * Belegung der Wohnungen und Zahl der Laeden an.
     */
    public static void updateDistricts(StadtData data, Town town) {
        // Each district's price index moves 30 percent of the way toward a target per call.
        for (District d : town.districts) {
            double wealthSum = 0;
            int residents = 0, units = 0, occupied = 0;
            for (Plot p : data.plotsOf(town)) {
                if (!d.contains(p.homePos)) continue;
                // A plot counts as a dwelling when it is a unit, or a building without units, and
                // has no service; it is occupied when rented or NPC-owned.
                if ((p.isUnit() || !data.hasUnits(p)) && p.service == null) {
                    units++;
                    if (p.renter != null || p.ownerIsNpc) occupied++;
                }
            }
            for (NpcRecord n : data.npcsOf(town)) {
                if (!n.isAdultResident()) continue;
                var home = data.plots.get(n.plotId);
                if (home == null || !d.contains(home.homePos)) continue;
                residents++;
                // Wealth points are REICH 2, MITTEL 1 and any other class 0, averaged over the
                // adult residents living in the district.
                wealthSum += n.wealth == NpcRecord.Wealth.REICH ? 2 : n.wealth == NpcRecord.Wealth.MITTEL ? 1 : 0;
            }
            // Shops are counted from data.shops positions in the district plus plots there with a
            // business set.
            long shops = data.shops.stream().filter(d::contains).count()
                    + data.plotsOf(town).stream().filter(p -> p.business != null && d.contains(p.homePos)).count();
            double target;
            if (residents == 0) {
                // Districts without residents get 1.0 plus 0.03 per shop.
                target = 1.0 + 0.03 * shops;
            } else {
                double avgWealth = wealthSum / residents;                // 0 .. 2
                double belegung = units == 0 ? 0 : (double) occupied / units;
                // Example: average wealth 1, half the dwellings occupied and 2 shops give 0.80 +
                // 0.30 + 0.125 + 0.06 = 1.285.
                target = 0.80 + 0.30 * avgWealth + 0.25 * belegung
                        + 0.03 * shops;
            }
            // Blends 70 percent old with 30 percent target, so starting from 1.0 the example
            // target gives 1.0855; the result stays within 0.6 to 2.0.
            d.priceIndex = Mth.clamp(d.priceIndex * 0.7 + target * 0.3, 0.6, 2.0);
        }
        data.setDirty();
    }

    /**
     * Briefverkehr der Stadt: zufaellig ausgewaehlte Buerger zahlen 3 bis 8 Porto
     * und schreiben einem zufaellig gezogenen anderen Bewohner.
     */
    private static void sendLetters(MinecraftServer server, StadtData data, Town town, long now) {
        // abgelaufene Briefe verfallen, ihr Porto geht an die Stadtkasse
        town.mail.removeIf(l -> {
            // Letters older than MAIL_EXPIRY are removed, and their postage goes to the town
            // treasury.
            if (now - l.created() < MAIL_EXPIRY) return false;
            town.treasury += l.porto();
            return true;
        });
        // Pending deal requests are expired here as well.
        DealRequests.expire(data, town, now);
        List<NpcRecord> residents = new ArrayList<>();
        for (NpcRecord n : data.npcsOf(town)) if (n.isAdultResident()) residents.add(n);
        // With fewer than two residents, no letter could have a different recipient.
        if (residents.size() < 2) return;
        RandomSource rnd = server.overworld().random;
        for (NpcRecord sender : residents) {
            if (town.mail.size() >= MAIL_LIMIT) break;
            // zufriedene Buerger schreiben haeufiger
            if (rnd.nextFloat() > 0.20f + sender.satisfaction / 400f) continue;
            // The chance to write is 0.20 plus satisfaction/400: 0.20 at satisfaction 0 and 0.45
            // at 100. Drawing oneself skips this sender for the day without a redraw.
            NpcRecord to = residents.get(rnd.nextInt(residents.size()));
            if (to == sender) continue;
            // Postage ranges from 3 to 8; a sender who cannot pay writes nothing.
            long porto = 3 + rnd.nextInt(6);
            if (sender.money < porto) continue;
            sender.money -= porto;
            town.mail.add(Letter.normal(sender.id, sender.name,
                    to.id, to.name, porto, now));
        }
        data.setDirty();
    }

    /** Faellige Miete von Spieler-Mietern wird automatisch eingezogen. */
    public static void dailyPlayerRent(MinecraftServer server, StadtData data, long now) {
        for (Plot plot : data.plots.values()) {
            // Only player tenants are handled here; NPC rent is collected in dailyResident.
            if (plot.renter == null || plot.renterIsNpc) continue;
            if (now < plot.rentPaidUntil) continue;
            // Due rent is taken through data.withdraw. Success pays the owner and extends the
            // lease the same way as for NPCs; failure ends the tenancy.
            if (data.withdraw(plot.renter, plot.rentPrice)) {
                data.payTo(plot.owner, plot.ownerIsNpc, data.town(plot.town), plot.rentPrice);
                plot.rentPaidUntil += plot.type.rentDays * DAY;
                if (plot.rentPaidUntil < now) plot.rentPaidUntil = now + plot.type.rentDays * DAY;
                Msg.toPlayer(server, plot.renter, "Miete für \"" + plot.name + "\" bezahlt: "
                        + Msg.money(plot.rentPrice), ChatFormatting.GRAY);
            } else {
                Msg.toPlayer(server, plot.renter, "Du konntest die Miete für \"" + plot.name
                        + "\" nicht bezahlen. Der Mietvertrag wurde beendet.", ChatFormatting.RED);
                // renterIsNpc is already false for player tenants, so only renter and the paid-up
                // tick need resetting.
                plot.renter = null;
                plot.rentPaidUntil = 0;
            }
        }
        data.setDirty();
    }
}
