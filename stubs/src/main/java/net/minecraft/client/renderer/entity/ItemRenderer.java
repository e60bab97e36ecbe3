// Stand-in for Minecraft's ItemRenderer: item models are not drawn (no 3-D rendering); a recording buffer source
// keeps which stack was drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        if (!stack.isEmpty() && buffers instanceof MultiBufferSource.BufferSource b)
            b.record("Gegenstand " + stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
