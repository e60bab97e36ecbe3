/*
 * Cash item with a fixed face value per item. valueOf gives the total value of a stack, and 0 for
 * other items. The sneak bypass lets a sneaking right-click reach the block, and the tooltip shows
 * the face value and the stack total.
 */
package de.dorrovio.item;

import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.LevelReader;

/** Bargeld: Münze oder Schein mit festem Nennwert. */
public class CashItem extends Item {

    /** Nennwert eines einzelnen Items. */
    public final long value;
    /** Schein statt Münze. */
    public final boolean bill;

    public CashItem(long value, boolean bill, Properties props) {
        super(props);
        this.value = value;
        this.bill = bill;
    }

    /** Gesamtwert eines Bargeld-Stacks (0 bei anderen Items). */
    public static long valueOf(ItemStack stack) {
        // Face value times count: value 50 with 3 items gives 150. Any non-cash item gives 0.
        return stack.getItem() instanceof CashItem cash ? cash.value * stack.getCount() : 0L;
    }

    /** Schleichen + Rechtsklick mit einem Schein erreicht den Block (Wechselautomat: klein machen). */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        // Returns true for coins as well as bills, so a sneaking right-click always goes to the
        // clicked block.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // bill only picks the label; the value is shown the same way for both kinds.
        tooltip.add(Component.literal((bill ? "Schein: " : "Münze: ") + Msg.money(value))
                .withStyle(ChatFormatting.GOLD));
        // The stack total appears only when more than one item is stacked.
        if (stack.getCount() > 1) {
            tooltip.add(Component.literal("Stapel: " + Msg.money(valueOf(stack)))
                    .withStyle(ChatFormatting.YELLOW));
        }
        tooltip.add(Component.literal("Bankautomat: einzahlen | Wechselautomat: wechseln")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
