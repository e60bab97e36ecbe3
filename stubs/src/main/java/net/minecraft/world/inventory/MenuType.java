// Stand-in for Minecraft's MenuType: the kind of a container menu, able to make an empty one for the client.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("generic_9x1", ChestMenu::oneRow);
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>("generic_9x2", ChestMenu::twoRows);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3", ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>("generic_9x4", ChestMenu::fourRows);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>("generic_9x5", ChestMenu::fiveRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("generic_9x6", ChestMenu::sixRows);

    private final String name;
    private final MenuSupplier<T> constructor;

    private MenuType(String name, MenuSupplier<T> constructor) {
        this.name = name;
        this.constructor = constructor;
    }

    /** A menu of this type over fresh, empty storage. */
    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @Override
    public String toString() { return "minecraft:" + name; }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
