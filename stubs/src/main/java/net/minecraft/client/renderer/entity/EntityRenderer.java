// Stand-in for Minecraft's EntityRenderer: the texture and shadow of an entity kind; no 3-D rendering, so drawing an
// entity only records the texture its model would be drawn with.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (buffers instanceof MultiBufferSource.BufferSource b) b.record("Textur " + getTextureLocation(entity));
    }
}
