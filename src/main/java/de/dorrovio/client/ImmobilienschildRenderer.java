/*
 * Renders the four text lines of an ImmobilienschildBlockEntity on the sign face, turned to the
 * block's FACING and offset differently for wall and standing signs. Lines wider than MAX_WIDTH
 * font units are shrunk to fit.
 */
package de.dorrovio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.dorrovio.block.ImmobilienschildBlock;
import de.dorrovio.block.ImmobilienschildBlockEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Zeichnet die vier Textzeilen auf das Immobilienschild; zu breite Zeilen werden verkleinert.
 */
public class ImmobilienschildRenderer implements BlockEntityRenderer<ImmobilienschildBlockEntity> {

    private final Font font;

    public ImmobilienschildRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(ImmobilienschildBlockEntity sign, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = sign.getBlockState();
        // Skips rendering when the block state is not an ImmobilienschildBlock, because FACING and
        // WALL are read from it.
        if (!(state.getBlock() instanceof ImmobilienschildBlock)) {
            return;
        }
        Direction facing = state.getValue(ImmobilienschildBlock.FACING);
        boolean wall = state.getValue(ImmobilienschildBlock.WALL);

        pose.pushPose();
        pose.translate(0.5, wall ? 0.5625 : 0.6875, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.translate(0, 0, wall ? -0.369 : 0.0685);
        // The negative y scale flips the font's downward y axis so the text stands upright.
        pose.scale(SCALE, -SCALE, SCALE);

        // Lines sit at y -22, -10, 1 and 12. Empty lines still advance y, so the other lines keep
        // their places.
        int y = -22;
        for (int i = 0; i < 4; i++) {
            String line = sign.line(i);
            if (!line.isEmpty()) {
                int w = font.width(line);
                pose.pushPose();
                if (w > MAX_WIDTH) {
                    float s = MAX_WIDTH / (float) w;
                    pose.scale(s, s, 1f);
                    font.drawInBatch(line, -w / 2f, y / s, sign.color(i), false, pose.last().pose(),
                            buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
                } else {
                    font.drawInBatch(line, -w / 2f, y, sign.color(i), false, pose.last().pose(),
                            buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
                }
                // Popping here keeps one line's shrink from affecting the next line.
                pose.popPose();
            }
            y += i == 0 ? 12 : 11;
        }
        pose.popPose();
    }

    private static final float SCALE = 0.0095f;
    private static final int MAX_WIDTH = 92;
}
