// Stand-in for Minecraft's ContainerScreen (with what its base AbstractContainerScreen draws): the client's screen of a
// container menu the server opened: its title, its slots with their items and counts, and the player's inventory.
// It shows the server's menu itself (one process); Esc closes the menu on both sides.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ContainerScreen extends Screen {
    private static final int IMAGE_WIDTH = 176;
    private final AbstractContainerMenu menu;
    private final Component playerInventoryTitle = Component.translatable("container.inventory");
    private int leftPos;
    private int topPos;
    private int imageHeight;
    private int inventoryLabelY;

    public ContainerScreen(AbstractContainerMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public AbstractContainerMenu getMenu() { return menu; }

    /** The panel reaches 9 pixels below the lowest slot; the inventory label sits above the player's first slot. */
    @Override
    protected void init() {
        int bottom = 0;
        inventoryLabelY = -1;
        for (Slot s : menu.slots) {
            bottom = Math.max(bottom, s.y + 16);
            if (inventoryLabelY < 0 && s.container instanceof Inventory) inventoryLabelY = s.y - 11;
        }
        imageHeight = bottom + 9;
        leftPos = (width - IMAGE_WIDTH) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(leftPos, topPos, leftPos + IMAGE_WIDTH, topPos + imageHeight, 0xFFC6C6C6);
        g.drawString(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
        if (inventoryLabelY >= 0) g.drawString(font, playerInventoryTitle, leftPos + 8, topPos + inventoryLabelY, 0xFF404040, false);
        for (Slot s : menu.slots) {
            int x = leftPos + s.x, y = topPos + s.y;
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            ItemStack stack = s.getItem();
            g.renderItem(stack, x, y);
            if (stack.getCount() > 1) {
                String n = String.valueOf(stack.getCount());
                g.drawString(font, n, x + 17 - font.width(n), y + 9, 0xFFFFFFFF, true);
            }
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }
}
