/*
 * Connects server, login, block, interaction, death and player-tick events to the town simulation.
 * Each handler fetches the shared StadtData from the server and hands the real work to the logic,
 * menu and network classes. Block breaking, block placing and opening containers are cancelled
 * when Protection denies the player, with a message in the action bar or chat. Placing certain
 * blocks also registers game objects: a town hall, a real-estate sign, or a workplace. The only
 * state kept here is each player's last seen area, which is used to announce area changes.
 * Handlers fire only after register has been called with the event bus.
 */
package de.dorrovio.event;

import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.ImmobilienschildBlock;
import de.dorrovio.block.ImmobilienschildBlockEntity;
import de.dorrovio.block.LadenthekeBlock;
import de.dorrovio.block.RathausBlock;
import de.dorrovio.block.SafeBlockEntity;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.Jobs;
import de.dorrovio.logic.Navigation;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.Protection;
import de.dorrovio.logic.Requirements;
import de.dorrovio.logic.Streets;
import de.dorrovio.logic.Ticker;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.network.ModNetwork;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Alle Reaktionen auf die Minecraft-Welt. */
public final class GameEvents {

    /**
     * Holds the last area key per player: empty outside towns, the town name inside one, or the
     * name plus "/" plus plot id on a plot. Weak keys let entries go once the player object is no
     * longer referenced.
     */
    private static final Map<ServerPlayer, String> LAST_AREA = new WeakHashMap<>();

    /**
     * Not instantiable, because every member is static.
     */
    private GameEvents() {}

    /**
     * Each listener's event type is taken from its method's parameter type, so this covers all
     * eight handlers.
     */
    public static void register(IEventBus bus) {
        bus.addListener(GameEvents::onServerTick);
        bus.addListener(GameEvents::onLogin);
        bus.addListener(GameEvents::onLogout);
        bus.addListener(GameEvents::onBreak);
        bus.addListener(GameEvents::onPlace);
        bus.addListener(GameEvents::onRightClickBlock);
        bus.addListener(GameEvents::onDeath);
        bus.addListener(GameEvents::onPlayerTick);
    }

    /**
     * The Post phase runs once per server tick, after that tick's world update.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        Ticker.tick(event.getServer());
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The display name is refreshed on every login, so name lookups show the current profile
        // name.
        StadtData data = StadtData.get(player.server);
        data.names.put(player.getUUID(), player.getGameProfile().getName());
        // The add succeeds only for a UUID not yet known, so start money, the guide book and the
        // welcome message come once per player.
        if (data.knownPlayers.add(player.getUUID())) {
            data.deposit(player.getUUID(), StadtData.START_MONEY);
            ItemStack book = Menus.guideBook();
            // If the inventory has no room, the book is dropped at the player's position instead
            // of being lost.
            if (!player.getInventory().add(book)) player.drop(book, false);
            Msg.ok(player, "Willkommen! Du erhältst " + Msg.money(StadtData.START_MONEY)
                    + " Startgeld und das Dorrovio-Handbuch.");
        }
        // Marked dirty on every login because the name map always changes.
        data.setDirty();
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Selections, navigation and menu state are keyed by UUID and are dropped when the player
        // leaves.
        Selections.clearAll(event.getEntity().getUUID());
        Navigation.stop(event.getEntity().getUUID());
        MenuManager.forget(event.getEntity().getUUID());
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        // The safe check runs before the dimension check, so safes are guarded in every dimension.
        // Admins may break other players' safes.
        if (level.getBlockEntity(pos) instanceof SafeBlockEntity safe
                && !safe.isOwner(player) && !Protection.isAdmin(player)) {
            event.setCanceled(true);
            Msg.bar(player, "Dieser Safe gehört " + safe.getOwnerName() + ".");
            return;
        }
        // Town protection and job bookkeeping apply only in the overworld.
        if (level.dimension() != Level.OVERWORLD) return;
        StadtData data = StadtData.get(player.server);
        if (!Protection.canBuild(player, data, pos)) {
            event.setCanceled(true);
            Msg.bar(player, "Du darfst hier nicht abbauen.");
            return;
        }
        // A broken workplace block is unregistered before the job logic sees the break.
        if (data.jobSites.containsKey(pos)) NpcService.removeJobSite(data, pos);
        Jobs.onBreak(player, data, pos, event.getState());
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState state = event.getPlacedBlock();
        Block block = state.getBlock();
        BlockPos pos = event.getPos();
        StadtData data = StadtData.get(player.server);

        // Outside the overworld only the town hall and the sign are refused. Every other block is
        // placed with no protection check.
        if (level.dimension() != Level.OVERWORLD) {
            if (block instanceof RathausBlock || block instanceof ImmobilienschildBlock) {
                event.setCanceled(true);
                Msg.error(player, "Dieser Block funktioniert nur in der Oberwelt.");
            }
            return;
        }
        if (!Protection.canBuild(player, data, pos)) {
            event.setCanceled(true);
            Msg.bar(player, "Du darfst hier nicht bauen.");
            return;
        }
        Town town = data.townAt(pos);

        if (block instanceof RathausBlock) {
            // The player must be mayor of the town that contains the placement position itself.
            if (town == null || !town.isMayor(player.getUUID())) {
                event.setCanceled(true);
                Msg.error(player, "Ein Rathaus kann nur der Bürgermeister innerhalb seiner Stadt"
                        + " aufstellen.");
                return;
            }
            // A second hall is refused only while the stored position still holds a hall block. If
            // the old block is gone, the hall moves to the new position.
            if (town.hallPos != null && !town.hallPos.equals(pos)
                    && level.getBlockState(town.hallPos).getBlock() instanceof RathausBlock) {
                event.setCanceled(true);
                Msg.error(player, town.name + " hat bereits ein Rathaus bei "
                        + town.hallPos.toShortString() + ".");
                return;
            }
            // Ein gewidmetes Grundstück muss als Rathaus gewidmet sein
            Plot hallPlot = data.plotAt(pos);
            // A plot with no zoning is allowed. Only a plot zoned for something other than RATHAUS
            // blocks the hall.
            if (hallPlot != null && hallPlot.widmung != null && hallPlot.widmung != Widmung.RATHAUS) {
                event.setCanceled(true);
                Msg.error(player, "Dieses Grundstück ist als " + hallPlot.widmung.display
                        + " gewidmet. Das Rathaus braucht ein Rathaus-Grundstück (Amtsurkunde).");
                return;
            }
            // Gebäude frisch bewerten, bevor die Anforderungen geprüft werden
            if (hallPlot != null) HomeQuality.evaluate(level, hallPlot);
            // The hall plot is re-evaluated first, so the facility check reads the building as it
            // stands now.
            List<String> missing = Requirements.missing(data, Requirements.Facility.RATHAUS, hallPlot);
            if (!missing.isEmpty()) {
                event.setCanceled(true);
                Msg.error(player, "Das Rathaus braucht ein passendes Gebäude. Es fehlt: "
                        + String.join(", ", missing) + ". Lege zuerst ein Grundstück (mind. 64 m²)"
                        + " an und richte es ein.");
                return;
            }
            // The position is stored as an immutable copy so later changes to the event's position
            // object cannot move it.
            town.hallPos = pos.immutable();
            hallPlot.offer = Plot.Offer.KEINES; // Rathaus-Grundstück wird nicht angeboten
            data.setDirty();
            Msg.ok(player, "Rathaus von " + town.name + " eröffnet! Neue Einwohner kommen hier"
                    + " an. Rechtsklick öffnet das Rathaus-Menü.");
        }

        // Placing a sign on a plot the player may manage binds the sign to it at once. In every
        // other case the sign menu opens so a plot can be chosen.
        if (block instanceof ImmobilienschildBlock && level.getBlockEntity(pos)instanceof ImmobilienschildBlockEntity sign) {
            Plot plot = data.plotAt(pos);
            Town plotTown = plot == null ? null : data.town(plot.town);
            if (plot != null && plotTown != null && Protection.canManagePlot(player, plotTown, plot)) {
                sign.setPlotId(plot.id);
                Msg.ok(player, "Immobilienschild für \"" + plot.name + "\" aufgestellt. Rechtsklick:"
                        + " Menü (auch zum Neu-Zuweisen).");
            } else {
                Menus.openSign(player, pos, sign);
            }
        }

        // A null result means the block is not a workplace type.
        JobSite.WorkType work = JobSite.WorkType.fromBlock(block);
        // This condition and the next differ only in whether a plot exists, so a new workplace in
        // a town gets either the hint or a registration, never both.
        if (work != null && town != null && !data.jobSites.containsKey(pos) && data.plotAt(pos) == null) {
            Msg.info(player, "Hinweis: Arbeitsplätze zählen nur auf einem Grundstück"
                    + " (pro Mitarbeiter 10 m²).");
        }
        if (work != null && town != null && !data.jobSites.containsKey(pos) && data.plotAt(pos) != null) {
            JobSite site = new JobSite(pos, work, town.name, player.getUUID());
            // Steht der Platz auf Stadtgrund, gehört er der Stadt
            site.townOwned = Protection.townLand(data, player, pos) != null;
            // The key is immutable for the same reason as the hall position, and a later lookup by
            // an equal position still finds it.
            data.jobSites.put(pos.immutable(), site);
            data.setDirty();
            if (site.townOwned) {
                Msg.info(player, "Dieser Arbeitsplatz steht auf Stadtgrund und gehört der Stadt:"
                        + " Der Lohn kommt aus der Stadtkasse, Bewerbungen gehen an den"
                        + " Bürgermeister.");
            }
            Msg.info(player, "Arbeitsplatz \"" + work.display + "\" eingerichtet"
                    + " (Aufgabe: " + work.description + "). Schreib die Stelle mit einer"
                    + " Stellenanzeige aus (Schleichen + Rechtsklick auf den Block) – dann"
                    + " bewerben sich Einwohner per Post. Lohn: " + Msg.money(work.defaultWage)
                    + "/Tag.");
            // A shop counter is also listed among shops, but only when it becomes a registered
            // workplace.
            if (block instanceof LadenthekeBlock) data.shops.add(pos.immutable());
        }
        // Runs for every overworld placement that passed protection, including halls, signs and
        // workplaces.
        Jobs.onPlace(player, data, pos);
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Container access is restricted only in the overworld.
        if (player.level().dimension() != Level.OVERWORLD) return;
        BlockEntity blockEntity = player.level().getBlockEntity(event.getPos());
        // Only block entities that are containers are checked. Right-clicks on other blocks pass
        // through untouched.
        if (!(blockEntity instanceof Container)) return;
        // Mailboxes and safes are not checked here.
        if (blockEntity instanceof BriefkastenBlockEntity || blockEntity instanceof SafeBlockEntity) return;
        StadtData data = StadtData.get(player.server);
        // Opening a container uses the same permission as building at that position.
        if (!Protection.canBuild(player, data, event.getPos())) {
            event.setCanceled(true);
            Msg.bar(player, "Diese Kiste gehört jemand anderem.");
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        // Counts only hostile mobs whose damage source names a server player as the causing
        // entity.
        if (!(event.getEntity() instanceof Enemy)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        Jobs.onKillHostile(player, StadtData.get(player.server));
    }

    /** Alle 20 Ticks: Ort in der Actionbar und HUD; alle 10 Ticks Grenzen und Navigation. */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().dimension() != Level.OVERWORLD) return;
        StadtData data = StadtData.get(player.server);

        // The area check runs once every 20 ticks.
        if (player.tickCount % 20 == 0) {
            Town town = data.townAt(player.blockPosition());
            Plot plot = town == null ? null : data.plotAt(player.blockPosition());
            String area = town == null ? "" : town.name + (plot == null ? "" : "/" + plot.id);
            // put returns the previous key. It is null on the first check after the entry appears,
            // so no message is shown then.
            String last = LAST_AREA.put(player, area);
            // A message is shown only when the key changes. For example, moving from "Altstadt/5"
            // to "Altstadt" announces the town and its mayor.
            if (last != null && !Objects.equals(last, area)) {
                if (town == null) Msg.bar(player, "Du verlässt die Stadt.");
                else if (plot == null) Msg.bar(player, "Stadt " + town.name + " | Bürgermeister: "
                        + data.name(town.mayor));
                else Msg.bar(player, Streets.label(data, plot) + " (" + plot.typeName() + ") | "
                        + plot.offer.display + (plot.renter != null ? " | Mieter: "
                        + data.name(plot.renter) : ""));
            }
        }
        // The HUD is refreshed on the same 20-tick rhythm as the area check.
        if (player.tickCount % 20 == 0) ModNetwork.sendHud(player, data);
        if (player.tickCount % 10 == 0) ModNetwork.updateBorders(player, data);
        // The offset of 5 puts navigation on the ticks between border updates. For example, tick
        // 25 runs navigation and tick 30 updates borders.
        if (player.tickCount % 10 == 5) Navigation.tick(player);
    }
}
