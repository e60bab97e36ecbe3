// Stand-in for Minecraft's LevelRenderer with its block entity and entity render dispatchers: makes the renderers the
// mods registered and runs them for what lies near the camera. Nothing is drawn in 3-D: a recording buffer source keeps
// what each renderer drew (texts, items, textures) as words.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class LevelRenderer {
    private final Font font;
    private final ItemRenderer itemRenderer;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new HashMap<>();

    public LevelRenderer(Font font, ItemRenderer itemRenderer) {
        this.font = font;
        this.itemRenderer = itemRenderer;
    }

    /** Makes the registered renderers, each from a context with the client's font and item renderer. */
    public void build(EntityRenderersEvent.RegisterRenderers event) {
        BlockEntityRendererProvider.Context blocks = new BlockEntityRendererProvider.Context(font, itemRenderer);
        event.blockEntityRenderers().forEach((type, provider) -> blockEntityRenderers.put(type, provider.create(blocks)));
        EntityRendererProvider.Context entities = new EntityRendererProvider.Context(font, itemRenderer);
        event.entityRenderers().forEach((type, provider) -> entityRenderers.put(type, provider.create(entities)));
    }

    /**
     * Renders the block entities, then the entities, within range blocks of the camera that have a renderer; a line
     * for each that drew anything: its id, name (entities), block position and what it drew.
     */
    @SuppressWarnings("unchecked")
    public List<String> renderNear(ClientLevel level, Entity camera, double range) {
        List<String> out = new ArrayList<>();
        double cx = camera.getX(), cy = camera.getY(), cz = camera.getZ();
        for (int x = (int) Math.floor(cx - range) >> 4; x <= (int) Math.floor(cx + range) >> 4; x++)
            for (int z = (int) Math.floor(cz - range) >> 4; z <= (int) Math.floor(cz + range) >> 4; z++)
                for (BlockEntity be : level.blockEntitiesInChunk(x, z).values()) {
                    var renderer = (BlockEntityRenderer<BlockEntity>) blockEntityRenderers.get(be.getType());
                    BlockPos p = be.getBlockPos();
                    if (renderer == null || p.getCenter().distanceToSqr(camera.position()) > range * range) continue;
                    MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
                    renderer.render(be, 0f, new PoseStack(), buffers, light(level, p), 0);
                    add(out, BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()) + " bei " + at(p), buffers);
                }
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(camera.blockPosition()).inflate(range),
                e -> e.distanceToSqr(cx, cy, cz) <= range * range)) {
            var renderer = (EntityRenderer<Entity>) entityRenderers.get(e.getType());
            if (renderer == null) continue;
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            renderer.render(e, e.getYRot(), 0f, new PoseStack(), buffers, light(level, e.blockPosition()));
            add(out, BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " \"" + e.getName().getString() + "\" bei " + at(e.blockPosition()), buffers);
        }
        return out;
    }

    private static int light(ClientLevel level, BlockPos p) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, p), level.getBrightness(LightLayer.SKY, p));
    }

    private static String at(BlockPos p) { return p.getX() + " " + p.getY() + " " + p.getZ(); }

    private static void add(List<String> out, String what, MultiBufferSource.BufferSource buffers) {
        if (!buffers.drawn().isEmpty()) out.add(what + ": " + String.join(" ", buffers.drawn()));
    }
}
