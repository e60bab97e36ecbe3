/*
 * Registers the mod's five payload types and builds the server-side content for two of them, the
 * HUD status and the border boxes around a player. HUD and border packets on the client replace
 * the matching field in ClientState, and menu packets go to its current menuListener. Menu actions
 * on the server go to MenuManager, and open requests go to Menus. Borders are sent only while the
 * player holds one of the six wand items, and SENT_BORDERS remembers who got them so that a single
 * empty packet can clear the lines once the wand is put away.
 */
package de.dorrovio.network;

import de.dorrovio.data.Area;
import de.dorrovio.data.District;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.item.AmtsstabItem;
import de.dorrovio.item.EinheitsstabItem;
import de.dorrovio.item.GutachterstabItem;
import de.dorrovio.item.StrassenstabItem;
import de.dorrovio.item.VermessungsstabItem;
import de.dorrovio.item.ViertelstabItem;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.Streets;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.network.BordersPayload.Kind;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {

    /** Reichweite in Bloecken, ueber die Grenzlinien rund um den Spieler geschickt werden. */
    public static final int BORDER_RANGE = 64;

    /** Wer bereits Grenzlinien hat, damit sie spaeter wieder geloescht werden. */
    private static final Map<ServerPlayer, Boolean> SENT_BORDERS = new WeakHashMap<>();

    private ModNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version for these payloads; client and server must register the same
        // string.
        PayloadRegistrar reg = event.registrar("1");

        reg.playToClient(HudPayload.TYPE, HudPayload.CODEC, (payload, ctx) ->
                ClientState.hud = payload);

        reg.playToClient(BordersPayload.TYPE, BordersPayload.CODEC, (payload, ctx) ->
                ClientState.borders = payload.boxes());

        reg.playToClient(MenuPayload.TYPE, MenuPayload.CODEC, (payload, ctx) ->
                ClientState.menuListener.accept(payload));

        reg.playToServer(MenuActionPayload.TYPE, MenuActionPayload.CODEC, (payload, ctx) -> {
            // Only contexts whose player is a ServerPlayer are handled; any other context is
            // ignored.
            if (ctx.player() instanceof ServerPlayer sp) MenuManager.handle(sp, payload);
        });

        reg.playToServer(OpenMenuPayload.TYPE, OpenMenuPayload.CODEC, (payload, ctx) -> {
            // Any menu name other than IMMOBILIEN is ignored, so a new requestable menu needs its
            // own branch here as well as a constant.
            if (ctx.player() instanceof ServerPlayer sp
                    && OpenMenuPayload.IMMOBILIEN.equals(payload.menu())) {
                Menus.openMyProperties(sp);
            }
        });
    }

    /** Ob der Spieler einen Stab in einer der Haende haelt. */
    public static boolean holdsWand(ServerPlayer p) {
        return isWand(p.getMainHandItem().getItem()) || isWand(p.getOffhandItem().getItem());
    }

    private static boolean isWand(Item item) {
        return item instanceof VermessungsstabItem
                || item instanceof EinheitsstabItem
                || item instanceof ViertelstabItem
                || item instanceof AmtsstabItem
                || item instanceof GutachterstabItem
                || item instanceof StrassenstabItem;
    }

    /** Live-Status fuer den Spieler. */
    public static HudPayload buildHud(ServerPlayer p, StadtData data) {
        BlockPos pos = p.blockPosition();
        // Koordinaten nur, wenn ein Stab gehalten wird.
        String coords = holdsWand(p)
                ? "X " + pos.getX() + "  Y " + pos.getY() + "  Z " + pos.getZ()
                : "";

        // The balance is read before the town lookup so that it appears in the wilderness too.
        long balance = data.balance(p.getUUID());

        Town t = data.townAt(pos);
        // Outside every town the payload has zero counts, a price index of 1.0 and the wilderness
        // label, but still carries balance and coords.
        if (t == null) {
            return new HudPayload(false, "", "", 0, 0, 0, 0, 0L, 0, 0, 0, 0, "",
                    1.0f, "Wildnis", balance, 0, coords);
        }

        // Einwohner wohnen, Touristen zaehlen nie als Einwohner (Kinder auch nicht).
        int residents = 0, children = 0, tourists = 0, satisfactionSum = 0;
        for (NpcRecord n : data.npcsOf(t)) {
            // Only NPCs with status WOHNT count; because TOURIST is checked first, a child tourist
            // counts as a tourist, not as a child.
            if (n.status != NpcRecord.Status.WOHNT) continue;
            if (n.wealth == NpcRecord.Wealth.TOURIST) tourists++;
            else if (n.child) children++;
            else { residents++; satisfactionSum += n.satisfaction; }
        }

        District d = t.districtAt(pos);

        // Standortbeschreibung: Strasse oder Grundstueck mit Status.
        Plot plot = data.plotAt(pos);
        String location;
        if (plot == null) {
            Street st = Streets.streetAt(data, pos);
            location = st == null ? "Öffentlicher Bereich"
                    : st.name + " (" + st.tierName() + ")";
        } else {
            // Precedence: a renter wins, then NPC ownership, then an open rental offer with its
            // current price, and otherwise the owner's name; a dedication (widmung) then replaces
            // any of these.
            String status = plot.renter != null ? "Mieter: " + data.name(plot.renter)
                    : plot.ownerIsNpc ? "Eigentum: " + data.name(plot.owner)
                    : data.isRentable(plot)
                            ? plot.offer.display + " (" + Msg.money(plot.currentPrice()) + ")"
                            : "Besitzer: " + data.name(plot.owner);
            if (plot.widmung != null) status = "öffentlich (" + plot.widmung.display + ")";
            // Wohnqualitaet nur fuer Grundstuecke ohne Dienst und ohne Widmung.
            location = Streets.label(data, plot) + " · " + status
                    + (plot.service == null && plot.widmung == null
                            ? " · " + HomeQuality.label(plot) : "");
        }

        // Security and health care are fractions sent as rounded percentages, so 0.756 becomes 76.
        // Satisfaction is the integer mean over adult residents, so 70, 80 and 95 give 245 / 3 =
        // 81, and it is 0 when there are none, which avoids dividing by zero.
        return new HudPayload(true, t.name, data.name(t.mayor), t.citizens.size(),
                residents, children, tourists, t.treasury, t.taxPercent, t.incomeTaxPercent,
                (int) Math.round(t.security * 100.0), (int) Math.round(t.healthCare * 100.0),
                d == null ? "" : d.name + " (" + d.label() + ")",
                d == null ? 1.0f : (float) d.priceIndex, location, balance,
                residents == 0 ? 0 : satisfactionSum / residents, coords);
    }

    public static void sendHud(ServerPlayer p, StadtData data) {
        // Rebuilds the HUD from current data on each call and sends it only to this player.
        PacketDistributor.sendToPlayer(p, buildHud(p, data));
    }

    /**
     * Grenzlinien der Umgebung (~{@link #BORDER_RANGE} Bloecke): Staedte, Viertel, Grundstuecke
     * und Strassen, dazu die Auswahlen und der Strassen-Entwurf des Spielers.
     */
    public static List<BordersPayload.Box> buildBorders(ServerPlayer p, StadtData data) {
        List<BordersPayload.Box> boxes = new ArrayList<>();
        // The view is a square of BORDER_RANGE blocks each way on X and Z only; a player at x=100
        // sees x from 36 to 164, at any height.
        int px = p.getBlockX(), pz = p.getBlockZ();
        Area view = new Area(px - BORDER_RANGE, pz - BORDER_RANGE,
                px + BORDER_RANGE, pz + BORDER_RANGE);

        // Every town in data is visited on each call, and only its areas and districts that touch
        // the view are kept.
        for (Town t : data.towns.values()) {
            for (Area a : t.areas) if (a.intersects(view)) boxes.add(flat(Kind.TOWN, a));
            for (District d : t.districts) if (d.area.intersects(view)) boxes.add(flat(Kind.DISTRICT, d.area));
        }

        for (Plot plot : data.plots.values()) {
            if (!plot.area.intersects(view)) continue;
            if (plot.isUnit()) {
                // Einheit: mit eigener Hoehe von minY bis maxY.
                boxes.add(new BordersPayload.Box(Kind.UNIT, plot.area.minX(), plot.minY,
                        plot.area.minZ(), plot.area.maxX(), plot.maxY, plot.area.maxZ(), false));
            } else {
                // Sonstige Grundstuecke: jeder Teil der Form einzeln.
                for (Area part : plot.shape()) boxes.add(flat(Kind.BUILDING, part));
            }
        }

        for (Street s : data.streets.values()) {
            // A street with n nodes gives at most n-1 lines, one for each neighbouring pair, kept
            // only when that segment's bounding area touches the view.
            for (int i = 1; i < s.nodes.size(); i++) {
                BlockPos a = s.nodes.get(i - 1), b = s.nodes.get(i);
                if (Area.of(a, b).intersects(view)) boxes.add(line(Kind.STREET, a, b));
            }
        }

        // Strassen-Entwurf als Linien zwischen den Knoten, der erste Knoten als Punkt.
        List<BlockPos> draft = Selections.streetNodes(p.getUUID());
        // The draft is not filtered by the view; node 0 is paired with itself, which makes a
        // zero-length line drawn as a point, and each later node joins its predecessor.
        for (int i = 0; i < draft.size(); i++) {
            BlockPos b = draft.get(i);
            boxes.add(line(Kind.STREET_SELECTION, i == 0 ? b : draft.get(i - 1), b));
        }

        // Auswahlen der Staebe.
        for (Area part : Selections.parts(p.getUUID())) boxes.add(flat(Kind.SELECTION, part));
        Area sel = Selections.area(p.getUUID(), Selections.Kind.AREA);
        if (sel != null) boxes.add(flat(Kind.SELECTION, sel));
        Area unitSel = Selections.area(p.getUUID(), Selections.Kind.UNIT);
        // Unlike the flat area and district selections, the unit selection keeps its own Y range
        // from Selections.
        if (unitSel != null) boxes.add(new BordersPayload.Box(Kind.UNIT_SELECTION, unitSel.minX(),
                Selections.minY(p.getUUID(), Selections.Kind.UNIT), unitSel.minZ(), unitSel.maxX(),
                Selections.maxY(p.getUUID(), Selections.Kind.UNIT), unitSel.maxZ(), false));
        Area districtSel = Selections.area(p.getUUID(), Selections.Kind.DISTRICT);
        if (districtSel != null) boxes.add(flat(Kind.DISTRICT_SELECTION, districtSel));

        // Die beiden Eckpunkte jeder Auswahl als Punkt in der Art der Auswahl.
        for (Selections.Kind kind : Selections.Kind.values()) {
            // A switch expression over an enum must be exhaustive, so adding a Selections.Kind
            // constant stops compilation until it gets a case here.
            Kind boxKind = switch (kind) {
                case AREA -> Kind.SELECTION;
                case UNIT -> Kind.UNIT_SELECTION;
                case DISTRICT -> Kind.DISTRICT_SELECTION;
            };
            // Each selection kind has corners at index 0 and 1; a missing corner is null and
            // skipped, so a selection with only its first corner still shows that point.
            for (int i = 0; i < 2; i++) {
                BlockPos c = Selections.get(p.getUUID(), kind, i);
                if (c != null) boxes.add(new BordersPayload.Box(boxKind, c.getX(), c.getY(),
                        c.getZ(), c.getX(), c.getY(), c.getZ(), false));
            }
        }

        // Boxes are added with towns first and the player's selections last, so when more than
        // MAX_BOXES build up, the selections are the ones cut off. The subList returned is a view
        // of the full list.
        return boxes.size() > BordersPayload.MAX_BOXES ? boxes.subList(0, BordersPayload.MAX_BOXES) : boxes;
    }

    /**
     * Keeps both ends exactly, with their heights, so calling it with a equal to b gives a single
     * point.
     */
    private static BordersPayload.Box line(Kind kind, BlockPos a, BlockPos b) {
        return new BordersPayload.Box(kind, a.getX(), a.getY(), a.getZ(),
                b.getX(), b.getY(), b.getZ(), false);
    }

    /**
     * Drops height: both Y values are 0 and fullHeight is true, so the box gives only the area's
     * outline on X and Z.
     */
    private static BordersPayload.Box flat(Kind kind, Area a) {
        return new BordersPayload.Box(kind, a.minX(), 0, a.minZ(), a.maxX(), 0, a.maxZ(), true);
    }

    /** Aktualisiert die Grenzlinien fuer einen Spieler: senden oder loeschen. */
    public static void updateBorders(ServerPlayer p, StadtData data) {
        if (holdsWand(p)) {
            // The boxes are copied into a new ArrayList so that the payload never holds a subList
            // view of the larger list that was built.
            PacketDistributor.sendToPlayer(p,
                    new BordersPayload(new ArrayList<>(buildBorders(p, data))));
            SENT_BORDERS.put(p, true);
        } else if (SENT_BORDERS.remove(p) != null) {
            PacketDistributor.sendToPlayer(p, new BordersPayload(List.of()));
        }
    }
}
