/*
 * Describes a whole window built on the server: id, title, subtitle, icon, rows that can hold up
 * to six buttons each, an optional text input and a large flag; when close is set, the packet
 * instead tells the client to shut window menuId. The codec writes the header, then each row with
 * its buttons, then the input fields and the large flag, and the reader takes them back in exactly
 * that order into locals. Both sides cut counts above MAX_ROWS or MAX_BUTTONS, and unknown enum
 * bytes fall back to TEXT rows and NORMAL buttons.
 */
package de.dorrovio.network;

import de.dorrovio.DorroVio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server baut ein Fenster, der Client zeigt es an. */
public record MenuPayload(int menuId, boolean close, String title, String subtitle, String icon,
                          List<MenuPayload.Row> rows, String inputHint, String inputValue, String submitAction,
                          boolean large)
        implements CustomPacketPayload {

    /** Zeilenart. */
    public enum RowType { HEADER, TEXT, STAT, BUTTONS, SPACER }

    /**
     * Only ordinals of RowType and Style travel as single bytes, so client and server must share
     * the same constant order.
     */
    public enum Style { NORMAL, PRIMARY, DANGER, DISABLED }

    /** Button. {@code action} wird beim Klick an den Server geschickt. */
    public record Button(String label, String action, Style style) {}

    /** Eine Zeile. */
    public record Row(RowType type, String text, String value, String icon, int color,
                      List<Button> buttons) {}

    /**
     * A menu built with 250 rows arrives with only its first 200.
     */
    public static final int MAX_ROWS = 200;
    public static final int MAX_BUTTONS = 6;

    public static final Type<MenuPayload> TYPE = new Type<>(DorroVio.id("menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MenuPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.menuId);
                buf.writeBoolean(p.close);
                buf.writeUtf(p.title, 128);
                buf.writeUtf(p.subtitle, 256);
                buf.writeUtf(p.icon, 128);
                int n = Math.min(p.rows.size(), MAX_ROWS);
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    Row r = p.rows.get(i);
                    buf.writeByte(r.type.ordinal());
                    buf.writeUtf(r.text, 1024);
                    buf.writeUtf(r.value, 256);
                    buf.writeUtf(r.icon, 128);
                    buf.writeInt(r.color);
                    // A row holding 8 buttons is sent with its first 6.
                    int b = Math.min(r.buttons.size(), MAX_BUTTONS);
                    buf.writeVarInt(b);
                    for (int j = 0; j < b; j++) {
                        Button btn = r.buttons.get(j);
                        buf.writeUtf(btn.label, 64);
                        buf.writeUtf(btn.action, 128);
                        buf.writeByte(btn.style.ordinal());
                    }
                }
                buf.writeUtf(p.inputHint, 128);
                buf.writeUtf(p.inputValue, 256);
                buf.writeUtf(p.submitAction, 128);
                buf.writeBoolean(p.large);
            },
            buf -> {
                int menuId = buf.readVarInt();
                boolean close = buf.readBoolean();
                String title = buf.readUtf(128);
                String subtitle = buf.readUtf(256);
                String icon = buf.readUtf(128);
                int n = Math.min(buf.readVarInt(), MAX_ROWS);
                RowType[] types = RowType.values();
                Style[] styles = Style.values();
                List<Row> rows = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int t = buf.readByte();
                    String text = buf.readUtf(1024);
                    String value = buf.readUtf(256);
                    String rowIcon = buf.readUtf(128);
                    int color = buf.readInt();
                    int b = Math.min(buf.readVarInt(), MAX_BUTTONS);
                    List<Button> buttons = new ArrayList<>(b);
                    for (int j = 0; j < b; j++) {
                        String label = buf.readUtf(64);
                        String action = buf.readUtf(128);
                        int s = buf.readByte();
                        buttons.add(new Button(label, action,
                                s >= 0 && s < styles.length ? styles[s] : Style.NORMAL));
                    }
                    // An unknown row type still consumes all the row's fields above it, so the
                    // stream stays aligned and the row is shown as TEXT.
                    rows.add(new Row(t >= 0 && t < types.length ? types[t] : RowType.TEXT,
                            text, value, rowIcon, color, buttons));
                }
                String inputHint = buf.readUtf(128);
                String inputValue = buf.readUtf(256);
                String submitAction = buf.readUtf(128);
                // large is read inline as the last argument because it is the last field written.
                return new MenuPayload(menuId, close, title, subtitle, icon, rows, inputHint,
                        inputValue, submitAction, buf.readBoolean());
            });

    /**
     * Builds the packet that closes window menuId: close is true, every string is empty, there are
     * no rows, and large is false.
     */
    public static MenuPayload closeMenu(int menuId) {
        return new MenuPayload(menuId, true, "", "", "", List.of(), "", "", "", false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
