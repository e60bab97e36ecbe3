/*
 * Town hall block with three uses. A right-click opens the hall menu on the Overview tab. Sneaking
 * at a hall inside a town, by a player who belongs to no town, makes that player a citizen.
 * showInfo prints a summary of the town's staff, finances, taxes, plots and mail to one player,
 * then its milestones. When the block is replaced by a different block on the server, every town
 * whose hallPos matches loses its hall and gets a warning.
 */
package de.dorrovio.block;

import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.Milestones;
import de.dorrovio.menu.Menus;
import de.dorrovio.util.Msg;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Das Rathaus einer Stadt:
 * Rechtsklick öffnet das Rathausmenü, Schleichen + Rechtsklick macht zum Bürger. Wird der Block abgerissen, verliert die Stadt ihr Rathaus.
 */
public class RathausBlock extends Block {
    public RathausBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            StadtData data = StadtData.get(sp.server);
            // townAt can return null, for example outside any town; then even sneaking players
            // just get the menu.
            Town town = data.townAt(pos);
            // Schleichen: Bürger werden wie mit dem Knopf im Menü, wer noch in keiner Stadt ist.
            if (sp.isShiftKeyDown() && town != null && data.townOf(sp.getUUID()) == null) Menus.becomeCitizen(sp, data, town);
            else Menus.openRathaus(sp, pos, Menus.RathausTab.OVERVIEW);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Residents and tourists are both NPCs with status WOHNT, split only by whether their wealth
     * is TOURIST; player citizens are counted apart from them.
     */
    public static void showInfo(ServerPlayer player, StadtData data, Town t) {
        long residents = data.npcsOf(t).stream()
                .filter(n -> n.status == NpcRecord.Status.WOHNT && n.wealth != NpcRecord.Wealth.TOURIST)
                .count();
        long tourists = data.npcsOf(t).stream()
                .filter(n -> n.status == NpcRecord.Status.WOHNT && n.wealth == NpcRecord.Wealth.TOURIST)
                .count();
        Msg.header(player, "Rathaus von " + t.name);
        Msg.plain(player, "Bürgermeister: " + data.name(t.mayor) +
                " | Bürger (Spieler): " + t.citizens.size() +
                " | Einwohner (NPC): " + residents + " | Touristen: " + tourists);
        Msg.plain(player, "Stadtkasse: " + Msg.money(t.treasury) +
                " | Umsatzsteuer: " + t.taxPercent + "% | Einkommensteuer: " + t.incomeTaxPercent + "%" +
                " | Baulohn: " + Msg.money(t.buildWage) + "/Block");
        Msg.plain(player, "Grundsteuer: " + t.propertyTaxPermille + " ‰ des Marktwerts/Tag" +
                " | Bürgermeistergehalt: " + t.mayorSalaryPercent + "% der Steuern" +
                " | Offene Gewerbeanträge: " + t.applications.size());
        Msg.plain(player, "Grundstücke: " + data.plotsOf(t).size() +
                " | Briefe im Postamt: " + t.mail.size() +
                (t.election != null ? " | WAHL LÄUFT (/wahl status)" : ""));
        // The join hint is shown only to players who are not yet citizens of this town.
        if (!t.isCitizen(player.getUUID()))
            Msg.plain(player, "Schleichen + Rechtsklick: Bürger dieser Stadt werden");
        Milestones.show(player, data, t);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean moved) {
        // Skips the client and state changes that keep the same block, so turning or updating the
        // hall does not count as demolition.
        if (!level.isClientSide() && !state.is(newState.getBlock()) && level.getServer() != null) {
            StadtData data = StadtData.get(level.getServer());
            // Checks every town, so any town pointing at this position is cleared, not just the
            // first.
            for (Town t : data.towns.values()) {
                if (pos.equals(t.hallPos)) {
                    t.hallPos = null;
                    // Marks the saved data dirty so the cleared hall position is stored.
                    data.setDirty();
                    Msg.toTown(level.getServer(), t,
                            "Das Rathaus wurde abgerissen! Ohne Rathaus kommen keine neuen Einwohner.",
                            ChatFormatting.RED);
                }
            }
        }
        // Must still run so the base block removal logic happens after the town bookkeeping.
        super.onRemove(state, level, pos, newState, moved);
    }
}
