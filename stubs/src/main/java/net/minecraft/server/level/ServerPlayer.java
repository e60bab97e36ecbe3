// Stand-in for Minecraft's ServerPlayer: a player on the server with its op level, game mode, menus and chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** Where chat and action-bar lines for a player go; the launcher prints them. */
    public static BiConsumer<ServerPlayer, Component> messageSink = (p, c) -> {};
    public static BiConsumer<ServerPlayer, Component> actionBarSink = (p, c) -> {};
    /** Told when a player opens or closes a container menu (the launcher lists its slots). */
    public static BiConsumer<ServerPlayer, AbstractContainerMenu> menuSink = (p, m) -> {};

    public final MinecraftServer server;
    /** Title of the container menu opened last (the launcher shows it). */
    @Nullable
    public Component menuTitle;
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0f, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /**
     * The level comes only from setPermissionLevel and starts at 0; in Minecraft it comes from the
     * server's operator list for the player's profile.
     */
    @Override
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        return true;
    }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    public void sendSystemMessage(Component message) { messageSink.accept(this, message); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) actionBarSink.accept(this, message);
        else messageSink.accept(this, message);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        menuSink.accept(this, menu);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            super.closeContainer();
            menuSink.accept(this, null);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /**
     * The level argument is ignored and the result is always true, so the player only moves within
     * its current level; Minecraft's teleportTo moves the player into the given level when it
     * differs.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
}
