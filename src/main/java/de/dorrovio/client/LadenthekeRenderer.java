/*
 * Draws the counter's template item at half size, floating above the block and spinning and
 * bobbing with game time. Nothing is drawn when the template is empty or the block entity has no
 * level.
 */
package de.dorrovio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.dorrovio.block.LadenthekeBlockEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;

/** Drehendes Vorbild-Item über der Ladentheke. */
public class LadenthekeRenderer implements BlockEntityRenderer<LadenthekeBlockEntity> {

    private final ItemRenderer itemRenderer;

    public LadenthekeRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemRenderer = ctx.getItemRenderer();
    }

    @Override
    public void render(LadenthekeBlockEntity shop, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        ItemStack stack = shop.getTemplate();
        if (stack.isEmpty() || shop.getLevel() == null) {
            return;
        }
        // Doubling the time gives 2 degrees of turn per tick, a full turn every 180 ticks. The
        // bob, sin(time / 20) * 0.05, moves the item ±0.05 blocks around a height of 1.25 with a
        // period of about 63 ticks.
        float time = (shop.getLevel().getGameTime() + partialTick) * 2f;
        pose.pushPose();
        pose.translate(0.5, 1.25 + Math.sin(time / 20.0) * 0.05, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(time % 360));
        pose.scale(0.5f, 0.5f, 0.5f);
        // Light is sampled at the block above, because the item is drawn there and not inside the
        // counter.
        int above = LightTexture.pack(
                shop.getLevel().getBrightness(LightLayer.BLOCK, shop.getBlockPos().above()),
                shop.getLevel().getBrightness(LightLayer.SKY, shop.getBlockPos().above()));
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, above, overlay, pose,
                buffers, shop.getLevel(), 0);
        pose.popPose();
    }
}
