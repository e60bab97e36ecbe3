/*
 * Checks that each network payload comes back equal after its StreamCodec writes it and reads it
 * again, and that the reader consumes exactly what the writer produced. A second test covers the
 * size caps on boxes, rows and buttons, and shows that an unknown box kind byte is read as the
 * town kind. roundTrip() drives every check, and buf() supplies the registry-aware buffer most of
 * the codecs are typed on.
 */
package de.dorrovio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrovio.menu.Menu;
import de.dorrovio.network.BordersPayload.Box;
import de.dorrovio.network.BordersPayload.Kind;
import de.dorrovio.network.MenuPayload.Button;
import de.dorrovio.network.MenuPayload.Row;
import de.dorrovio.network.MenuPayload.RowType;
import de.dorrovio.network.MenuPayload.Style;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** Jedes Paket übersteht den Weg durch seinen StreamCodec; Grenzen und unbekannte Ordinalzahlen. */
class PayloadCodecTest {

    /**
     * Encodes into the buffer and decodes from the same buffer. Any readable bytes left over mean
     * the decoder read less than the encoder wrote.
     */
    private static <B extends ByteBuf, T> T roundTrip(StreamCodec<B, T> codec, B buf, T value) {
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "Leser und Schreiber lesen gleich viel");
        return back;
    }

    private static RegistryFriendlyByteBuf buf() {
        // The buffer is an unpooled heap buffer wrapped with empty registry access, which is what
        // RegistryFriendlyByteBuf codecs need.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        // Fills every HUD field with non-default values: a negative long, a long above the int
        // range, a float and texts with non-ASCII characters.
        HudPayload hud = new HudPayload(true, "Lindenau", "Anna", 3, 12, 4, 2, -250L, 7, 9, 55, 80,
                "Altstadt (gehoben)", 1.25f, "Lindenweg 4 · Mieter: Bob", 1_234_567_890_123L, 71, "X 1  Y 64  Z -3");
        assertEquals(hud, roundTrip(HudPayload.CODEC, buf(), hud));

        BordersPayload borders = new BordersPayload(List.of(
                new Box(Kind.TOWN, -30, 0, -30, 30, 0, 30, true),
                new Box(Kind.UNIT, 1, 64, 2, 5, 67, 6, false),
                new Box(Kind.STREET_SELECTION, 3, 63, 3, 20, 63, 3, false)));
        assertEquals(borders, roundTrip(BordersPayload.CODEC, buf(), borders));

        // The rows cover every row type, a 1024-character text, a -1 colour and a disabled button
        // with an empty action.
        MenuPayload menu = new MenuPayload(42, false, "Rathaus Lindenau", "Bürgermeister: Anna", "dorrovio:rathaus",
                List.of(new Row(RowType.HEADER, "Stadt", "", "", Menu.GOLD, List.of()),
                        new Row(RowType.STAT, "Stadtkasse", "1.000 Taler", "dorrovio:schein_100", -1, List.of()),
                        new Row(RowType.TEXT, "x".repeat(1024), "", "", 0xFFB0B8C0, List.of()),
                        new Row(RowType.BUTTONS, "", "", "", 0, List.of(new Button("+1", "a3", Style.NORMAL),
                                new Button("Werbung (zu wenig Geld)", "", Style.DISABLED))),
                        new Row(RowType.SPACER, "", "", "", 0, List.of())),
                "Betrag + Enter", "25", "a7", true);
        assertEquals(menu, roundTrip(MenuPayload.CODEC, buf(), menu));
        assertEquals(MenuPayload.closeMenu(9), roundTrip(MenuPayload.CODEC, buf(), MenuPayload.closeMenu(9)));

        MenuActionPayload action = new MenuActionPayload(42, MenuActionPayload.CLOSE, "Villa Kunterbunt");
        assertEquals(action, roundTrip(MenuActionPayload.CODEC, buf(), action));

        OpenMenuPayload open = new OpenMenuPayload(OpenMenuPayload.IMMOBILIEN);
        // This codec works on a plain ByteBuf, so a bare Unpooled buffer is enough.
        assertEquals(open, roundTrip(OpenMenuPayload.CODEC, Unpooled.buffer(), open));
    }

    @Test
    void limitsAreCutAndUnknownOrdinalsFallBack() {
        List<Box> many = new ArrayList<>(Collections.nCopies(300, new Box(Kind.BUILDING, 0, 0, 0, 1, 0, 1, true)));
        // 300 boxes exceed the cap, and after the round trip exactly MAX_BOXES remain.
        assertEquals(BordersPayload.MAX_BOXES, roundTrip(BordersPayload.CODEC, buf(), new BordersPayload(many)).boxes().size());

        List<Button> seven = Collections.nCopies(7, new Button("OK", "a0", Style.PRIMARY));
        List<Row> rows = new ArrayList<>(Collections.nCopies(250, new Row(RowType.BUTTONS, "", "", "", 0, seven)));
        // 250 rows of 7 buttons come back capped at MAX_ROWS rows and MAX_BUTTONS buttons per row.
        MenuPayload back = roundTrip(MenuPayload.CODEC, buf(),
                new MenuPayload(1, false, "T", "", "", rows, "", "", "", false));
        assertEquals(MenuPayload.MAX_ROWS, back.rows().size());
        assertEquals(MenuPayload.MAX_BUTTONS, back.rows().get(0).buttons().size());

        // Eine Art jenseits der Aufzählung wird zur Stadtgrenze.
        RegistryFriendlyByteBuf raw = buf();
        // The bytes are written by hand in the order the box codec reads them: count 1, kind byte
        // 99, six ints and the boolean. Decoding gives a TOWN box with coordinates 0..5.
        raw.writeVarInt(1);
        raw.writeByte(99);
        for (int i = 0; i < 6; i++) raw.writeInt(i);
        raw.writeBoolean(false);
        assertEquals(new Box(Kind.TOWN, 0, 1, 2, 3, 4, 5, false), BordersPayload.CODEC.decode(raw).boxes().get(0));
    }
}
