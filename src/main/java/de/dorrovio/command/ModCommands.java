/*
 * Builds the player chat commands of the town simulation on Brigadier and carries them out against
 * the shared StadtData. Most executors pass through run, which resolves the calling player and the
 * StadtData of that player's server and hands both to a lambda. The helpers ownTown, mayor,
 * withPlot, officeTown and lookedAtSite perform the recurring checks, send a German error and skip
 * the action when a check fails. Handlers change Town, Plot, JobSite, NPC and election objects in
 * place and call setDirty on StadtData, either directly or through mayor. pay and setMoney read
 * their arguments themselves; pay can return 0, while run always returns 1.
 */
package de.dorrovio.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.dorrovio.block.BankautomatBlock;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.block.RathausBlock;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.District;
import de.dorrovio.data.Job;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.item.AmtsstabItem;
import de.dorrovio.item.EinheitsstabItem;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.Elections;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.Milestones;
import de.dorrovio.logic.PlotService;
import de.dorrovio.logic.TownFinance;
import de.dorrovio.logic.TownService;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModItems;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the mod's chat commands. Admin-only subcommands require permission level 2. */
public final class ModCommands {

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private ModCommands() {}

    /**
     * Called with the command registration event and builds every root literal with its children
     * on the event's dispatcher. A root's own executes runs only when no further word follows it,
     * so "/geld" shows the balance while "/geld zahlen ..." reaches pay. Integer and long bounds
     * such as longArg(1) or integer(0, Town.MAX_TAX) are enforced by Brigadier while parsing, so
     * the lambdas below use taxes, prices and amounts without range checks of their own.
     */
    public static void register(RegisterCommandsEvent event) {
        // Each d.register call adds one independent root command. The handlers share no state of
        // their own; each execution fetches StadtData again.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // A bare "/dorrovio" prints the short guide; "handbuch" hands out the guide book
        // instead.
        d.register(literal("dorrovio")
                .executes(c -> ModCommands.run(c, ModCommands::help))
                .then(literal("handbuch").executes(c -> ModCommands.run(c, (p, data) -> {
                    // Inventory.add returns false when the stack could not be stored completely.
                    // In that case the book is dropped by the player instead of being lost.
                    ItemStack book = Menus.guideBook();
                    if (!p.getInventory().add(book)) p.drop(book, false);
                }))));

        // Money
        d.register(literal("geld")
                .executes(c -> run(c, (p, data) -> Msg.info(p, "Kontostand: " + Msg.money(data.balance(p.getUUID())))))
                .then(literal("zahlen")
                        .then(argument("spieler", EntityArgument.player())
                                .then(argument("betrag", LongArgumentType.longArg(1))
                                        .executes(ModCommands::pay))))
                .then(literal("top").executes(c -> run(c, ModCommands::top)))
                .then(literal("setzen").requires(s -> s.hasPermission(2))
                        .then(argument("spieler", EntityArgument.player())
                                .then(argument("betrag", LongArgumentType.longArg(0)).executes(ModCommands::setMoney)))));

        // The withdrawal amount is at least 1 because of longArg(1). The proximity test runs
        // before any money moves, and the transfer itself is done by BankautomatBlock.withdraw.
        d.register(literal("bank").then(literal("abheben")
                .then(argument("betrag", LongArgumentType.longArg(1)).executes(c -> run(c, (p, data) -> {
                    // nearAtm scans a fixed box around the player. Without a machine in that box,
                    // only the error is shown and no balance changes.
                    if (!nearAtm(p)) Msg.error(p, "Du musst an einem Bankautomaten stehen.");
                    else BankautomatBlock.withdraw(p, data, LongArgumentType.getLong(c, "betrag"));
                })))));

        // Jobs
        d.register(literal("job")
                .executes(c -> run(c, ModCommands::jobInfo))
                .then(literal("liste").executes(c -> run(c, ModCommands::jobList)))
                .then(literal("verlassen").executes(c -> run(c, (p, data) -> {
                    // Removing the map entry is all that quitting does. jobXp is keyed by the
                    // player and is not touched here, so the stored experience stays and is shown
                    // again after joining any job.
                    data.jobs.remove(p.getUUID());
                    data.setDirty();
                    Msg.ok(p, "Du hast deinen Beruf aufgegeben.");
                })))
                .then(literal("beitreten")
                        .then(argument("beruf", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions are the enum constant names in lower case.
                                    // Locale.ROOT keeps that case mapping independent of the
                                    // server's default locale.
                                    for (Job j : Job.values()) b.suggest(j.name().toLowerCase(Locale.ROOT));
                                    return b.buildFuture();
                                })
                                .executes(c -> run(c, (p, data) -> {
                                    // Job.parse yields null for an unknown word, and that case is
                                    // reported without storing anything. A valid job replaces any
                                    // earlier one, because jobs is keyed by the player's UUID.
                                    Job job = Job.parse(StringArgumentType.getString(c, "beruf"));
                                    if (job == null) { Msg.error(p, "Unbekannter Beruf. /job liste"); return; }
                                    data.jobs.put(p.getUUID(), job);
                                    data.setDirty();
                                    Msg.ok(p, "Du bist jetzt " + job.display + ": " + job.description + ".");
                                })))));

        // Towns (citizens)
        d.register(literal("stadt")
                .executes(c -> run(c, (p, data) -> {
                    // The lookup prefers the town that contains the player's block position and
                    // falls back to the town the player is a citizen of, so visitors see the town
                    // they stand in. viertel liste, plotList and townStats use the same two-step
                    // lookup.
                    Town t = data.townAt(p.blockPosition());
                    if (t == null) t = data.townOf(p.getUUID());
                    if (t == null) { Msg.error(p, "Du bist in keiner Stadt. /stadt liste"); return; }
                    // The lambda passed to MenuManager.open needs an effectively final variable. t
                    // is reassigned above, so it is copied into shown first.
                    Town shown = t;
                    MenuManager.open(p, () -> Menus.rathaus(p, data, shown, Menus.RathausTab.OVERVIEW));
                }))
                .then(literal("info").then(argument("name", StringArgumentType.greedyString())
                        .executes(c -> run(c, (p, data) ->
                                townInfo(p, data, StringArgumentType.getString(c, "name"))))))
                .then(literal("liste").executes(c -> run(c, ModCommands::townList)))
                .then(literal("aufgaben").executes(c -> run(c, (p, data) -> {
                    // ownTown has already sent the not-a-citizen error when it returns null, so a
                    // null result ends the command silently.
                    Town t = ownTown(p, data); if (t != null) Milestones.show(p, data, t);
                })))
                .then(literal("beitreten").then(argument("name", StringArgumentType.greedyString())
                        .executes(c -> run(c, (p, data) -> joinTown(p, data, StringArgumentType.getString(c, "name"))))))
                .then(literal("verlassen").executes(c -> run(c, ModCommands::leaveTown)))
                .then(literal("steuer").then(argument("prozent", IntegerArgumentType.integer(0, Town.MAX_TAX))
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // prozent is already limited to 0..Town.MAX_TAX by the argument type.
                            // mayor() calls setDirty after this lambda returns, so the change
                            // needs no separate save call.
                            t.taxPercent = IntegerArgumentType.getInteger(c, "prozent");
                            Msg.toTown(p.server, t, "Die Umsatzsteuer beträgt jetzt " + t.taxPercent + "%.",
                                    ChatFormatting.YELLOW);
                        })))))
                .then(literal("einkommensteuer").then(argument("prozent", IntegerArgumentType.integer(0, Town.MAX_TAX))
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // Income tax is stored in its own field, apart from the sales tax set
                            // by steuer. Both use the same 0..MAX_TAX bound and the same town-wide
                            // announcement.
                            t.incomeTaxPercent = IntegerArgumentType.getInteger(c, "prozent");
                            Msg.toTown(p.server, t, "Die Einkommensteuer beträgt jetzt "
                                    + t.incomeTaxPercent + "%.", ChatFormatting.YELLOW);
                        })))))
                .then(literal("baulohn").then(argument("betrag", IntegerArgumentType.integer(0, Town.MAX_BUILD_WAGE))
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // buildWage is an int bounded by Town.MAX_BUILD_WAGE. The announcement
                            // states it as an amount per block.
                            t.buildWage = IntegerArgumentType.getInteger(c, "betrag");
                            Msg.toTown(p.server, t, "Der Baulohn beträgt jetzt "
                                    + Msg.money(t.buildWage) + " pro Block.", ChatFormatting.YELLOW);
                        })))))
                .then(literal("kasse")
                        .executes(c -> run(c, (p, data) -> {
                            // Viewing the treasury needs only citizenship, not the mayor role.
                            // ownTown has already reported a missing town.
                            Town t = ownTown(p, data);
                            if (t != null) Msg.info(p, "Stadtkasse von " + t.name + ": "
                                    + Msg.money(t.treasury));
                        }))
                        .then(literal("einzahlen").then(argument("betrag", LongArgumentType.longArg(1))
                                .executes(c -> run(c, (p, data) -> {
                                    // The amount is read before the citizenship check, but nothing
                                    // is changed until both the town check and the withdrawal have
                                    // passed.
                                    Town t = ownTown(p, data);
                                    long amount = LongArgumentType.getLong(c, "betrag");
                                    if (t == null) return;
                                    // The treasury is only raised after withdraw reports success,
                                    // so a failed payment leaves both the player account and the
                                    // town unchanged. Example: a donation of 200 takes 200 from
                                    // the player's account and raises the treasury by 200. The
                                    // whole town gets the announcement.
                                    if (!data.withdraw(p.getUUID(), amount)) {
                                        Msg.error(p, "Nicht genug Geld."); return;
                                    }
                                    t.treasury += amount;
                                    data.setDirty();
                                    Msg.toTown(p.server, t, p.getGameProfile().getName() + " hat "
                                            + Msg.money(amount) + " in die Stadtkasse gespendet.",
                                            ChatFormatting.GREEN);
                                }))))
                        .then(literal("abheben").then(argument("betrag", LongArgumentType.longArg(1))
                                .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                                    // Only the mayor may take money out. The comparison keeps the
                                    // treasury from going negative. Example: with 150 in the
                                    // treasury, a request for 200 is refused and 150 is shown; a
                                    // request for 100 leaves 50 and credits the mayor's account
                                    // with 100.
                                    long amount = LongArgumentType.getLong(c, "betrag");
                                    if (t.treasury < amount) {
                                        Msg.error(p, "In der Stadtkasse sind nur "
                                                + Msg.money(t.treasury) + "."); return;
                                    }
                                    t.treasury -= amount;
                                    data.deposit(p.getUUID(), amount);
                                    Msg.toTown(p.server, t, "Bürgermeister "
                                            + p.getGameProfile().getName() + " hat "
                                            + Msg.money(amount) + " aus der Stadtkasse entnommen.",
                                            ChatFormatting.YELLOW);
                                }))))))
                .then(literal("statistik").executes(c -> run(c, ModCommands::townStats)))
                .then(literal("gehalt").then(argument("prozent", IntegerArgumentType.integer(0, TownFinance.MAX_SALARY_PERCENT))
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // The salary is a percentage of tax income, bounded by
                            // TownFinance.MAX_SALARY_PERCENT. Only the percentage is stored here.
                            t.mayorSalaryPercent = IntegerArgumentType.getInteger(c, "prozent");
                            Msg.toTown(p.server, t, "Das Bürgermeistergehalt beträgt jetzt "
                                            + t.mayorSalaryPercent + "% der Steuereinnahmen.",
                                    ChatFormatting.YELLOW);
                        })))))
                .then(literal("grundsteuer").then(argument("promille", IntegerArgumentType.integer(0, TownFinance.MAX_PROPERTY_TAX_PERMILLE))
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // The property tax is given in per mille of market value per day. For
                            // example, a setting of 5 on a market value of 10,000 corresponds to
                            // 50 per day. The announcement says that it applies to private
                            // property.
                            t.propertyTaxPermille = IntegerArgumentType.getInteger(c, "promille");
                            Msg.toTown(p.server, t, "Die Grundsteuer beträgt jetzt "
                                            + t.propertyTaxPermille + " Promille des Marktwerts pro Tag "
                                            + "(für privates Eigentum).", ChatFormatting.YELLOW);
                        })))))
                .then(literal("dienstlohn").then(argument("betrag", IntegerArgumentType.integer(1, 200))
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // The daily wage for police, medics and teachers is limited to 1..200
                            // by the literal bounds in the argument type rather than by a named
                            // constant.
                            t.serviceWage = IntegerArgumentType.getInteger(c, "betrag");
                            Msg.toTown(p.server, t, "Polizisten, Sanitäter und Lehrer verdienen jetzt "
                                            + Msg.money(t.serviceWage) + " pro Tag.", ChatFormatting.YELLOW);
                        })))))
                .then(literal("werbung").executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                    // The campaign is paid from the town treasury, not from the mayor's own
                    // account. With a treasury of 1,000 and ADVERTISING_COST of 400, 600 remain
                    // and the mayor receives one Zuzugsschein item.
                    if (t.treasury < ModCommands.ADVERTISING_COST) {
                        Msg.error(p, "Eine Werbekampagne kostet "
                                + Msg.money(ModCommands.ADVERTISING_COST)
                                + " aus der Stadtkasse (vorhanden: " + Msg.money(t.treasury) + ").");
                        return;
                    }
                    t.treasury -= ModCommands.ADVERTISING_COST;
                    // The token goes into the inventory or, when it does not fit, is dropped like
                    // the guide book.
                    ItemStack token = new ItemStack(ModItems.ZUZUGSSCHEIN.get());
                    if (!p.getInventory().add(token)) p.drop(token, false);
                    Msg.ok(p, "Werbekampagne gestartet: Du erhältst einen Zuzugsschein ("
                            + Msg.money(ModCommands.ADVERTISING_COST) + " aus der Stadtkasse).");
                }))))
                .then(literal("rauswerfen").then(argument("spieler", StringArgumentType.word())
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // The target is given as a plain word and resolved through
                            // playerByName rather than an entity argument. A single check rejects
                            // unknown names, non-citizens and the mayor themself, all with the
                            // same message.
                            UUID target = data.playerByName(StringArgumentType.getString(c, "spieler"));
                            if (target == null || !t.isCitizen(target) || target.equals(p.getUUID())) {
                                Msg.error(p, "Dieser Spieler ist kein (anderer) Bürger "
                                        + "deiner Stadt."); return;
                            }
                            // Only the citizen set and the running election are changed. Plots
                            // that the expelled player owns or rents stay as they are.
                            t.citizens.remove(target);
                            // An expelled citizen also loses their candidacy and their own vote
                            // in a running election.
                            if (t.election != null) t.election.withdraw(target);
                            // Only a UUID is at hand for the target, so name() supplies the
                            // display name and toPlayer delivers the notice by UUID.
                            Msg.ok(p, data.name(target) + " ist kein Bürger von " + t.name + " mehr.");
                            Msg.toPlayer(p.server, target, "Du wurdest aus " + t.name + " ausgebürgert.",
                                    ChatFormatting.RED);
                        })))))
                .then(literal("aufloesen").then(literal("bestaetigen")
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // Dissolving needs the extra literal bestaetigen, so a bare "/stadt
                            // aufloesen" matches no executor. The broadcast goes to every player
                            // on the server, not only to the town. t.name is still readable after
                            // removal because the Town object is still held here.
                            data.removeTown(t);
                            p.server.getPlayerList().broadcastSystemMessage(
                                    Msg.line("Die Stadt " + t.name + " wurde aufgelöst.",
                                            ChatFormatting.YELLOW), false);
                        }))))));

        // Elections
        d.register(literal("wahl")
                .executes(c -> run(c, ModCommands::electionStatus))
                .then(literal("status").executes(c -> run(c, ModCommands::electionStatus)))
                .then(literal("starten").executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                    // A town can have only one election at a time: a non-null election blocks a
                    // new start. The current game time is passed to Elections.start as the
                    // starting point.
                    if (t.election != null) { Msg.error(p, "Es läuft bereits eine Wahl."); return; }
                    Elections.start(p.server, data, t, p.serverLevel().getGameTime());
                }))))
                .then(literal("kandidieren").executes(c -> run(c, (p, data) -> {
                    // Standing as a candidate requires citizenship and a running election. A false
                    // result from candidates.add is treated as an existing candidacy, and only a
                    // new one is saved and announced to the town.
                    Town t = ownTown(p, data); if (t == null) return;
                    if (t.election == null) { Msg.error(p, "Zurzeit läuft keine Wahl."); return; }
                    if (t.election.candidates.add(p.getUUID())) {
                        data.setDirty();
                        Msg.toTown(p.server, t, p.getGameProfile().getName()
                                + " kandidiert als Bürgermeister!", ChatFormatting.AQUA);
                    } else Msg.info(p, "Du kandidierst bereits.");
                })))
                .then(literal("stimme").then(argument("kandidat", StringArgumentType.word())
                        .executes(c -> run(c, (p, data) -> {
                            // The vote is stored under the voter's UUID, so voting again replaces
                            // the earlier choice instead of adding a second vote. Only names that
                            // resolve to a registered candidate are accepted, and a candidate may
                            // vote for themself.
                            Town t = ownTown(p, data); if (t == null) return;
                            if (t.election == null) { Msg.error(p, "Zurzeit läuft keine Wahl."); return; }
                            UUID cand = data.playerByName(StringArgumentType.getString(c, "kandidat"));
                            if (cand == null || !t.election.candidates.contains(cand)) {
                                Msg.error(p, "Kein Kandidat mit diesem Namen. /wahl status");
                                return;
                            }
                            t.election.votes.put(p.getUUID(), cand);
                            data.setDirty();
                            Msg.ok(p, "Deine Stimme für " + data.name(cand) + " wurde gezählt.");
                        })))));

        // Plots
        d.register(literal("immobilie")
                .executes(c -> run(c, ModCommands::plotHere))
                .then(literal("info").executes(c -> run(c, ModCommands::plotHere)))
                .then(literal("liste").executes(c -> run(c, ModCommands::plotList)))
                .then(literal("mieten").executes(c -> run(c, (p, data) -> withPlot(p, data,
                        plot -> {
                            // mieten and kaufen both end in PlotService.take. They differ only in
                            // the offer that must be set: MIETE for renting and VERKAUF for
                            // buying.
                            if (plot.offer != Plot.Offer.MIETE) Msg.error(p, "Dieses Grundstück ist nicht zu vermieten.");
                            else PlotService.take(p, data, plot);
                        }))))
                .then(literal("kaufen").executes(c -> run(c, (p, data) -> withPlot(p, data,
                        plot -> {
                            if (plot.offer != Plot.Offer.VERKAUF) Msg.error(p, "Dieses Grundstück steht nicht zum Verkauf.");
                            else PlotService.take(p, data, plot);
                        }))))
                .then(literal("kuendigen").executes(c -> run(c, (p, data) -> withPlot(p, data,
                        plot -> PlotService.cancel(p, data, plot)))))
                .then(literal("anbieten").executes(c -> run(c, (p, data) -> withPlot(p, data,
                        plot -> PlotService.cycleOffer(p, data, plot)))))
                .then(literal("preis").then(argument("betrag", LongArgumentType.longArg(1, 1_000_000))
                        .executes(c -> run(c, (p, data) -> withPlot(p, data,
                                plot -> PlotService.setPrice(p, data, plot,
                                        LongArgumentType.getLong(c, "betrag")))))))
                .then(literal("loeschen").executes(c -> run(c, (p, data) -> withPlot(p, data, plot -> {
                    // Deletion rights depend on the kind of plot. For a unit inside a building,
                    // Protection.canManagePlot decides. For a top-level plot, the caller must be
                    // mayor and the plot must have no owner, so the town cannot delete a sold
                    // plot. A plot whose town no longer resolves cannot be deleted at all.
                    Town t = data.town(plot.town);
                    boolean allowed = t != null && (plot.isUnit()
                            ? de.dorrovio.logic.Protection.canManagePlot(p, t, plot)
                            : t.isMayor(p.getUUID()) && plot.owner == null);
                    if (!allowed) {
                        Msg.error(p, plot.isUnit() ? "Nur der Besitzer des Gebäudes kann Einheiten"
                                + " löschen."
                                : "Nur der Bürgermeister kann Stadtgrundstücke löschen"
                                + " (keine verkauften).");
                        return;
                    }
                    // A unit has no units of its own, so only a top-level plot collects them. A
                    // renter on the plot or on any unit, or an NPC owner of a unit, blocks the
                    // deletion. For example, a building with three units, one of them rented, is
                    // refused as a whole.
                    List<Plot> units = plot.isUnit() ? List.of() : data.unitsOf(plot);
                    if (plot.renter != null || units.stream()
                            .anyMatch(u -> u.renter != null || u.ownerIsNpc)) {
                        Msg.error(p, "Hier wohnt oder arbeitet noch jemand. Warte, bis alle ausgezogen sind.");
                        return;
                    }
                    // The units are removed first and then the plot itself, all by id from
                    // data.plots, so deleting a building also deletes its units. The message
                    // reports how many units went with it.
                    for (Plot u : units) data.plots.remove(u.id);
                    data.plots.remove(plot.id);
                    data.setDirty();
                    Msg.ok(p, "\"" + plot.name + "\" wurde gelöscht"
                            + (units.isEmpty() ? "." : " (mit " + units.size() + " Einheiten)."));
                }))))
                .then(literal("branche").then(argument("branche", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // keine is offered in addition to the business names and stands for
                            // clearing the branch.
                            b.suggest("keine");
                            for (Business bu : Business.values())
                                b.suggest(bu.name().toLowerCase(Locale.ROOT));
                            return b.buildFuture();
                        })
                        .executes(c -> run(c, (p, data) -> withPlot(p, data, plot -> {
                            Town t = data.town(plot.town);
                            if (t == null || !t.isMayor(p.getUUID())) {
                                Msg.error(p, "Nur der Bürgermeister legt Branchen fest.");
                                return;
                            }
                            String arg = StringArgumentType.getString(c, "branche");
                            // keine maps to null. Any other word that Business.parse cannot
                            // resolve is an error, and the error lists the allowed names joined by
                            // commas.
                            Business b = arg.equalsIgnoreCase("keine") ? null : Business.parse(arg);
                            if (b == null && !arg.equalsIgnoreCase("keine")) {
                                Msg.error(p, "Unbekannte Branche. Möglich: keine, "
                                        + Arrays.stream(Business.values())
                                            .map(x -> x.name().toLowerCase(Locale.ROOT))
                                            .reduce((x, y) -> x + ", " + y).orElse(""));
                                return;
                            }
                            // Without a branch, shop and warehouse plots qualify;
                            // a branch needs the plot type it belongs to.
                            if (b == null ? plot.type != Plot.Type.LADEN
                                    && plot.type != Plot.Type.LAGER : plot.type != b.plotType()) {
                                Msg.error(p, b != null && b.isEnterprise()
                                        ? b.display + " gibt es nur auf Lager-Grundstücken."
                                        : "Branchen gibt es nur für Läden (Grundstücks-/"
                                            + "Einheitstyp \"Laden\").");
                                return;
                            }
                            // Setting a branch always resets licenseHolder, so the plot needs a
                            // new approval even when the same branch is set again.
                            plot.business = b;
                            plot.licenseHolder = null; // a new branch needs a new approval
                            data.setDirty();
                            Msg.ok(p, "\"" + plot.name + "\": Branche "
                                    + (b == null ? "frei" : b.display) + ".");
                        })))))
                .then(literal("nurnpc").then(argument("an", BoolArgumentType.bool())
                        .executes(c -> run(c, (p, data) -> withPlot(p, data, plot -> {
                            // Reserving a plot for NPC businesses is limited to the mayor of the
                            // plot's own town. unternehmen gruenden sets npcOnly back to false
                            // when a player registers a business there.
                            Town t = data.town(plot.town);
                            if (t == null || !t.isMayor(p.getUUID())) {
                                Msg.error(p, "Nur der Bürgermeister kann Grundstücke für "
                                        + "NPC-Unternehmen reservieren.");
                                return;
                            }
                            plot.npcOnly = BoolArgumentType.getBool(c, "an");
                            data.setDirty();
                            Msg.ok(p, "\"" + plot.name + "\" ist "
                                    + (plot.npcOnly
                                        ? "jetzt nur für NPCs." : "wieder für alle."));
                        }))))));

        // Business office and own properties
        d.register(literal("gewerbeamt")
                .executes(c -> run(c, (p, data) -> {
                    // officeTown has already sent the reason when it returns null. The office menu
                    // is opened with the town's name and no specific application.
                    Town t = officeTown(p, data);
                    if (t != null) de.dorrovio.menu.Menus.openOffice(p, null, t.name);
                }))
                .then(literal("genehmigen").then(argument("nr", IntegerArgumentType.integer(1))
                        .executes(c -> run(c, (p, data) -> officeDecision(p, data,
                                IntegerArgumentType.getInteger(c, "nr"), true)))))
                .then(literal("ablehnen").then(argument("nr", IntegerArgumentType.integer(1))
                        .executes(c -> run(c, (p, data) -> officeDecision(p, data,
                                IntegerArgumentType.getInteger(c, "nr"), false))))));

        // Units inside buildings from the Einheitsstab selection
        d.register(literal("einheit")
                .then(literal("anlegen")
                        .executes(c -> run(c, (p, data) -> EinheitsstabItem.createFromSelection(p,
                                p.getMainHandItem().getItem() instanceof EinheitsstabItem
                                        ? EinheitsstabItem.getType(p.getMainHandItem())
                                        : Plot.Type.WOHNUNG)))
                        .then(argument("typ", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Without a type, anlegen uses the type stored on an
                                    // Einheitsstab held in the main hand, or WOHNUNG otherwise.
                                    // MEHRFAMILIENHAUS is left out of the suggestions and is
                                    // rejected below, so a unit can have any other plot type.
                                    for (Plot.Type t : Plot.Type.values())
                                        if (t != Plot.Type.MEHRFAMILIENHAUS)
                                            b.suggest(t.name().toLowerCase(Locale.ROOT));
                                    return b.buildFuture();
                                })
                                .executes(c -> run(c, (p, data) -> {
                                    // Plot.Type.parse returns null for an unknown word. Both that
                                    // case and the excluded building type lead to the same error
                                    // listing the allowed types.
                                    Plot.Type t = Plot.Type.parse(
                                            StringArgumentType.getString(c, "typ"));
                                    if (t == null || t == Plot.Type.MEHRFAMILIENHAUS) {
                                        Msg.error(p, "Typ: wohnung, haus, laden, lager oder hotel.");
                                        return;
                                    }
                                    EinheitsstabItem.createFromSelection(p, t);
                                }))))
                .then(literal("verwerfen").executes(c -> run(c, (p, data) -> {
                    // Only the selection of kind UNIT is cleared. viertel erstellen, by contrast,
                    // calls the one-argument clear.
                    Selections.clear(p.getUUID(), Selections.Kind.UNIT);
                    Msg.info(p, "Einheiten-Auswahl gelöscht.");
                }))));
        d.register(literal("immobilien").executes(c -> run(c, (p, data) -> Menus.openMyProperties(p))));
        // The appraisal covers the plot the player stands on, and HomeQuality.report produces the
        // output.
        d.register(literal("gutachten").executes(c -> run(c, (p, data) -> withPlot(p, data,
                plot -> HomeQuality.report(p, data, plot)))));

        // Public services on free town buildings (mayor only)
        d.register(literal("dienst")
                .then(argument("art", StringArgumentType.word()).suggests((c, b) -> {
                    // keiner clears the service. Any other word is resolved by
                    // PublicService.parse.
                    b.suggest("keiner");
                    for (PublicService s : PublicService.values())
                        b.suggest(s.name().toLowerCase(Locale.ROOT));
                    return b.buildFuture();
                }).executes(c -> run(c, (p, data) -> withPlot(p, data, plot -> {
                    // Three conditions must hold before assigning a service: the caller is mayor
                    // of the plot's town, the plot is neither owned nor rented, and the service
                    // name is known. AmtsstabItem.setService performs the assignment, including
                    // the null case for keiner.
                    Town t = data.town(plot.town);
                    if (t == null || !t.isMayor(p.getUUID())) {
                        Msg.error(p, "Nur der Bürgermeister legt öffentliche Einrichtungen fest.");
                        return;
                    }
                    if (plot.owner != null || plot.renter != null) {
                        Msg.error(p, "Nur freie, städtische Gebäude können öffentliche"
                                + " Einrichtungen werden.");
                        return;
                    }
                    String arg = StringArgumentType.getString(c, "art");
                    PublicService s = arg.equalsIgnoreCase("keiner") ? null : PublicService.parse(arg);
                    if (s == null && !arg.equalsIgnoreCase("keiner")) {
                        Msg.error(p, "Möglich: polizei, rettung, schule, keiner");
                        return;
                    }
                    AmtsstabItem.setService(p, data, plot, s);
                })))));

        d.register(literal("unternehmen")
                .executes(c -> run(c, (p, data) -> Menus.openCompanies(p)))
                .then(literal("gruenden").then(argument("branche", StringArgumentType.word())
                        .suggests((c, b) -> {
                            for (Business bu : Business.values())
                                b.suggest(bu.name().toLowerCase(Locale.ROOT));
                            return b.buildFuture();
                        })
                        .executes(c -> run(c, (p, data) -> withPlot(p, data, plot -> {
                            // && binds tighter than ||. The player counts as operator either as
                            // the non-NPC renter, or, when there is no renter, as the non-NPC
                            // owner. An owner whose shop is rented out therefore cannot found a
                            // business in it.
                            boolean mine = p.getUUID().equals(plot.renter) && !plot.renterIsNpc
                                    || plot.renter == null
                                        && p.getUUID().equals(plot.owner) && !plot.ownerIsNpc;
                            if (!mine || plot.type != Plot.Type.LADEN) {
                                Msg.error(p, "Du musst in einem Laden stehen, den du besitzt"
                                        + " oder gemietet hast.");
                                return;
                            }
                            // This command accepts only LADEN plots, and enterprise branches exist
                            // only on warehouse plots, so enterprise branches are refused here
                            // with a pointer to Lager.
                            Business b = Business.parse(StringArgumentType.getString(c, "branche"));
                            if (b == null) {
                                Msg.error(p, "Unbekannte Branche.");
                                return;
                            }
                            if (b.isEnterprise()) {
                                Msg.error(p, b.display + " gibt es nur auf Lager-Grundstücken.");
                                return;
                            }
                            // Founding overwrites any branch the mayor set, clears an NPC-only
                            // reservation and any previous license, and then files an application.
                            // Selling waits for the business office's approval. The application is
                            // filed only when the plot's town still resolves; otherwise just the
                            // branch and owner are stored.
                            plot.business = b;
                            plot.businessOwner = p.getUUID();
                            plot.npcOnly = false;
                            plot.licenseHolder = null;
                            data.setDirty();
                            // File the license application with the town's business office
                            Town bt = data.town(plot.town);
                            if (bt != null) BusinessOffice.apply(p.server, data, bt, plot,
                                    p.getUUID(), false, p.getGameProfile().getName(),
                                    p.serverLevel().getGameTime());
                            Msg.ok(p, "Unternehmen angemeldet: " + b.display + " in \""
                                    + plot.name + "\". Es darf verkaufen, sobald das"
                                    + " Gewerbeamt zustimmt.");
                            // Service branches earn b.servicePrice per visit. The quality
                            // threshold of 40 appears only in this message text.
                            if (b.isService()) Msg.info(p, "Dienstleistung: Einwohner kommen"
                                    + " und zahlen " + Msg.money(b.servicePrice)
                                    + " pro Besuch, wenn der Laden ordentlich ausgestattet ist"
                                    + " (Qualität ab 40, /gutachten).");
                            else Msg.info(p, "Stell Ladentheken mit "
                                    + b.category.display + " auf: Einwohner kaufen bei dir"
                                    + " bevorzugt.");
                        })))))
                .then(literal("aufloesen").executes(c -> run(c, (p, data) -> withPlot(p, data, plot -> {
                    // Only the recorded businessOwner can dissolve the business. Both the branch
                    // and the owner are cleared; licenseHolder is left as it is, whereas founding
                    // clears it.
                    if (!p.getUUID().equals(plot.businessOwner)) {
                        Msg.error(p, "Hier hast du kein Unternehmen.");
                        return;
                    }
                    plot.business = null;
                    plot.businessOwner = null;
                    data.setDirty();
                    Msg.ok(p, "Unternehmen aufgelöst.");
                })))));

        // Districts
        d.register(literal("viertel")
                .executes(c -> run(c, ModCommands::districtInfo))
                .then(literal("info").executes(c -> run(c, ModCommands::districtInfo)))
                .then(literal("liste").executes(c -> run(c, (p, data) -> {
                    // The town comes from the player's position first and then from their
                    // citizenship, as in /stadt.
                    Town t = data.townAt(p.blockPosition());
                    if (t == null) t = data.townOf(p.getUUID());
                    if (t == null) { Msg.error(p, "Du bist in keiner Stadt."); return; }
                    Msg.header(p, "Viertel von " + t.name);
                    if (t.districts.isEmpty()) Msg.plain(p, "Noch keine. Markiere mit dem"
                            + " Vermessungsstab und nutze /viertel erstellen <name>.");
                    // priceIndex is formatted with two decimals in the German locale, so 1.25
                    // prints as 1,25. The area's own text form is appended in brackets.
                    for (District dist : t.districts)
                        Msg.plain(p, dist.name + ": " + dist.label() + ", Preisindex "
                                + String.format(Locale.GERMANY, "%.2f", dist.priceIndex)
                                + " (" + dist.area + ")");
                })))
                .then(literal("erstellen").then(argument("name", StringArgumentType.greedyString())
                        .executes(c -> run(c, (p, data) -> {
                            // A district needs an area marked with the survey tool first. The
                            // selection is cleared only when createDistrict returns a district, so
                            // after a failed attempt the marked area stays available for another
                            // try.
                            Area sel = Selections.area(p.getUUID());
                            if (sel == null) { Msg.error(p, "Markiere zuerst die Fläche mit dem"
                                    + " Vermessungsstab."); return; }
                            if (TownService.createDistrict(p, data,
                                    StringArgumentType.getString(c, "name"), sel) != null)
                                Selections.clear(p.getUUID());
                        }))))
                .then(literal("loeschen").then(argument("name", StringArgumentType.greedyString())
                        .executes(c -> run(c, (p, data) -> mayor(p, data, t -> {
                            // The district is found by name through t.district. mayor() saves the
                            // data after the removal.
                            District dist = t.district(StringArgumentType.getString(c, "name"));
                            if (dist == null) Msg.error(p, "Kein Viertel mit diesem Namen.");
                            else { t.districts.remove(dist); Msg.ok(p, "Viertel " + dist.name
                                    + " gelöscht."); }
                        }))))));

        // Shopkeeping
        d.register(literal("laden")
                .then(literal("preis").then(argument("betrag", LongArgumentType.longArg(1, 1_000_000))
                        .executes(c -> run(c, (p, data) -> {
                            // The price applies to the counter block the player looks at within 6
                            // blocks, not to the plot they stand on. The instanceof pattern also
                            // rejects a missed look and any other block entity with the same hint.
                            BlockPos pos = lookedAt(p);
                            if (pos != null && p.level().getBlockEntity(pos)
                                    instanceof LadenthekeBlockEntity shop) {
                                // canManage decides whether the player may change this counter. A
                                // foreign counter is refused without any change.
                                if (!shop.canManage(p, data)) {
                                    Msg.error(p, "Das ist nicht deine Ladentheke.");
                                    return;
                                }
                                // The price is bounded to 1..1,000,000 by the argument. The
                                // confirmation reads back getPrice, so it shows the value the
                                // block entity actually holds.
                                shop.setPrice(LongArgumentType.getLong(c, "betrag"));
                                Msg.ok(p, "Preis gesetzt: " + Msg.money(shop.getPrice())
                                        + " pro Stück.");
                            } else Msg.error(p, "Schau auf deine Ladentheke.");
                        })))));

        // Workplaces the NPCs fill themselves
        d.register(literal("arbeitsplatz")
                .executes(c -> run(c, ModCommands::jobSiteInfo))
                .then(literal("lohn").then(argument("betrag", LongArgumentType.longArg(1, 1_000))
                        .executes(c -> run(c, (p, data) -> {
                            // lookedAtSite has already sent the hint when no workplace is
                            // targeted. The same check-then-manage sequence repeats in every
                            // arbeitsplatz subcommand.
                            JobSite site = lookedAtSite(p, data);
                            if (site == null) return;
                            if (!de.dorrovio.logic.Protection.canManageSite(p, data, site)) {
                                Msg.error(p, "Das ist nicht dein Arbeitsplatz.");
                                return;
                            }
                            // The wage is bounded to 1..1,000 per day. It is also copied into the
                            // current worker's NPC record so that the site and the worker hold the
                            // same wage; a worker without a record is skipped.
                            site.wage = LongArgumentType.getLong(c, "betrag");
                            if (site.worker != null) {
                                de.dorrovio.data.NpcRecord w = data.npcs.get(site.worker);
                                if (w != null) w.wage = site.wage;
                            }
                            data.setDirty();
                            Msg.ok(p, "Lohn für " + site.type.display + " auf "
                                    + Msg.money(site.wage) + "/Tag gesetzt. Höherer Lohn lockt"
                                    + " Arbeiter schneller an.");
                        }))))
                .then(literal("ausschreiben").executes(c -> run(c, (p, data) -> {
                    JobSite site = lookedAtSite(p, data);
                    if (site == null) return;
                    if (!de.dorrovio.logic.Protection.canManageSite(p, data, site)) {
                        Msg.error(p, "Das ist nicht dein Arbeitsplatz.");
                        return;
                    }
                    // ausschreiben and schliessen only switch the open flag. A worker who is
                    // already employed stays in place either way.
                    site.open = true;
                    data.setDirty();
                    Msg.ok(p, "Stelle als " + site.type.display + " ausgeschrieben ("
                            + Msg.money(site.wage) + "/Tag). Bewerbungen kommen per Post.");
                })))
                .then(literal("schliessen").executes(c -> run(c, (p, data) -> {
                    JobSite site = lookedAtSite(p, data);
                    if (site == null) return;
                    if (!de.dorrovio.logic.Protection.canManageSite(p, data, site)) {
                        Msg.error(p, "Das ist nicht dein Arbeitsplatz.");
                        return;
                    }
                    site.open = false;
                    data.setDirty();
                    Msg.ok(p, "Stellenausschreibung zurückgezogen.");
                })))
                .then(literal("entlassen").executes(c -> run(c, (p, data) -> {
                    // Firing requires management rights and an assigned worker. NpcService.quitJob
                    // updates the NPC side, and the site's worker reference is cleared even when
                    // no NPC record exists any more.
                    JobSite site = lookedAtSite(p, data);
                    if (site == null) return;
                    if (!de.dorrovio.logic.Protection.canManageSite(p, data, site)
                            || site.worker == null) {
                        Msg.error(p, "Hier arbeitet niemand für dich.");
                        return;
                    }
                    de.dorrovio.data.NpcRecord w = data.npcs.get(site.worker);
                    if (w != null) de.dorrovio.logic.NpcService.quitJob(data, w);
                    site.worker = null;
                    data.setDirty();
                    Msg.ok(p, "Arbeiter entlassen.");
                }))));

    }

    /**
     * Lets the command lambdas throw Brigadier's CommandSyntaxException, which Consumer or
     * Runnable would not allow.
     */
    private interface Action { void run(ServerPlayer p, StadtData data) throws CommandSyntaxException; }

    /**
     * getPlayerOrException throws when the source is not a player, such as the server console, so
     * every command wrapped in run is player-only. StadtData is fetched per call from the player's
     * server. The result is 1 even when the action only reported an error.
     */
    private static int run(CommandContext<CommandSourceStack> c, Action action)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        action.run(p, StadtData.get(p.server));
        return 1;
    }

    /**
     * Sends the standard not-a-citizen error as a side effect, so callers only return on null and
     * add no message of their own.
     */
    private static @Nullable Town ownTown(ServerPlayer p, StadtData data) {
        Town t = data.townOf(p.getUUID());
        if (t == null) Msg.error(p, "Du bist kein Bürger einer Stadt.");
        return t;
    }

    /**
     * Runs the action only for the mayor of the player's own town, not of the town they stand in.
     * It marks the data dirty after every action it runs, including actions that returned early
     * with an error.
     */
    private static void mayor(ServerPlayer p, StadtData data, Consumer<Town> action) {
        Town t = ownTown(p, data);
        if (t == null) return;
        if (!t.isMayor(p.getUUID())) {
            Msg.error(p, "Nur der Bürgermeister von " + t.name + " darf das.");
            return;
        }
        action.accept(t);
        data.setDirty();
    }

    /**
     * The plot is taken at the player's block position. When there is none, the error is sent and
     * the action is skipped.
     */
    private static void withPlot(ServerPlayer p, StadtData data, Consumer<Plot> action) {
        Plot plot = data.plotAt(p.blockPosition());
        if (plot == null) Msg.error(p, "Du stehst auf keinem Grundstück.");
        else action.accept(plot);
    }

    /** The block a player looks at within reach, if any. */
    private static @Nullable BlockPos lookedAt(ServerPlayer p) {
        // pick casts a ray 6 blocks from the player's eyes with partial tick 0 and without fluids.
        // A miss yields a result of type MISS, which the type check turns into null.
        HitResult hit = p.pick(6.0, 0, false);
        return hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK
                ? bhr.getBlockPos() : null;
    }

    /** The workplace the player looks at, with a hint if there is none. */
    private static @Nullable JobSite lookedAtSite(ServerPlayer p, StadtData data) {
        // A position without an entry in data.jobSites counts as no workplace and gets the same
        // hint.
        BlockPos pos = lookedAt(p);
        JobSite site = pos == null ? null : data.jobSites.get(pos);
        if (site == null) Msg.error(p, "Schau auf einen Arbeitsplatz (Räucherofen, Komposter,"
                + " Fass, Ladentheke oder Postamt in einer Stadt).");
        return site;
    }

    private static boolean nearAtm(ServerPlayer p) {
        // betweenClosed includes both corners, so the box spans 11 × 7 × 11 = 847 positions: 5
        // blocks horizontally and 3 vertically in each direction. The loop returns at the first
        // BankautomatBlock it finds.
        BlockPos c = p.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-5, -3, -5), c.offset(5, 3, 5)))
            if (p.level().getBlockState(pos).getBlock() instanceof BankautomatBlock) return true;
        return false;
    }

    /**
     * Static guide text for the bare "/dorrovio" command.
     */
    private static void help(ServerPlayer p, StadtData data) {
        // The guide is fixed text and does not read data.
        Msg.header(p, "Dorrovio – Kurzanleitung");
        Msg.plain(p, "1. Vermessungsstab: Ecke 1 (Rechtsklick) und Ecke 2 (Schleichen +"
                + " Rechtsklick) markieren.");
        Msg.plain(p, "2. Stadturkunde (am Amboss benennen) benutzen: Stadt gründen."
                + " Als Bürgermeister: Stadt erweitern.");
        Msg.plain(p, "3. Rathaus in die Stadt stellen. Grundstücke markieren und mit der"
                + " Grundstücksurkunde anlegen.");
        Msg.plain(p, "4. Zuzugsscheine (Stadtaufgaben, Crafting, /stadt werbung) holen neue"
                + " Einwohner ans Rathaus.");
        Msg.plain(p, "5. Arbeitsplätze: Räucherofen, Komposter, Fass, Ladentheke, Postamt."
                + " Einwohner bewerben sich selbst.");
        Msg.plain(p, "6. Einheitsstab: Räume (Boden + Decke) in Gebäuden markieren,"
                + " Rechtsklick in die Luft legt eine Wohnung/einen Laden an.");
        Msg.plain(p, "7. Viertel: Fläche markieren, /viertel erstellen <name>."
                + " Branchen: /immobilie branche <name>, /immobilie nurnpc true");
        Msg.plain(p, "8. Amtsstab (Bürgermeister): Polizei/Rettung/Schule festlegen."
                + " Gutachterstab: Ausstattung und Marktwert prüfen.");
        Msg.plain(p, "9. Einwohner brauchen Tür, Bett, Essen, Kleidung ... Beliefere"
                + " NPC-Händler per Rechtsklick mit Ware!");
        Msg.plain(p, "Befehle: /geld, /bank, /job, /stadt (statistik, dienstlohn),"
                + " /viertel, /wahl, /immobilie, /immobilien, /gutachten, /dienst,"
                + " /unternehmen, /laden, /arbeitsplatz");
    }

    /**
     * Price of one advertising campaign in /stadt werbung, taken from the town treasury. It is
     * public static final, so it can also be read outside this class.
     */
    public static final long ADVERTISING_COST = 400;

    /**
     * Runs without run so that it can return 0 on failure. target == p compares the two player
     * entities by reference, and the amount is at least 1 from the argument bounds. The target
     * only receives money after withdraw succeeded. Example: with a balance of 100, sending 150
     * fails, and the error shows the unchanged balance of 100. On success, both players are told
     * the amount.
     */
    private static int pay(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "spieler");
        long amount = LongArgumentType.getLong(c, "betrag");
        StadtData data = StadtData.get(p.server);
        if (target == p) {
            Msg.error(p, "Du kannst dir nicht selbst Geld überweisen.");
            return 0;
        }
        if (!data.withdraw(p.getUUID(), amount)) {
            Msg.error(p, "Nicht genug Geld. Kontostand: " + Msg.money(data.balance(p.getUUID())));
            return 0;
        }
        data.deposit(target.getUUID(), amount);
        Msg.ok(p, Msg.money(amount) + " an " + target.getGameProfile().getName() + " überwiesen.");
        Msg.ok(target, p.getGameProfile().getName() + " hat dir "
                + Msg.money(amount) + " überwiesen.");
        return 1;
    }

    /**
     * An admin command, since the setzen node requires permission level 2. It does not go through
     * run, so it also works from a non-player source such as the console. It sets the balance
     * outright rather than adding to it. The true flag of sendSuccess also passes the feedback on
     * to other operators and the log.
     */
    private static int setMoney(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(c, "spieler");
        long amount = LongArgumentType.getLong(c, "betrag");
        StadtData data = StadtData.get(target.server);
        data.setBalance(target.getUUID(), amount);
        c.getSource().sendSuccess(() -> Msg.line("Kontostand von "
                + target.getGameProfile().getName() + " = " + Msg.money(amount),
                ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Sorts all stored balances in descending order and shows the first ten. With fewer entries,
     * all of them are shown.
     */
    private static void top(ServerPlayer p, StadtData data) {
        Msg.header(p, "Reichste Spieler");
        data.balances.entrySet().stream()
                .sorted(java.util.Map.Entry.<java.util.UUID, Long>comparingByValue().reversed())
                .limit(10)
                .forEach(e -> Msg.plain(p, data.name(e.getKey()) + ": " + Msg.money(e.getValue())));
    }

    /**
     * Experience defaults to 0 when none is stored and is turned into a level by Job.level.
     */
    private static void jobInfo(ServerPlayer p, StadtData data) {
        Job job = data.jobs.get(p.getUUID());
        if (job == null) {
            Msg.info(p, "Du hast keinen Beruf. /job liste und /job beitreten <beruf>");
            return;
        }
        long xp = data.jobXp.getOrDefault(p.getUUID(), 0L);
        Msg.info(p, "Beruf: " + job.display + " (Level " + Job.level(xp)
                + ", " + xp + " XP) – " + job.description);
    }

    private static void jobList(ServerPlayer p, StadtData data) {
        Msg.header(p, "Berufe");
        // Lists each job under the lower-case name that /job beitreten accepts.
        for (Job j : Job.values()) Msg.plain(p, j.name().toLowerCase(Locale.ROOT) + ": " + j.description);
    }

    /**
     * With a null name, the town at the player's position is used, falling back to their own town.
     * A given name is looked up only by name, with no fallback. The error text depends on which
     * case applied.
     */
    private static void townInfo(ServerPlayer p, StadtData data, @Nullable String name) {
        Town t = name != null ? data.town(name) : data.townAt(p.blockPosition());
        if (t == null && name == null) t = data.townOf(p.getUUID());
        if (t == null) {
            Msg.error(p, name == null ? "Du bist in keiner Stadt. /stadt liste" : "Keine Stadt namens " + name + ".");
            return;
        }
        RathausBlock.showInfo(p, data, t);
    }

    /**
     * Inhabitants are counted as the town's NPCs with status WOHNT. Citizens who are players are
     * not part of that number.
     */
    private static void townList(ServerPlayer p, StadtData data) {
        if (data.towns.isEmpty()) {
            Msg.info(p, "Es gibt noch keine Städte. Crafte eine Stadturkunde!");
            return;
        }
        Msg.header(p, "Städte");
        for (Town t : data.towns.values()) {
            Msg.plain(p, t.name + " – Bürgermeister: " + data.name(t.mayor)
                    + ", Einwohner: " + data.npcsOf(t).stream()
                        .filter(n -> n.status == de.dorrovio.data.NpcRecord.Status.WOHNT).count());
        }
    }

    /**
     * The town is resolved first, so an unknown name is reported even to someone who already
     * belongs to a town. A player can belong to only one town through this command, because
     * joining is refused while townOf finds one.
     */
    private static void joinTown(ServerPlayer p, StadtData data, String name) {
        Town t = data.town(name);
        if (t == null) { Msg.error(p, "Keine Stadt namens " + name + "."); return; }
        Town own = data.townOf(p.getUUID());
        if (own != null) { Msg.error(p, "Du bist bereits Bürger von " + own.name + "."); return; }
        t.citizens.add(p.getUUID());
        data.setDirty();
        Msg.ok(p, "Du bist jetzt Bürger von " + t.name + ".");
        Msg.toTown(p.server, t, p.getGameProfile().getName() + " ist neuer Bürger.", ChatFormatting.GREEN);
    }

    /**
     * A leaving mayor hands over to the first other citizen in the set's iteration order. A mayor
     * who is the only citizen cannot leave and is pointed to dissolving instead, so this path
     * never leaves a town without citizens.
     */
    private static void leaveTown(ServerPlayer p, StadtData data) {
        Town t = ownTown(p, data);
        if (t == null) return;
        if (t.isMayor(p.getUUID())) {
            Optional<UUID> successor = t.citizens.stream().filter(id -> !id.equals(p.getUUID())).findFirst();
            if (successor.isEmpty()) {
                Msg.error(p, "Du bist der einzige Bürger. Löse die Stadt mit /stadt aufloesen bestaetigen auf.");
                return;
            }
            t.mayor = successor.get();
            Msg.toTown(p.server, t, data.name(t.mayor) + " ist neuer Bürgermeister.", ChatFormatting.AQUA);
        }
        // As with an expulsion, the leaver's candidacy and vote are withdrawn from a running
        // election.
        t.citizens.remove(p.getUUID());
        if (t.election != null) t.election.withdraw(p.getUUID());
        data.setDirty();
        Msg.ok(p, "Du hast " + t.name + " verlassen.");
    }

    /**
     * Without an election, the wait is TERM minus the ticks since the last election ended, clamped
     * at 0 and divided by PlotService.DAY to give days with one decimal. During an election, the
     * tally is listed and the remaining ticks are divided by 1200, the number of ticks in a minute
     * at 20 ticks per second; 3600 remaining ticks print as 3.0 minutes.
     */
    private static void electionStatus(ServerPlayer p, StadtData data) {
        Town t = ownTown(p, data);
        if (t == null) return;
        long now = p.serverLevel().getGameTime();
        if (t.election == null) {
            long next = Math.max(0, Elections.TERM - (now - t.lastElectionEnd));
            Msg.info(p, "Keine Wahl. Bürgermeister: " + data.name(t.mayor) + ". Nächste Wahl in "
                    + String.format("%.1f", (double) next / PlotService.DAY) + " Tagen (ab 2 Bürgern).");
            return;
        }
        Msg.header(p, "Bürgermeisterwahl in " + t.name);
        t.election.tally().forEach((cand, votes) ->
                Msg.plain(p, data.name(cand) + ": " + votes + " Stimme(n)"));
        Msg.plain(p, "Endet in " + String.format("%.1f", Math.max(0, t.election.endTime - now) / 1200.0)
                + " Minuten.");
    }

    private static void plotHere(ServerPlayer p, StadtData data) {
        // Shared by the bare /immobilie and by /immobilie info.
        withPlot(p, data, plot -> PlotService.describe(p, data, plot));
    }

    private static void plotList(ServerPlayer p, StadtData data) {
        Town t = data.townAt(p.blockPosition());
        if (t == null) t = data.townOf(p.getUUID());
        if (t == null) { Msg.error(p, "Du bist in keiner Stadt."); return; }
        Msg.header(p, "Grundstücke in " + t.name);
        // Each line shows the renter if there is one, else the owner, else frei. The price is
        // appended unless the offer is KEINES.
        for (Plot plot : data.plotsOf(t)) {
            String who = plot.renter != null ? "Mieter: " + data.name(plot.renter)
                    : plot.owner != null ? "Besitzer: " + data.name(plot.owner) : "frei";
            Msg.plain(p, plot.name + " (" + plot.shapeSize() + " m²) – " + who + " – "
                    + plot.offer.display + (plot.offer == Plot.Offer.KEINES ? ""
                        : " für " + Msg.money(plot.currentPrice())));
        }
    }

    /** The town whose business office the player stands in (mayor only), or null with an error. */
    private static @Nullable Town officeTown(ServerPlayer p, StadtData data) {
        // The checks run in a fixed order: citizenship, then the mayor role, then standing on a
        // plot whose service is GEWERBEAMT. The last error depends on whether the town has such an
        // office anywhere.
        Town t = ownTown(p, data);
        if (t == null) return null;
        if (!t.isMayor(p.getUUID())) {
            Msg.error(p, "Gewerbeanträge bearbeitet der Bürgermeister (oder seine"
                    + " Sachbearbeiter automatisch).");
            return null;
        }
        Plot here = data.plotAt(p.blockPosition());
        if (here == null || here.service != PublicService.GEWERBEAMT) {
            Msg.error(p, BusinessOffice.hasOffice(data, t)
                    ? "Geh dafür ins Gewerbeamt."
                    : "Es gibt noch kein Gewerbeamt. Lege mit dem Amtsstab ein"
                        + " Stadtgebäude als Gewerbeamt fest.");
            return null;
        }
        return t;
    }

    /**
     * Lists each open application with its plot, the plot's quality label and, when
     * BusinessOffice.invalidReason finds one, the reason it is invalid. Each line ends in two
     * clickable buttons that run the approve and reject commands with the application's id.
     */
    private static void businessOffice(ServerPlayer p, StadtData data) {
        Town t = officeTown(p, data);
        if (t == null) return;
        Msg.header(p, "Gewerbeamt " + t.name);
        if (t.applications.isEmpty()) {
            Msg.plain(p, "Keine offenen Anträge.");
            return;
        }
        for (BusinessApplication app : t.applications) {
            Plot plot = data.plots.get(app.plotId());
            String reason = BusinessOffice.invalidReason(data, app);
            String info = "#" + app.id() + " " + app.applicantName()
                    + (app.npc() ? " (Einwohner)" : " (Spieler)")
                    + ": " + app.business().display
                    + " in \"" + (plot == null ? "?" : plot.name) + "\""
                    + " – Ausstattung " + (plot == null ? "?" : HomeQuality.label(plot))
                    + (reason == null ? "" : " – UNGÜLTIG: " + reason) + " ";
            p.sendSystemMessage(Component.literal(info).withStyle(ChatFormatting.GRAY)
                    .append(button("[Genehmigen]", "/gewerbeamt genehmigen " + app.id(),
                            ChatFormatting.GREEN))
                    .append(Component.literal(" "))
                    .append(button("[Ablehnen]", "/gewerbeamt ablehnen " + app.id(),
                            ChatFormatting.RED)));
        }
        Msg.plain(p, "Tipp: Mit Sachbearbeitern (öffentliche Stelle im Gewerbeamt)"
                + " laufen Anträge automatisch.");
    }

    /**
     * Checks officeTown again on every decision, so the clickable buttons work only while the
     * mayor stands in the office. An id that BusinessOffice.byId cannot find gives an error.
     * Approval passes a suffix naming the mayor; rejection passes a full reason sentence.
     */
    private static void officeDecision(ServerPlayer p, StadtData data, int id, boolean approve) {
        Town t = officeTown(p, data);
        if (t == null) return;
        BusinessApplication app = BusinessOffice.byId(t, id);
        if (app == null) {
            Msg.error(p, "Antrag #" + id + " gibt es nicht (mehr).");
            return;
        }
        if (approve) BusinessOffice.approve(p.server, data, t, app,
                " durch Bürgermeister " + p.getGameProfile().getName());
        else BusinessOffice.reject(p.server, data, t, app, "Der Bürgermeister hat den Antrag abgelehnt.");
        Msg.ok(p, "Antrag #" + id + (approve ? " bearbeitet." : " abgelehnt."));
    }

    /**
     * Builds underlined, coloured text whose click event runs the command as if the player had
     * typed it.
     */
    private static net.minecraft.network.chat.Component button(String text, String command,
            ChatFormatting color) {
        return Component.literal(text).withStyle(s -> s.withColor(color).withUnderlined(true)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Counts plots the player owns or rents as a player, since the NPC flags are excluded. Renting
     * takes precedence in the status text. Income sums each rented-out plot's rentPrice divided by
     * its rentDays with integer division, so 300 every 7 days adds 42; Math.max guards against
     * rentDays of 0.
     */
    private static void myProperties(ServerPlayer p, StadtData data) {
        Msg.header(p, "Deine Immobilien");
        int n = 0;
        long income = 0;
        for (Plot plot : data.plots.values()) {
            boolean owner = p.getUUID().equals(plot.owner) && !plot.ownerIsNpc;
            boolean renter = p.getUUID().equals(plot.renter) && !plot.renterIsNpc;
            if (!owner && !renter) continue;
            n++;
            String status;
            if (renter) status = "gemietet für " + Msg.money(plot.rentPrice)
                    + " / " + plot.type.rentDays + " Tag(e)";
            else if (plot.renter != null) {
                status = "vermietet an " + data.name(plot.renter) + " für "
                        + Msg.money(plot.rentPrice);
                income += plot.rentPrice / Math.max(1, plot.type.rentDays);
            } else status = "Eigentum, " + plot.offer.display;
            Msg.plain(p, plot.name + " (" + plot.typeName() + ", " + plot.town + ") – "
                    + status + " – " + HomeQuality.label(plot));
        }
        if (n == 0) Msg.plain(p, "Du besitzt oder mietest noch nichts.");
        else Msg.plain(p, n + " Immobilie(n) | Mieteinnahmen ~" + Msg.money(income)
                + " pro Tag (vor Steuern)");
    }

    /**
     * Lists the plots where the player is businessOwner and a branch is set, then always prints
     * all branch names.
     */
    private static void companyInfo(ServerPlayer p, StadtData data) {
        Msg.header(p, "Deine Unternehmen");
        boolean any = false;
        for (Plot plot : data.plots.values()) {
            if (!p.getUUID().equals(plot.businessOwner) || plot.business == null) continue;
            any = true;
            Msg.plain(p, plot.business.display + " in \"" + plot.name + "\" ("
                    + plot.town + ") – " + HomeQuality.label(plot));
        }
        if (!any) Msg.plain(p, "Keins. Stell dich in deinen Laden und nutze"
                + " /unternehmen gruenden <branche>.");
        Msg.plain(p, "Branchen: " + Arrays.stream(Business.values())
                .map(b -> b.name().toLowerCase(Locale.ROOT))
                .reduce((a, b) -> a + ", " + b).orElse(""));
    }

    /**
     * Only NPCs who live in the town and are not tourists are counted. Children are counted
     * separately and skip the adult statistics. Every partnered adult adds one to couples, so the
     * value is halved: 6 partnered adults show 3 couples. Satisfaction is an integer average, so
     * 250 over 3 adults shows 83%.
     */
    private static void townStats(ServerPlayer p, StadtData data) {
        Town t = data.townAt(p.blockPosition());
        if (t == null) t = data.townOf(p.getUUID());
        if (t == null) { Msg.error(p, "Du bist in keiner Stadt."); return; }
        int adults = 0, kids = 0, couples = 0, hungry = 0, sick = 0, unemployed = 0, merchants = 0;
        long satisfaction = 0;
        for (de.dorrovio.data.NpcRecord n : data.npcsOf(t)) {
            if (n.status != de.dorrovio.data.NpcRecord.Status.WOHNT
                    || n.wealth == de.dorrovio.data.NpcRecord.Wealth.TOURIST) continue;
            if (n.child) { kids++; continue; }
            adults++;
            satisfaction += n.satisfaction;
            if (n.partner != null) couples++;
            if (n.hungerDays > 0) hungry++;
            if (n.health < 60) sick++;
            // An NPC with a business counts as a merchant and is never counted as unemployed, even
            // without a job.
            if (de.dorrovio.logic.Needs.businessOf(data, n) != null) merchants++;
            else if (!n.hasJob()) unemployed++;
        }
        Msg.header(p, "Statistik von " + t.name);
        Msg.plain(p, "Erwachsene: " + adults + " | Kinder: " + kids + " | Ehepaare: "
                + couples / 2 + " | Zufriedenheit: "
                + (adults == 0 ? "-" : (satisfaction / adults) + "%"));
        Msg.plain(p, "Arbeitslos: " + unemployed + " | Unternehmer: " + merchants
                + " | Hungrig: " + hungry + " | Krank: " + sick);
        Msg.plain(p, "Sicherheit: " + de.dorrovio.logic.PublicServices.percent(t.security)
                + " | Gesundheitsversorgung: " + de.dorrovio.logic.PublicServices.percent(t.healthCare)
                + " | Schulplätze: " + t.schoolSeats + " | Dienstlohn: "
                + Msg.money(t.serviceWage));
        // For each public service, counts the town's buildings of that kind and sums their staff
        // through PublicServices.staffCount.
        for (PublicService s : PublicService.values()) {
            List<Plot> places = data.servicePlots(t, s);
            int staff = places.stream()
                    .mapToInt(pl -> de.dorrovio.logic.PublicServices.staffCount(data, pl)).sum();
            Msg.plain(p, s.display + ": " + places.size() + " Gebäude, " + staff
                    + " " + s.staffTitle);
        }
    }

    /**
     * The district is looked up only in the town at the player's position, never in the player's
     * own town elsewhere.
     */
    private static void districtInfo(ServerPlayer p, StadtData data) {
        Town t = data.townAt(p.blockPosition());
        District dist = t == null ? null : t.districtAt(p.blockPosition());
        if (dist == null) {
            Msg.info(p, "Du stehst in keinem Viertel. /viertel liste");
            return;
        }
        Msg.header(p, "Viertel " + dist.name);
        Msg.plain(p, dist.label() + " | Preisindex "
                + String.format(Locale.GERMANY, "%.2f", dist.priceIndex)
                + " (Mieten und Kaufpreise ×" + String.format(Locale.GERMANY, "%.2f", dist.priceIndex)
                + " gegenüber dem Durchschnitt)");
        Msg.plain(p, "Das Preisniveau steigt mit wohlhabenden Bewohnern, Belegung und"
                + " Läden und sinkt bei Leerstand.");
    }

    private static void jobSiteInfo(ServerPlayer p, StadtData data) {
        JobSite site = lookedAtSite(p, data);
        if (site == null) return;
        Msg.header(p, "Arbeitsplatz: " + site.type.display);
        // Town-owned sites name the town as employer; all others name the employer player. nicht
        // ausgeschrieben is appended only while the site is closed.
        Msg.plain(p, "Arbeitgeber: " + (site.townOwned ? "Stadt " + site.town
                : data.name(site.employer)) + " | Lohn: " + Msg.money(site.wage) + "/Tag"
                + " | Arbeiter: " + (site.worker == null ? "noch keiner" : data.name(site.worker))
                + (site.open ? "" : " | nicht ausgeschrieben"));
        Msg.plain(p, "Aufgabe: " + site.type.description);
        // The management hint is shown only to players who may manage the site, by the same check
        // that the lohn and entlassen commands use.
        if (de.dorrovio.logic.Protection.canManageSite(p, data, site))
            Msg.plain(p, "/arbeitsplatz lohn <betrag> | /arbeitsplatz entlassen");
    }
}
