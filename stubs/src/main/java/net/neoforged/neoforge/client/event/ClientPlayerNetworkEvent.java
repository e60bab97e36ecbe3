// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client player's connection events, only logging out.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    @Nullable private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) { this.player = player; }

    @Nullable
    public LocalPlayer getPlayer() { return player; }

    /** Posted on the game bus when the client leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) { super(player); }

        /** For the client's own player (none when there is no client). */
        public LoggingOut() { this(Minecraft.getInstance() == null ? null : Minecraft.getInstance().player); }
    }
}
