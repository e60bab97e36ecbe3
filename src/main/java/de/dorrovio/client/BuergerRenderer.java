/*
 * Renders citizen entities with the player humanoid model and a shadow radius of 0.5, choosing one
 * of four textures by the ordinal of the entity's wealth.
 */
package de.dorrovio.client;

import de.dorrovio.DorroVio;
import de.dorrovio.entity.BuergerEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class BuergerRenderer extends HumanoidMobRenderer<BuergerEntity, HumanoidModel<BuergerEntity>> {

    private static final ResourceLocation[] TEXTURES = {
            DorroVio.id("textures/entity/buerger_arm.png"),
            DorroVio.id("textures/entity/buerger_mittel.png"),
            DorroVio.id("textures/entity/buerger_reich.png"),
            DorroVio.id("textures/entity/buerger_tourist.png"),
    };

    public BuergerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(BuergerEntity entity) {
        // Ordinals past the last index clamp to the final texture; an ordinal of 5 would use index
        // 3.
        int i = entity.getWealth().ordinal();
        return TEXTURES[Math.min(i, TEXTURES.length - 1)];
    }
}
