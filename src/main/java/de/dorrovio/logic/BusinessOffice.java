package de.dorrovio.logic;

import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

/**
 * Das Gewerbeamt. Wer ein Geschäft betreiben will, stellt einen Antrag gegen
 * eine Gebühr. Die Angestellten des Amts bearbeiten die Anträge täglich und
 * prüfen, ob der Laden passend ausgestattet ist. Nur wer genehmigt ist, darf
 * sein Geschäft betreiben.
 */
public final class BusinessOffice {

    /** Antragsgebühr; sie geht in die Stadtkasse. */
    public static final long FEE = 50;
    /** Mindestzustand eines Ladens für die Genehmigung. */
    public static final int MIN_QUALITY = 25;
    /** So viele Anträge pro Bearbeiter und Tag. */
    public static final int PER_CLERK_PER_DAY = 3;
    /** Frühestens nach 3 Tagen stellt ein NPC für denselben Laden einen neuen Antrag. */
    public static final long RETRY = 72_000L;

    private BusinessOffice() {}

    /** Darf das Geschäft in diesem Laden betrieben werden? */
    public static boolean isLicensed(StadtData data, Plot plot) {
        // A license counts only while its holder still owns or operates the shop. If ownership or
        // the operator changes, the stored holder no longer matches and the check fails, even
        // though licenseHolder is never cleared here.
        if (plot.business == null || plot.licenseHolder == null) return false;
        if (plot.licenseHolder.equals(plot.businessOwner)) return true; // eigener Chef
        NpcRecord op = data.operatorOf(plot);
        return op != null && op.id.equals(plot.licenseHolder);           // genehmigter Vertreter
    }

    /** Gibt es ein Gewerbeamt in dieser Stadt? */
    public static boolean hasOffice(StadtData data, Town town) {
        // The office exists when at least one plot in the town offers this service.
        return !data.servicePlots(town, PublicService.GEWERBEAMT).isEmpty();
    }

    /** Der offene Antrag für dieses Grundstück (maximal einer). */
    @Nullable
    public static BusinessApplication pending(Town town, int plotId) {
        // Returns the first match. apply refuses a second application for a plot, so there is at
        // most one.
        for (BusinessApplication a : town.applications)
            if (a.plotId() == plotId) return a;
        return null;
    }

    @Nullable
    public static BusinessApplication byId(Town town, int id) {
        for (BusinessApplication a : town.applications)
            if (a.id() == id) return a;
        return null;
    }

    /**
     * Gewerbeantrag stellen. {@code npc} = Antrag eines NPC (zahlt aus eigenem Geld,
     * bekommt keine Nachricht).
     */
    public static boolean apply(MinecraftServer server, StadtData data, Town town, Plot plot,
                                UUID applicant, boolean npc, String applicantName, long now) {
        // Every refusal happens before any money moves, so a rejected call charges nothing.
        if (plot.business == null) return false;
        if (isLicensed(data, plot)) return false;
        if (pending(town, plot.id) != null) return false;

        if (npc) {
            NpcRecord r = data.npcs.get(applicant);
            // NPC funds are checked before the deduction, so an NPC's money never goes below zero
            // through this fee.
            if (r == null || r.money < FEE) return false;
            r.money -= FEE;
        } else if (!data.withdraw(applicant, FEE)) {
            Msg.toPlayer(server, applicant, "Für den Gewerbeantrag brauchst du " + Msg.money(FEE) + " auf dem Konto.", ChatFormatting.RED);
            return false;
        }
        town.treasury += FEE;
        // Post-increment gives each application in the town a new, rising id.
        BusinessApplication app = new BusinessApplication(town.nextApplicationId++,
            plot.id, applicant, npc, applicantName, plot.business, now);
        town.applications.add(app);
        // daily reads this timestamp for the RETRY wait.
        plot.lastApplication = now;
        data.setDirty();

        if (!npc) {
            Msg.toPlayer(server, applicant, "Gewerbeantrag #" + app.id() + " (" + plot.business.display
                + ") gestellt. Gebühr: " + Msg.money(FEE)
                + ". Bis zur Genehmigung durch das Gewerbeamt darfst du noch nicht verkaufen.",
                ChatFormatting.YELLOW);
        }
        // The mayor is told even when the town has no office. Only the tip line differs.
        Msg.toPlayer(server, town.mayor, "Neuer Gewerbeantrag #" + app.id() + ": " + applicantName
                + " möchte \"" + plot.name + "\" als " + plot.business.display
                + " betreiben. " + (hasOffice(data, town)
                    ? "Prüfen und entscheiden am Gewerbeamt-Block (oder /gewerbeamt)."
                    : "Prüfen und entscheiden am Gewerbeamt-Block (oder /gewerbeamt). "
                      + "Tipp: Gewerbeamt-Grundstück mit der Amtsurkunde anlegen."),
            ChatFormatting.AQUA);
        return true;
    }

    /** Grund, warum ein Antrag nicht (mehr) bearbeitet werden kann; null = alles in Ordnung. */
    @Nullable
    public static String invalidReason(StadtData data, BusinessApplication app) {
        Plot plot = data.plots.get(app.plotId());
        if (plot == null) return "Das Grundstück gibt es nicht mehr.";
        // Compared by reference against the business recorded when the application was made.
        if (plot.business != app.business()) return "Die Branche wurde inzwischen geändert.";
        if (app.npc()) {
            NpcRecord op = data.operatorOf(plot);
            // NPC applications follow the current operator, player applications follow the
            // business owner.
            if (op == null || !op.id.equals(app.applicant())) return "Der Antragsteller führt den Laden nicht mehr.";
        } else if (!app.applicant().equals(plot.businessOwner)) {
            return "Der Antragsteller führt den Laden nicht mehr.";
        }
        return null;
    }

    /**
     * Die Prüfliste des Gewerbeamts für einen Antrag. Normale Betriebe brauchen einen
     * fertig eingerichteten Laden, Unternehmen werden nach ihren eigenen Anforderungen geprüft.
     */
    public static List<JobMarket.Check> checklist(StadtData data, BusinessApplication app) {
        List<JobMarket.Check> list = new ArrayList<>();
        Plot plot = data.plots.get(app.plotId());
        String reason = invalidReason(data, app);
        // The validity entry always comes first. If the plot is gone, it is the only entry.
        list.add(new JobMarket.Check("Antrag gültig", reason == null, reason == null ? "ja" : reason));
        if (plot == null) return list;
        if (app.business().isEnterprise()) {
            list.addAll(Enterprises.checks(data, plot, app.business()));
            return list;
        }
        list.add(new JobMarket.Check("Ist ein Laden", plot.type == Plot.Type.LADEN, plot.typeName()));
        list.add(new JobMarket.Check("Mindestgröße " + Requirements.minSize(Plot.Type.LADEN) + " m²",
            plot.effectiveSize() >= Requirements.minSize(Plot.Type.LADEN), Math.round(plot.effectiveSize()) + " m²"));
        // A negative quality means the shop has not been assessed yet, and it fails this check.
        list.add(new JobMarket.Check("Ausstattung mind. " + MIN_QUALITY, plot.quality >= MIN_QUALITY,
            plot.quality < 0 ? "noch nicht begutachtet" : "Qualität " + plot.quality));
        list.add(new JobMarket.Check("Tür", plot.has(Plot.Feature.TUER),
            plot.has(Plot.Feature.TUER) ? "vorhanden" : "fehlt"));
        list.add(new JobMarket.Check("Licht", plot.has(Plot.Feature.LICHT),
            plot.has(Plot.Feature.LICHT) ? "vorhanden" : "fehlt"));
        if (!app.business().isService()) list.add(new JobMarket.Check("Ladentheke für den Verkauf", plot.has(Plot.Feature.THEKE),
            plot.has(Plot.Feature.THEKE) ? "vorhanden" : "fehlt"));
        return list;
    }

    public static void approve(MinecraftServer server, StadtData data, Town town, BusinessApplication app, String by) {
        // The application is removed before validation, so an invalid one is also used up. The fee
        // stays in the treasury.
        town.applications.remove(app);
        String reason = invalidReason(data, app);
        if (reason != null) {
            Msg.toPlayer(server, town.mayor, "Antrag #" + app.id() + " erledigt sich: " + reason, ChatFormatting.GRAY);
            data.setDirty();
            return;
        }
        // Not null here, because invalidReason returned null only when the plot exists.
        Plot plot = data.plots.get(app.plotId());
        plot.licenseHolder = app.applicant();
        data.setDirty();
        if (!app.npc()) {
            Msg.toPlayer(server, app.applicant(), "Dein Gewerbe (" + app.business().display + " in \"" + plot.name
                + "\") wurde genehmigt" + by + "! Du darfst jetzt verkaufen.", ChatFormatting.GREEN);
        }
        // The by text is appended without a separator, so callers pass it with a leading space.
        Msg.toTown(server, town, "Gewerbeschein erteilt: " + app.applicantName() + " – " + app.business().display + " in \"" + plot.name + "\"" + by + ".", ChatFormatting.GREEN);
    }

    public static void reject(MinecraftServer server, StadtData data, Town town, BusinessApplication app, String reason) {
        town.applications.remove(app);
        data.setDirty();
        if (!app.npc()) {
            Msg.toPlayer(server, app.applicant(), "Dein Gewerbeantrag #" + app.id() + " wurde abgelehnt: " + reason, ChatFormatting.RED);
        }
        Msg.toPlayer(server, town.mayor, "Gewerbeantrag #" + app.id() + " abgelehnt: " + reason, ChatFormatting.GRAY);
    }

    /**
     * Tägliche Bearbeitung: Erst stellen erwachsene Einwohner mit eigenem, noch nicht
     * genehmigtem Laden neue Anträge (frühestens {@link #RETRY} nach dem letzten),
     * dann bearbeiten die Angestellten der Behörde die Warteschlange.
     */
    public static void daily(MinecraftServer server, StadtData data, Town town, long now) {
        // Neue Anträge aus dem Dorf (eigener Laden, kein Antrag offen)
        for (NpcRecord n : data.npcsOf(town)) {
            if (!n.isAdultResident()) continue;
            Plot shop = Needs.shopOf(data, n);
            if (shop == null || isLicensed(data, shop) || pending(town, shop.id) != null) continue;
            // A negative lastApplication means the NPC has never applied. Otherwise it waits RETRY
            // ticks: 72,000 at 24,000 per day is 3 days.
            if (shop.lastApplication >= 0 && now - shop.lastApplication < RETRY) continue;
            // Applications made here are appended to the queue before it is processed, so they can
            // be decided the same day if the quota reaches them.
            apply(server, data, town, shop, n.id, true, n.name, now);
        }

        // Bearbeitung durch die Angestellten (FIFO, ein Tageskontingent)
        int capacity = town.clerksToday * PER_CLERK_PER_DAY;
        // Iterate over a copy, because reject and approve remove the application from
        // town.applications while the loop runs.
        for (BusinessApplication app : new ArrayList<>(town.applications)) {
            // Daily quota: clerksToday * PER_CLERK_PER_DAY, e.g. 2 clerks give 6 applications. The
            // post-decrement checks first, so with no clerks the loop stops before handling
            // anything. Applications past the quota stay queued in order for the next day.
            if (capacity-- <= 0) break;
            String reason = invalidReason(data, app);
            Plot plot = data.plots.get(app.plotId());
            if (reason != null) {
                reject(server, data, town, app, reason);
            } else if (app.business().isEnterprise()) {
                // Unternehmen werden nach ihren eigenen Anforderungen geprüft.
                if (!Enterprises.meetsRequirements(data, plot, app.business()))
                    reject(server, data, town, app, "Der Betrieb erfüllt die Anforderungen nicht (Felder, Tiere bzw. Kisten und Arbeitsplatz).");
                else approve(server, data, town, app, " durch das Gewerbeamt");
            } else if (plot.quality < MIN_QUALITY) {
                // Math.max shows an unassessed shop (negative quality) as 0.
                reject(server, data, town, app, "Der Laden ist mangelhaft ausgestattet (Qualität " + Math.max(0, plot.quality) + ", nötig " + MIN_QUALITY + ": z. B. Tür, Licht, Theke).");
            } else {
                approve(server, data, town, app, " durch das Gewerbeamt");
            }
        }
    }
}
