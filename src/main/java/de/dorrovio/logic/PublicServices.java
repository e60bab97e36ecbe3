package de.dorrovio.logic;

import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Daily work of public services (police, ambulance, school, trade office).
 * NPCs take a position on a suitable plot, get paid from the town treasury,
 * and insufficient staff reduces crime/illness/education town-wide.
 */
public final class PublicServices {
    private PublicServices() {}

    /** One officer protects this many non-tourist residents. */
    public static final int RESIDENTS_PER_OFFICER = 12;
    public static final int RESIDENTS_PER_MEDIC = 15;
    public static final int PUPILS_PER_TEACHER = 10;
    public static final long TREATMENT_FEE = 8;

    /**
     * Counts every NPC in the data assigned to this plot, whatever its town or status and whether
     * it worked today.
     */
    public static int staffCount(StadtData data, Plot plot) {
        int n = 0;
        for (NpcRecord r : data.npcs.values()) if (r.servicePlot == plot.id) n++;
        return n;
    }

    /**
     * Clears only the service assignment; dismissAll instead calls NpcService.quitJob for each
     * staff member.
     */
    public static void quitService(StadtData data, NpcRecord npc) {
        npc.servicePlot = -1;
        data.setDirty();
    }

    public static void dismissAll(StadtData data, Plot plot) {
        for (NpcRecord r : data.npcs.values())
            if (r.servicePlot == plot.id) NpcService.quitJob(data, r);
        data.setDirty();
    }

    /** Service plots that are not fully staffed; none if the treasury cannot pay a wage. */
    public static List<Plot> openPositions(StadtData data, Town town) {
        List<Plot> open = new ArrayList<>();
        // If the treasury cannot cover one wage, no positions open at all, even on understaffed
        // plots.
        if (town.treasury < town.serviceWage) return open;
        for (Plot p : data.plotsOf(town)) {
            if (p.service != null && staffCount(data, p) < p.service.maxStaff) open.add(p);
        }
        return open;
    }

    /**
     * Pay all positions from the treasury (up to the budget) and derive the
     * town-wide service quality from the staffing level.
     */
    public static void daily(MinecraftServer server, StadtData data, Town town) {
        Map<PublicService, Integer> present = new EnumMap<>(PublicService.class);
        int residents = 0;
        for (NpcRecord n : data.npcsOf(town)) {
            // This count comes before the service check, so staff who live in town also count as
            // residents.
            if (n.status == NpcRecord.Status.WOHNT && n.wealth != NpcRecord.Wealth.TOURIST)
                residents++;
            if (n.servicePlot < 0) continue;
            Plot plot = data.plots.get(n.servicePlot);
            // Staff lose the job when the plot is gone, is no longer a service plot, or they no
            // longer live in town.
            if (plot == null || plot.service == null || n.status != NpcRecord.Status.WOHNT) {
                NpcService.quitJob(data, n);
                continue;
            }
            // only staff who worked today on a plot meeting the requirements count and get paid
            if (!n.workedToday
                || !Requirements.ok(data, Requirements.Facility.of(plot.service), plot))
                continue;
            // Workers earlier in iteration order are paid first; whoever meets a treasury below
            // one wage quits.
            if (town.treasury < town.serviceWage) {
                Msg.toTown(server, town, n.name + " kündigt als " + plot.service.staffTitle
                    + ": Die Stadtkasse ist leer!", ChatFormatting.RED);
                NpcService.quitJob(data, n);
                continue;
            }
            town.treasury -= town.serviceWage;
            // The full wage leaves the treasury and the worker keeps it minus collectTax's result,
            // e.g. wage 10 and tax 2 gives 8.
            n.money += town.serviceWage - town.collectTax(town.serviceWage, town.incomeTaxPercent);
            present.merge(plot.service, 1, Integer::sum);
        }
        int officers = present.getOrDefault(PublicService.POLIZEI, 0);
        int medics   = present.getOrDefault(PublicService.RETTUNG, 0);
        int teachers = present.getOrDefault(PublicService.SCHULE, 0);
        // Coverage ratio capped at 1: 2 officers for 30 residents give 24/30 = 0.8. A town with no
        // residents counts as fully covered.
        town.security   = residents == 0 ? 1.0 : Math.min(1.0, officers * RESIDENTS_PER_OFFICER / (double) residents);
        town.healthCare = residents == 0 ? 1.0 : Math.min(1.0, medics * RESIDENTS_PER_MEDIC / (double) residents);
        // Not capped: 3 teachers give 30 seats.
        town.schoolSeats = teachers * PUPILS_PER_TEACHER;
        town.clerksToday = present.getOrDefault(PublicService.GEWERBEAMT, 0);
        data.setDirty();
    }

    /**
     * Daily town events: thefts and illness depending on the town-wide
     * security (low if the force is too small).
     * @return residents who died of illness
     */
    public static List<NpcRecord> events(ServerLevel level, StadtData data, Town town) {
        MinecraftServer server = level.getServer();
        RandomSource rnd = level.random;
        // With security from daily in 0..1, full coverage makes every theft chance zero.
        double insecurity = 1.0 - town.security;
        List<NpcRecord> deaths = new ArrayList<>();

        for (NpcRecord n : data.npcsOf(town)) {
            if (n.status != NpcRecord.Status.WOHNT || n.wealth == NpcRecord.Wealth.TOURIST) continue;

            // After a burglary the counter rises daily and drops back to 0 on reaching 6.
            // Household members handled later in this loop already show 2 that day.
            if (n.crimeDays > 0) {
                n.crimeDays++;
                if (n.crimeDays > 5) n.crimeDays = 0;
            }

            // burglary of the household's purse (on the heads) — unlit streets are dangerous
            Plot home = data.plots.get(n.plotId);
            // Lit streets cut the burglary chance by 30%: at security 0.5 it is 2.5% unlit and
            // 1.75% lit. Only household heads holding more than 20 are targets.
            double lit = home != null && Streets.isLit(data, home) ? 0.7 : 1.0;
            if (home != null && StadtData.isHead(n, home) && n.money > 20
                && rnd.nextDouble() < 0.05 * insecurity * lit) {
                // Integer percent, rounded down: 30 loses 4.
                long stolen = n.money * 15 / 100;
                n.money -= stolen;
                n.crimeDays = 1;
                for (NpcRecord member : data.household(home)) member.crimeDays = 1;
                Msg.toTown(server, town, "Einbruch bei " + n.name + " in \"" + home.name
                    + "\": " + Msg.money(stolen) + " gestohlen. Mehr Polizei schützt die Stadt.",
                    ChatFormatting.RED);
            }

            // illness: hunger and homelessness weaken the health
            double sick = 0.03 + (n.hungerDays > 0 ? 0.10 : 0) + (home != null && home.beds == 0 && home.quality >= 0 ? 0.05 : 0);
            // Illness chance is 3%, plus 10% when hungry and 5% when the home has no beds and a
            // non-negative quality, so at most 18%. A case costs 20 to 39 health.
            if (rnd.nextDouble() < sick) n.health -= 20 + rnd.nextInt(20);
            // Two or more hunger days cost 10 more, whether ill or not.
            if (n.hungerDays >= 2) n.health -= 10;
            if (n.health < 70) {
                NpcRecord payer = Needs.payerFor(data, n);
                // Treatment succeeds with probability healthCare and only if the payer can cover
                // the fee, which goes to the treasury.
                if (rnd.nextDouble() < town.healthCare && payer.money >= TREATMENT_FEE) {
                    payer.money -= TREATMENT_FEE;
                    town.treasury += TREATMENT_FEE;
                    n.health = Math.min(100, n.health + 40);
                } else if (n.health < 40) {
                    n.health -= 5; // without a doctor it gets progressively worse
                } else if (n.hungerDays == 0) {
                    n.health = Math.min(100, n.health + 5);
                }
            } else if (n.hungerDays == 0) {
                n.health = Math.min(100, n.health + 5);
            }
            // The dead are only collected here; this method does not remove them.
            if (n.health <= 0) deaths.add(n);
        }

        // shop thefts from the serve counter
        for (BlockPos pos : data.shops) {
            // Only loaded positions inside the town are looked at.
            if (!town.contains(pos) || !level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof LadenthekeBlockEntity shop)) continue;
            if (shop.getStock() <= 0 || shop.getOwner() == null) continue;
            if (rnd.nextDouble() >= 0.06 * insecurity) continue;
            // One to three items, never more than in stock.
            int n = Math.min(shop.getStock(), 1 + rnd.nextInt(3));
            String item = shop.getTemplate().getHoverName().getString();
            shop.takeStock(n);
            // Thefts at town shops are reported to the mayor.
            Needs.notifyTheft(level, shop.isTownShop() ? town.mayor : shop.getOwner(),
                "Ladendiebstahl in " + town.name + ": " + n + "x " + item
                    + " aus deiner Ladentheke gestohlen! Mehr Polizei hilft.");
        }

        // thefts from the goods reserve of the population
        for (NpcRecord n : data.npcsOf(town)) {
            // Unlike the first loop, every NPC of the town can be hit, tourists and non-residents
            // included. Only the first entry in the stock's iteration order loses goods.
            if (n.stock.isEmpty() || rnd.nextDouble() >= 0.04 * insecurity) continue;
            var it = n.stock.entrySet().iterator();
            var e = it.next();
            int lost = Math.min(e.getValue(), 1 + rnd.nextInt(3));
            // The entry is removed rather than kept at zero.
            if (e.getValue() <= lost) it.remove(); else e.setValue(e.getValue() - lost);
        }
        data.setDirty();
        return deaths;
    }

    public static String percent(double v) {
        // 0.8 gives "80%".
        return Math.round(v * 100) + "%";
    }
}
