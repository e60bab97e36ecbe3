// Stand-in for Minecraft's CommandSourceStack: only what Dorrovio calls; in the stand-in every source is a player.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public ServerPlayer getPlayer() { return player; }

    public MinecraftServer getServer() { return player.server; }

    public boolean hasPermission(int level) { return player.hasPermissions(level); }

    /** Tells the player; with broadcastToOps also every other online player of op level 2 or more. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        player.sendSystemMessage(text);
        if (!broadcastToOps) return;
        for (ServerPlayer other : getServer().getPlayerList().getPlayers()) {
            if (other != player && other.hasPermissions(2)) other.sendSystemMessage(text);
        }
    }

    /** Tells the player in red. */
    public void sendFailure(Component message) {
        player.sendSystemMessage(message instanceof MutableComponent m ? m.withStyle(ChatFormatting.RED) : message);
    }

    public void sendSystemMessage(Component message) { player.sendSystemMessage(message); }
}
