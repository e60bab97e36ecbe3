package de.dorrovio.logic;

import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.item.BriefItem;
import de.dorrovio.util.Msg;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Briefverkehr: Einwurf in einen Briefkasten oder Postbriefkasten, Zustellung
 * und das Lesen der Post durch Einwohner. Bewerbungen (BewerbungItem) sind
 * ebenfalls Briefpost — sie werden nur anders abgewickelt.
 */
public final class Mail {

    /** Materialkosten pro Blatt Briefpapier. */
    public static final long PAPER_PRICE = 5;
    /** Standard-Porto fuer Briefe an echte Spieler. */
    public static final long PERSONAL_PORTO = 3;

    private Mail() {}

    public static boolean isLetter(ItemStack stack) {
        return stack.getItem() instanceof BriefItem || stack.getItem() instanceof BewerbungItem;
    }

    /**
     * Reads work on a copy of the custom data, so writing to the returned tag never changes the
     * stack. A stack without custom data gives an empty tag, so string reads return "" and number
     * reads return 0.
     */
    private static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Empfaenger eines beschriebenen Briefes, oder null fuer ein leeres Blatt. */
    @Nullable
    public static UUID recipientOf(ItemStack stack) {
        CompoundTag t = tag(stack);
        return t.hasUUID("to") ? t.getUUID("to") : null;
    }

    /**
     * Wuerde ein Brief an {@code person} an diesem Grundstueck auch ankommen?
     * Gilt fuer NPCs transitiv (Wohnung → Haus) und fuer Spieler als Mieter,
     * Bewohner, Besitzer, Geschaeftsinhaber oder — bei Stadteigentum — als Buergermeister.
     */
    public static boolean belongsTo(StadtData data, UUID person, Plot plot) {
        NpcRecord n = data.npcs.get(person);
        if (n != null) {
            // An NPC who does not have status WOHNT receives no mail at any plot, not even one it
            // owns.
            if (n.status != NpcRecord.Status.WOHNT) return false;
            if (n.plotId == plot.id) return true;
            Plot home = data.plots.get(n.plotId);
            // An NPC in a flat also receives mail at the parent house's box.
            if (home != null && home.parentId == plot.id) return true;
            // This matches only the given plot, so it checks whether the NPC owns this plot.
            Plot own = data.plots.values().stream()
                    .filter(p -> person.equals(p.owner) && p.id == plot.id).findFirst().orElse(null);
            return own != null;
        }
        // Only a player renter counts here. NPC renters are handled through their NpcRecord above.
        if (person.equals(plot.renter) && !plot.renterIsNpc) return true;
        Plot main = data.mainHomeOf(person);
        if (main != null && (main.id == plot.id || main.parentId == plot.id)) return true;
        // A player owner counts only while the plot is not rented out. Once it is rented, mail
        // goes to the renter instead.
        if (person.equals(plot.owner) && !plot.ownerIsNpc && plot.renter == null) return true;
        if (person.equals(plot.businessOwner)) return true;
        // Stadteigentum (Rathaus u.a.): erreichbar fuer den Buergermeister
        if (plot.owner == null) {
            Town t = data.town(plot.town);
            return t != null && t.isMayor(person);
        }
        return false;
    }

    /**
     * Darf dieser Spieler den Briefkasten leeren/bedienen? Admins, Bewohner,
     * Mieter, Besitzer — und bei Stadteigentum (Rathaus) der Buergermeister.
     * Ein noch nicht zugewiesener Kasten gehoert dem, der ihn aufgestellt hat.
     */
    public static boolean canOpen(ServerPlayer p, StadtData data, BriefkastenBlockEntity box) {
        if (Protection.isAdmin(p)) return true;
        Plot plot = data.plots.get(box.getPlotId());
        // An unassigned box can be opened only by the player who placed it, or by an admin.
        if (plot == null) return p.getUUID().equals(box.getPlacer());
        return belongsTo(data, p.getUUID(), plot);
    }

    /**
     * Zielkasten der Postzustellung: der Kasten am Haupthaus eines Bewohners
     * (nicht der an der Ladentuer), sonst irgendein legitimer Kasten mit Platz.
     */
    @Nullable
    public static BriefkastenBlockEntity mailboxFor(ServerLevel level, StadtData data, UUID person, boolean townMail) {
        // Town mail skips the main-home search and goes straight to the town-plot search below.
        Plot main = townMail ? null : data.mainHomeOf(person);
        if (main != null) {
            for (BlockPos pos : data.mailboxes) {
                if (!level.isLoaded(pos)
                        || !(level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box)) continue;
                // A box holding 9 or more letters is skipped as full.
                if (box.letterCount() >= BriefkastenBlockEntity.SIZE) continue;
                // The main home's box or the parent house's box is used. The first match in
                // mailbox order wins.
                if (box.getPlotId() == main.id || box.getPlotId() == main.parentId) return box;
            }
        }
        BriefkastenBlockEntity fallback = null;
        for (BlockPos pos : data.mailboxes) {
            if (!level.isLoaded(pos)
                    || !(level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box)) continue;
            if (box.letterCount() >= BriefkastenBlockEntity.SIZE) continue;
            Plot plot = data.plots.get(box.getPlotId());
            if (plot == null || !belongsTo(data, person, plot)) continue;
            // A plot with neither owner nor renter counts as town property.
            boolean townPlot = plot.owner == null && plot.renter == null;
            // The first box whose kind matches the mail kind wins. The first other legitimate box
            // is kept as the fallback.
            if (townMail == townPlot) return box; // Stadtpost → Rathaus-/Stadtkasten
            if (fallback == null) fallback = box;
        }
        return fallback;
    }

    public static void deliverToMailbox(ServerPlayer p, StadtData data, BriefkastenBlockEntity box, ItemStack stack) {
        UUID to = recipientOf(stack);
        Plot plot = data.plots.get(box.getPlotId());
        // The unassigned-box message takes priority over the missing-address message.
        if (to == null || plot == null) {
            Msg.error(p, plot == null ? "Dieser Briefkasten ist noch keinem Grundstück zugewiesen."
                    : "Dieser Brief hat keine Adresse.");
            return;
        }
        if (!belongsTo(data, to, plot)) {
            String toName = tag(stack).getString("toName");
            Msg.error(p, toName + " wohnt nicht in \"" + plot.name + "\". Adresse: "
                    + tag(stack).getString("address"));
            return;
        }
        // The stack is shrunk only after a successful insert, so a full box leaves the letter in
        // the player's hand.
        if (!box.insert(stack)) {
            Msg.error(p, "Der Briefkasten ist voll.");
            return;
        }
        // The postage is read before shrink(1), because shrinking may empty the stack.
        long porto = tag(stack).getLong("porto");
        stack.shrink(1);
        // Der Zusteller erhaelt das Porto, ausser er stellt an sich selbst zu.
        if (porto > 0 && !to.equals(p.getUUID())) {
            data.deposit(p.getUUID(), porto);
            Msg.ok(p, "Zugestellt! Porto: " + Msg.money(porto));
        } else {
            Msg.ok(p, "Brief eingeworfen.");
        }
        data.setDirty();
    }

    /** Einwurf in einen Postbriefkasten: der Brief geht an die Post der Stadt
     *  und wird von dort zugestellt. */
    public static void post(ServerPlayer p, StadtData data, BlockPos pos, ItemStack stack) {
        Town town = data.townAt(pos);
        if (town == null) { Msg.error(p, "Dieser Postbriefkasten steht in keiner Stadt."); return; }
        var t = tag(stack);
        if (!t.hasUUID("to"))
            { Msg.error(p, "Der Brief hat keinen Empfänger. Schreib ihn mit Briefpapier."); return; }
        // Job applications are never posted. The check runs after the recipient check, so an
        // unaddressed application gets the recipient message.
        if (stack.getItem() instanceof BewerbungItem)
            { Msg.error(p, "Bewerbungen beantwortest du mit Rechtsklick (einstellen/ablehnen)."); return; }
        // If the letter has no sender, the player posting it becomes the sender.
        UUID from = t.hasUUID("from") ? t.getUUID("from") : p.getUUID();
        // Any other kind, including a missing one, becomes BRIEF.
        Letter.Kind kind = t.getString("kind").equals("PERSOENLICH")
                ? Letter.Kind.PERSOENLICH : Letter.Kind.BRIEF;
        var letter = new Letter(from, t.getString("fromName") , t.getUUID("to"),
                t.getString("toName"), t.getLong("porto"), p.serverLevel().getGameTime(), kind,
                "", "", 0, t.getString("text"));
        town.mail.add(letter);
        stack.shrink(1);
        data.setDirty();
        Msg.ok(p, "Brief an " + letter.toName() + " eingeworfen. Die Post stellt ihn zu.");
    }

    /**
     * Einwohner leeren ihre Briefkaesten: jeder an einen NPC adressierte Brief
     * wird entnommen und hebt dessen Zufriedenheit um 2 (hoechstens 100).
     */
    public static void npcsReadMail(ServerLevel level, StadtData data) {
        for (BlockPos pos : data.mailboxes) {
            if (!level.isLoaded(pos)
                    || !(level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box)) continue;
            boolean changed = false;
            for (int i = 0; i < box.getContainerSize(); i++) {
                ItemStack s = box.getItem(i);
                // Letters to players stay in the box. Only letters whose recipient has an
                // NpcRecord are removed.
                UUID to = s.isEmpty() ? null : recipientOf(s);
                NpcRecord n = to == null ? null : data.npcs.get(to);
                if (n == null) continue;
                // Each letter adds 2 on its own, for example 97 with two letters gives 100, not
                // 101.
                n.satisfaction = Math.min(100, n.satisfaction + 2);
                box.setItem(i, ItemStack.EMPTY);
                changed = true;
            }
            // Marked once per box, and only if at least one letter was removed.
            if (changed) box.setChanged();
        }
    }

    /** Erzeugt das Brief-Item zu einem Brief, mit der Adresse des Empfaengers. */
    public static ItemStack letterItem(StadtData data, Letter letter) {
        return BriefItem.create(letter, BriefItem.addressOf(data, letter.to()));
    }
}
