/*
 * Builds chat components with a gold [Dorrovio] prefix and sends them to one player, to a player
 * looked up by UUID, or to every member of a town. info, ok and error differ only in text colour,
 * while plain, header and bar leave the prefix out.
 */
package de.dorrovio.util;

import de.dorrovio.DorroVio;
import de.dorrovio.data.Town;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Einheitliche Chat-Nachrichten mit Dorrovio-Präfix. */
public final class Msg {

    private Msg() {}

    public static MutableComponent prefix() {
        return Component.literal("[Dorrovio] ").withStyle(ChatFormatting.GOLD);
    }

    public static Component line(String text, ChatFormatting color) {
        return prefix().append(Component.literal(text).withStyle(color));
    }

    public static void info(Player p, String text) {
        p.sendSystemMessage(line(text, ChatFormatting.WHITE));
    }

    public static void ok(Player p, String text) {
        p.sendSystemMessage(line(text, ChatFormatting.GREEN));
    }

    public static void error(Player p, String text) {
        p.sendSystemMessage(line(text, ChatFormatting.RED));
    }

    public static void plain(Player p, String text) {
        p.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    public static void header(Player p, String text) {
        p.sendSystemMessage(Component.literal("=== " + text + " ===")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    public static void bar(Player p, String text) {
        // The true flag shows the text in the action bar above the hotbar instead of in the chat.
        p.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.YELLOW), true);
    }

    public static String money(long amount) {
        // German grouping puts dots between thousands, so 1234567 becomes "1.234.567 Taler".
        return String.format(Locale.GERMANY, "%,d Taler", amount);
    }

    /** Nachricht an einen Spieler, wenn er online ist. */
    public static void toPlayer(MinecraftServer server, @Nullable UUID id, String text, ChatFormatting color) {
        if (id == null) return;
        // The lookup only finds players who are online, so an offline id gets no message and
        // causes no error.
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) p.sendSystemMessage(line(text, color));
    }

    /** Nachricht an alle Bürger und den Bürgermeister einer Stadt. Fällt auch intern ins Log. */
    public static void toTown(MinecraftServer server, Town town, String text, ChatFormatting color) {
        DorroVio.LOGGER.info("[{}] {}", town.name, text);
        // A set is used so that a mayor who is also listed as a citizen gets the message once, and
        // each copy is prefixed with the town name.
        Set<UUID> ids = new HashSet<>(town.citizens);
        if (town.mayor != null) ids.add(town.mayor);
        for (UUID id : ids) toPlayer(server, id, "[" + town.name + "] " + text, color);
    }
}
