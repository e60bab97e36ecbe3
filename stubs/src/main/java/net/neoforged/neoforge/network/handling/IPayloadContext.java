// Stand-in for NeoForge's IPayloadContext: what a payload handler learns about where a payload came from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player, on the client the client's own player. */
    Player player();
}
