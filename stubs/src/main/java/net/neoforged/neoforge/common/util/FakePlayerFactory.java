// Stand-in for NeoForge's FakePlayerFactory: one fake player per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private FakePlayerFactory() {}

    private static final Map<ServerLevel, Map<UUID, FakePlayer>> PLAYERS = new HashMap<>();

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        // Keyed by profile id alone, so another name with the same id gets the first player;
        // NeoForge keys by level and whole profile.
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile.getId(), id -> new FakePlayer(level, profile));
    }
}
