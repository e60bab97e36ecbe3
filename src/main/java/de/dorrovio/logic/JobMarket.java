package de.dorrovio.logic;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * NPC-Arbeitsmarkt: ausgeschriebene Stellen, Bewerbungsrunden und arbeitslose Tage.
 *
 * <p>Arbeitgeber-Typen:
 * <ul>
 *   <li><b>Bürgerdienst</b> — Schreibtisch in einer Dienststelle, die Stadtkasse zahlt den Dienstlohn.</li>
 *   <li><b>Stadtbetrieb</b> — die Stadtkasse zahlt den Lohn der Stelle.</li>
 *   <li><b>NPC-Arbeitgeber</b> — zahlt aus seinem eigenen Geld und stellt ohne Post direkt ein.</li>
 *   <li><b>Privater Arbeitgeber</b> — zahlt vom eigenen Konto, Bewerbungen laufen über das Postamt.</li>
 * </ul>
 *
 * <p>Bewerbungsrunde alle 2400 Ticks. Eine offene Bewerbung gilt 24000 Ticks, danach bewirbt sich
 * der NPC neu. Haushaltsvorstände geben nach 8 arbeitslosen Tagen auf.</p>
 */
public final class JobMarket {
    /** Ticks, die eine Bewerbung gilt, bevor sich der NPC neu bewirbt. */
    public static final long APPLICATION_TIMEOUT = 24_000L;
    /** Arbeitslose Tage, nach denen ein Haushaltsvorstand aufgibt. */
    public static final int MAX_UNEMPLOYED_DAYS = 8;
    /** Lohn des NPC-Arbeitgebers pro Tag. */
    public static final long NPC_JOB_WAGE = 10;
    /** Pro so viel Bodenfläche darf ein Arbeitsplatz besetzt sein. */
    public static final int M2_PER_WORKER = 10;
    /** Ticks zwischen zwei Bewerbungsrunden (2 Minuten). */
    public static final long ROUND_TICKS = 2400L;

    private JobMarket() {}

    /** Eine ausgeschriebene Stelle. */
    public record Position(String key, String title, long wage,
                           UUID employer, boolean employerIsNpc,
                           UUID applyTo, String applyToName) {}

    // === Schlüssel & Stadt ===

    /** Schlüssel der Stelle am Arbeitsplatz an {@code pos}. */
    public static String siteKey(BlockPos pos) {
        // Inverse of parseSite: (-3, 64, -10) becomes "site:-3,64,-10", which splits back into
        // three signed integers.
        return "site:" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /** Schlüssel einer Dienststelle auf {@code plot}. */
    public static String serviceKey(de.dorrovio.data.Plot plot) {
        return "service:" + plot.id;
    }

    /** Position aus einem Stellen-Schlüssel, oder {@code null}, wenn er keiner ist. */
    @Nullable
    public static BlockPos parseSite(String key) {
        if (!key.startsWith("site:")) return null;
        // Five is the length of "site:".
        String[] parts = key.substring(5).split(",");
        if (parts.length != 3) return null;
        try {
            return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Grundstücks-Id aus einem Dienststellen-Schlüssel, oder -1. */
    public static int parseService(String key) {
        if (!key.startsWith("service:")) return -1;
        try {
            // Eight is the length of "service:"; a non-numeric rest yields -1.
            return Integer.parseInt(key.substring(8));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Tageseinkommen des NPC: Dienstlohn, Lohn der Stelle oder letzte Einnahme des eigenen Geschäfts. */
    public static long earnings(StadtData data, de.dorrovio.data.NpcRecord n) {
        if (n.servicePlot >= 0) {
            de.dorrovio.data.Town t = data.town(n.town);
            return t == null ? 0 : t.serviceWage;
        }
        if (n.workplace != null) return n.wage;
        return Needs.businessOf(data, n) != null ? n.lastRevenue : 0;
    }

    /** Verdient der Partner im selben Haushalt genug für Miete und Essen aller Mitglieder? */
    public static boolean providedFor(StadtData data, de.dorrovio.data.NpcRecord n) {
        if (n.partner == null) return false;
        de.dorrovio.data.NpcRecord partner = data.npcs.get(n.partner);
        if (partner == null || partner.plotId != n.plotId
                || partner.status != de.dorrovio.data.NpcRecord.Status.WOHNT) return false;
        de.dorrovio.data.Plot home = data.plots.get(n.plotId);
        if (home == null) return false;
        int members = data.household(home).size();
        // Integer division, rounded down, with rentDays floored at 1 so it never divides by zero.
        // Without a renter, no rent is counted.
        long rentPerDay = home.renter != null ? home.rentPrice / Math.max(1, home.type.rentDays) : 0;
        // Six per household member on top of the daily rent; the return then asks for 20% more.
        // Example: rent 50 over 7 days is 7 per day, three members give 7 + 18 = 25, so the
        // partner must earn at least 25 * 6 / 5 = 30.
        long needed = rentPerDay + members * 6L;
        // ein Puffer von 20%
        return earnings(data, partner) >= needed * 6L / 5L;
    }

    /** Braucht der NPC eine Stelle? Erwachsene Bewohner ohne Stelle und ohne eigenes Geschäft,
     *  die nicht vom Partner versorgt werden. */
    public static boolean needsJob(StadtData data, de.dorrovio.data.NpcRecord n) {
        return n.isAdultResident() && !n.hasJob()
                && Needs.businessOf(data, n) == null
                && !providedFor(data, n);
    }

    /** Arbeitsplätze, die auf einem Grundstück Platz finden. */
    public static int capacity(de.dorrovio.data.Plot plot) {
        // Rounded down: 36 m² gives 3 workers, and anything under 10 m² gives none.
        return (int) (plot.effectiveSize() / M2_PER_WORKER);
    }

    /** Wie viele Stellen sind auf dem Grundstück besetzt? */
    public static int workersIn(StadtData data, de.dorrovio.data.Plot plot) {
        int n = 0;
        for (de.dorrovio.data.JobSite s : data.jobSites.values()) {
            // Counts every occupied site on the plot, whatever its type. An occupied site
            // therefore also counts against its own hasRoom.
            if (s.worker != null && data.plotAt(s.pos) == plot) n++;
        }
        return n;
    }

    /** Das Grundstück, auf dem die Stelle steht, wenn es ein Bürgerdienst-Gebäude ist und die Stelle ein Schreibtisch. */
    @Nullable
    public static de.dorrovio.data.Plot servicePlotOf(StadtData data, de.dorrovio.data.JobSite site) {
        de.dorrovio.data.Plot plot = data.plotAt(site.pos);
        return plot != null && plot.service != null
                && site.type == de.dorrovio.data.JobSite.WorkType.SCHREIBTISCH ? plot : null;
    }

    /** Geht zu dem Arbeitsplatz auf diesem Grundstück noch eine Person? Ein Bürgerdienst-Gebäude lässt
     *  nur Schreibtische zu und nur, wenn seine Anforderungen erfüllt sind. */
    public static boolean hasRoom(StadtData data, de.dorrovio.data.JobSite site) {
        de.dorrovio.data.Plot plot = data.plotAt(site.pos);
        if (plot == null) return false;
        if (plot.service != null) {
            if (site.type != de.dorrovio.data.JobSite.WorkType.SCHREIBTISCH) return false;
            if (!Requirements.ok(data, Requirements.Facility.of(plot.service), plot)) return false;
        }
        return workersIn(data, plot) < capacity(plot);
    }

    /** Lohn einer Stelle — beim Bürgerdienst der Dienstlohn der Stadt. */
    public static long wageOf(StadtData data, de.dorrovio.data.JobSite site) {
        // A civil service desk is paid the town's service wage; without a town it falls back to
        // the site's own wage.
        return servicePlotOf(data, site) != null
                ? (data.town(site.town) == null ? site.wage : data.town(site.town).serviceWage)
                : site.wage;
    }

    /** Lohn der Stelle, die jemand tatsächlich hat — im Bürgerdienst der aktuelle Dienstlohn der Stadt. */
    public static long currentWage(StadtData data, de.dorrovio.data.NpcRecord n) {
        // Unlike earnings, income from the NPC's own business counts as 0 here.
        if (n.servicePlot >= 0) {
            de.dorrovio.data.Town t = data.town(n.town);
            return t == null ? 0 : t.serviceWage;
        }
        return n.workplace != null ? n.wage : 0;
    }

    // === Stellen-Erzeugung ===

    /** Alle Stellen, die in {@code town} gerade ausgeschrieben werden sollen. */
    public static List<Position> openPositions(StadtData data, Town town) {
        List<Position> list = new ArrayList<>();
        for (de.dorrovio.data.JobSite site : data.jobSites.values()) {
            if (!site.open || site.worker != null) continue;
            // Town names match case-insensitively, as in hasPostOffice.
            if (!site.town.equalsIgnoreCase(town.name)) continue;
            if (!hasRoom(data, site)) continue;
            de.dorrovio.data.Plot service = servicePlotOf(data, site);
            if (service != null) {
                // Bürgerdienst: nur mit Bürgermeister und wenn die Stadtkasse den Dienstlohn deckt
                if (town.mayor != null && town.treasury >= town.serviceWage) {
                    // Civil service and town-owned positions name the mayor as employer and
                    // recipient, with employerIsNpc false, so they go through the post office.
                    list.add(new Position(siteKey(site.pos),
                            service.service.staffTitle + " (" + service.name + ")",
                            town.serviceWage, town.mayor, false, town.mayor, data.name(town.mayor)));
                }
            } else if (site.employerIsNpc) {
                de.dorrovio.data.NpcRecord boss = data.npcs.get(site.employer);
                if (boss == null || boss.money < site.wage) continue; // Arbeitgeber kann nicht zahlen
                list.add(new Position(siteKey(site.pos), "Angestellte(r) bei " + boss.name,
                        site.wage, site.employer, true, site.employer, boss.name));
            } else if (site.townOwned) {
                if (town.mayor != null && town.treasury >= site.wage) {
                    list.add(new Position(siteKey(site.pos), site.type.display + " (Stadt)",
                            site.wage, town.mayor, false, town.mayor, data.name(town.mayor)));
                }
            } else {
                // privater Arbeitgeber — der Lohn muss auf dem eigenen Konto liegen
                if (data.balance(site.employer) < site.wage) continue;
                list.add(new Position(siteKey(site.pos), site.type.display, site.wage,
                        site.employer, false, site.employer, data.name(site.employer)));
            }
        }
        return list;
    }

    /** Ist die Stelle noch ausgeschrieben, frei und besetzbar? */
    public static boolean isOpen(StadtData data, String key) {
        // Only "site:" keys can be open; a "service:" key always gives false.
        BlockPos pos = parseSite(key);
        if (pos == null) return false;
        de.dorrovio.data.JobSite s = data.jobSites.get(pos);
        return s != null && s.open && s.worker == null && hasRoom(data, s);
    }

    /**
     * Display title for a position key, or "?" when the key is no site key or no site stands
     * there. Civil service desks get the bare staff title, without the plot name that
     * openPositions adds.
     */
    public static String titleOf(StadtData data, String key) {
        BlockPos pos = parseSite(key);
        if (pos == null) return "?";
        de.dorrovio.data.JobSite s = data.jobSites.get(pos);
        if (s == null) return "?";
        de.dorrovio.data.Plot service = servicePlotOf(data, s);
        if (service != null) return service.service.staffTitle;
        return s.employerIsNpc ? "Angestellte(r) bei " + data.name(s.employer) : s.type.display;
    }

    /** Weist {@code npc} der Stelle zu. Liefert {@code false}, wenn die Stelle nicht mehr offen ist,
     *  der NPC kein erwachsener Bewohner ist oder sie ihm nicht genug mehr Lohn bringt. */
    public static boolean hire(MinecraftServer server, StadtData data, de.dorrovio.data.NpcRecord npc, String key) {
        // Both checks run before any field is touched, so a false result leaves the NPC and the
        // site unchanged.
        if (!isOpen(data, key) || !npc.isAdultResident()) return false;
        // parseSite cannot return null here, because isOpen already parsed the key.
        de.dorrovio.data.JobSite site = data.jobSites.get(parseSite(key));
        long newWage = wageOf(data, site);
        // Wer schon arbeitet, wechselt nur für mindestens 30% mehr Lohn.
        if (npc.hasJob()) {
            long current = currentWage(data, npc);
            // Integer form of newWage >= 1.3 * current, with no floating point: a current wage of
            // 10 needs at least 13, and a current wage of 0 lets any wage through.
            if (newWage * 10 < current * 13) return false; // weniger oder nur wenig mehr: bleibt
            de.dorrovio.data.Town t = data.town(npc.town);
            // Read before quitJob, so the notice goes to the employer being left: the mayor for a
            // civil service desk, otherwise the stored employer.
            java.util.UUID oldBoss = npc.servicePlot >= 0 && t != null ? t.mayor : npc.employer;
            Msg.toPlayer(server, oldBoss,
                    npc.name + " kündigt und wechselt zu einer besser bezahlten Stelle.",
                    net.minecraft.ChatFormatting.YELLOW);
            NpcService.quitJob(data, npc);
        }
        site.worker = npc.id;
        npc.workplace = site.pos;
        npc.employer = site.employer;
        npc.wage = newWage;
        de.dorrovio.data.Plot service = servicePlotOf(data, site);
        // -1 marks "not in civil service". earnings and currentWage test servicePlot >= 0 and then
        // use the town's current service wage.
        npc.servicePlot = service == null ? -1 : service.id;
        npc.workedToday = false;
        // Empty means no pending application, which apply checks with isEmpty.
        npc.appliedKey = "";
        npc.unemployedDays = 0;
        data.setDirty();
        de.dorrovio.data.Town town = data.town(npc.town);
        if (town != null) {
            Msg.toTown(server, town, npc.name + " hat eine neue Stelle: " + titleOf(data, key) + ".",
                    net.minecraft.ChatFormatting.GREEN);
        }
        return true;
    }

    /** Eine Zeile der Prüfliste einer Stellenausschreibung. */
    public record Check(String label, boolean ok, String detail) {}

    /** Was steht einer Stellenausschreibung im Weg? Schritt für Schritt. */
    public static List<Check> checklist(StadtData data, de.dorrovio.data.JobSite site, long now) {
        List<Check> list = new ArrayList<>();
        de.dorrovio.data.Town town = data.town(site.town);
        de.dorrovio.data.Plot plot = data.plotAt(site.pos);

        list.add(new Check("Steht auf einem Grundstück", plot != null,
                plot == null ? "Arbeitsplatz auf ein Grundstück stellen" : plot.name));
        list.add(new Check("Stelle ausgeschrieben", site.open,
                site.open ? "ja" : "Stellenanzeige oder Knopf \"Stelle ausschreiben\""));
        list.add(new Check("Stelle unbesetzt", site.worker == null,
                site.worker == null ? "frei" : "besetzt von " + data.name(site.worker)));

        if (plot != null) {
            int cap = capacity(plot);
            int used = workersIn(data, plot);
            list.add(new Check("Platz im Gebäude", used < cap, used + " von " + cap + " belegt"));

            if (plot.service != null) {
                List<String> miss = Requirements.missing(data, Requirements.Facility.of(plot.service), plot);
                // A non-desk site is always listed as failing, matching hasRoom, which rejects it
                // outright.
                if (site.type != de.dorrovio.data.JobSite.WorkType.SCHREIBTISCH) {
                    list.add(new Check("Arbeitsplatz der Dienststelle", false,
                            "in " + plot.service.display + " nur Schreibtische"));
                }
                list.add(new Check("Anforderungen " + plot.service.display, miss.isEmpty(),
                        miss.isEmpty() ? "erfüllt" : "fehlt: " + String.join(", ", miss)));
            }
        }

        long wage = wageOf(data, site);
        if (town != null) {
            // Lohn vom Arbeitgeber (NPC oder Spielerkonto) — oder aus der Stadtkasse bei
            // Bürgerdienst und Stadtbetrieb.
            de.dorrovio.data.Plot service = servicePlotOf(data, site);
            if (service == null && !site.townOwned) {
                if (site.employerIsNpc) {
                    de.dorrovio.data.NpcRecord boss = data.npcs.get(site.employer);
                    list.add(new Check("Arbeitgeber kann den Lohn zahlen",
                            boss != null && boss.money >= wage,
                            boss == null ? "?" : Msg.money(boss.money)));
                } else {
                    list.add(new Check("Konto deckt den Lohn", data.balance(site.employer) >= wage,
                            Msg.money(data.balance(site.employer)) + " auf dem Konto"));
                }
            } else {
                // Same condition as in openPositions: a mayor, and enough money in the treasury.
                boolean paid = town.mayor != null && town.treasury >= wage;
                list.add(new Check("Stadtkasse zahlt den Lohn", paid,
                        paid ? Msg.money(town.treasury) + " in der Kasse"
                             : "nur " + Msg.money(town.treasury) + " – im Rathaus einzahlen"));
            }
            // NPC employers hire directly, so only the other employer types need a post office.
            if (!site.employerIsNpc) {
                boolean post = hasPostOffice(data, town);
                list.add(new Check("Postamt für Bewerbungen", post,
                        post ? "vorhanden" : "fehlt (36 m², Tür, Licht)"));
            }
            // Bewerber: wer arbeitslos ist, oder wer mit dieser Stelle mindestens 30% mehr verdienen würde.
            int seekers = 0, switchers = 0;
            // Same split as in apply: jobless seekers, plus workers without their own business for
            // whom this wage passes the 30% rule of hire.
            for (de.dorrovio.data.NpcRecord n : data.npcsOf(town)) {
                if (needsJob(data, n)) seekers++;
                else if (n.isAdultResident() && n.hasJob() && Needs.businessOf(data, n) == null
                        && wage * 10 >= currentWage(data, n) * 13) switchers++;
            }
            list.add(new Check("Jemand sucht Arbeit", seekers + switchers > 0,
                    seekers + switchers == 0 ? "niemand – Zuzugsschein oder mehr Lohn"
                            : seekers + " arbeitslos, " + switchers + " Wechsler"));
        }
        // Ticks until now reaches the next multiple of ROUND_TICKS: at now = 5000 that is 2400 -
        // 200 = 2200 ticks, shown as 110 seconds. On an exact multiple it shows a full 2400, never
        // 0. floorMod keeps the remainder non-negative.
        long next = ROUND_TICKS - Math.floorMod(now, ROUND_TICKS);
        // 20 ticks per second, rounded down.
        list.add(new Check("Nächste Bewerbungsrunde", true, "in " + (next / 20L) + " Sekunden"));
        return list;
    }

    /**
     * True if any mail-carrier site of the town stands on a plot that meets the POSTAMT
     * requirements.
     */
    public static boolean hasPostOffice(StadtData data, Town town) {
        for (de.dorrovio.data.JobSite s : data.jobSites.values()) {
            if (s.type == de.dorrovio.data.JobSite.WorkType.POSTBOTE
                    && s.town.equalsIgnoreCase(town.name)
                    && Requirements.ok(data, Requirements.Facility.POSTAMT, data.plotAt(s.pos))) return true;
        }
        return false;
    }

    // === Bewerbungsrunde ===

    /** Führt eine Bewerbungsrunde durch: Arbeitslose und Wechselwillige bewerben sich auf die
     *  bestbezahlte offene Stelle. */
    public static void apply(MinecraftServer server, StadtData data, long now) {
        for (Town town : data.towns.values()) {
            // Computed once per town and round. Only immediate NPC hires take entries out, so
            // several NPCs can apply by mail to the same position in one round.
            List<Position> open = openPositions(data, town);
            if (open.isEmpty()) continue;
            boolean post = hasPostOffice(data, town);
            for (de.dorrovio.data.NpcRecord n : data.npcsOf(town)) {
                boolean jobless = needsJob(data, n);
                // Wer arbeitet, schaut trotzdem: eine Stelle mit mindestens 30% mehr Lohn — sonst bleibt's.
                boolean switcher = !jobless && n.isAdultResident() && n.hasJob()
                        && Needs.businessOf(data, n) == null;
                if (!jobless && !switcher) continue;
                // A fresh application to a position that is still open is left waiting. Once it is
                // older than APPLICATION_TIMEOUT, or the position has closed, the NPC looks again.
                if (!n.appliedKey.isEmpty() && now - n.appliedSince < APPLICATION_TIMEOUT
                        && isOpen(data, n.appliedKey)) continue;

                // Smallest wage that is at least 30% above the current one, rounded up in
                // integers: current 10 gives (130 + 9) / 10 = 13, and current 7 gives 100 / 10 =
                // 10 (9.1 rounded up). A wage passes this filter exactly when it passes the wage *
                // 10 >= current * 13 check in hire.
                long minWage = !switcher ? 0 : (currentWage(data, n) * 13 + 9) / 10;
                Position best = null;
                for (Position p : open) {
                    // The position already applied for is skipped, so a repeat application always
                    // goes to a different one. If that position is the only candidate, the NPC
                    // applies nowhere this round.
                    if (p.key().equals(n.appliedKey)) continue;
                    if (p.wage() < minWage) continue;
                    // Arme bewerben sich nicht als Schulpersonal.
                    if (n.wealth == de.dorrovio.data.NpcRecord.Wealth.ARM
                            && p.title().startsWith(de.dorrovio.data.PublicService.SCHULE.staffTitle)) continue;
                    // Strict comparison: on equal wages the earlier position in the list wins.
                    if (best == null || p.wage() > best.wage()) best = p;
                }
                if (best == null) continue;

                // Set before hire; a successful hire resets appliedKey to empty again.
                n.appliedKey = best.key();
                n.appliedSince = now;

                // NPC-Arbeitgeber stellen sofort ein, ohne Post.
                if (best.employerIsNpc()) {
                    hire(server, data, n, best.key());
                    // Taking the filled position out keeps later NPCs in this round from choosing
                    // it.
                    if (n.hasJob()) open.remove(best);
                    continue;
                }
                if (!post) {
                    // ohne Postamt keine Bewerbung — der Arbeitgeber erfährt nur davon
                    Msg.toPlayer(server, best.applyTo(),
                            n.name + " möchte sich als " + best.title() + " bewerben, aber "
                                    + town.name + " hat kein Postamt!",
                            net.minecraft.ChatFormatting.YELLOW);
                    continue;
                }
                town.mail.add(de.dorrovio.data.Letter.application(n, best.applyTo(), best.applyToName(),
                        best.key(), best.title(), best.wage(), now));
                Msg.toPlayer(server, best.applyTo(),
                        "Neue Bewerbung von " + n.name + " als " + best.title()
                                + " – liegt im Postamt von " + town.name + ".",
                        net.minecraft.ChatFormatting.AQUA);
            }
        }
        // Marked dirty once per round, whether or not anything changed.
        data.setDirty();
    }

    /**
     * Tagesbeginn-Logik der Stadt: schreibt automatische NPC-Arbeitgeberstellen aus und zählt jedem,
     * der Arbeit braucht, einen arbeitslosen Tag an. Liefert die NPCs, die aufgeben.
     */
    public static List<de.dorrovio.data.NpcRecord> daily(MinecraftServer server, StadtData data, Town town) {
        // Ein NPC mit eigenem Geschäft, genug Tageseinnahme und Vermögen und ohne offene Stelle
        // schreibt einen freien Arbeitsplatz in seinem Laden aus.
        for (de.dorrovio.data.NpcRecord boss : data.npcsOf(town)) {
            if (Needs.businessOf(data, boss) != null
                    && boss.lastRevenue >= 15L && boss.money >= 100L) {
                de.dorrovio.data.Plot shop = Needs.shopOf(data, boss);
                if (shop == null) continue;
                // A boss holds at most one unfilled NPC-employer site at a time.
                boolean hasOpen = data.jobSites.values().stream()
                        .anyMatch(s -> s.employerIsNpc && boss.id.equals(s.employer) && s.worker == null);
                if (hasOpen) continue;
                for (de.dorrovio.data.JobSite site : data.jobSites.values()) {
                    // Only free sites on the shop plot that do not already belong to an NPC
                    // employer are taken over. The lines below overwrite their employer and clear
                    // townOwned.
                    if (site.worker != null || site.employerIsNpc || data.plotAt(site.pos) != shop) continue;
                    // Capacity is shared by the whole plot. The loop stops at the first candidate
                    // either way: it is taken if it has room, otherwise the search ends.
                    if (!hasRoom(data, site)) break;
                    site.employer = boss.id;
                    site.employerIsNpc = true;
                    site.townOwned = false;
                    site.open = true;
                    site.wage = NPC_JOB_WAGE;
                    Msg.toTown(server, town, boss.name + " sucht für \"" + shop.name
                            + "\" eine(n) Angestellte(n) (" + Msg.money(site.wage) + "/Tag).",
                            net.minecraft.ChatFormatting.GRAY);
                    // At most one new site per boss and day.
                    break;
                }
            }
        }

        List<de.dorrovio.data.NpcRecord> giveUp = new ArrayList<>();
        for (de.dorrovio.data.NpcRecord n : data.npcsOf(town)) {
            if (needsJob(data, n)) {
                n.unemployedDays++;
                de.dorrovio.data.Plot home = data.plots.get(n.plotId);
                boolean head = home != null && StadtData.isHead(n, home);
                // Nur der Haushaltsvorstand gibt nach zu vielen arbeitslosen Tagen auf.
                if (n.unemployedDays >= MAX_UNEMPLOYED_DAYS && head) giveUp.add(n);
            } else {
                // Anyone who no longer needs a job starts again from zero.
                n.unemployedDays = 0;
            }
        }
        data.setDirty();
        return giveUp;
    }

    /** Entfernt alle Arbeitsplätze, bei denen {@code boss} NPC-Arbeitgeber ist. */
    public static void closeNpcJobs(StadtData data, de.dorrovio.data.NpcRecord boss) {
        // Iterates over a copy, so removing sites from data.jobSites cannot disturb the loop.
        for (de.dorrovio.data.JobSite s : new ArrayList<>(data.jobSites.values())) {
            if (s.employerIsNpc && boss.id.equals(s.employer)) {
                de.dorrovio.logic.NpcService.removeJobSite(data, s.pos);
            }
        }
    }
}
