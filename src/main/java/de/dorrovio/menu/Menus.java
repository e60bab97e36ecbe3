/*
 * Builds the server-side menus of the town mod: Rathaus tabs, property and sign screens, shop
 * counters, the bank, post office and inbox, workplaces, the business office, companies, NPC
 * profiles, streets, road construction sites, the city map and the handbook. Each public openX
 * method hands MenuManager.open a builder lambda. The builder fetches StadtData from the server,
 * resolves the town, plot, block entity or letter it needs, fills a Menu with headers, stats,
 * text, buttons and inputs, and returns it, or null where the target is gone. Button and input
 * callbacks change StadtData records (towns, plots, NPCs, job sites, mail) directly and call
 * data.setDirty(); many of them then open another menu to move on. Shared helpers such as give,
 * assignMenu, applicantProfile, decideApplication, ownsOrRents and houseSort are reused across
 * these sections.
 */
package de.dorrovio.menu;

import de.dorrovio.block.BankautomatBlock;
import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.ImmobilienschildBlockEntity;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.block.StrassenbaustelleBlock;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.command.ModCommands;
import de.dorrovio.data.Business;
import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.item.BriefItem;
import de.dorrovio.item.BriefpapierItem;
import de.dorrovio.item.CashItem;
import de.dorrovio.item.MoneyContainerItem;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.DealRequests;
import de.dorrovio.logic.Elections;
import de.dorrovio.logic.Enterprises;
import de.dorrovio.logic.Families;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Mail;
import de.dorrovio.logic.MarketValues;
import de.dorrovio.logic.Milestones;
import de.dorrovio.logic.Navigation;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.PlotService;
import de.dorrovio.logic.Protection;
import de.dorrovio.logic.PublicServices;
import de.dorrovio.logic.Recipes;
import de.dorrovio.logic.Requirements;
import de.dorrovio.logic.RoadMaterials;
import de.dorrovio.logic.StreetBuilder;
import de.dorrovio.logic.Streets;
import de.dorrovio.logic.TownFinance;
import de.dorrovio.network.MenuPayload;
import de.dorrovio.registry.ModItems;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds only static methods and constants; the private constructor keeps it from being
 * instantiated.
 */
public final class Menus {
    private Menus() {}

    /**
     * Turns a 0..1 fraction into a whole percent with Math.round, which rounds halves upward:
     * 0.456 becomes 45.6 and shows as "46%". Used for town security and health care, which are
     * stored as fractions.
     */
    private static String pct(double v) { return Math.round(v * 100) + "%"; }

    /**
     * Picks which body rathaus() renders below the shared tab row. TASKS, STATS and ADMIN have
     * their own switch cases; OVERVIEW is reached through the switch default.
     */
    public enum RathausTab { OVERVIEW, TASKS, STATS, ADMIN }

    /**
     * Callback used by adjust(). It receives a signed step (−5, −1, +1 or +5) and applies it to
     * one town setting, clamping the result itself.
     */
    private interface Change { void apply(int d); }

    // ---------- Rathaus ----------

    public static void openRathaus(ServerPlayer p, BlockPos pos, RathausTab tab) {
        // The builder finds the town from the block position, so a Rathaus block outside every
        // town gets a one-line text menu. A found town gets the full tab view, anchored to the
        // block so later tab switches can keep that anchor.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town town = data.townAt(pos);
            if (town == null) return new Menu("Rathaus").text("Dieses Rathaus steht in keiner Stadt.");
            Menu m = rathaus(p, data, town, tab);
            return m.anchor(pos);
        });
    }

    /** Macht den Spieler zum Bürger der Stadt, wenn er noch in keiner Stadt ist (Menüknopf, Schleichen am Rathaus). */
    public static void becomeCitizen(ServerPlayer p, StadtData data, Town town) {
        // A player who is already a citizen of any town, this one included, is left unchanged and
        // gets no message, so a player can belong to at most one town through this path.
        if (data.townOf(p.getUUID()) != null) return;
        town.citizens.add(p.getUUID());
        // Marks StadtData as changed so the new citizen is saved with it.
        data.setDirty();
        Msg.ok(p, "Willkommen in " + town.name + "!");
    }

    /**
     * Builds the full Rathaus menu for one tab: a title with the mayor's name, a row of four tab
     * buttons, then the body of the chosen tab. Public so callers outside the menu system can
     * reuse it.
     */
    public static Menu rathaus(ServerPlayer p, StadtData data, Town town, RathausTab tab) {
        Menu m = new Menu("Rathaus " + town.name).icon(ModItems.RATHAUS.get())
                .subtitle("Bürgermeister: " + data.name(town.mayor));
        // Mayor status is computed once per build. It greys out the Verwaltung button and also
        // guards the ADMIN body, so a non-mayor who still asks for ADMIN sees only a red notice
        // and no controls.
        boolean mayor = town.isMayor(p.getUUID());
        // Every tab button goes through openRathausRemote, which carries over the anchor of the
        // menu the player currently has open.
        m.buttons(
                Menu.btn("Übersicht", in -> openRathausRemote(p, town, RathausTab.OVERVIEW)),
                Menu.btn("Aufgaben", in -> openRathausRemote(p, town, RathausTab.TASKS)),
                Menu.btn("Statistik", in -> openRathausRemote(p, town, RathausTab.STATS)),
                mayor ? Menu.btn("Verwaltung", in -> openRathausRemote(p, town, RathausTab.ADMIN))
                        : Menu.disabled("Verwaltung"));
        // Dispatches on the tab. tasks() and admin() get the mayor flag for their claim and admin
        // controls; stats() does not need it.
        switch (tab) {
            case TASKS -> tasks(m, p, data, town, mayor);
            case STATS -> stats(m, data, town);
            case ADMIN -> { if (mayor) admin(m, p, data, town); else m.text("Nur der Bürgermeister verwaltet die Stadt.", Menu.RED); }
            default -> overview(m, p, data, town, mayor);
        }
        return m;
    }

    /** Opens another tab of the same Rathaus from inside a Rathaus menu (anchor–preserving). */
    private static void openRathausRemote(ServerPlayer p, Town town, RathausTab tab) {
        // The anchor is read from the menu that is open now, before the new one opens. If no menu
        // is current, the new menu gets no anchor.
        Menu current = MenuManager.current(p);
        BlockPos anchor = current == null ? null : current.anchor;
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            // Looks the town up again by name inside the builder instead of using the captured
            // Town object. If the town has been removed, the builder returns null.
            Town t = data.town(town.name);
            if (t == null) return null;
            Menu m = rathaus(p, data, t, tab);
            if (anchor != null) m.anchor(anchor);
            return m;
        });
    }

    /**
     * Fills the Overview tab: population and town figures, tax settings, the donation controls,
     * the join and reward buttons, and a warning when the hall fails its minimum requirements.
     */
    private static void overview(Menu m, ServerPlayer p, StadtData data, Town town, boolean mayor) {
        // Counts only NPCs with status WOHNT. Tourists and children get their own counters. Only
        // the remaining adult residents feed the satisfaction sum `sat`.
        int residents = 0, kids = 0, tourists = 0, sat = 0;
        for (NpcRecord n : data.npcsOf(town)) {
            if (n.status != NpcRecord.Status.WOHNT) continue;
            if (n.wealth == NpcRecord.Wealth.TOURIST) tourists++;
            else if (n.child) kids++;
            else { residents++; sat += n.satisfaction; }
        }
        m.header("Stadt");
        // Player citizens are counted separately from NPC residents: this is the size of
        // town.citizens, not an NPC count.
        m.item(Items.PLAYER_HEAD, "Bürger (Spieler)", String.valueOf(town.citizens.size()));
        m.item(ModItems.ZUZUGSSCHEIN.get(), "Einwohner / Kinder / Touristen", residents + " / " + kids + " / " + tourists);
        // Integer average over adult residents. For example, satisfactions 70, 55 and 81 sum to
        // 206, and 206 / 3 shows as 68%. With no adult residents a dash is shown, which avoids
        // dividing by zero.
        m.item(Items.EMERALD, "Zufriedenheit", residents == 0 ? "–" : (sat / residents) + "%");
        m.item(ModItems.SCHEIN_100.get(), "Stadtkasse", Msg.money(town.treasury));
        m.item(Items.SHIELD, "Sicherheit", pct(town.security));
        m.item(Items.GOLDEN_APPLE, "Gesundheitsversorgung", pct(town.healthCare));

        m.header("Abgaben");
        m.stat("Umsatzsteuer / Einkommensteuer", town.taxPercent + "% / " + town.incomeTaxPercent + "%");
        // Property tax is stored in per mille per day, unlike the two percent-based taxes on the
        // row above.
        m.stat("Grundsteuer (privates Eigentum)", town.propertyTaxPermille + " ‰ pro Tag");
        m.stat("Bürgermeistergehalt", town.mayorSalaryPercent + "% der Steuern");
        // Shown only while an election object is attached to the town; the text points players to
        // the /wahl command.
        if (town.election != null) m.text("Gerade läuft eine Bürgermeisterwahl! /wahl status", Menu.AQUA);

        m.header("In die Stadtkasse einzahlen");
        m.text("Von deinem Konto in die Stadtkasse, z. B. damit die Stadt Löhne für Postboten, Polizei und Lehrer zahlen kann. Das Geld gehört dann der Stadt.");
        // Four fixed donation buttons. donateBtn greys out any amount above the player's current
        // balance.
        m.buttons(donateBtn(p, data, town, 10), donateBtn(p, data, town, 50), donateBtn(p, data, town, 100), donateBtn(p, data, town, 500));
        m.input("Anderen Betrag in die Stadtkasse einzahlen + Enter", "", in -> {
            // Every non-digit is stripped before parsing, so "1.000 T" becomes 1000. Input with no
            // digits leaves an empty string, which Long.parseLong rejects with
            // NumberFormatException. A digit string too long for a long lands in the same catch,
            // and both show the error message. Range checks happen inside donate().
            try { donate(p, data, town, Long.parseLong(in.replaceAll("[^0-9]", ""))); }
            catch (NumberFormatException e) { Msg.error(p, "Bitte eine Zahl eingeben."); }
        });

        // The join button appears only for someone who is neither a citizen here nor of another
        // town, the same rule becomeCitizen enforces when clicked.
        if (!town.isCitizen(p.getUUID()) && data.townOf(p.getUUID()) == null) {
            m.button("Bürger von " + town.name + " werden", MenuPayload.Style.PRIMARY, in -> becomeCitizen(p, data, town));
        }
        // Milestone reward tokens pile up on the town until the mayor claims them. The button
        // shows both pending counts.
        if (mayor && (town.pendingTokens > 0 || town.pendingGoldTokens > 0))
            m.button("Belohnungen abholen (" + town.pendingTokens + " + " + town.pendingGoldTokens + " golden)", MenuPayload.Style.PRIMARY, in -> {
                // give() returns early on empty stacks, so a zero count of either token type hands
                // out nothing.
                give(p, new ItemStack(ModItems.ZUZUGSSCHEIN.get(), town.pendingTokens));
                give(p, new ItemStack(ModItems.GOLDENER_ZUZUGSSCHEIN.get(), town.pendingGoldTokens));
                // Both counters are reset only after the items are given, and the change is marked
                // for saving.
                town.pendingTokens = 0; town.pendingGoldTokens = 0; data.setDirty();
            });
        // The requirement check runs only when the town has a recorded hall position. The plot at
        // that position is checked against the RATHAUS facility rules.
        if (town.hallPos != null) {
            var missing = Requirements.missing(data, Requirements.Facility.RATHAUS, data.plotAt(town.hallPos));
            if (!missing.isEmpty())
                m.text("Das Rathaus erfüllt die Mindestanforderungen nicht: " + String.join(", ", missing) + ". Neue Einwohner kommen erst, wenn alles passt.", Menu.RED);
        }
    }

    /**
     * Greys out amounts the player cannot afford when the menu is built. The click still goes
     * through donate(), which checks the balance again through withdraw.
     */
    private static Menu.Btn donateBtn(ServerPlayer p, StadtData data, Town town, long amount) {
        if (data.balance(p.getUUID()) < amount) return Menu.disabled(Msg.money(amount));
        return Menu.btn(Msg.money(amount), in -> donate(p, data, town, amount));
    }

    /** Moves money from the player's account into the town treasury. */
    public static boolean donate(ServerPlayer p, StadtData data, Town town, long amount) {
        // Rejects zero, negative amounts and anything above 1,000,000 before touching any account,
        // so a typed huge number fails here.
        if (amount <= 0 || amount > 1_000_000) { Msg.error(p, "Ungültiger Betrag."); return false; }
        // The treasury is credited only after withdraw reports success, and on failure the error
        // shows the player's current account balance.
        if (!data.withdraw(p.getUUID(), amount)) {
            Msg.error(p, "Nicht genug Geld auf dem Konto (" + Msg.money(data.balance(p.getUUID()))
                    + "). Bargeld zuerst am Bankautomat einzahlen.");
            return false;
        }
        town.treasury += amount;
        data.setDirty();
        // The donation is announced to the whole town by name and amount in green.
        Msg.toTown(p.server, town, p.getGameProfile().getName() + " hat " + Msg.money(amount)
                + " in die Stadtkasse eingezahlt.", ChatFormatting.GREEN);
        return true;
    }

    /**
     * Lists every milestone in Milestones.ALL. Progress for all of them comes from one
     * Milestones.Stats snapshot taken at the top.
     */
    private static void tasks(Menu m, ServerPlayer p, StadtData data, Town town, boolean mayor) {
        Milestones.Stats s = Milestones.stats(data, town);
        m.header("Stadtaufgaben");
        for (Milestones.Milestone ms : Milestones.ALL) {
            boolean done = town.milestones.contains(ms.id());
            // Progress is capped at the target, so an overshoot of 14 against a target of 10 shows
            // as 10 / 10. A finished milestone shows "erledigt" instead of numbers.
            long prog = Math.min(ms.target(), ms.progress().applyAsLong(s));
            m.stat((done ? "✔ " : "• ") + ms.title() + " – " + ms.goal(),
                    done ? "erledigt" : prog + " / " + ms.target(),
                    done ? Menu.GREEN : Menu.WHITE);
            m.text("   Belohnung: " + Milestones.reward(ms), Menu.GRAY);
        }
        // Same claim action as on the Overview tab, offered here without the counts in the label;
        // it also zeroes both counters after handing out the items.
        if (mayor && (town.pendingTokens > 0 || town.pendingGoldTokens > 0))
            m.button("Belohnungen abholen", MenuPayload.Style.PRIMARY, in -> {
                give(p, new ItemStack(ModItems.ZUZUGSSCHEIN.get(), town.pendingTokens));
                give(p, new ItemStack(ModItems.GOLDENER_ZUZUGSSCHEIN.get(), town.pendingGoldTokens));
                town.pendingTokens = 0; town.pendingGoldTokens = 0; data.setDirty();
            });
    }

    /**
     * Fills the Statistics tab: population breakdown, public facilities with staff, the market
     * demand table and a few town-wide counts.
     */
    private static void stats(Menu m, StadtData data, Town t) {
        int adults = 0, kids = 0, couples = 0, hungry = 0, sick = 0, unemployed = 0, merchants = 0;
        for (NpcRecord n : data.npcsOf(t)) {
            // Skips everyone who is not living here and all tourists. Children only increase the
            // kids counter and are skipped by the checks below.
            if (n.status != NpcRecord.Status.WOHNT || n.wealth == NpcRecord.Wealth.TOURIST) continue;
            if (n.child) { kids++; continue; }
            adults++;
            // Each partnered adult is counted on its own, so a married couple where both are
            // residents adds 2 here.
            if (n.partner != null) couples++;
            if (n.hungerDays > 0) hungry++;
            // Health below 60 counts as sick. Hunger and sickness are counted independently, so
            // one NPC can add to both.
            if (n.health < 60) sick++;
            // An NPC who runs a business counts as an entrepreneur and is not tested for
            // unemployment. JobMarket.needsJob decides for everyone else.
            if (Needs.businessOf(data, n) != null) merchants++;
            else if (JobMarket.needsJob(data, n)) unemployed++;
        }
        m.header("Bevölkerung");
        // couples is halved with integer division: 6 partnered adults show as 3 Ehepaare. An odd
        // count, such as a partner who is not counted, rounds down.
        m.stat("Erwachsene / Kinder / Ehepaare", adults + " / " + kids + " / " + couples / 2);
        // Turns yellow as soon as one adult is unemployed.
        m.stat("Arbeitslos / Unternehmer", unemployed + " / " + merchants, unemployed > 0 ? Menu.YELLOW : Menu.WHITE);
        m.stat("Hungrig / Krank", hungry + " / " + sick, hungry + sick > 0 ? Menu.RED : Menu.WHITE);

        m.header("Einrichtungen");
        for (PublicService s : PublicService.values()) {
            List<Plot> places = data.servicePlots(t, s);
            // Staff is summed over all plots of this service type, so three schools with 2, 1 and
            // 0 teachers show "3 Gebäude, 3 ...".
            int staff = places.stream().mapToInt(pl -> PublicServices.staffCount(data, pl)).sum();
            m.stat(s.display, places.size() + " Gebäude, " + staff + " " + s.staffTitle);
        }
        m.stat("Schulplätze", String.valueOf(t.schoolSeats));

        // Market situation: Nachfrage / Angebot. This decides which business new entrepreneurs open.
        m.header("Marktlage (Nachfrage ÷ Angebot)");
        m.text("Danach entscheiden Einwohner, welches Geschäft sie eröffnen. Hoch = hier fehlt etwas.");
        // shown++ >= 6 lets exactly the first six opportunities through. They see the values 0 to
        // 5, and the seventh triggers the break.
        int shown = 0;
        for (var e : Commerce.opportunities(data, t)) {
            if (shown++ >= 6) break;
            double v = e.getValue();
            // The ratio is printed with one decimal and a German comma, so 2.47 shows as "2,5".
            // Colours: 2.0 and above green, 0.6 up to 2.0 yellow, below 0.6 grey.
            m.stat(e.getKey().display, String.format(Locale.GERMANY, "%.1f", v),
                    v >= 2.0 ? Menu.GREEN : v >= 0.6 ? Menu.YELLOW : Menu.GRAY);
        }

        // Plot and district counts for the town, followed by the post office backlog and open
        // business applications.
        m.stat("Grundstücke / Viertel", data.plotsOf(t).size() + " / " + t.districts.size());
        m.stat("Briefe im Postamt", String.valueOf(t.mail.size()));
        m.stat("Offene Gewerbeanträge", String.valueOf(t.applications.size()));
    }

    /**
     * Fills the mayor-only Verwaltung tab. Each adjust row carries its own bounds inside its
     * lambda, so the step buttons can never push a value out of range.
     */
    private static void admin(Menu m, ServerPlayer p, StadtData data, Town t) {
        m.header("Steuern und Löhne");
        // Both tax rates are clamped to 0..Town.MAX_TAX. For example, +5 on 8% gives 13% unless
        // MAX_TAX is lower.
        adjust(m, "Umsatzsteuer", t.taxPercent + "%", d -> t.taxPercent = clamp(t.taxPercent + d, 0, Town.MAX_TAX), data);
        adjust(m, "Einkommensteuer", t.incomeTaxPercent + "%", d -> t.incomeTaxPercent = clamp(t.incomeTaxPercent + d, 0, Town.MAX_TAX), data);
        // Property tax and mayor salary use their own caps from TownFinance, not Town.MAX_TAX.
        adjust(m, "Grundsteuer", t.propertyTaxPermille + " ‰", d -> t.propertyTaxPermille = clamp(t.propertyTaxPermille + d, 0, TownFinance.MAX_PROPERTY_TAX_PERMILLE), data);
        adjust(m, "Bürgermeistergehalt", t.mayorSalaryPercent + "%", d -> t.mayorSalaryPercent = clamp(t.mayorSalaryPercent + d, 0, TownFinance.MAX_SALARY_PERCENT), data);
        // Service wage stays within 1..200: at 198, +5 gives 200; at 3, −5 gives 1. It never
        // reaches 0, unlike the build wage below, which may be 0.
        adjust(m, "Lohn öffentlicher Dienst", Msg.money(t.serviceWage), d -> t.serviceWage = Math.max(1, Math.min(200, t.serviceWage + d)), data);
        adjust(m, "Baulohn pro Block", Msg.money(t.buildWage), d -> t.buildWage = Math.max(0, Math.min(Town.MAX_BUILD_WAGE, t.buildWage + d)), data);

        m.header("Aktionen");
        m.buttons(
                t.treasury >= ModCommands.ADVERTISING_COST ? Menu.primary("Werbung (" + Msg.money(ModCommands.ADVERTISING_COST) + ")", in -> {
                    if (t.treasury < ModCommands.ADVERTISING_COST) return;
                    t.treasury -= ModCommands.ADVERTISING_COST;
                    give(p, new ItemStack(ModItems.ZUZUGSSCHEIN.get()));
                    data.setDirty();
                    Msg.ok(p, "Werbekampagne: Du erhältst einen Zuzugsschein.");
                }) : Menu.disabled("Werbung (zu wenig Geld)"),
                t.election == null ? Menu.btn("Wahl starten", in -> {
                    // Checks again that no election started meanwhile, then starts one with the
                    // game time of the player's level.
                    if (t.election == null) Elections.start(p.server, data, t, p.serverLevel().getGameTime());
                }) : Menu.disabled("Wahl läuft"));
        // confirmDeals is a town-wide switch: either residents move into town flats at once, or
        // each move-in becomes a request letter to the mayor.
        m.stat("Stadtwohnungen: Einzug von Einwohnern", t.confirmDeals ? "Anfrage per Post an dich" : "ohne Rückfrage", Menu.YELLOW);
        // The button label names the state the click switches to, not the current one.
        m.buttons(Menu.btn(t.confirmDeals ? "Auf \"ohne Rückfrage\" stellen" : "Auf \"Anfrage per Post\" stellen", in -> { t.confirmDeals = !t.confirmDeals; data.setDirty(); }));
        // The button label shows how many streets the town has; clicking opens the street list.
        m.button("Straßen verwalten (" + data.streetsOf(t).size() + ")", MenuPayload.Style.NORMAL, in -> openStreetList(p, t.name));
        m.text("Tipp: Öffentliche Gebäude (Rathaus, Post, Polizei, Rettung, Schule, Gewerbeamt, Park) legst du mit der Amtsurkunde an. Gewerbeanträge prüfst und entscheidest du am Gewerbeamt-Block.");
    }

    /**
     * Renders one yellow value row and four step buttons. Each button applies its delta through
     * the Change and marks the data dirty. The value text is captured when the menu is built, so
     * it shows the new number only after the menu is built again.
     */
    private static void adjust(Menu m, String label, String value, Change change, StadtData data) {
        m.stat(label, value, Menu.YELLOW);
        m.buttons(Menu.btn("−5", in -> { change.apply(-5); data.setDirty(); }),
                Menu.btn("−1", in -> { change.apply(-1); data.setDirty(); }),
                Menu.btn("+1", in -> { change.apply(1); data.setDirty(); }),
                Menu.btn("+5", in -> { change.apply(5); data.setDirty(); }));
    }

    /**
     * Bounds v to [min, max]: clamp(-3, 0, 25) is 0 and clamp(30, 0, 25) is 25.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Hands a stack to the player. Empty stacks are ignored. If the inventory cannot take the
     * whole stack, the stack is dropped at the player's position instead of being lost.
     */
    private static void give(ServerPlayer p, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!p.getInventory().add(stack)) p.drop(stack, false);
    }

    // ---------- Immobilienschild ----------

    /** Sign click: shows the property, or the assignment menu if no plot is assigned yet. */
    public static void openSign(ServerPlayer p, BlockPos pos, ImmobilienschildBlockEntity sign) {
        // A sign whose plot id matches no plot, whether unassigned or pointing to a deleted plot,
        // opens the assignment menu. Its callback is sign::setPlotId, so picking a plot writes the
        // id into the sign.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Plot plot = data.plots.get(sign.getPlotId());
            if (plot == null) return assignMenu(p, data, pos, "Schild zuweisen", sign::setPlotId, false);
            // Known plots show the normal property view, anchored to the sign block.
            Menu m = property(p, data, plot).anchor(pos);
            Town town = data.town(plot.town);
            // Only players who may manage the plot get the reassign button. It opens the same
            // assignment menu as for an unassigned sign.
            if (town != null && Protection.canManagePlot(p, town, plot))
                m.button("Schild einem anderen Grundstück zuweisen", MenuPayload.Style.NORMAL, in ->
                        MenuManager.open(p, () -> assignMenu(p, data, pos, "Schild zuweisen", sign::setPlotId, false)));
            return m;
        });
    }

    /**
     * Opens the property view by plot id; the builder returns null if the id no longer exists.
     */
    public static void openProperty(ServerPlayer p, int plotId) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Plot plot = data.plots.get(plotId);
            return plot == null ? null : property(p, data, plot);
        });
    }

    /**
     * Builds the property view: an overview of ownership, size, quality and prices; an optional
     * rent or buy button; the player's own lease and main-home rows; then one of two management
     * sections. Dedicated public plots get a short management section, other plots the full one.
     */
    public static Menu property(ServerPlayer p, StadtData data, Plot plot) {
        Town town = data.town(plot.town);
        Menu m = new Menu(plot.name).subtitle(plot.typeName() + " in " + plot.town).icon(ModItems.IMMOBILIENSCHILD.get());
        // A null owner means the town owns the plot, shown as "Stadt <name>".
        m.header("Überblick")
                .stat("Besitzer", plot.owner == null ? "Stadt " + plot.town : data.name(plot.owner))
                .stat("Mieter", plot.renter == null ? "–" : data.name(plot.renter))
                .stat("Nutzfläche", Math.round(plot.effectiveSize()) + " m²"
                        + (plot.isUnit() ? " (Raumhöhe " + (plot.maxY - plot.minY + 1) + ")" : ""))
                .stat("Ausstattung", HomeQuality.label(plot))
                .stat("Betten", String.valueOf(plot.beds))
                .stat("Angebot", plot.offer.display, plot.offer == Plot.Offer.KEINES ? Menu.GRAY : Menu.GREEN)
                .stat("Miete", Msg.money(plot.rentPrice) + " / " + plot.type.rentDays + " Tag(e)")
                .stat("Kaufpreis", Msg.money(plot.salePrice))
                .stat("Marktwert", Msg.money(plot.suggestedSale(data.priceIndexOf(plot))));
        if (plot.business != null)
            m.stat("Gewerbe", plot.business.display + (BusinessOffice.isLicensed(data, plot) ? " (genehmigt)" : " (ohne Schein)"));
        if (plot.service != null) m.stat("Öffentliche Einrichtung", plot.service.display);
        // An empty address means no street is close enough. Otherwise the address is shown, with a
        // corner-lot note when the base plot is on a corner.
        String address = Streets.address(data, plot);
        m.stat("Adresse", address.isEmpty() ? "keine (keine Straße in der Nähe)"
                : address + (Streets.base(data, plot).cornerLot ? " · Ecklage" : ""),
                address.isEmpty() ? Menu.GRAY : Menu.AQUA);
        Street street = Streets.streetOf(data, plot);
        if (street != null) m.stat("Straße", street.tierName());
        if (plot.widmung != null)
            m.stat("Widmung (Amtsurkunde)", plot.widmung.display + " · öffentlich, nie im Angebot", Menu.GOLD);
        // Property tax is shown only for plots owned by a player, not by an NPC, and only when the
        // taxable value is positive. The estimate is value × per mille / 1000, so 12,000 at 5 ‰
        // shows "ca. 60,0 T / Tag".
        if (plot.owner != null && !plot.ownerIsNpc && town != null && TownFinance.taxableValue(data, plot) > 0)
            m.stat("Grundsteuer", String.format(Locale.GERMANY, "ca. %.1f T / Tag", TownFinance.taxableValue(data, plot) * town.propertyTaxPermille / 1000.0));

        // manager covers anyone Protection lets manage the plot, such as the owner or the town's
        // administration. It is false when the plot's town no longer exists.
        boolean manager = town != null && Protection.canManagePlot(p, town, plot);
        boolean ownsPrivately = p.getUUID().equals(plot.owner) && !plot.ownerIsNpc;
        // The rent or buy button appears only for someone who neither owns the plot privately nor
        // rents it, and only if the plot is rentable, not reserved for NPCs, not a public service
        // and not dedicated.
        if (!ownsPrivately && !p.getUUID().equals(plot.renter) && data.isRentable(plot) && !plot.npcOnly
                && plot.service == null && plot.widmung == null) {
            long price = plot.currentPrice();
            // The button is greyed out when the balance is below the current asking price.
            // PlotService.take handles the deal when the button is clicked.
            boolean afford = data.balance(p.getUUID()) >= price;
            // The verb follows the offer: MIETE shows "Mieten", every other offer "Kaufen".
            String label = (plot.offer == Plot.Offer.MIETE ? "Mieten für " : "Kaufen für ") + Msg.money(price)
                    + (manager ? " (privat)" : "");
            m.buttons(afford ? Menu.primary(label, in -> PlotService.take(p, data, plot))
                    : Menu.disabled(label + " (zu wenig Geld)"));
        }
        // Only a player renter, not an NPC, gets the cancellation button.
        if (p.getUUID().equals(plot.renter) && !plot.renterIsNpc)
            m.button("Mietvertrag kündigen", MenuPayload.Style.DANGER, in -> PlotService.cancel(p, data, plot));
        mainHomeButton(m, p, data, plot);

        // Dedicated public property: only evaluation, report, rename and lifting the dedication.
        if (manager && plot.widmung != null) {
            m.header("Verwalten");
            m.buttons(Menu.btn("Ausstattung neu prüfen", in -> { HomeQuality.evaluate(p.serverLevel(), plot); data.setDirty(); }),
                    Menu.btn("Gutachten", in -> openReport(p, plot.id)),
                    Menu.btn("Umbenennen", in -> openRename(p, plot.id)));
            m.button("Widmung aufheben (wird normales Stadtgrundstück)", MenuPayload.Style.DANGER, in -> {
                // Public service staff are dismissed while plot.service is still set, before the
                // fields are cleared.
                if (plot.service != null) PublicServices.dismissAll(data, plot);
                // The message reads plot.widmung.display before widmung is set to null on the next
                // line; in the other order this would throw a NullPointerException.
                Msg.ok(p, "\"" + plot.name + "\" ist nicht mehr als " + plot.widmung.display + " gewidmet.");
                // Once the dedication is gone, the plot gets market prices again, as for a normal
                // town plot.
                plot.widmung = null; plot.service = null; plot.suggestPrices(data.priceIndexOf(plot)); data.setDirty();
            });
            return m;
        }
        if (manager) {
            m.header("Verwalten");
            // Offer cycling is done by PlotService. "Marktpreise übernehmen" overwrites both
            // prices with the suggested ones for the plot's district index.
            m.buttons(Menu.btn("Angebot: " + plot.offer.display, in -> PlotService.cycleOffer(p, data, plot)),
                    Menu.btn("Marktpreise übernehmen", in -> { plot.suggestPrices(data.priceIndexOf(plot)); data.setDirty(); }));
            m.buttons(Menu.btn("Ausstattung neu prüfen", in -> { HomeQuality.evaluate(p.serverLevel(), plot); data.setDirty(); }),
                    Menu.btn("Gutachten", in -> openReport(p, plot.id)),
                    Menu.btn("Umbenennen", in -> openRename(p, plot.id)));
            // Per-plot switch: residents either move in at once or send a request by mail first.
            // It is independent of the town-wide confirmDeals setting.
            m.buttons(Menu.btn(plot.autoAccept ? "Einwohner: ohne Rückfrage" : "Einwohner: Anfrage per Post", in -> {
                plot.autoAccept = !plot.autoAccept; data.setDirty();
            }));
            // The kitchen section appears only if some KOCH job site lies inside this plot. Every
            // job site is scanned on each build.
            boolean kitchen = data.jobSites.values().stream().anyMatch(s -> s.type == JobSite.WorkType.KOCH && plot.contains(s.pos));
            if (kitchen) {
                m.header("Küche / Backstube");
                m.text("Der Koch nimmt Zutaten aus allen Kisten und Fässern dieses Grundstücks und legt das Ergebnis zurück (z. B. 3 Weizen → Brot, Fleisch → Braten, Kürbis + Zucker + Ei → Kürbiskuchen).");
                // The daily budget is shown when auto-buying is on; spentToday shows what has been
                // used today.
                m.stat("Zutaten automatisch einkaufen", plot.autoBuy ? "an (höchstens " + Msg.money(Recipes.DAILY_BUDGET) + " am Tag)" : "aus",
                        plot.autoBuy ? Menu.GREEN : Menu.GRAY);
                if (plot.autoBuy) m.stat("Heute für Zutaten ausgegeben", Msg.money(plot.spentToday));
                m.button(plot.autoBuy ? "Zutaten nicht mehr einkaufen" : "Zutaten automatisch einkaufen",
                        plot.autoBuy ? MenuPayload.Style.DANGER : MenuPayload.Style.PRIMARY, in -> {
                            plot.autoBuy = !plot.autoBuy; data.setDirty();
                        });
            }
            // Warehouses can be run as farm, ranch or wholesale business, or supply traders.
            if (plot.type == Plot.Type.LAGER && !plot.isUnit()) enterpriseSection(p, m, data, plot);
            // The supplier section is hidden only when the warehouse already runs as an enterprise
            // with an operator; otherwise any warehouse may be released to supply traders.
            if (plot.type == Plot.Type.LAGER && (plot.business == null || !plot.business.isEnterprise()
                    || data.operatorOf(plot) == null)) {
                m.header("Lieferant für Händler");
                m.text("Ist das Lager freigegeben, kaufen NPC-Händler die Ware aus den Kisten und Fässern hier " +
                        "zum Marktwert – günstiger für sie als der Zentralmarkt, das Geld bekommt der Besitzer. " +
                        "So entstehen Lieferketten (Bauer → Koch → Lager → Laden).");
                m.stat("Status", plot.supplier ? "liefert an Händler" : "privat (liefert nicht)", plot.supplier ? Menu.GREEN : Menu.GRAY);
                if (plot.supplier) m.stat("Heute an Händler verkauft", plot.lastSupplied + " Stück");
                m.button(plot.supplier ? "Lieferung beenden" : "Als Lieferant freigeben",
                        plot.supplier ? MenuPayload.Style.DANGER : MenuPayload.Style.PRIMARY, in -> {
                            plot.supplier = !plot.supplier; data.setDirty();
                        });
            }
            // The input edits whichever price the offer points to: the sale price for VERKAUF,
            // otherwise the rent price.
            m.input("Neuer " + (plot.offer == Plot.Offer.VERKAUF ? "Kaufpreis" : "Mietpreis") + " in Talern + Enter", "", in -> {
                try {
                    long price = Long.parseLong(in.replaceAll("[^0-9]", ""));
                    // Values outside 1..1,000,000 are ignored without a message; only text with no
                    // digits at all reports an error.
                    if (price > 0 && price <= 1_000_000) PlotService.setPrice(p, data, plot, price);
                } catch (NumberFormatException ignored) { Msg.error(p, "Bitte eine Zahl eingeben."); }
            });
        }
        return m;
    }

    /** Rename screen: shows the current name and the street address side by side. */
    public static void openRename(ServerPlayer p, int plotId) {
        // Builds the rename screen by plot id; returns null if the plot has been deleted.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Plot plot = data.plots.get(plotId);
            if (plot == null) return null;
            Menu m = new Menu("Umbenennen").subtitle(plot.name).icon(ModItems.IMMOBILIENSCHILD.get());
            String address = Streets.address(data, plot);
            m.stat("Jetziger Name", plot.name);
            m.stat("Adresse", address.isEmpty() ? "keine – grenzt an keine Straße" : address,
                    address.isEmpty() ? Menu.GRAY : Menu.AQUA);
            m.text("Neuen Namen eingeben und Enter drücken (bis 32 Zeichen). Grenzt eine Straße an, " +
                    "wird die Adresse automatisch zum Namen – dein eigener Name bleibt, bis sich die Adresse ändert.");
            // The address button is offered only when a street gives an address and the name
            // differs from it.
            if (!address.isEmpty() && !address.equals(plot.name))
                m.button("Adresse als Namen nehmen: " + address, MenuPayload.Style.PRIMARY, in -> {
                    // PlotService.rename returns whether the rename worked; only then does the
                    // view return to the property.
                    if (PlotService.rename(p, data, plot, address)) openProperty(p, plotId);
                });
            m.button("◀ Zurück", MenuPayload.Style.NORMAL, in -> openProperty(p, plotId));
            // The input is prefilled with the current name so it can be edited in place.
            m.input("Neuer Name + Enter", plot.name, in -> {
                if (PlotService.rename(p, data, plot, in)) openProperty(p, plotId);
            });
            return m;
        });
    }

    /** Detailed appraisal: quality checklist, weights, value composition (from HomeQuality). */
    public static void openReport(ServerPlayer p, int plotId) {
        // Builds the appraisal by plot id. Opening it evaluates the plot again in the player's
        // level before any value is shown.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Plot plot = data.plots.get(plotId);
            if (plot == null) return null;
            HomeQuality.evaluate(p.serverLevel(), plot); // fresh evaluation
            // The evaluation writes quality data into the plot, so the data is marked dirty even
            // though the player only looked.
            data.setDirty();
            Menu m = new Menu("Gutachten").subtitle(plot.name).icon(ModItems.GUTACHTERSTAB.get());
            // Quality bands: 55 and above green, 30 to 54 yellow, below 30 red.
            m.stat("Qualität", HomeQuality.label(plot), plot.quality >= 55 ? Menu.GREEN : plot.quality >= 30 ? Menu.YELLOW : Menu.RED);
            m.stat("Nutzfläche", Math.round(plot.effectiveSize()) + " m²");
            m.stat("Betten", String.valueOf(plot.beds));
            m.header("Ausstattung");
            // Lists each feature weighted for this plot type with its point value. A tick or cross
            // shows whether the plot has it.
            for (var e : HomeQuality.weights(plot.type).entrySet()) {
                boolean has = plot.has(e.getKey());
                m.stat((has ? "✔ " : "✘ ") + e.getKey().display, "+" + e.getValue(), has ? Menu.GREEN : Menu.RED);
            }
            // The district price index is read once and used for rent, value and the factor line
            // below.
            double idx = data.priceIndexOf(plot);
            m.header("Wert");
            m.stat("Marktmiete", Msg.money(plot.suggestedRent(idx)) + " / " + plot.type.rentDays + " Tag(e)");
            m.stat("Marktwert", Msg.money(plot.suggestedSale(idx)));
            // Shows the two multipliers that scale the price, e.g. "×1,20 / ×0,95", with German
            // decimal commas.
            m.stat("Qualitätsfaktor / Viertel", String.format(Locale.GERMANY,
                    "×%.2f / ×%.2f", plot.qualityFactor(), idx));
            // Readiness for facility zoning: show exactly what is missing
            // and which rules apply to this property.
            for (Requirements.Facility f : Requirements.Facility.values()) {
                // Only facility types whose rules apply to this plot are listed; each shows
                // "erfüllt" or the missing items.
                if (!f.appliesTo(data, plot)) continue;
                var missing = Requirements.missing(data, f, plot);
                m.stat("Anforderungen " + f.display,
                        missing.isEmpty() ? "erfüllt" : "fehlt: " + String.join(", ", missing),
                        missing.isEmpty() ? Menu.GREEN : Menu.RED);
            }
            m.button("Zur Immobilie", MenuPayload.Style.NORMAL, in -> openProperty(p, plotId));
            return m;
        });
    }

    /**
     * Lists nearby plots the player may pick for a sign or mailbox, sorted by distance. Picking
     * one calls assign with the plot id and closes the menu.
     */
    private static Menu assignMenu(ServerPlayer p, StadtData data, BlockPos pos, String title,
                                   IntConsumer assign, boolean mailbox) {
        Menu m = new Menu(title).subtitle("Wähle das Grundstück bzw. die Wohnung").anchor(pos)
                .icon(mailbox ? ModItems.BRIEFKASTEN.get() : ModItems.IMMOBILIENSCHILD.get());
        List<Plot> plots = new ArrayList<>();
        for (Plot plot : data.plots.values()) {
            Town t = data.town(plot.town);
            // Plots whose town no longer exists are skipped.
            if (t == null) continue;
            // Horizontal distance from the plot's area centre, compared squared against 32 × 32 =
            // 1024. A centre 20 blocks east and 25 south gives 400 + 625 = 1025, which is just
            // outside.
            double dx = plot.area.centerX() - pos.getX(), dz = plot.area.centerZ() - pos.getZ();
            if (dx * dx + dz * dz > 32 * 32) continue;
            // Normally only plots the player may manage are listed. For mailboxes, plots the
            // player belongs to through Mail.belongsTo are allowed too.
            if (!Protection.canManagePlot(p, t, plot) && !(mailbox && Mail.belongsTo(data, p.getUUID(), plot)))
                continue;
            plots.add(plot);
        }
        // The radius filter uses the area centre, but sorting and the distance shown use homePos,
        // measured in three dimensions with distSqr.
        plots.sort(Comparator.comparingDouble(pl -> pl.homePos.distSqr(pos)));
        if (plots.isEmpty()) m.text("Hier in der Nähe gibt es kein Grundstück, das du verwalten darfst.", Menu.RED);
        for (Plot plot : plots) {
            m.stat(plot.name, plot.typeName() + " · " + Math.round(Math.sqrt(plot.homePos.distSqr(pos))) + " m entfernt");
            m.button("Zuweisen: " + plot.name, MenuPayload.Style.PRIMARY, in -> {
                // The callback stores the id, for example sign::setPlotId or box::setPlotId, then
                // confirms and closes the menu.
                assign.accept(plot.id);
                Msg.ok(p, "Zugewiesen: " + plot.name);
                MenuManager.close(p);
            });
        }
        return m;
    }

    /** A property one can live in: apartment, house or hotel room without dedication or public service. */
    public static boolean livable(Plot plot) {
        return plot.widmung == null && plot.service == null
                && (plot.type == Plot.Type.WOHNUNG || plot.type == Plot.Type.HAUS || plot.type == Plot.Type.HOTEL);
    }

    /** The property menu's main-home row: only for plots the player lives in themselves. */
    private static void mainHomeButton(Menu m, ServerPlayer p, StadtData data, Plot plot) {
        // The player lives here as a player renter, or as a private owner of a plot that has no
        // renter at all. An owner who lets the plot to someone else does not count.
        boolean lives = (p.getUUID().equals(plot.renter) && !plot.renterIsNpc)
                || (p.getUUID().equals(plot.owner) && !plot.ownerIsNpc && plot.renter == null);
        // No row is shown for plots the player does not live on or that are not livable.
        if (!lives || !livable(plot)) return;
        Plot main = data.mainHomeOf(p.getUUID());
        // A plain reference comparison with the plot returned for the player's main home.
        if (main == plot) {
            m.stat("Hauptwohnsitz", "✔ hier kommt deine private Post an", Menu.GREEN);
        } else {
            m.button("Als Hauptwohnsitz festlegen (private Post kommt hierher)", MenuPayload.Style.PRIMARY, in ->
                    setMainHome(p, data, plot));
        }
    }

    /** Sets the main home if the player lives on the plot themselves; false = not eligible. */
    public static boolean setMainHome(ServerPlayer p, StadtData data, Plot plot) {
        // Repeats the residency test from mainHomeButton because this method is public and is also
        // called from openMyProperties. Failing it gives one error message covering both
        // conditions.
        boolean lives = (p.getUUID().equals(plot.renter) && !plot.renterIsNpc)
                || (p.getUUID().equals(plot.owner) && !plot.ownerIsNpc && plot.renter == null);
        if (!lives || !livable(plot)) {
            Msg.error(p, "Hauptwohnsitz kann nur eine Wohnung, ein Haus oder ein Hotelzimmer sein, das du mietest oder selbst bewohnst.");
            return false;
        }
        // One main home per player: putting the id replaces any earlier entry.
        data.mainHome.put(p.getUUID(), plot.id);
        data.setDirty();
        Msg.ok(p, "Hauptwohnsitz: " + Streets.label(data, plot)
                + ". Häng dort einen Briefkasten auf – die Post bringt deine Briefe und Anfragen dorthin.");
        return true;
    }

    /** Sets a rental or sale offer; with existing residents it waits until they leave. */
    private static void offer(ServerPlayer p, StadtData data, Plot plot, Plot.Offer offer) {
        // Does nothing for anyone other than the player owner, and nothing on NPC-owned plots.
        if (!p.getUUID().equals(plot.owner) || plot.ownerIsNpc) return;
        // Switching to rent or sale with no price set (zero or less) fills in the suggested price
        // first, so a plot is never offered at 0.
        if (offer == Plot.Offer.MIETE && plot.rentPrice <= 0) plot.rentPrice = plot.suggestedRent(data.priceIndexOf(plot));
        if (offer == Plot.Offer.VERKAUF && plot.salePrice <= 0) plot.salePrice = plot.suggestedSale(data.priceIndexOf(plot));
        plot.offer = offer;
        data.setDirty();
        // The confirmation shows the label and offer. For a real offer it adds the current price
        // and says residents reply by post.
        Msg.ok(p, "\"" + Streets.label(data, plot) + "\": " + offer.display
                + (offer == Plot.Offer.KEINES ? "." : " für " + Msg.money(plot.currentPrice()) + ". Einwohner melden sich per Post."));
        // If someone still rents the plot, the player is told that the new offer applies only
        // after they move out.
        if (plot.renter != null && offer != Plot.Offer.KEINES)
            Msg.info(p, "Das Angebot gilt, sobald der jetzige Mieter auszieht.");
    }

    /** What the town pays for a plot: 70% of the suggested sale price. */
    public static long townBuyback(StadtData data, Plot plot) {
        // Example: a suggested sale of 10,000 gives 7,000. A suggested sale of 1 gives round(0.7)
        // = 1, and 0 also gives 1 through the Math.max floor.
        return Math.max(1, Math.round(plot.suggestedSale(data.priceIndexOf(plot)) * 0.70));
    }

    /** Sells a privately owned plot to its town immediately. */
    public static boolean sellToTown(ServerPlayer p, StadtData data, Plot plot) {
        // Only the player owner of a plot whose town exists can sell. Any other case returns false
        // without a message.
        Town t = data.town(plot.town);
        if (t == null || !p.getUUID().equals(plot.owner) || plot.ownerIsNpc) return false;
        long price = townBuyback(data, plot);
        // The town must pay in full from its treasury; there is no partial sale.
        if (t.treasury < price) { Msg.error(p, "Die Stadtkasse hat nur " + Msg.money(t.treasury) + "."); return false; }
        // Money moves first: out of the treasury and into the player's account. Then ownership
        // goes to null, which means town-owned.
        t.treasury -= price;
        data.deposit(p.getUUID(), price);
        PlotService.transferOwnership(data, plot, null, false);
        // A vacant plot goes straight on the rental market. A plot that is still rented gets no
        // offer.
        plot.offer = plot.renter == null ? Plot.Offer.MIETE : Plot.Offer.KEINES;
        plot.suggestPrices(data.priceIndexOf(plot));
        // If the seller also ran the business on this plot, the business and its license are
        // removed with the sale.
        if (p.getUUID().equals(plot.businessOwner)) {
            plot.business = null; plot.businessOwner = null; plot.licenseHolder = null;
        }
        data.setDirty();
        Msg.ok(p, "\"" + Streets.label(data, plot) + "\" an die Stadt " + t.name
                + " verkauft: " + Msg.money(price) + " auf dein Konto.");
        return true;
    }

    /** Property repository: everything I own (sell/rent out here), everything I rent (cancel here). */
    public static void openMyProperties(ServerPlayer p) {
        // Builds the player's property overview: pending requests, main home, owned plots with
        // offer and sell-to-town buttons, rented plots, and a daily income summary.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Menu m = new Menu("Meine Immobilien")
                    .subtitle("Taste I · Kontostand " + Msg.money(data.balance(p.getUUID())))
                    .icon(ModItems.GRUNDSTUECKSURKUNDE.get());

            // Requests addressed to the player are collected from the mail of every town, not just
            // one.
            List<Letter> requests = new ArrayList<>();
            for (Town t : data.towns.values())
                for (Letter l : t.mail) if (l.isRequest() && l.to().equals(p.getUUID())) requests.add(l);
            if (!requests.isEmpty())
                m.text(requests.size() + " Miet-/Kaufanfrage(n) an dich liegen im Postamt. Ein Postbote bringt sie " +
                        "in deinen Briefkasten (Hauptwohnsitz bzw. Rathaus) – oder du holst sie im Postamt ab. " +
                        "Brief in die Hand, Rechtsklick: Ja oder Nein.", Menu.YELLOW);

            Plot main = data.mainHomeOf(p.getUUID());
            m.stat("Hauptwohnsitz (private Post)", main == null ? "nicht festgelegt" : Streets.label(data, main),
                    main == null ? Menu.YELLOW : Menu.GREEN);

            // income is added up in the owned loop below as rent per day for let plots only.
            long income = 0;
            List<Plot> owned = new ArrayList<>();
            List<Plot> rented = new ArrayList<>();
            for (Plot plot : data.plots.values()) {
                // A plot the player both owns and rents would fall into the owned list only,
                // because of the else.
                if (p.getUUID().equals(plot.owner) && !plot.ownerIsNpc) owned.add(plot);
                else if (p.getUUID().equals(plot.renter) && !plot.renterIsNpc) rented.add(plot);
            }
            m.header("Mein Eigentum (" + owned.size() + ")");
            if (owned.isEmpty()) m.text("Du besitzt noch nichts. Kaufen: Immobilienschild anklicken oder ins Grundstück stellen und /immobilie.");
            for (Plot plot : owned) {
                // Daily rent is rentPrice / rentDays with integer division: 70 over 7 days adds
                // 10. Math.max(1, ...) keeps a rentDays of 0 from dividing by zero.
                if (plot.renter != null) income += plot.rentPrice / Math.max(1, plot.type.rentDays);
                // Status in order of priority: let to someone, offered for rent, offered for sale,
                // or empty and not offered.
                String status = plot.renter != null ? "vermietet an " + data.name(plot.renter)
                        : plot.offer == Plot.Offer.MIETE ? "zu vermieten (" + Msg.money(plot.rentPrice) + ")"
                        : plot.offer == Plot.Offer.VERKAUF ? "zu verkaufen (" + Msg.money(plot.salePrice) + ")"
                        : "leer, nicht im Angebot";
                m.stat(Streets.label(data, plot) + " · " + plot.typeName(), status,
                        plot.renter != null ? Menu.GREEN : plot.offer != Plot.Offer.KEINES ? Menu.YELLOW : Menu.WHITE);
                int id = plot.id;
                // The button for the active offer is a highlighted no-op marker. The other two
                // switch the offer through offer(). "Zurückziehen" is greyed out when nothing is
                // offered.
                m.buttons(
                        Menu.btn("Öffnen", in -> openProperty(p, id)),
                        plot.offer == Plot.Offer.MIETE ? Menu.primary("✔ Vermieten", in -> {}) :
                                Menu.btn("Vermieten", in -> offer(p, data, plot, Plot.Offer.MIETE)),
                        plot.offer == Plot.Offer.VERKAUF ? Menu.primary("✔ Verkaufen", in -> {}) :
                                Menu.btn("Verkaufen", in -> offer(p, data, plot, Plot.Offer.VERKAUF)),
                        plot.offer == Plot.Offer.KEINES ? Menu.disabled("Zurückziehen") :
                                Menu.btn("Zurückziehen", in -> offer(p, data, plot, Plot.Offer.KEINES)));
                // Instant sale to the town — fast, but always 30% below the suggested price.
                Town t = data.town(plot.town);
                // The buyback price is computed per plot and shown on the sell button only when
                // the treasury can pay it.
                long cityPrice = townBuyback(data, plot);
                if (t != null) m.buttons(t.treasury >= cityPrice
                        ? Menu.danger("Sofort an die Stadt verkaufen: " + Msg.money(cityPrice), in -> sellToTown(p, data, plot))
                        : Menu.disabled("Stadt kann " + Msg.money(cityPrice) + " nicht zahlen"));
            }
            if (!owned.isEmpty())
                m.text("Vermieten/Verkaufen: Einwohner schicken dann eine Anfrage per Post – du sagst Ja oder Nein. " +
                        "Den Preis änderst du unter \"Öffnen\".");

            m.header("Gemietet (" + rented.size() + ")");
            if (rented.isEmpty()) m.text("Du mietest nichts.");
            for (Plot plot : rented) {
                // Rented plots show rent per period, not per day, unlike the income summary.
                m.stat(Streets.label(data, plot) + " · " + plot.typeName(),
                        Msg.money(plot.rentPrice) + " / " + plot.type.rentDays + " Tag(e)");
                int id = plot.id;
                m.buttons(Menu.btn("Öffnen", in -> openProperty(p, id)),
                        livable(plot) && main != plot ? Menu.btn("Hauptwohnsitz", in -> setMainHome(p, data, plot)) : null,
                        Menu.danger("Kündigen", in -> PlotService.cancel(p, data, plot)));
            }
            m.header("Übersicht");
            m.stat("Mieteinnahmen pro Tag (vor Steuern)", Msg.money(income), Menu.GREEN);
            // Tax arrears appear only when positive.
            if (data.arrearsOf(p.getUUID()) > 0)
                m.stat("Steuerschulden", Msg.money(data.arrearsOf(p.getUUID())), Menu.RED);
            return m;
        });
    }

    // ---------- Ladentheke ----------

    public static void openCounter(ServerPlayer p, BlockPos pos) {
        // Builds the shop counter view. It returns null if the block at the position is no longer
        // a counter.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            BlockEntity blockEntity = p.level().getBlockEntity(pos);
            if (!(blockEntity instanceof LadenthekeBlockEntity shop)) return null;
            Menu m = new Menu("Ladentheke").subtitle(shop.getOwnerName()).icon(ModItems.LADENTHEKE.get()).anchor(pos);
            // canManage decides between the owner view, with stats and controls, and the customer
            // view, with buy buttons.
            boolean owner = shop.canManage(p, data);
            // With no template the item name falls back to a dash, and the stock row becomes
            // "Ware: keine".
            String item = shop.getTemplate().isEmpty() ? "–" : shop.getTemplate().getHoverName().getString();
            if (!shop.getTemplate().isEmpty()) m.item(shop.getTemplate().getItem(), item, shop.getStock() + " Stück");
            else m.stat("Ware", "keine");
            m.stat("Preis", Msg.money(shop.getPrice()) + " pro Stück", Menu.YELLOW);
            boolean open = Commerce.openNow(data, shop);
            // Three states: open with a named server, staffed but closed by the sign, or nobody
            // behind the counter.
            m.stat("Bedienung", open ? shop.getStaffName() + " bedient" : shop.isStaffedNow() ? "geschlossen (Schild)" : "niemand an der Theke",
                    open ? Menu.GREEN : Menu.RED);

            if (owner) {
                if (!shop.getTemplate().isEmpty()) m.stat("Marktwert", "~" + Msg.money(MarketValues.of(shop.getTemplate())));
                m.stat("Verkauft insgesamt", String.valueOf(shop.getSold()));
                m.stat("Letzter Kunde", shop.getLastBuyer().isEmpty() ? "–" : shop.getLastBuyer());
                m.header("Verwalten");
                // The price never drops below 1. There is no upper clamp on +1, while the typed
                // input below is limited to 1,000,000.
                m.buttons(Menu.btn("Preis −1", in -> shop.setPrice(Math.max(1, shop.getPrice() - 1))),
                        Menu.btn("Preis +1", in -> shop.setPrice(shop.getPrice() + 1)),
                        shop.getTemplate().isEmpty() ? Menu.disabled("Marktwert")
                                : Menu.btn("Marktwert", in -> shop.setPrice(MarketValues.of(shop.getTemplate()))));
                // Stock taken out goes through give(), so whatever the inventory cannot hold is
                // dropped.
                m.buttons(Menu.btn("1 entnehmen", in -> give(p, shop.takeStock(1))),
                        Menu.btn("64 entnehmen", in -> give(p, shop.takeStock(64))));
                m.text("Ware einlagern: mit der Ware in der Hand auf die Theke rechtsklicken. " +
                        "Verkauft wird nur, wenn du oder ein Verkäufer (Stelle ausschreiben) hinter der Theke steht.");
                m.input("Preis in Talern + Enter", "", in -> {
                    try {
                        long v = Long.parseLong(in.replaceAll("[^0-9]", ""));
                        if (v > 0 && v <= 1_000_000) shop.setPrice(v);
                    } catch (NumberFormatException ignored) { Msg.error(p, "Bitte eine Zahl eingeben."); }
                });
            } else {
                m.stat("Dein Kontostand", Msg.money(data.balance(p.getUUID())));
                if (!open) {
                    m.text("Hier bedient gerade niemand. Kaufen kannst du, wenn der Händler oder " +
                            "ein Verkäufer hinter der Theke steht.", Menu.RED);
                } else if (shop.getStock() > 0 && !shop.getTemplate().isEmpty()) {
                    // Offers a 1-piece and a bulk button; the bulk size is min(8, stock), so with
                    // 5 in stock the second button buys 5.
                    m.buttons(buyBtn(p, data, shop, pos, 1), buyBtn(p, data, shop, pos, Math.min(8, shop.getStock())));
                } else {
                    m.text("Ausverkauft.", Menu.RED);
                }
            }
            return m;
        });
    }

    /**
     * Builds one buy button. The total is price × count, so 8 at 12 each is 96. It is greyed out
     * for a non-positive count or when the account balance is below the total.
     */
    private static Menu.Btn buyBtn(ServerPlayer p, StadtData data, LadenthekeBlockEntity shop, BlockPos pos, int count) {
        long total = shop.getPrice() * count;
        String label = count + " kaufen (" + Msg.money(total) + ")";
        if (count <= 0 || data.balance(p.getUUID()) < total) return Menu.disabled(label);
        return Menu.primary(label, in -> buyFromCounter(p, data, shop, pos, count));
    }

    public static void buyFromCounter(ServerPlayer p, StadtData data, LadenthekeBlockEntity shop, BlockPos pos, int count) {
        // Managers cannot buy from their own counter, and requests for more than the stock are
        // ignored without a message.
        if (shop.canManage(p, data) || count <= 0 || shop.getStock() < count) return;
        // The counter must be staffed and open when the click arrives, not only when the menu was
        // built.
        if (!Commerce.openNow(data, shop)) { Msg.error(p, "Hier bedient gerade niemand."); return; }
        long total = shop.getPrice() * count;
        // The full total is withdrawn up front. The shortfall refund below corrects it if fewer
        // items come out.
        if (!data.withdraw(p.getUUID(), total)) { Msg.error(p, "Nicht genug Geld."); return; }
        // sell records the buyer's name and returns what the counter actually handed out, which
        // can be fewer than count.
        ItemStack bought = shop.sell(count, p.getGameProfile().getName());
        // refund for what the counter could not hand out
        if (bought.getCount() < count) data.deposit(p.getUUID(), shop.getPrice() * (count - bought.getCount()));
        // The shop owner is paid only for the items handed out. For example, 5 of 8 at 12 pays 60,
        // and the 36 for the missing 3 has been refunded above.
        Commerce.payCounter(data, data.townAt(pos), shop, shop.getPrice() * bought.getCount());
        give(p, bought);
        // The payee of the counter gets a green notice that someone bought there.
        Msg.toPlayer(p.server, shop.payee(), p.getGameProfile().getName() + " hat bei dir eingekauft.", ChatFormatting.GREEN);
    }

    // ---------- Bankautomat ----------

    public static void openBank(ServerPlayer p, BlockPos pos) {
        // Builds the ATM view: account balance, cash carried, tax arrears, fixed withdrawal
        // buttons, a deposit-all button and a typed withdrawal.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Menu m = new Menu("Bankautomat").icon(ModItems.BANKAUTOMAT.get()).anchor(pos);
            long cash = 0;
            // Cash is the value of CashItems plus the contents of money containers such as
            // wallets, summed over every inventory slot.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack s = p.getInventory().getItem(i);
                cash += CashItem.valueOf(s);
                if (s.getItem() instanceof MoneyContainerItem) cash += MoneyContainerItem.totalValue(s);
            }
            long balance = data.balance(p.getUUID());
            m.item(ModItems.SCHEIN_100.get(), "Kontostand", Msg.money(balance));
            m.item(ModItems.BRIEFTASCHE.get(), "Bargeld bei dir", Msg.money(cash));
            if (data.arrearsOf(p.getUUID()) > 0)
                m.stat("Steuerschulden", Msg.money(data.arrearsOf(p.getUUID())), Menu.RED);
            m.header("Abheben");
            m.buttons(withdrawBtn(p, data, 10), withdrawBtn(p, data, 50), withdrawBtn(p, data, 100), withdrawBtn(p, data, 500));
            m.header("Einzahlen");
            // The deposit button is greyed out when no cash value was found.
            m.buttons(cash > 0 ? Menu.primary("Alles Bargeld einzahlen", in -> depositAll(p, data)) : Menu.disabled("Kein Bargeld dabei"));
            m.input("Betrag abheben + Enter", "", in -> {
                try {
                    long v = Long.parseLong(in.replaceAll("[^0-9]", ""));
                    // Range and balance checks for typed amounts are left to
                    // BankautomatBlock.withdraw; here only text without digits is caught.
                    BankautomatBlock.withdraw(p, data, v);
                } catch (NumberFormatException ignored) { Msg.error(p, "Bitte eine Zahl eingeben."); }
            });
            return m;
        });
    }

    /**
     * Same pattern as donateBtn: it is greyed out when the balance is below the amount, and the
     * click goes to BankautomatBlock.withdraw.
     */
    private static Menu.Btn withdrawBtn(ServerPlayer p, StadtData data, long amount) {
        if (data.balance(p.getUUID()) < amount) return Menu.disabled(Msg.money(amount));
        return Menu.btn(Msg.money(amount), in -> BankautomatBlock.withdraw(p, data, amount));
    }

    /**
     * Empties all cash from the inventory into the account.
     */
    private static void depositAll(ServerPlayer p, StadtData data) {
        long total = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            // Cash stacks are removed from their slot entirely. Money containers keep the
            // container item, but their stored contents are replaced by an empty container
            // component.
            if (s.getItem() instanceof CashItem) { total += CashItem.valueOf(s); p.getInventory().setItem(i, ItemStack.EMPTY); }
            else if (s.getItem() instanceof MoneyContainerItem) { total += MoneyContainerItem.totalValue(s); s.set(DataComponents.CONTAINER, ItemContainerContents.EMPTY); }
        }
        // Deposits and confirms only when something was found, so an empty inventory gives no
        // message.
        if (total > 0) { data.deposit(p.getUUID(), total); Msg.ok(p, Msg.money(total) + " eingezahlt."); }
    }

    // ---------- Postamt ----------

    public static void openPostOffice(ServerPlayer p, BlockPos pos) {
        // Builds the post office view for the town at the block. It shows both mail counts, paper
        // sales, the postman-job link and a warning when the building fails its requirements.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town town = data.townAt(pos);
            Menu m = new Menu("Postamt").icon(ModItems.POSTAMT.get()).anchor(pos);
            if (town == null) return m.text("Dieses Postamt steht in keiner Stadt.", Menu.RED);
            // own counts every letter addressed to the player, applications included. delivery
            // counts letters to others, leaving out applications, since those are not carried by
            // postmen.
            long own = town.mail.stream().filter(l -> l.to().equals(p.getUUID())).count();
            long delivery = town.mail.stream().filter(l -> !l.to().equals(p.getUUID()) && !l.isApplication()).count();
            m.subtitle("Post von " + town.name);
            m.item(ModItems.BEWERBUNG.get(), "Post für dich", String.valueOf(own));
            m.item(ModItems.BRIEF.get(), "Briefe zum Austragen", String.valueOf(delivery));
            // The inbox button opens the detailed list. The second button takes up to 9 letters
            // addressed to others for delivery.
            m.buttons(own > 0 ? Menu.primary("Posteingang (" + own + ")", in -> openInbox(p, pos, town.name)) : Menu.disabled("Keine Post für dich"),
                    delivery > 0 ? Menu.btn("Briefe zum Austragen", in -> pickup(p, data, town, false)) : Menu.disabled("Nichts auszutragen"));
            m.header("Briefpapier");
            m.text("Briefpapier zum Schreiben eigener Briefe. Porto ist inklusive; einwerfen im Postbriefkasten.");
            m.buttons(buyPaper(p, data, town, 1), buyPaper(p, data, town, 5));
            // The post office's own job site is keyed by the same block position; only players
            // allowed to manage it get the button.
            JobSite postSite = data.jobSites.get(pos);
            if (postSite != null && Protection.canManageSite(p, data, postSite))
                m.button("Postbote-Stelle verwalten (Stellen-Check)", MenuPayload.Style.NORMAL, in -> openWorkplace(p, pos, postSite));
            // Missing requirements only produce a red warning that applications will not arrive
            // here; the menu itself stays usable.
            var missing = Requirements.missing(data, Requirements.Facility.POSTAMT, data.plotAt(pos));
            if (!missing.isEmpty())
                m.text("Mindestanforderungen nicht erfüllt (" + String.join(", ", missing) + "): Bewerbungen kommen hier nicht an.", Menu.RED);
            return m;
        });
    }

    /**
     * Builds a paper purchase button for n sheets. For example, n = 5 costs 5 × Mail.PAPER_PRICE,
     * and the treasury keeps 5 × (PAPER_PRICE − PERSONAL_PORTO).
     */
    private static Menu.Btn buyPaper(ServerPlayer p, StadtData data, Town town, int n) {
        long price = Mail.PAPER_PRICE * n;
        String label = n + "× kaufen (" + Msg.money(price) + ")";
        if (data.balance(p.getUUID()) < price) return Menu.disabled(label);
        return Menu.btn(label, in -> {
            // The click withdraws again; if that fails, nothing is given and nothing is paid to
            // the town.
            if (!data.withdraw(p.getUUID(), price)) return;
            town.treasury += price - Mail.PERSONAL_PORTO * n; // the town keeps the price minus 3 per sheet
            give(p, new ItemStack(ModItems.BRIEFPAPIER.get(), n));
            data.setDirty();
        });
    }

    /** Hands out up to 9 letters as items; address from the people registry. */
    public static int pickup(ServerPlayer p, StadtData data, Town town, boolean own) {
        // Hands out up to 9 letters per call. own = true takes letters addressed to the player,
        // applications included. own = false takes other people's letters for delivery, never
        // applications. Returns how many were taken.
        int n = 0;
        var it = town.mail.iterator();
        while (it.hasNext() && n < 9) {
            Letter l = it.next();
            boolean mine = l.to().equals(p.getUUID());
            if (own != mine || (!own && l.isApplication())) continue;
            // The free-slot check comes before the letter is removed, so a full inventory stops
            // the loop with the remaining letters still in the post office.
            if (p.getInventory().getFreeSlot() < 0) { Msg.error(p, "Dein Inventar ist voll."); break; }
            // Applications become application items. Other letters become letter items carrying
            // the recipient's address.
            ItemStack stack = l.isApplication() ? BewerbungItem.create(data, l)
                    : BriefItem.create(l, BriefItem.addressOf(data, l.to()));
            p.getInventory().add(stack);
            // Removing through the iterator keeps the loop over town.mail valid while it shrinks.
            it.remove();
            n++;
        }
        // Marked dirty even when nothing was taken.
        data.setDirty();
        return n;
    }

    /** Letter item (written letter): readable only by the addressee. */
    public static void openLetterRead(ServerPlayer p, ItemStack stack) {
        // The letter's data is read from the held stack once, outside the builder, and the builder
        // works from that tag.
        CompoundTag t = BriefItem.tag(stack);
        MenuManager.open(p, () -> {
            Menu m = new Menu("Brief").icon(Items.PAPER).subtitle("An: " + t.getString("toName"));
            m.stat("Von", t.getString("fromName")).stat("Adresse", t.getString("address"));
            String text = t.getString("text");
            // Only the addressee, whose UUID is stored under "to", may read the text. A letter
            // without that UUID counts as sealed for everyone.
            boolean mine = t.hasUUID("to") && t.getUUID("to").equals(p.getUUID());
            if (!text.isEmpty() && mine) m.header("Inhalt").text(text, Menu.WHITE);
            else m.text("Ein verschlossener Brief. Steck ihn in den Briefkasten des Empfängers – dann gibt es das Porto.");
            return m;
        });
    }

    /** Letter writing: step 1 pick addressee, step 2 text (Enter twice). */
    public static void openLetterWrite(ServerPlayer p, InteractionHand hand, String to, String text) {
        // Two steps in one method: with an empty recipient it asks for a name, then calls itself
        // again with that name and an empty text to show the text step.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Menu m = new Menu("Brief schreiben").icon(ModItems.BRIEFPAPIER.get());
            if (to.isEmpty()) {
                m.text("An wen soll der Brief gehen? Gib den Namen eines Spielers oder Einwohners ein und drück Enter.");
                m.input("Empfänger", "", in -> {
                    // Unknown names only produce an error, and the menu stays on the recipient
                    // step.
                    if (resolve(data, in) == null) Msg.error(p, "Niemand mit dem Namen \"" + in + "\" gefunden.");
                    else openLetterWrite(p, hand, in, "");
                });
                return m;
            }
            // The name is resolved again here; if that now fails, the recipient is shown as typed
            // with the address "?", and the submit below does nothing.
            UUID id = resolve(data, to);
            m.stat("An", id == null ? to : data.name(id))
                    .stat("Adresse", id == null ? "?" : BriefItem.addressOf(data, id));
            m.text("Schreib deinen Text und drück Enter. Danach in einen Postbriefkasten werfen.");
            m.input("Text (bis 200 Zeichen)", text, in -> {
                // The held item is read again at submit time. If it is no longer letter paper, no
                // recipient was found, or the text is empty, nothing happens.
                ItemStack paper = p.getItemInHand(hand);
                if (!(paper.getItem() instanceof BriefpapierItem) || id == null || in.isEmpty()) return;
                // The letter gets personal postage and the game time of the player's level at the
                // moment of writing.
                Letter letter = Letter.personal(p.getUUID(), p.getGameProfile().getName(), id, data.name(id),
                        in, Mail.PERSONAL_PORTO, p.serverLevel().getGameTime());
                // One sheet of paper is used, and the finished letter item goes to the player
                // through give().
                paper.shrink(1);
                give(p, BriefItem.create(letter, BriefItem.addressOf(data, id)));
                Msg.ok(p, "Brief geschrieben. Wirf ihn in einen Postbriefkasten.");
                MenuManager.close(p);
            });
            return m;
        });
    }

    /** Player or resident by name. */
    @Nullable
    private static UUID resolve(StadtData data, String name) {
        // Players are matched first. After that the first NPC in map order whose name matches
        // case-insensitively and who lives in a town is used. No match returns null.
        UUID player = data.playerByName(name);
        if (player != null) return player;
        for (NpcRecord n : data.npcs.values())
            if (n.name.equalsIgnoreCase(name) && n.status == NpcRecord.Status.WOHNT) return n.id;
        return null;
    }

    // ---------- Briefkasten ----------

    public static void openMailboxAssign(ServerPlayer p, BlockPos pos) {
        // Builds the mailbox assignment menu, or returns null if the block is no longer a mailbox.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            BlockEntity be = p.level().getBlockEntity(pos);
            if (!(be instanceof BriefkastenBlockEntity box)) return null;
            // Calls assignMenu with the mailbox flag set, so plots the player lives on count too,
            // not only managed ones.
            return assignMenu(p, data, pos, "Briefkasten zuweisen", box::setPlotId, true);
        });
    }

    /**
     * Routes a mailbox click three ways: reassignment, the normal container screen, or an info
     * menu for players who cannot open the box.
     */
    public static void openMailbox(ServerPlayer p, BlockPos pos, BriefkastenBlockEntity box) {
        StadtData data = StadtData.get(p.server);
        boolean access = Mail.canOpen(p, data, box);
        // Shift + right-click: reassignment (only if allowed), otherwise the lid.
        if (access && p.isShiftKeyDown()) { openMailboxAssign(p, pos); return; }
        // Players with access open the box's own container screen, not a custom Menu.
        if (access) { p.openMenu(box); return; }
        // Others see which plot the box belongs to and how many letters are inside, with a hint on
        // how to deliver.
        Plot plot = data.plots.get(box.getPlotId());
        MenuManager.open(p, () -> new Menu("Briefkasten").icon(ModItems.BRIEFKASTEN.get()).anchor(pos)
                .stat("Gehört zu", plot == null ? "niemandem (nicht zugewiesen)" : plot.name)
                .stat("Briefe darin", String.valueOf(box.letterCount()))
                .text("Briefe für die Bewohner zustellen: mit dem Brief in der Hand rechtsklicken."));
    }

    /**
     * Static info menu; nothing is read from StadtData.
     */
    public static void openPublicMailbox(ServerPlayer p, BlockPos pos) {
        MenuManager.open(p, () -> new Menu("Postbriefkasten").icon(ModItems.POSTBRIEFKASTEN.get()).anchor(pos)
                .text("Wirf hier geschriebene Briefe ein (mit dem Brief in der Hand rechtsklicken). " +
                        "Die Post stellt sie zu.")
                .text("Briefpapier gibt es am Postamt für " + Msg.money(Mail.PAPER_PRICE) + " (Porto inklusive)."));
    }

    // ---------- Arbeitsplatz ----------

    public static void openWorkplace(ServerPlayer p, BlockPos pos, @Nullable JobSite site) {
        // The mayor works at the office, not at the desk: right-clicking a desk on the Gewerbeamt plot opens
        // the application review. Shift+click opens the normal workplace view (for posting/firing jobs there).
        StadtData data0 = StadtData.get(p.server);
        // The plot and town are resolved before any menu opens, to decide whether a mayor clicking
        // a desk on the Gewerbeamt plot is sent to the application review instead.
        Plot here = data0.plotAt(pos);
        Town town0 = here == null ? null : data0.town(here.town);
        if (here != null && here.service == PublicService.GEWERBEAMT
                && town0 != null && town0.isMayor(p.getUUID()) && !p.isShiftKeyDown()) {
            openOffice(p, pos, town0.name);
            return;
        }
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Menu m = new Menu("Arbeitsplatz").icon(ModItems.SCHREIBTISCH.get()).anchor(pos);
            // A block that is not registered as a job site gets a one-line explanation.
            if (site == null) return m.text("Das ist (noch) kein Arbeitsplatz. Arbeitsplätze müssen in einer Stadt auf einem Grundstück stehen.");
            Plot plot = data.plotAt(pos);
            // The employer label has three cases: an NPC employer's name, "Stadt <name>" for
            // town-owned sites, otherwise the player employer's name.
            m.stat("Tätigkeit", JobMarket.titleOf(data, JobMarket.siteKey(site.pos)))
                    .stat("Arbeitgeber", site.employerIsNpc ? data.name(site.employer)
                            : site.townOwned ? "Stadt " + site.town : data.name(site.employer))
                    .stat("Lohn", Msg.money(site.wage) + " / Tag", Menu.YELLOW)
                    .stat("Arbeiter", site.worker == null ? "–" : data.name(site.worker))
                    .stat("Ausgeschrieben", site.open ? "ja" : "nein");
            if (plot != null) {
                // Occupancy is shown against the plot's capacity and turns red once it is reached.
                int cap = JobMarket.capacity(plot);
                m.stat("Platz im Gebäude (10 m² pro Person)", JobMarket.workersIn(data, plot) + " / " + cap,
                        JobMarket.workersIn(data, plot) >= cap ? Menu.RED : Menu.WHITE);
            } else m.text("Dieser Arbeitsplatz steht auf keinem Grundstück und kann nicht besetzt werden.", Menu.RED);
            // The checklist explaining missing applicants is shown only for managers and only
            // while the job is vacant.
            if (Protection.canManageSite(p, data, site) && site.worker == null) {
                m.header("Stellen-Check: Warum bewirbt sich (k)einer?");
                // Each check is rated against the current game time of the player's level.
                for (JobMarket.Check c : JobMarket.checklist(data, site, p.serverLevel().getGameTime()))
                    m.stat((c.ok() ? "✔ " : "✘ ") + c.label(), c.detail(), c.ok() ? Menu.GREEN : Menu.RED);
                m.text("Bewerbungen liegen dann im Postamt unter \"Posteingang\" – mit Profil, Einstellen und Ablehnen per Knopf.");
            }
            if (Protection.canManageSite(p, data, site)) {
                m.header("Verwalten");
                // Wage buttons keep the wage within 1..1000. The open switch and the wage buttons
                // set fields on the site directly.
                m.buttons(site.open ? Menu.btn("Zurückziehen", in -> site.open = false)
                                : Menu.primary("Stelle ausschreiben", in -> site.open = true),
                        Menu.btn("Lohn −1", in -> site.wage = Math.max(1, site.wage - 1)),
                        Menu.btn("Lohn +1", in -> site.wage = Math.min(1000, site.wage + 1)));
                if (site.worker != null)
                    m.button("Entlassen", MenuPayload.Style.DANGER, in -> {
                        // A fired NPC first leaves the job through NpcService, if their record
                        // still exists; then the site's worker slot is cleared.
                        var w = data.npcs.get(site.worker);
                        if (w != null) NpcService.quitJob(data, w);
                        site.worker = null;
                    });
                data.setDirty();
            }
            return m;
        });
    }

    // ---------- Gewerbeamt ----------

    public static void openOffice(ServerPlayer p, @Nullable BlockPos pos, String townName) {
        // Builds the business office for a town by name. Mayors and admins get the application
        // review; every visitor sees their own businesses and the register.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town t = data.town(townName);
            if (t == null) return null;
            Menu m = new Menu("Gewerbeamt " + t.name).icon(ModItems.GEWERBEAMT.get());
            if (pos != null) m.anchor(pos);
            // Admins are treated like the mayor here.
            boolean mayor = t.isMayor(p.getUUID()) || Protection.isAdmin(p);
            m.subtitle(mayor ? "Antragsprüfung (Bürgermeister)" : "Bürgerservice");
            m.stat("Offene Anträge", String.valueOf(t.applications.size()),
                    t.applications.isEmpty() ? Menu.WHITE : Menu.YELLOW);
            // Each clerk on duty handles 3 applications per day, as the label states.
            m.stat("Sachbearbeiter heute im Dienst", t.clerksToday + " (je 3 Anträge/Tag)");
            m.stat("Antragsgebühr", Msg.money(BusinessOffice.FEE) + " (geht in die Stadtkasse)");
            // Without an office plot only a yellow note appears; the menu keeps working.
            if (!BusinessOffice.hasOffice(data, t))
                m.text("Die Stadt hat noch kein Gewerbeamt-Grundstück (Amtsurkunde \"Gewerbeamt\"). " +
                        "Anträge kannst du trotzdem hier bearbeiten; Sachbearbeiter (Schreibtische dort) erledigen sie später automatisch.", Menu.YELLOW);

            if (mayor) {
                m.header("Anträge prüfen");
                if (t.applications.isEmpty()) m.text("Keine offenen Anträge.");
                // Each open application gets a row with a quick verdict, the shop address, and
                // buttons for detail, approve and reject.
                for (BusinessApplication app : new ArrayList<>(t.applications)) {
                    Plot plot = data.plots.get(app.plotId());
                    var checks = BusinessOffice.checklist(data, app);
                    // allOk is true only when every check passes; an empty checklist also counts
                    // as all fulfilled.
                    boolean allOk = checks.stream().allMatch(JobMarket.Check::ok);
                    m.stat("#" + app.id() + " " + app.business().display + " · " + app.applicantName(),
                            allOk ? "alles erfüllt" : "Mängel", allOk ? Menu.GREEN : Menu.RED);
                    m.stat("Laden", plot == null ? "?" : Streets.label(data, plot));
                    // Approve and reject act at once from this overview, without passing through
                    // the detail screen.
                    m.buttons(
                            Menu.btn("Prüfen", in -> openBusinessCheck(p, pos, t.name, app.id())),
                            Menu.primary("Genehmigen", in -> BusinessOffice.approve(p.server, data, t, app,
                                    " durch Bürgermeister " + p.getGameProfile().getName())),
                            Menu.danger("Ablehnen", in -> BusinessOffice.reject(p.server, data, t, app,
                                    "Der Bürgermeister hat abgelehnt.")));
                }
            }

            // The player's businesses in this town with their license state.
            m.header("Meine Gewerbe");
            boolean any = false;
            // Lists only plots in this town where the player is the business owner and a business
            // is set.
            for (Plot plot : data.plotsOf(t)) {
                if (!p.getUUID().equals(plot.businessOwner) || plot.business == null) continue;
                any = true;
                BusinessApplication pend = BusinessOffice.pending(t, plot.id);
                // State in order: licensed, an application pending, or no license at all.
                String state = BusinessOffice.isLicensed(data, plot) ? "genehmigt"
                        : pend != null ? "Antrag #" + pend.id() + " läuft" : "kein Gewerbeschein";
                m.stat(plot.business.display + " · " + Streets.label(data, plot), state,
                        BusinessOffice.isLicensed(data, plot) ? Menu.GREEN : pend != null ? Menu.YELLOW : Menu.RED);
                // The apply button appears only when neither a license nor a pending application
                // exists, and it is greyed out below the fee.
                if (!BusinessOffice.isLicensed(data, plot) && pend == null)
                    m.buttons(data.balance(p.getUUID()) >= BusinessOffice.FEE
                            ? Menu.primary("Antrag stellen (" + Msg.money(BusinessOffice.FEE) + ")",
                                    in -> BusinessOffice.apply(p.server, data, t, plot, p.getUUID(), false,
                                            p.getGameProfile().getName(), p.serverLevel().getGameTime()))
                            : Menu.disabled("Antrag stellen (zu wenig Geld)"));
            }
            if (!any) m.text("Du hast hier noch kein Gewerbe. Gründen: in einen eigenen oder gemieteten Laden " +
                    "stellen und /unternehmen öffnen – der Antrag wird dann automatisch gestellt.");

            m.header("Gewerberegister");
            int licensed = 0;
            // The register lists every licensed business in the town with its license holder and
            // address.
            for (Plot plot : data.plotsOf(t)) {
                if (plot.business == null || !BusinessOffice.isLicensed(data, plot)) continue;
                licensed++;
                m.stat(plot.business.display, data.name(plot.licenseHolder) + " · " + Streets.label(data, plot));
            }
            if (licensed == 0) m.text("Noch keine genehmigten Gewerbe.");
            return m;
        });
    }

    /** Application audit: all observable requirements, then approve or reject. */
    private static void openBusinessCheck(ServerPlayer p, @Nullable BlockPos pos, String townName, int appId) {
        // Builds the detail view of one application, looked up by id inside the builder. Missing
        // towns or applications return null.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town t = data.town(townName);
            BusinessApplication app = t == null ? null : BusinessOffice.byId(t, appId);
            if (t == null || app == null) return null;
            // Authority is checked again on every build. Anyone who is neither mayor nor admin
            // gets null.
            if (!t.isMayor(p.getUUID()) && !Protection.isAdmin(p)) return null;
            Plot plot = data.plots.get(app.plotId());
            Menu m = new Menu("Gewerbeantrag #" + app.id()).subtitle(app.business().display + " · " + app.applicantName())
                    .icon(ModItems.GEWERBEAMT.get());
            if (pos != null) m.anchor(pos);
            // The applicant is marked as a resident NPC or a player.
            m.stat("Antragsteller", app.applicantName() + (app.npc() ? " (Einwohner)" : " (Spieler)"));
            m.stat("Branche", app.business().display);
            if (plot != null) {
                m.stat("Laden", Streets.label(data, plot));
                m.stat("Fläche", Math.round(plot.effectiveSize()) + " m² · " + JobMarket.capacity(plot) + " Arbeitsplätze");
                m.stat("Ausstattung", HomeQuality.label(plot));
            }
            // For NPC applicants the stored wealth is shown, if their record still exists.
            if (app.npc()) {
                var r = data.npcs.get(app.applicant());
                if (r != null) m.stat("Vermögen des Antragstellers", Msg.money(r.money));
            }
            m.header("Prüfung");
            var checks = BusinessOffice.checklist(data, app);
            for (JobMarket.Check c : checks)
                m.stat((c.ok() ? "✔ " : "✘ ") + c.label(), c.detail(), c.ok() ? Menu.GREEN : Menu.RED);
            // The recommendation follows the same all-checks-pass rule as in the overview.
            boolean allOk = checks.stream().allMatch(JobMarket.Check::ok);
            m.text(allOk ? "Empfehlung: genehmigen." : "Empfehlung: ablehnen – oder der Antragsteller bessert den Laden nach (Tür, Licht, Ladentheke).",
                    allOk ? Menu.GREEN : Menu.YELLOW);
            // Re-evaluates the shop so new doors, lights or a counter show up in the checklist.
            if (plot != null) m.button("Laden neu begutachten", MenuPayload.Style.NORMAL, in -> {
                HomeQuality.evaluate(p.serverLevel(), plot); data.setDirty();
            });
            m.buttons(
                    Menu.primary("Genehmigen", in -> {
                        BusinessOffice.approve(p.server, data, t, app, " durch Bürgermeister " + p.getGameProfile().getName());
                        // After approving, the view goes back to the office at the same anchor.
                        openOffice(p, pos, t.name);
                    }),
                    Menu.danger("Ablehnen", in -> {
                        // The rejection reason lists failed check labels joined by commas, e.g.
                        // "Mängel: Tür, Licht". If all checks passed, a generic mayor refusal is
                        // used instead.
                        BusinessOffice.reject(p.server, data, t, app, allOk ? "Der Bürgermeister hat abgelehnt."
                                : "Mängel: " + checks.stream().filter(c -> !c.ok()).map(JobMarket.Check::label)
                                .reduce((a, b) -> a + ", " + b).orElse(""));
                        openOffice(p, pos, t.name);
                    }));
            m.button("◀ Zurück zum Gewerbeamt", MenuPayload.Style.NORMAL, in -> openOffice(p, pos, t.name));
            return m;
        });
    }

    /** Hub of a warehouse / farm: surveys the plot and shows what runs (or could run) here. */
    private static void enterpriseSection(ServerPlayer p, Menu m, StadtData data, Plot plot) {
        // Adds the warehouse enterprise block to the property view: the running operation, or what
        // the plot could become, plus rescan and mayor controls.
        Town t = data.town(plot.town);
        var op = data.operatorOf(plot);
        m.header("Betrieb: Bauernhof, Viehhof oder Großhandel");
        // A running enterprise needs both an operator and an enterprise-type business on the plot;
        // otherwise the explanatory text is shown.
        if (op != null && plot.business != null && plot.business.isEnterprise()) {
            m.stat("Geführt von", op.name + " (" + plot.business.display + ")", Menu.GREEN);
            m.stat("Stand", Enterprises.describe(data, plot));
            m.stat("Einnahmen gestern", Msg.money(op.lastRevenue));
            m.stat("Heute an Händler/Küchen verkauft", plot.lastSupplied + " Stück");
            var sites = Enterprises.sites(data, plot);
            // Counts sites with a worker against all enterprise sites on the plot, and notes when
            // the owner has a site of their own.
            long staffed = sites.stream().filter(s -> s.worker != null).count();
            m.stat("Arbeitsplätze (" + Enterprises.blockName(Enterprises.siteType(plot.business)) + ")",
                    staffed + " besetzt von " + sites.size()
                            + (Enterprises.ownSite(data, op) != null ? " · Inhaber arbeitet mit" : ""));
            m.text("Mit Gewerbeschein verkauft der Betrieb automatisch an Händler und Küchen der Stadt. " +
                    "Ist das Grundstück nicht geladen, arbeitet er im Hintergrund weiter " +
                    "(Ernte aus den zuletzt gezählten Feldern und Tieren).");
        } else {
            m.text("Ist das Lager zu vermieten oder zu verkaufen, übernimmt ein Einwohner es als Betrieb: " +
                    "Felder mit Komposter → Bauernhof, Tiere mit Heuballen → Viehhof, " +
                    "Kisten mit Lesepult → Großhandel (wenn die Stadt viel im Zentralmarkt kaufen muss).");
        }
        // Shows the last survey: crop and animal totals and the chest or barrel count.
        m.stat("Gezählt", Plot.total(plot.farmCrops) + " Pflanzen, " + Plot.total(plot.farmAnimals)
                + " Tiere, " + plot.chestCount + " Kisten/Fässer");
        // The fitting enterprise type is worked out only when the plot's town exists.
        Business fits = t == null ? null : Enterprises.suits(data, t, plot);
        if (op == null) {
            m.stat("Passt für", fits == null ? "noch nichts" : fits.display,
                    fits == null ? Menu.GRAY : Menu.GREEN);
            // With a fit, each of its checks is listed in green or red.
            if (fits != null)
                for (JobMarket.Check c : Enterprises.checks(data, plot, fits))
                    m.stat(c.label(), c.detail(), c.ok() ? Menu.GREEN : Menu.RED);
        }
        // Buttons: rescan and (for the mayor) pin the farm type.
        boolean mayor = t != null && t.isMayor(p.getUUID());
        List<Menu.Btn> row = new ArrayList<>();
        // "Neu zählen" surveys the plot in the player's level again and marks the data dirty.
        row.add(Menu.btn("Neu zählen", in -> {
            Enterprises.survey(p.serverLevel(), plot);
            data.setDirty();
        }));
        // Only the mayor can pin the type, and only while no operator runs the plot.
        if (mayor && op == null) {
            row.add(Menu.btn("Vorgabe: " + (plot.business == null ? "frei" : plot.business.display), in -> {
                // The pin cycles free → BAUERNHOF → VIEHHOF → GROSSHANDEL → free. A business not
                // in this list keeps i at 0, so the next value is BAUERNHOF.
                Business[] order = {null, Business.BAUERNHOF, Business.VIEHHOF, Business.GROSSHANDEL};
                int i = 0;
                for (int k = 0; k < order.length; k++) if (order[k] == plot.business) i = k;
                plot.business = order[(i + 1) % order.length];
                // Any change of type clears the license holder.
                plot.licenseHolder = null;
                data.setDirty();
            }));
        }
        m.buttons(row.toArray(new Menu.Btn[0]));
    }

    // ---------- Unternehmen ----------

    public static void openCompanies(ServerPlayer p) {
        // Builds the list of the player's businesses in all towns, plus a founding section when
        // the player stands in a suitable shop.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Menu m = new Menu("Meine Unternehmen").icon(ModItems.LADENTHEKE.get());
            boolean any = false;
            for (Plot plot : data.plots.values()) {
                if (!p.getUUID().equals(plot.businessOwner) || plot.business == null) continue;
                any = true;
                int id = plot.id;
                m.header(plot.business.display);
                m.stat("Standort", plot.name + " (" + plot.town + ")");
                m.stat("Fläche / Arbeitsplätze", Math.round(plot.effectiveSize()) + " m² / "
                        + JobMarket.workersIn(data, plot) + " von " + JobMarket.capacity(plot));
                m.stat("Gewerbeschein", BusinessOffice.isLicensed(data, plot) ? "erteilt" : "fehlt / beantragt",
                        BusinessOffice.isLicensed(data, plot) ? Menu.GREEN : Menu.YELLOW);
                // Service businesses have no wholesale purchasing, so only the others get the
                // Zentralmarkt button.
                if (!plot.business.isService())
                    m.button("Zentralmarkt (Einkauf für " + plot.business.display + ")",
                            MenuPayload.Style.PRIMARY, in -> openWholesale(p, id));
                // Dissolving clears the business, its owner and the license on the plot at once.
                m.buttons(Menu.btn("Umziehen", in -> openMove(p, id)),
                        Menu.danger("Auflösen", in -> {
                            plot.business = null; plot.businessOwner = null; plot.licenseHolder = null;
                            data.setDirty();
                        }));
            }
            if (!any) m.text("Du hast noch kein Unternehmen.");
            // The founding section needs the plot at the player's feet to be a shop with no
            // business, owned or rented by the player.
            Plot here = data.plotAt(p.blockPosition());
            if (here != null && here.type == Plot.Type.LADEN && here.business == null && ownsOrRents(p, here)) {
                m.header("Neues Unternehmen in \"" + here.name + "\"");
                List<Menu.Btn> row = new ArrayList<>();
                for (Business b : Business.values()) {
                    if (b.isEnterprise()) continue; // enterprises are not founded in a shop
                    row.add(Menu.btn(b.display, in -> found(p, data, here, b)));
                    // Buttons are laid out three per row; a shorter final row is flushed after the
                    // loop.
                    if (row.size() == 3) { m.buttons(row.toArray(new Menu.Btn[0])); row.clear(); }
                }
                if (!row.isEmpty()) m.buttons(row.toArray(new Menu.Btn[0]));
            } else {
                m.text("Gründen: Stell dich in einen Laden, den du besitzt oder gemietet hast, und öffne dieses Menü (/unternehmen).");
            }
            return m;
        });
    }

    /** Wholesale purchase for a shop: only the licensed business owner may buy here. */
    public static void openWholesale(ServerPlayer p, int plotId) {
        // Builds the wholesale catalogue for one shop plot. It returns null if the plot or its
        // business is gone.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Plot shop = data.plots.get(plotId);
            if (shop == null || shop.business == null) return null;
            Menu m = new Menu("Zentralmarkt").subtitle("Großhandel · " + shop.business.display)
                    .icon(Items.CHEST);
            m.stat("Dein Konto", Msg.money(data.balance(p.getUUID())));
            // Only the licensed business owner sees the catalogue; everyone else gets a red
            // explanation.
            if (!BusinessOffice.isLicensed(data, shop) || !p.getUUID().equals(shop.businessOwner)) {
                m.text("Nur Gewerbetreibende mit Gewerbeschein dürfen hier einkaufen. Antrag: Gewerbeamt.", Menu.RED);
                return m;
            }
            m.text("Großhandel außerhalb der Stadt (inkl. 25 % Transport). Günstiger ist Ware aus der Stadt: " +
                    "Lager mit \"Lieferant für Händler\" – dort kaufen NPC-Händler zuerst ein.");
            // A business without an entry in Commerce.PRODUCTS gets an empty list and no catalogue
            // rows.
            for (Item item : Commerce.PRODUCTS.getOrDefault(shop.business, List.of())) {
                // The bulk amount is at most 16 and at most one stack: 16 for ender pearls, 1 for
                // a saddle.
                int n = Math.min(16, new ItemStack(item).getMaxStackSize());
                // Prices come from remotePrice with a factor of 1.0 for a single piece and for the
                // bulk amount; the purchase itself is done by Commerce.buyWholesale.
                m.item(item, new ItemStack(item).getHoverName().getString(), Msg.money(Commerce.remotePrice(item, 1, 1.0)) + " / Stück");
                m.buttons(Menu.btn("1 kaufen (" + Msg.money(Commerce.remotePrice(item, 1, 1.0)) + ")", in -> Commerce.buyWholesale(p, data, shop, item, 1)),
                        Menu.btn(n + " kaufen (" + Msg.money(Commerce.remotePrice(item, n, 1.0)) + ")", in -> Commerce.buyWholesale(p, data, shop, item, n)));
            }
            return m;
        });
    }

    /**
     * A player renter counts. A player owner counts only while the plot has no renter, so an owner
     * who lets a shop cannot use it.
     */
    private static boolean ownsOrRents(ServerPlayer p, Plot plot) {
        return (p.getUUID().equals(plot.renter) && !plot.renterIsNpc)
                || (plot.renter == null && p.getUUID().equals(plot.owner) && !plot.ownerIsNpc);
    }

    private static void found(ServerPlayer p, StadtData data, Plot plot, Business b) {
        // Checks the rules again at click time, since the plot may have changed since the menu was
        // built.
        if (!ownsOrRents(p, plot) || plot.type != Plot.Type.LADEN || plot.business != null) return;
        plot.business = b;
        plot.businessOwner = p.getUUID();
        // Founding by a player lifts any NPC-only reservation on the plot.
        plot.npcOnly = false;
        plot.licenseHolder = null;
        data.setDirty();
        Town t = data.town(plot.town);
        // The license application is filed automatically, provided the plot's town exists.
        if (t != null)
            BusinessOffice.apply(p.server, data, t, plot, p.getUUID(), false,
                    p.getGameProfile().getName(), p.serverLevel().getGameTime());
    }

    /**
     * Lists the player's other vacant shops as move targets; returns null if the source plot is
     * gone or no longer the player's.
     */
    private static void openMove(ServerPlayer p, int fromId) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Plot from = data.plots.get(fromId);
            if (from == null || !p.getUUID().equals(from.businessOwner)) return null;
            Menu m = new Menu("Unternehmen umziehen").subtitle(from.business.display + " aus \"" + from.name + "\"")
                    .icon(ModItems.LADENTHEKE.get());
            boolean any = false;
            for (Plot to : data.plots.values()) {
                // Targets must be a different plot, a shop, free of any business, and owned or
                // rented by the player.
                if (to == from || to.type != Plot.Type.LADEN || to.business != null || !ownsOrRents(p, to)) continue;
                any = true;
                m.stat(to.name + " (" + to.town + ")", Math.round(to.effectiveSize()) + " m², " + JobMarket.capacity(to) + " Arbeitsplätze");
                m.button("Hierhin umziehen: " + to.name, MenuPayload.Style.PRIMARY, in -> {
                    boolean licensed = BusinessOffice.isLicensed(data, from); // a granted license moves along
                    to.business = from.business;
                    to.businessOwner = p.getUUID();
                    // The license holder moves only if the old plot was licensed. Otherwise the
                    // new plot starts unlicensed.
                    to.licenseHolder = licensed ? p.getUUID() : null;
                    // The old plot loses business, owner and license after the new plot has taken
                    // them over.
                    from.business = null; from.businessOwner = null; from.licenseHolder = null;
                    data.setDirty();
                    Msg.ok(p, "Umgezogen nach \"" + to.name + "\"" + (licensed ? " – der Gewerbeschein gilt weiter." : "."));
                    openCompanies(p);
                });
            }
            if (!any) m.text("Du brauchst einen weiteren Laden (gekauft oder gemietet), in dem noch kein Unternehmen ist.");
            return m;
        });
    }

    // ---------- NPC-Infomenü ----------

    public static void openNpc(ServerPlayer p, UUID id) {
        // Builds an NPC's info card by id. Children show their age, adults their wealth class.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            NpcRecord r = data.npcs.get(id);
            if (r == null) return null;
            Menu m = new Menu(r.name).subtitle(r.child ? "Kind, " + r.ageDays + " Tage" : r.wealth.display).icon(Items.PLAYER_HEAD);
            Plot home = data.plots.get(r.plotId);
            m.stat("Zuhause", home == null ? r.status.display : home.name + " (" + HomeQuality.label(home) + ")");
            if (!r.child) {
                m.stat("Vermögen", Msg.money(r.money));
                // The job text has a fixed order: public service staff title, job site with wage,
                // own business, provided for by a partner, or unemployed with the number of days.
                String job = r.servicePlot >= 0 && data.plots.get(r.servicePlot) != null
                        && data.plots.get(r.servicePlot).service != null
                        ? data.plots.get(r.servicePlot).service.staffTitle
                        : r.workplace != null ? JobMarket.titleOf(data, JobMarket.siteKey(r.workplace)) + " (" + Msg.money(r.wage) + "/Tag)"
                        : Needs.businessOf(data, r) != null ? Needs.businessOf(data, r).display + " (eigenes Geschäft)"
                        : JobMarket.providedFor(data, r) ? "versorgt vom Partner"
                        : "arbeitslos (seit " + r.unemployedDays + " Tagen)";
                m.stat("Arbeit", job);
            }
            // Satisfaction bands: 60 and above green, 35 to 59 yellow, below 35 red.
            m.stat("Zufriedenheit", r.satisfaction + "%", r.satisfaction >= 60 ? Menu.GREEN : r.satisfaction >= 35 ? Menu.YELLOW : Menu.RED);
            m.stat("Gesundheit", r.health + "%" + (r.hungerDays > 0 ? " · HUNGRIG" : ""), r.health >= 60 ? Menu.GREEN : Menu.RED);
            if (r.partner != null) m.stat("Verheiratet mit", data.name(r.partner));
            List<NpcRecord> kids = Families.children(data, r);
            if (!kids.isEmpty()) m.stat("Kinder", String.valueOf(kids.size()));
            if (r.child) m.stat("Schultage", String.valueOf(r.education));

            // Entrepreneur view: which shop, what stock, what was sold yesterday
            Business b = Needs.businessOf(data, r);
            // Entrepreneurs get an extra section on their shop or enterprise.
            if (b != null) {
                m.header("Unternehmen: " + b.display);
                Plot shopPlot = Needs.shopOf(data, r);
                if (shopPlot != null)
                    m.stat(b.isEnterprise() ? "Betrieb" : "Laden",
                            Streets.label(data, shopPlot) + (shopPlot.id == r.plotId ? " (wohnt noch dort)" : ""));
                m.stat("Gewerbeschein", shopPlot != null && BusinessOffice.isLicensed(data, shopPlot) ? "erteilt" : "beantragt/fehlt");
                m.stat("Umsatz gestern", Msg.money(r.lastRevenue));
                if (b.isEnterprise() && shopPlot != null) {
                    m.stat("Stand", Enterprises.describe(data, shopPlot));
                    m.stat("Personal", Enterprises.ownSite(data, r) != null
                            ? "arbeitet selbst mit (" + Enterprises.siteType(b).display + ")"
                            : "Angestellte arbeiten – Inhaber kümmert sich um Ein- und Verkauf");
                } else if (b.isRetail()) {
                    // markup is a multiplier on purchase price: 1.35 shows as "+35 %".
                    m.stat("Aufschlag auf den Einkauf", "+" + Math.round((r.markup - 1) * 100) + " %");
                }
                // Non-enterprise businesses show whether a hired seller works the counter or the
                // owner serves it.
                if (!b.isEnterprise())
                    m.stat("Personal", Commerce.hasWorkingStaff(data, r)
                        ? "Verkäufer angestellt – Chef kauft günstiger im Großmarkt ein"
                        : "steht selbst hinter der Theke");
                if (b.isRetail()) {
                    m.stat("Lager", Needs.stockText(r));
                    m.text("Liefere passende Ware: mit der Ware in der Hand auf " + r.name + " rechtsklicken.");
                }
            }
            return m;
        });
    }

    /** Short job line for letters/profiles. */
    public static String jobText(StadtData data, NpcRecord r) {
        // Same order as the job line in openNpc, returned as a string for letters and profiles.
        Plot sp = r.servicePlot >= 0 ? data.plots.get(r.servicePlot) : null;
        if (sp != null && sp.service != null) return sp.service.staffTitle;
        if (r.workplace != null) return JobMarket.titleOf(data, JobMarket.siteKey(r.workplace)) + " (" + Msg.money(r.wage) + "/Tag)";
        if (Needs.businessOf(data, r) != null) return Needs.businessOf(data, r).display + " (eigenes Geschäft)";
        if (JobMarket.providedFor(data, r)) return "versorgt vom Partner";
        return "arbeitslos (seit " + r.unemployedDays + " Tagen)";
    }

    /** Resident profile for an application or request (quick glance before deciding). */
    private static void applicantProfile(Menu m, StadtData data, @Nullable NpcRecord r, String title, long wage) {
        // The placeholder title "Interessent" marks property requests, which have no job header or
        // wage line.
        boolean generic = "Interessent".equals(title);
        if (!generic) {
            m.header("Beworben als " + title);
            m.stat("Angebotener Lohn", Msg.money(wage) + " / Tag", Menu.YELLOW);
        }
        // An applicant who has left the town gets one red line and no profile.
        if (r == null) { m.text("Diese Person wohnt nicht mehr in der Stadt.", Menu.RED); return; }
        m.header("Profil");
        m.item(Items.PLAYER_HEAD, "Name", r.name);
        m.stat("Herkunft", r.wealth.display);
        m.stat("In der Stadt seit", r.ageDays + " Tagen");
        m.stat("Schulbildung", r.education + " Schultage", r.education >= Families.GOOD_EDUCATION ? Menu.GREEN : Menu.WHITE);
        m.stat("Derzeit", jobText(data, r), r.hasJob() ? Menu.WHITE : Menu.YELLOW);
        Plot home = data.plots.get(r.plotId);
        m.stat("Wohnt in", home == null ? r.status.display : Streets.label(data, home));
        int kids = Families.children(data, r).size();
        m.stat("Familie", (r.partner == null ? "ledig" : "verheiratet mit " + data.name(r.partner))
                + (kids == 0 ? "" : ", " + kids + " Kind(er)"));
        m.stat("Vermögen", Msg.money(r.money));
        m.stat("Gesundheit", r.health + "%" + (r.hungerDays > 0 ? " · hungrig" : ""), r.health >= 60 ? Menu.GREEN : Menu.RED);
        m.stat("Zufriedenheit", r.satisfaction + "%", r.satisfaction >= 60 ? Menu.GREEN : r.satisfaction >= 35 ? Menu.YELLOW : Menu.RED);
        // The note picks the first match: poor health below 50, then good education, then having a
        // job, else urgently looking.
        String note = r.health < 50 ? "Ist oft krank und fällt dann aus."
                : r.education >= Families.GOOD_EDUCATION ? "Gut ausgebildet – passt auch für Schule und Verwaltung."
                : r.hasJob() ? "Hat schon Arbeit und wechselt nur für mehr Geld."
                : "Sucht dringend Arbeit – ohne Job verdient er nichts.";
        m.text(note, Menu.GRAY);
    }

    /**
     * Decision on a job application. Shared by application items (BewerbungItem) and applications
     * in the post office inbox: hiring is refused if the job is no longer open.
     * @return true if the application is settled and can be removed.
     */
    public static boolean decideApplication(ServerPlayer p, StadtData data, UUID applicant, String name,
                                            String key, String title, long wage, boolean accept) {
        // Returns whether the letter or item can be removed. A false result keeps it for another
        // try.
        NpcRecord npc = data.npcs.get(applicant);
        if (!accept) {
            // A rejection resets the NPC's application timer only if their current application is
            // for this job key, so a newer application elsewhere is not disturbed.
            if (npc != null && key.equals(npc.appliedKey)) npc.appliedSince = 0;
            data.setDirty();
            Msg.info(p, "Bewerbung von " + name + " abgelehnt.");
            return true;
        }
        // If the applicant has left or is no longer an adult resident, the application is settled
        // and can be removed.
        if (npc == null || !npc.isAdultResident()) {
            Msg.error(p, name + " wohnt nicht mehr in der Stadt.");
            return true;
        }
        // A player without authority over the job keeps the application; false means it is not
        // removed.
        if (!BewerbungItem.mayDecide(p, data, key)) {
            Msg.error(p, "Über diese Stelle entscheidest du nicht.");
            return false;
        }
        // If hiring fails and the job is closed, the application is kept so the job can be
        // reposted. If the job is still open, the NPC has taken a better job and the application
        // is settled.
        if (!JobMarket.hire(p.server, data, npc, key)) {
            if (!JobMarket.isOpen(data, key)) {
                Msg.error(p, "Die Stelle (" + title + ") ist nicht mehr frei. Schreib sie neu aus oder lehne ab.");
                return false;
            }
            Msg.info(p, name + " hat inzwischen eine besser bezahlte Stelle.");
            return true;
        }
        Msg.ok(p, name + " ist eingestellt als " + title + " (" + Msg.money(wage) + "/Tag).");
        return true;
    }

    /** Profile + decision menu of an application item (right-click on the item). */
    public static void openApplicationItem(ServerPlayer p, InteractionHand hand) {
        // Builds the decision menu for an application item in the given hand. It returns null if
        // the hand no longer holds an application with an applicant UUID.
        MenuManager.open(p, () -> {
            ItemStack stack = p.getItemInHand(hand);
            if (!stack.is(ModItems.BEWERBUNG.get())) return null;
            CompoundTag tag = BewerbungItem.tag(stack);
            if (!tag.hasUUID("applicant")) return null;
            StadtData data = StadtData.get(p.server);
            UUID id = tag.getUUID("applicant");
            String name = tag.getString("name"), key = tag.getString("job"), title = tag.getString("title");
            // All fields come from the item's tag, so the profile shows live NPC data while job
            // and wage are the values stored on the item.
            long wage = tag.getLong("wage");
            Menu m = new Menu("Bewerbung").subtitle("von " + name).icon(ModItems.BEWERBUNG.get());
            applicantProfile(m, data, data.npcs.get(id), title, wage);
            // The item is used up once the decision is settled; otherwise it stays in hand.
            Runnable consume = () -> {
                // The hand is read again when the decision runs. One item is consumed only if it
                // is still an application for the same applicant, so switching items meanwhile
                // consumes nothing.
                ItemStack now = p.getItemInHand(hand);
                CompoundTag t = BewerbungItem.tag(now);
                if (now.is(ModItems.BEWERBUNG.get()) && t.hasUUID("applicant")
                        && id.equals(t.getUUID("applicant"))) now.shrink(1);
                MenuManager.close(p);
            };
            m.buttons(
                    Menu.primary("Einstellen", in -> {
                        if (decideApplication(p, data, id, name, key, title, wage, true)) consume.run();
                    }),
                    Menu.danger("Ablehnen", in -> {
                        if (decideApplication(p, data, id, name, key, title, wage, false)) consume.run();
                    }));
            return m;
        });
    }

    /** Post office inbox: letters, requests and applications with profile, hiring or rejecting. */
    public static void openInbox(ServerPlayer p, BlockPos pos, String townName) {
        // Builds the post office inbox: request rows, application rows with quick hire or reject,
        // personal letters with read or take, and a take-all button.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town town = data.town(townName);
            if (town == null) return null;
            Menu m = new Menu("Posteingang").subtitle("Postamt " + town.name).icon(ModItems.BRIEF.get()).anchor(pos);
            List<Letter> mine = new ArrayList<>();
            // Only this town's mail addressed to the player is listed.
            for (Letter l : town.mail) if (l.to().equals(p.getUUID())) mine.add(l);
            long apps = mine.stream().filter(Letter::isApplication).count();
            m.stat("Bewerbungen / Briefe", apps + " / " + (mine.size() - apps));
            if (mine.isEmpty()) { m.text("Keine Post für dich."); return m; }
            int shown = 0;
            for (Letter l : mine) {
                // Shows at most 30 entries. With 42 letters, 30 rows appear, then "… und 12
                // weitere".
                if (shown++ >= 30) { m.text("… und " + (mine.size() - 30) + " weitere."); break; }
                // Requests get their own row layout; the inbox reopens itself after the detail
                // view through the back runnable.
                if (l.isRequest()) { requestRow(m, p, data, l, () -> openInbox(p, pos, town.name)); continue; }
                if (l.isApplication()) {
                    NpcRecord r = data.npcs.get(l.from());
                    m.header("Bewerbung: " + l.fromName());
                    m.stat("Stelle", l.jobTitle() + " · " + Msg.money(l.wage()) + "/Tag");
                    if (r != null) m.stat("Kurzprofil", r.wealth.display + " · " + r.education + " Schultage · Gesundheit " + r.health + "%");
                    m.buttons(
                            Menu.btn("Profil", in -> openApplicationLetter(p, pos, town.name, l)),
                            Menu.primary("Einstellen", in -> {
                                // The letter is removed only when decideApplication reports it is
                                // settled.
                                if (decideApplication(p, data, l.from(), l.fromName(), l.jobKey(), l.jobTitle(), l.wage(), true))
                                    removeLetter(data, town, l);
                            }),
                            Menu.danger("Ablehnen", in -> {
                                if (decideApplication(p, data, l.from(), l.fromName(), l.jobKey(), l.jobTitle(), l.wage(), false))
                                    removeLetter(data, town, l);
                            }));
                } else {
                    m.header("Brief von " + l.fromName());
                    if (!l.text().isEmpty())
                        m.text("„" + (l.text().length() > 80 ? l.text().substring(0, 80) + "…" : l.text()) + "“", Menu.WHITE);
                    m.buttons(Menu.btn("Lesen", in -> openLetter(p, pos, town.name, l)),
                            Menu.btn("Mitnehmen", in -> takeLetter(p, data, town, l)));
                }
            }
            // Takes up to 9 of the player's own letters as items, applications included.
            m.button("Alles abholen (als Items)", MenuPayload.Style.NORMAL, in -> pickup(p, data, town, true));
            return m;
        });
    }

    /** One request row in the inbox: description, short profile, Ja/Nein. */
    private static void requestRow(Menu m, ServerPlayer p, StadtData data, Letter l, Runnable back) {
        // One request row. "Ja" removes the letter only when accept succeeds; "Nein" always
        // rejects and removes it.
        NpcRecord r = data.npcs.get(l.from());
        m.header("Anfrage: " + l.fromName());
        m.text(DealRequests.describe(data, l), Menu.WHITE);
        if (r != null) m.stat("Kurzprofil", r.wealth.display + " · " + Msg.money(r.money) + " · " + jobText(data, r));
        m.buttons(Menu.btn("Profil", in -> openRequest(p, l, back)),
                Menu.primary("Ja", in -> { if (DealRequests.accept(p, data, l)) removeLetterAnywhere(data, l); }),
                Menu.danger("Nein", in -> { DealRequests.reject(p, data, l); removeLetterAnywhere(data, l); }));
    }

    /** Request detail: plot, market values and profile of the interested resident. */
    public static void openRequest(ServerPlayer p, Letter l, Runnable back) {
        // Builds the detail view of a request, or returns null once the letter is in no town's
        // mail.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            if (!mailContains(data, l)) return null;
            Menu m = new Menu("Anfrage").subtitle("von " + l.fromName()).icon(ModItems.IMMOBILIENSCHILD.get());
            m.text(DealRequests.describe(data, l), Menu.WHITE);
            DealRequests.Deal d = DealRequests.parse(l);
            // If the request cannot be parsed or its plot is gone, the plot rows are left out.
            Plot plot = d == null ? null : data.plots.get(d.plotId());
            if (plot != null) {
                m.stat("Grundstück", Streets.label(data, plot) + " · " + plot.typeName());
                m.stat("Marktwert / Marktmiete", Msg.money(plot.suggestedSale(data.priceIndexOf(plot))) + " / "
                        + Msg.money(plot.suggestedRent(data.priceIndexOf(plot))));
            }
            applicantProfile(m, data, data.npcs.get(l.from()), "Interessent", l.wage());
            m.buttons(
                    Menu.primary("Ja, einverstanden", in -> {
                        // After a decision, back runs, for example to reopen the inbox.
                        if (DealRequests.accept(p, data, l)) { removeLetterAnywhere(data, l); back.run(); }
                    }),
                    Menu.danger("Nein", in -> { DealRequests.reject(p, data, l); removeLetterAnywhere(data, l); back.run(); }));
            m.button("◀ Zurück", MenuPayload.Style.NORMAL, in -> back.run());
            return m;
        });
    }

    /** Request item: profile + Ja/Nein, the item is used up after the decision. */
    public static void openRequestItem(ServerPlayer p, InteractionHand hand) {
        // Builds the request menu from a letter item in hand; returns null if the item carries no
        // request.
        MenuManager.open(p, () -> {
            ItemStack stack = p.getItemInHand(hand);
            Letter l = BriefItem.requestOf(stack);
            if (l == null) return null;
            StadtData data = StadtData.get(p.server);
            Menu m = new Menu("Anfrage per Post").subtitle("von " + l.fromName()).icon(ModItems.BRIEF.get());
            m.text(DealRequests.describe(data, l), Menu.WHITE);
            DealRequests.Deal d = DealRequests.parse(l);
            Plot plot = d == null ? null : data.plots.get(d.plotId());
            if (plot != null) {
                m.stat("Grundstück", Streets.label(data, plot) + " · " + plot.typeName());
                m.stat("Marktwert / Marktmiete", Msg.money(plot.suggestedSale(data.priceIndexOf(plot))) + " / "
                        + Msg.money(plot.suggestedRent(data.priceIndexOf(plot))));
            }
            applicantProfile(m, data, data.npcs.get(l.from()), "Interessent", l.wage());
            Runnable done = () -> {
                ItemStack now = p.getItemInHand(hand);
                // One item is consumed only if the hand still holds a request equal to this
                // letter, then the menu closes.
                if (BriefItem.requestOf(now) != null && l.equals(BriefItem.requestOf(now))) now.shrink(1);
                MenuManager.close(p);
            };
            m.buttons(
                    Menu.primary("Ja, einverstanden", in -> {
                        if (DealRequests.accept(p, data, l)) done.run();
                    }),
                    Menu.danger("Nein", in -> { DealRequests.reject(p, data, l); done.run(); }));
            return m;
        });
    }

    /**
     * Requests can sit in any town's mailbox, so every town is searched.
     */
    private static boolean mailContains(StadtData data, Letter l) {
        for (Town t : data.towns.values()) if (t.mail.contains(l)) return true;
        return false;
    }

    /**
     * Removes the letter from every town, which also covers requests whose town is not known here.
     */
    private static void removeLetterAnywhere(StadtData data, Letter l) {
        for (Town t : data.towns.values()) t.mail.remove(l);
        data.setDirty();
    }

    private static void removeLetter(StadtData data, Town town, Letter l) {
        town.mail.remove(l);
        data.setDirty();
    }

    /** Takes a letter from the post office as item, if there is room in the inventory. */
    private static void takeLetter(ServerPlayer p, StadtData data, Town town, Letter l) {
        // Does nothing for a letter already gone. A full inventory leaves the letter in the post
        // office.
        if (!town.mail.contains(l)) return;
        if (p.getInventory().getFreeSlot() < 0) { Msg.error(p, "Dein Inventar ist voll."); return; }
        give(p, l.isApplication() ? BewerbungItem.create(data, l)
                : BriefItem.create(l, BriefItem.addressOf(data, l.to())));
        removeLetter(data, town, l);
    }

    /**
     * Builds the full profile of an application letter, or returns null once the letter is gone
     * from this town's mail.
     */
    private static void openApplicationLetter(ServerPlayer p, BlockPos pos, String townName, Letter l) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town town = data.town(townName);
            if (town == null || !town.mail.contains(l)) return null;
            Menu m = new Menu("Bewerbung").subtitle("von " + l.fromName()).icon(ModItems.BEWERBUNG.get()).anchor(pos);
            applicantProfile(m, data, data.npcs.get(l.from()), l.jobTitle(), l.wage());
            m.buttons(
                    Menu.primary("Einstellen", in -> {
                        // Only a settled decision removes the letter and returns to the inbox;
                        // otherwise the profile stays open.
                        if (decideApplication(p, data, l.from(), l.fromName(), l.jobKey(), l.jobTitle(), l.wage(), true)) {
                            removeLetter(data, town, l);
                            openInbox(p, pos, townName);
                        }
                    }),
                    Menu.danger("Ablehnen", in -> {
                        if (decideApplication(p, data, l.from(), l.fromName(), l.jobKey(), l.jobTitle(), l.wage(), false)) {
                            removeLetter(data, town, l);
                            openInbox(p, pos, townName);
                        }
                    }));
            m.button("◀ Zurück zum Posteingang", MenuPayload.Style.NORMAL, in -> openInbox(p, pos, townName));
            return m;
        });
    }

    /**
     * Builds the read view of a letter, with take and discard actions that return to the inbox.
     */
    private static void openLetter(ServerPlayer p, BlockPos pos, String townName, Letter l) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town town = data.town(townName);
            if (town == null || !town.mail.contains(l)) return null;
            Menu m = new Menu("Brief").subtitle("von " + l.fromName()).icon(Items.PAPER).anchor(pos);
            m.stat("Von", l.fromName()).stat("An", l.toName());
            if (!l.text().isEmpty()) m.header("Inhalt").text(l.text(), Menu.WHITE);
            else m.text("Ein kurzer Gruß – kein weiterer Text.");
            m.buttons(
                    Menu.btn("Mitnehmen", in -> { takeLetter(p, data, town, l); openInbox(p, pos, townName); }),
                    Menu.danger("Wegwerfen", in -> { removeLetter(data, town, l); openInbox(p, pos, townName); }));
            m.button("◀ Zurück zum Posteingang", MenuPayload.Style.NORMAL, in -> openInbox(p, pos, townName));
            return m;
        });
    }

    // ---------- Straßen ----------

    public static void openStreetPlanner(ServerPlayer p) {
        // Builds the street planner: the draft route, its length and width, and street creation
        // for the mayor, above the town's street list.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town town = data.townAt(p.blockPosition());
            // Falls back to the player's citizen town when they are not standing in a town.
            if (town == null) town = data.townOf(p.getUUID());
            Menu m = new Menu("Straßenplanung").icon(ModItems.STRASSENSTAB.get());
            if (town == null) return m.text("Du bist in keiner Stadt.", Menu.RED);
            // A final copy of the town so the button and input lambdas can capture it.
            Town t = town;
            m.subtitle(t.name);
            // Works on a copy of the node list, so later changes to the selection do not affect
            // this build.
            List<BlockPos> nodes = new ArrayList<>(Selections.streetNodes(p.getUUID()));
            int width = Selections.streetWidth(p.getUUID());
            m.header("Neuer Straßenverlauf");
            double len = 0;
            // Horizontal length of the draft as the sum of segment lengths: (0,0) → (3,4) → (3,10)
            // gives 5 + 6 = 11 blocks.
            for (int i = 1; i < nodes.size(); i++)
                len += Math.hypot(nodes.get(i).getX() - nodes.get(i - 1).getX(), nodes.get(i).getZ() - nodes.get(i - 1).getZ());
            m.stat("Gesetzte Punkte", String.valueOf(nodes.size()), nodes.size() >= 2 ? Menu.GREEN : Menu.YELLOW);
            m.stat("Länge", Math.round(len) + " Blöcke");
            m.stat("Breite", width + " Blöcke", Menu.YELLOW);
            // Widths 3, 5 and 7; the current one is a highlighted no-op.
            m.buttons(width == 3 ? Menu.primary("3 breit", in -> {}) : Menu.btn("3 breit", in -> Selections.setStreetWidth(p.getUUID(), 3)),
                    width == 5 ? Menu.primary("5 breit", in -> {}) : Menu.btn("5 breit", in -> Selections.setStreetWidth(p.getUUID(), 5)),
                    width == 7 ? Menu.primary("7 breit", in -> {}) : Menu.btn("7 breit", in -> Selections.setStreetWidth(p.getUUID(), 7)));
            if (nodes.size() < 2) {
                m.text("Setze mit dem Straßenstab Punkte entlang der geplanten Straße (Rechtsklick auf den Boden): " +
                        "Anfang, Kurven, Ende. Schleichen + Rechtsklick nimmt den letzten Punkt zurück.");
            } else {
                // A non-null result is an error text, shown in red; the rest of the section still
                // appears.
                String err = Streets.checkNodes(data, t, nodes);
                if (err != null) m.text(err, Menu.RED);
                m.text("Gib den Straßennamen unten ein und drück Enter, um die Straße anzulegen. " +
                        "Grundstücke daneben bekommen Hausnummern (links ungerade, rechts gerade).");
                m.button("Entwurf verwerfen", MenuPayload.Style.DANGER, in -> Selections.clearStreet(p.getUUID()));
                // Only the mayor gets the name input that creates the street.
                if (t.isMayor(p.getUUID()))
                    m.input("Straßenname (z. B. Lindenweg) + Enter", "", in -> {
                        // Reads the width and nodes again at submit time. On success the draft is
                        // cleared and the new street opens.
                        Street s = Streets.create(p, data, t, in, Selections.streetWidth(p.getUUID()),
                                new ArrayList<>(Selections.streetNodes(p.getUUID())));
                        if (s != null) { Selections.clearStreet(p.getUUID()); openStreet(p, s.id); }
                    });
            }
            streetList(m, p, data, t);
            return m;
        });
    }

    /**
     * Appends the town's streets with tier, length and number of addressed plots, each with an
     * open button.
     */
    private static void streetList(Menu m, ServerPlayer p, StadtData data, Town t) {
        List<Street> streets = data.streetsOf(t);
        m.header("Straßen von " + t.name + " (" + streets.size() + ")");
        if (streets.isEmpty()) m.text("Noch keine Straßen.");
        for (Street s : streets) {
            int id = s.id;
            // Counts plots on this street that have a house number.
            long addresses = data.plotsOf(t).stream().filter(pl -> pl.streetId == id && !pl.houseNumber.isEmpty()).count();
            // Streets at tier 0 are shown yellow, built-up ones green.
            m.stat(s.name, s.tierName() + " · " + Math.round(s.length()) + " m · " + addresses + " Adressen",
                    s.tier == 0 ? Menu.YELLOW : Menu.GREEN);
            m.button("Öffnen: " + s.name, MenuPayload.Style.NORMAL, in -> openStreet(p, id));
        }
    }

    public static void openStreetList(ServerPlayer p, String townName) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town t = data.town(townName);
            if (t == null) return null;
            Menu m = new Menu("Straßen").subtitle(t.name).icon(ModItems.STRASSENSTAB.get());
            m.text("Neue Straßen planst du mit dem Straßenstab. Gebaut werden sie mit einer Straßenbaustelle.");
            streetList(m, p, data, t);
            return m;
        });
    }

    /**
     * Builds one street's page: details, sorted addresses, and mayor controls for rerouting,
     * deleting and renaming.
     */
    public static void openStreet(ServerPlayer p, int streetId) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Street s = data.streets.get(streetId);
            if (s == null) return null;
            Town t = data.town(s.town);
            boolean mayor = t != null && t.isMayor(p.getUUID());
            Menu m = new Menu(s.name).subtitle("Straße in " + s.town).icon(ModItems.STRASSENSTAB.get());
            m.stat("Ausbau", s.tierName(), s.tier == 0 ? Menu.YELLOW : Menu.GREEN)
                    .stat("Länge / Breite", Math.round(s.length()) + " Blöcke / " + s.width + " breit")
                    .stat("Punkte", String.valueOf(s.nodes.size()))
                    .stat("Baustelle", s.site == null ? "keine – Straßenbaustelle daneben aufstellen" : s.site.toShortString())
                    .stat("Preiseinfluss für Anlieger", String.format(Locale.GERMANY, "×%.2f", Street.TIER_FACTORS[s.tier]));

            m.header("Adressen");
            List<Plot> plots = new ArrayList<>();
            if (t != null) for (Plot pl : data.plotsOf(t)) if (pl.streetId == s.id && !pl.houseNumber.isEmpty()) plots.add(pl);
            // Plots are sorted by houseSort, so 2 < 4 < 4a < 10 instead of text order.
            plots.sort(Comparator.comparingInt(pl -> houseSort(pl.houseNumber)));
            if (plots.isEmpty()) m.text("Noch keine Grundstücke an dieser Straße (bis 8 Blöcke vom Fahrbahnrand).");
            for (Plot pl : plots)
                m.stat(s.name + " " + pl.houseNumber, pl.typeName()
                        + (pl.renter != null ? " · " + data.name(pl.renter) : ""));

            if (mayor) {
                m.header("Verwalten");
                // The draft is read when the menu is built; rerouting needs at least two points.
                List<BlockPos> draft = Selections.streetNodes(p.getUUID());
                m.buttons(draft.size() >= 2
                                ? Menu.btn("Verlauf = Entwurf", in -> {
                                    // The draft is cleared only if the reroute succeeds.
                                    if (Streets.reroute(p, data, s, new ArrayList<>(draft)))
                                        Selections.clearStreet(p.getUUID());
                                })
                                : Menu.disabled("Verlauf = Entwurf"),
                        Menu.danger("Straße löschen", in -> {
                            // Deleting removes the street record; as the message says, blocks
                            // already built stay in place.
                            Streets.delete(data, s);
                            Msg.ok(p, "Straße \"" + s.name + "\" gelöscht. Gebaute Blöcke bleiben liegen.");
                            if (t != null) openStreetList(p, t.name);
                        }));
                m.text("Umbenennen: neuen Namen eingeben + Enter. " +
                        "Verlängern/ändern: mit dem Straßenstab einen neuen Verlauf setzen und \"Verlauf = Entwurf\".");
                m.input("Neuer Name + Enter", "", in -> Streets.rename(p, data, s, in));
            }
            return m;
        });
    }

    /**
     * Sort key for house numbers: digits × 32 plus 1..26 for a trailing lowercase letter. "12"
     * gives 384, "12b" gives 386, "12z" gives 410, "13" gives 416. A number with no digits parses
     * "" and sorts last as Integer.MAX_VALUE.
     */
    private static int houseSort(String number) {
        try {
            return Integer.parseInt(number.replaceAll("[^0-9]", "")) * 32
                    + (number.matches(".*[a-z]") ? number.charAt(number.length() - 1) - 'a' + 1 : 0);
        } catch (NumberFormatException e) { return Integer.MAX_VALUE; }
    }

    // ---------- Straßenbaustelle ----------

    /** Only the mayor of the local town (or admins) may manage construction sites. */
    public static boolean canManageSite(ServerPlayer p, StrassenbaustelleBlockEntity be) {
        // Authority depends on the town at the site's position, not on the linked street.
        StadtData data = StadtData.get(p.server);
        Town t = data.townAt(be.getBlockPos());
        return Protection.isAdmin(p) || (t != null && t.isMayor(p.getUUID()));
    }

    /**
     * Builds the road site view: linking to a nearby street if unlinked, otherwise progress, tier
     * choice, material demand and start or pause for managers.
     */
    public static void openRoadSite(ServerPlayer p, BlockPos pos) {
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            BlockEntity blockEntity = p.level().getBlockEntity(pos);
            if (!(blockEntity instanceof StrassenbaustelleBlockEntity be)) return null;
            boolean manager = canManageSite(p, be);
            Menu m = new Menu("Straßenbaustelle").icon(ModItems.STRASSENBAUSTELLE.get()).anchor(pos);
            Street s = data.streets.get(be.getStreetId());
            // Treated as unlinked when the stored street is gone or that street's site is a
            // different block.
            if (s == null || !pos.equals(s.site)) {
                m.subtitle("nicht verbunden");
                m.text("Diese Baustelle baut noch keine Straße. Verbinde sie mit einer Straße in der Nähe " +
                        "(bis 16 Blöcke).");
                Town t = data.townAt(pos);
                boolean any = false;
                // Only managers get link buttons, one for each town street whose projection from
                // the block centre lies within LINK_RANGE.
                if (t != null && manager) for (Street st : data.streetsOf(t)) {
                    Street.Projection pr = st.project(pos.getX() + 0.5, pos.getZ() + 0.5);
                    if (pr == null || pr.dist() > StrassenbaustelleBlock.LINK_RANGE) continue;
                    any = true;
                    m.button("Verbinden: " + st.name, MenuPayload.Style.PRIMARY, in -> StrassenbaustelleBlock.link(data, be, st));
                }
                if (!any) m.text("Keine Straße in Reichweite. Plane zuerst eine mit dem Straßenstab.", Menu.RED);
                return m;
            }
            m.subtitle(s.name + " · " + Math.round(s.length()) + " Blöcke, " + s.width + " breit");
            // progress returns {done, total} build steps for this street.
            int[] prog = be.progress(s);
            m.stat("Ausbau jetzt", s.tierName(), s.tier == 0 ? Menu.YELLOW : Menu.GREEN);
            m.stat("Ziel", "Stufe " + be.getTargetTier() + ": " + Street.tierName(be.getTargetTier()), Menu.AQUA);
            m.stat("Fortschritt", prog[0] + " / " + prog[1] + " Bauschritte"
                    + (be.getGaps() > 0 ? " · " + be.getGaps() + " ausgelassen" : ""));
            // Status texts starting with "Material" or "wartet" are shown red, running green,
            // anything else white.
            m.stat("Status", be.getStatus(), be.getStatus().startsWith("Material")
                    || be.getStatus().startsWith("wartet") ? Menu.RED : be.isRunning() ? Menu.GREEN : Menu.WHITE);

            if (manager) {
                m.header("Ausbaustufe wählen");
                // One button per tier from 1 to Street.MAX_TIER. Tiers below the current one and
                // all tiers while running are greyed out; the current tier is labelled as a
                // rebuild.
                for (int tier = 1; tier <= Street.MAX_TIER; tier++) {
                    int tt = tier;
                    String label = "Stufe " + tier + ": " + Street.tierName(tier)
                            + (tier == s.tier ? " (nachbauen)" : "");
                    if (tier < s.tier || be.isRunning())
                        m.buttons(Menu.disabled(label));
                    else
                        m.buttons(tier == be.getTargetTier()
                                ? Menu.primary("✔ " + label, in -> {})
                                : Menu.btn(label, in -> be.setTargetTier(tt)));
                }
                // TIER_INFO is indexed by the target tier number.
                m.text(TIER_INFO[be.getTargetTier()]);

                m.header("Material (noch benötigt / eingelegt)");
                // Demand is computed from the plan minus the steps done, for the target tier and
                // street width, then compared with what the site holds.
                Map<RoadMaterials, Integer> need = StreetBuilder.demand(be.plan(s), be.done(),
                        be.getTargetTier(), s.width);
                if (need.isEmpty()) m.text("Kein weiteres Material nötig.", Menu.GREEN);
                for (var e : need.entrySet()) {
                    int have = e.getKey().count(be);
                    m.item(e.getKey().icon(), e.getKey().display, "ca. " + e.getValue() + " / " + have,
                            have >= e.getValue() ? Menu.GREEN : Menu.YELLOW);
                }
                // Tiers 1 and 2 get the wooden bridge note.
                if (be.getTargetTier() <= 2)
                    m.text("Über Wasser und Abgründe werden Holzbrücken gebaut (Bretter einlegen).");
                m.text("Einlegen: Material in die Hand nehmen und auf die Baustelle rechtsklicken – " +
                        "oder \"Material einlegen\" für das Lager. Abgetragene Erde, Steine und alter Belag landen in der Baustelle. " +
                        "Gebaut wird nie auf Grundstücken oder über Gebautem.");
                // "Material einlegen" opens the site's own container screen.
                m.buttons(Menu.btn("Material einlegen", in -> p.openMenu(be)),
                        be.isRunning() ? Menu.danger("Pausieren", in -> be.setRunning(false))
                                : Menu.primary("Bau starten", in -> {
                                    // Starting a finished build, where done reaches the total and
                                    // the total is positive, restarts it first.
                                    if (prog[0] >= prog[1] && prog[1] > 0) be.restart();
                                    be.setRunning(true);
                                }));
            } else {
                m.text("Die Baustelle verwaltet der Bürgermeister.");
            }
            return m;
        });
    }

    /**
     * Index 0 is empty so tier numbers 1..5 index the array directly.
     */
    private static final String[] TIER_INFO = {"",
            "Trampelpfad: Erdpfad aus Erde. Günstig für den Anfang.",
            "Schotterweg: Kies. Etwas wertvoller für die Anlieger.",
            "Pflasterstraße: Bruchstein mit Bordstein aus Steinziegeln, Steigungen mit halben Stufen, Straßenlaternen abwechselnd links und rechts.",
            "Asphaltstraße: Asphalt mit Mittellinie, ab 5 Blöcken Breite Gehwege aus glattem Stein, Prachtlaternen auf beiden Seiten.",
            "Allee: wie Asphaltstraße, dazu Alleebäume auf beiden Seiten (Setzlinge einlegen – die Baumart folgt dem Setzling)."
    };

    // ---------- Stadtplan & Wegweiser ----------

    public static final int GUIDE_CHAPTERS = 10;

    /** City map: addresses of all streets as navigation buttons, plus an address search. */
    public static void openCityMap(ServerPlayer p) {
        // Builds the city map: stop and to-hall navigation, address buttons per street, and an
        // address search.
        MenuManager.open(p, () -> {
            StadtData data = StadtData.get(p.server);
            Town t = data.townAt(p.blockPosition());
            if (t == null) t = data.townOf(p.getUUID());
            Menu m = new Menu("Stadtplan").icon(ModItems.STADTPLAN.get());
            if (t == null) return m.text("Du bist in keiner Stadt.", Menu.RED);
            Town town = t;
            m.subtitle(town.name);
            // A stop button appears only while navigation is active.
            if (Navigation.active(p.getUUID()))
                m.button("Wegweiser beenden", MenuPayload.Style.DANGER, in -> Navigation.stop(p.getUUID()));
            if (town.hallPos != null)
                m.button("Zum Rathaus", MenuPayload.Style.PRIMARY, in -> Navigation.start(p, town.hallPos, "Rathaus " + town.name));
            List<Street> streets = data.streetsOf(town);
            if (streets.isEmpty()) m.text("Die Stadt hat noch keine Straßen – also auch keine Adressen.");
            int shown = 0;
            for (Street s : streets) {
                m.header(s.name + " · " + s.tierName());
                List<Plot> plots = new ArrayList<>();
                for (Plot pl : data.plotsOf(town))
                    if (pl.streetId == s.id && !pl.houseNumber.isEmpty()) plots.add(pl);
                plots.sort(Comparator.comparingInt(pl -> houseSort(pl.houseNumber)));
                if (plots.isEmpty()) m.text("keine Adressen");
                List<Menu.Btn> row = new ArrayList<>();
                for (Plot pl : plots) {
                    // shown is shared across all streets, so at most 60 address buttons appear in
                    // total. Later streets still get their header but no buttons.
                    if (shown++ >= 60) break;
                    String label = s.name + " " + pl.houseNumber;
                    // Each button starts navigation to the plot's homePos with the full address as
                    // the label.
                    row.add(Menu.btn("Nr. " + pl.houseNumber + " " + shortType(pl),
                            in -> Navigation.start(p, pl.homePos, label)));
                    if (row.size() == 3) { m.buttons(row.toArray(new Menu.Btn[0])); row.clear(); }
                }
                if (!row.isEmpty()) m.buttons(row.toArray(new Menu.Btn[0]));
            }
            m.input("Adresse suchen (z. B. Lindenweg 4) + Enter", "", in -> {
                // A found address starts navigation and closes the menu; otherwise an error names
                // the input.
                Plot found = Streets.findAddress(data, town, in);
                if (found == null) Msg.error(p, "Adresse \"" + in + "\" nicht gefunden.");
                else {
                    Navigation.start(p, found.homePos, Streets.address(data, found));
                    MenuManager.close(p);
                }
            });
            return m;
        });
    }

    /**
     * Short label for map buttons: dedication first, then public service, then plot type.
     */
    private static String shortType(Plot pl) {
        if (pl.widmung != null) return pl.widmung.display;
        if (pl.service != null) return pl.service.display;
        return pl.type.display;
    }

    // ---------- Handbuch ----------

    public static ItemStack guideBook() {
        // Returns one handbook item.
        return new ItemStack(ModItems.HANDBUCH.get());
    }

    /** A manual chapter; parts alternate between header and text (paragraphs separated by line breaks). */
    private record Chapter(String title, Item icon, String... parts) {}

    /**
     * Creates the ten handbook chapters fresh on each call. Each chapter's parts alternate header
     * and text, and a text may hold several paragraphs split by newlines.
     */
    private static Chapter[] guide() {
        return new Chapter[]{
                new Chapter("Willkommen", ModItems.HANDBUCH.get(),
                        "Dorrovio",
                        "Baue deine eigene Stadt: gründe sie, plane Grundstücke und Straßen, lass Einwohner einziehen, schaffe Arbeit und führe Geschäfte. Alles wird über Menüs gesteuert – fast jeder Block öffnet mit Rechtsklick ein Menü.",
                        "Die ersten Schritte",
                        "1. Vermessungsstab craften und eine Fläche markieren.\n2. Mit der Stadturkunde die Stadt gründen.\n3. Mit der Amtsurkunde ein Rathaus-Grundstück anlegen, einrichten (Tür, Licht, Fenster) und den Rathaus-Block hineinstellen.\n4. Wohnungen anlegen, Zuzugsscheine am Rathaus benutzen – die ersten Einwohner kommen.\n5. Arbeitsplätze schaffen und Stellen ausschreiben.",
                        "Kapitel",
                        "Wähle oben ein Kapitel. Das Handbuch kannst du jederzeit mit /dorrovio handbuch neu bekommen."),
                new Chapter("Stadt gründen", ModItems.VERMESSUNGSSTAB.get(),
                        "Vermessungsstab",
                        "Kompass + 2 Stöcke. Rechtsklick auf einen Block = Ecke 1, Schleichen + Rechtsklick = Ecke 2. Solange du einen Stab hältst, siehst du Stadtgrenzen (blau), Grundstücke (grün), Viertel (türkis) und Straßen (weiß).",
                        "Grundstücke mit Ecken",
                        "Für L-, U- oder T-förmige Grundstücke: erstes Rechteck markieren, dann mit dem Vermessungsstab in die Luft klicken (\"Rechteck anfügen\"). Das nächste Rechteck markieren – es muss an die Form angrenzen – und wieder in die Luft klicken. Zum Schluss die Grundstücks- oder Amtsurkunde benutzen. Schleichen + Klick in die Luft verwirft die Form.",
                        "Stadturkunde",
                        "Benenne die Stadturkunde am Amboss (das wird der Stadtname) und benutze sie mit markierter Fläche (16 bis 192 Blöcke breit). Du wirst Bürgermeister. Erweitern: angrenzende Fläche markieren und /stadt erweitern.",
                        "Viertel",
                        "Mit dem Viertelstab legst du Viertel an. Jedes Viertel hat ein eigenes Preisniveau, das sich mit seinen Bewohnern entwickelt."),
                new Chapter("Grundstücke", ModItems.GRUNDSTUECKSURKUNDE.get(),
                        "Grundstücksurkunde",
                        "Fläche markieren, Typ wählen (Schleichen + Rechtsklick in die Luft): Wohnung, Haus, Mehrfamilienhaus, Laden, Lager, Hotel. Mindestgrößen: Wohnung 12 m², Haus 30 m², Mehrfamilienhaus 48 m², Laden 16 m², Lager 20 m².",
                        "Mehrfamilienhaus",
                        "Erst das ganze Grundstück anlegen, dann mit dem Einheitsstab jede Wohnung einzeln: Boden (Rechtsklick) und Decke (Schleichen + Rechtsklick) markieren.",
                        "Preise und Ausstattung",
                        "Preise hängen von Größe, Ausstattung, Viertel und Straße ab. Wichtig: Tür, Bett, Licht, Fenster, Küche, Stauraum, Bad, Deko. Prüfe alles mit dem Gutachterstab. Das Immobilienschild zeigt Angebot, Preis, m² und Sterne.",
                        "Eigentum",
                        "Spieler können mehrere Immobilien besitzen und vermieten (/immobilien). Privates Eigentum kostet Grundsteuer."),
                new Chapter("Öffentliche Gebäude", ModItems.AMTSURKUNDE.get(),
                        "Amtsurkunde",
                        "Für öffentliche Gebäude gibt es die Amtsurkunde (Grundstücksurkunde + Goldbarren). Zweck wählen mit Schleichen + Rechtsklick: Rathaus, Postamt, Polizeiwache, Rettungswache, Schule, Gewerbeamt oder Stadtpark. Das Grundstück gehört immer der Stadt und wird nie vermietet oder verkauft.",
                        "Mindestanforderungen",
                        "Rathaus: 64 m², Tür, Licht, Fenster. Postamt: 36 m², Tür, Licht. Polizei und Rettung: 48 m². Schule: 80 m² mit Fenstern. Gewerbeamt: 36 m². Nach dem Einrichten mit dem Gutachterstab prüfen.",
                        "Personal",
                        "Polizei, Rettung, Schule und Gewerbeamt brauchen Schreibtische als Arbeitsplätze. Der Lohn kommt aus der Stadtkasse.",
                        "Stadtpark",
                        "Ein Stadtpark (mind. 64 m²) macht Wohnungen im Umkreis von 40 Blöcken wertvoller und die Bewohner zufriedener."),
                new Chapter("Straßen & Adressen", ModItems.STRASSENSTAB.get(),
                        "Straße planen",
                        "Mit dem Straßenstab Punkte entlang der Straße setzen (Rechtsklick auf den Boden), dann Rechtsklick in die Luft: Namen eingeben, Breite wählen (3, 5 oder 7), anlegen.",
                        "Straße bauen",
                        "Stell eine Straßenbaustelle neben die Straße. Leg Material ein (mit dem Material in der Hand auf die Baustelle rechtsklicken), wähl die Ausbaustufe und drück \"Bau starten\" – die Straße baut sich Block für Block selbst. Gebaut wird nie auf Grundstücken oder über Gebautem; Abgetragenes landet in der Baustelle.",
                        "Ausbaustufen",
                        "1 Trampelpfad (Erde)\n2 Schotterweg (Kies)\n3 Pflasterstraße (Bruchstein, Steinziegel, Straßenlaternen)\n4 Asphaltstraße (Asphalt, glatter Stein für Gehwege, Prachtlaternen)\n5 Allee (dazu Setzlinge für Alleebäume)\nJede Stufe macht die Grundstücke an der Straße wertvoller.",
                        "Adressen",
                        "Grundstücke bis 8 Blöcke neben der Straße bekommen eine Hausnummer: links ungerade, rechts gerade. Ecklagen sind etwas mehr wert. Hat die Stadt Straßen, sind Grundstücke ohne Adresse weniger wert. Hausnummernschild an die Wand, Straßenschild an die Ecke, Stadtplan für den Wegweiser.",
                        "Namen",
                        "Grenzt eine Straße an, ist die Adresse automatisch der Name des Grundstücks (z. B. \"Lindenweg 4\", Wohnungen \"Lindenweg 4, Whg. 2\"). Eigene Namen vergibst du im Immobilien-Menü unter \"Umbenennen\" – sie bleiben, bis sich die Adresse ändert. Leer lassen = Adresse."),
                new Chapter("Einwohner", ModItems.ZUZUGSSCHEIN.get(),
                        "Zuzug",
                        "Ein Zuzugsschein holt einen Einwohner ans Rathaus. Er zieht nur ein, wenn er sich ein Angebot leisten kann. Zuzugsscheine gibt es als Belohnung für Stadtaufgaben, über Werbung oder zum Craften.",
                        "Alltag",
                        "Einwohner wohnen in ihren Wohnungen, gehen zur Arbeit, in der Freizeit spazieren und einkaufen, und öffnen Türen. Ihr Ziel: mehr Geld und eine bessere Wohnung.",
                        "Bedürfnisse",
                        "Essen, Kleidung, Arbeit, Sicherheit (Polizei), Gesundheit (Rettung). Sie heiraten, bekommen Kinder (genug Betten!) und Kinder gehen zur Schule.",
                        "Infos",
                        "Rechtsklick auf einen Einwohner zeigt Zuhause, Vermögen, Arbeit, Zufriedenheit und Gesundheit."),
                new Chapter("Arbeit", ModItems.STELLENANZEIGE.get(),
                        "Arbeitsplätze",
                        "Ohne Job kein Geld. Arbeitsplätze: Räucherofen (Koch), Komposter (Bauer), Fass (Sammler), Ladentheke (Verkäufer), Postamt (Postbote), Schreibtisch (Büro, Dienststellen). Sie müssen auf einem Grundstück stehen. Pro Mitarbeiter braucht ein Gebäude 10 m².",
                        "Einstellen – so geht's",
                        "1. Stelle ausschreiben: Stellenanzeige in die Hand, Schleichen + Rechtsklick auf den Arbeitsplatz (oder im Arbeitsplatz-Menü).\n2. Alle 2 Minuten bewerben sich Arbeitslose per Post.\n3. Im Postamt den \"Posteingang\" öffnen: Jede Bewerbung zeigt ein Profil (Herkunft, Bildung, Gesundheit, Familie, jetzige Arbeit).\n4. \"Einstellen\" oder \"Ablehnen\" klicken. Abgeholte Bewerbungen öffnen mit Rechtsklick dasselbe Menü.",
                        "Stellen-Check",
                        "Kommt keine Bewerbung? Das Arbeitsplatz-Menü zeigt mit ✔ und ✘, was fehlt: Stadtkasse oder Konto für den Lohn, Platz, Postamt, Arbeitslose. Beim Postamt: Schleichen + Rechtsklick öffnet die Postbote-Stelle.",
                        "Unternehmen",
                        "In einem eigenen oder gemieteten Laden gründest du mit /unternehmen ein Geschäft. Das Gewerbeamt muss es genehmigen – den Stand siehst du am Gewerbeamt-Block. Ware gibt es im Zentralmarkt (Großhandel, nur mit Gewerbeschein): /unternehmen → Zentralmarkt.",
                        "Läden und Theken",
                        "Läden und Lager sind keine Wohnungen – Händler wohnen woanders und arbeiten tagsüber im Laden. Verkauft wird nur, wenn jemand hinter der Ladentheke steht: der Händler, ein angestellter Verkäufer oder du selbst. Einwohner gehen wirklich zur Theke und kaufen dort ein. Mit dem Öffnungsschild (Rechtsklick) öffnest und schließt du den Laden.",
                        "Lieferketten",
                        "Ein Lager kannst du im Immobilien-Menü als \"Lieferant für Händler\" freigeben. NPC-Händler kaufen dann zuerst dort ein (Kisten und Fässer im Lager), du bekommst den Marktwert aufs Konto. Der Zentralmarkt außerhalb ist 25 % teurer. So lohnt sich zum Beispiel: Bauer erntet Weizen, Koch backt Brot in die Kiste im Lager, die Bäckerei kauft es.",
                        "Höfe",
                        "Lager-Grundstück mit Feldern und einem Komposter (Bauer) bzw. mit Tieren und einem Heuballen (Viehzüchter): Ist es zu vermieten oder zu verkaufen, übernimmt ein Einwohner es als Bauernhof oder Viehhof. Der Bauer läuft über die Felder, erntet, sät neu und bringt die Ernte in die Kisten. Der Viehzüchter sammelt Eier und Wolle, schert Schafe, füttert und vermehrt die Tiere und schlachtet, wenn es zu viele werden. Der Hof verkauft an Küchen und Händler. Ist der Hof nicht geladen, wird im Hintergrund weiter geerntet.",
                        "Großhandel",
                        "Lager mit Kisten und einem Lesepult (Lagerist): Muss die Stadt viel im Zentralmarkt kaufen, eröffnet ein Einwohner einen Großhandel. Er kauft in großen Mengen ohne Transportaufschlag und Überschüsse der Höfe, der Lagerist räumt die Anlieferung in die Kisten – erst dann können Händler kaufen, für 15 % über dem Erzeugerpreis (Zentralmarkt: 25 %).",
                        "Küche und Backstube",
                        "Ein Koch (Räucherofen) nimmt Zutaten aus ALLEN Kisten und Fässern seines Grundstücks und legt das Ergebnis dort ab: 3 Weizen = Brot, Fleisch/Fisch/Kartoffeln braten, Kürbiskuchen, Kekse, Pilz- und Rote-Bete-Suppe. Mit \"Zutaten automatisch einkaufen\" (Immobilien-Menü) kauft der Arbeitgeber fehlende Zutaten – zuerst bei Lieferanten der Stadt, sonst im Zentralmarkt, höchstens 60 Taler am Tag. Preise in Zehntel-Talern: Weizen 0,3, Brot 1,2 – jede Stufe verdient.",
                        "NPC-Händler",
                        "Einwohner mit Geld eröffnen selbst Geschäfte – in der Branche, die in der Stadt am meisten fehlt (Marktlage im Rathaus unter Statistik). Sie kaufen im Zentralmarkt ein, füllen ihre Theken und verkaufen mit Aufschlag. Läuft es gut, stellen sie einen Verkäufer ein und kaufen dann selbst günstiger ein."),
                new Chapter("Geld & Post", ModItems.SCHEIN_100.get(),
                        "Bargeld und Konto",
                        "Bankautomat: Bargeld einzahlen und abheben. Wechselautomat für Münzen und Scheine. Brieftasche, Geldkoffer und Safe zum Aufbewahren.",
                        "Stadtkasse",
                        "Im Rathaus-Menü kannst du Geld von deinem Konto in die Stadtkasse einzahlen. Davon zahlt die Stadt Löhne für Postboten, Polizei, Lehrer und städtische Arbeitsplätze.",
                        "Hauptwohnsitz",
                        "Leg im Immobilien-Menü deiner Wohnung \"Als Hauptwohnsitz festlegen\" fest und häng dort einen Briefkasten auf. Deine private Post – auch Miet- und Kaufanfragen von Einwohnern – bringt der Postbote dorthin. Anfrage-Brief in die Hand, Rechtsklick: Ja oder Nein.",
                        "Post",
                        "Briefkästen an Wohnungen hängen und zuweisen. Briefpapier gibt es am Postamt, verschickt wird im Postbriefkasten. Briefe tragen die echte Adresse – Postboten bekommen Porto, wenn sie Briefe in den richtigen Briefkasten stecken."),
                new Chapter("Bürgermeister", ModItems.AMTSSTAB.get(),
                        "Verwaltung",
                        "Im Rathaus-Menü unter \"Verwaltung\": Umsatzsteuer, Einkommensteuer, Grundsteuer, dein Gehalt (Anteil der Steuern), Lohn im öffentlichen Dienst und Baulohn.",
                        "Werkzeuge",
                        "Amtsstab: Polizei, Rettung, Schule, Gewerbeamt festlegen oder Branchen für Läden. Amtsurkunde: öffentliche Grundstücke. Straßenstab: Straßen.",
                        "Wahlen",
                        "Bürger können Wahlen starten und abstimmen (/wahl). Wer gewinnt, wird Bürgermeister.",
                        "Gewerbeamt",
                        "Stell den Gewerbeamt-Block auf. Rechtsklick: Anträge mit Prüfbogen (Größe, Ausstattung, Tür, Licht, Ladentheke), Laden neu begutachten, genehmigen oder ablehnen. Bürger sehen dort ihre Gewerbe, stellen Anträge und lesen das Gewerberegister. Sachbearbeiter (Schreibtische auf dem Gewerbeamt-Grundstück) erledigen Anträge später automatisch."),
                new Chapter("Befehle & Rezepte", Items.CRAFTING_TABLE,
                        "Befehle",
                        "/stadt – Rathaus-Menü\n/immobilien – deine Immobilien\n/unternehmen – deine Firmen\n/gewerbeamt – Anträge\n/geld, /bank\n/wahl\n/dorrovio handbuch",
                        "Neue Rezepte",
                        "Straßenstab: Stöcke + Eisenbarren + Kies\nStraßenbaustelle: Fass + Bretter + orange und weiße Wolle\nAsphalt: Kies + Kohle + Sand (4 Stück)\nPrachtlaterne: 2 Laternen + Eisenbarren + Eisenblock\nHausnummernschild: blauer Farbstoff + weißer Farbstoff + Eisenbarren\nStraßenschild: Schild + Eisenbarren + weißer Farbstoff\nGewerbeamt: 3 hellgrüne Wolle + Lesepult + 5 Bretter\nStadtplan: Karte + Papier\nAmtsurkunde: Grundstücksurkunde + Goldbarren\nHandbuch: Buch + Papier",
                        "Tipp",
                        "Alle Rezepte siehst du im Rezeptbuch, sobald du die Zutaten hast.")
        };
    }

    /**
     * Builds the handbook menu for a chapter, with a chapter grid, the chapter's sections and
     * back/next buttons.
     */
    public static void openGuide(ServerPlayer p, int chapter) {
        MenuManager.open(p, () -> {
            Chapter[] all = guide();
            // Out-of-range chapters are clamped: 15 becomes the last index 9, and −2 becomes 0.
            int c = Math.max(0, Math.min(all.length - 1, chapter));
            Menu m = new Menu("Dorrovio-Handbuch")
                    .subtitle("Kapitel " + (c + 1) + " von " + all.length + ": " + all[c].title())
                    .icon(all[c].icon()).large();
            List<Menu.Btn> row = new ArrayList<>();
            // Chapter buttons in rows of three; ten chapters give rows of 3, 3, 3 and 1. The
            // current chapter is a no-op highlight.
            for (int i = 0; i < all.length; i++) {
                int ci = i;
                row.add(i == c ? Menu.primary(all[i].title(), in -> {})
                        : Menu.btn(all[i].title(), in -> openGuide(p, ci)));
                if (row.size() == 3) { m.buttons(row.toArray(new Menu.Btn[0])); row.clear(); }
            }
            if (!row.isEmpty()) m.buttons(row.toArray(new Menu.Btn[0]));
            String[] parts = all[c].parts();
            // Reads parts in header/text pairs; an odd final part without text is skipped.
            for (int i = 0; i + 1 < parts.length; i += 2) {
                m.header(parts[i]);
                for (String para : parts[i + 1].split("\n")) m.text(para, Menu.WHITE);
            }
            // The back button is greyed out on the first chapter, and the next button on the last.
            m.buttons(c > 0 ? Menu.btn("◀ Zurück", in -> openGuide(p, c - 1)) : Menu.disabled("◀ Zurück"),
                    c < all.length - 1 ? Menu.primary("Weiter ▶", in -> openGuide(p, c + 1)) : Menu.disabled("Weiter ▶"));
            return m;
        });
    }
}
