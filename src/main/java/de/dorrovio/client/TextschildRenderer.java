/*
 * Places text on sign faces in block space: each branch moves the pose to the block centre,
 * rotates it by the FACING direction and steps it out to the face. Each line then goes to draw,
 * which shrinks the text to a maximum width and centres it on the pose origin. The block type
 * decides the branch, and every pose push is paired with a pop, so no transform leaks into the
 * caller's stack.
 */
package de.dorrovio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.OeffnungsschildBlock;
import de.dorrovio.block.StrassenschildBlock;
import de.dorrovio.block.TextschildBlockEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Zeichnet den frei editierbaren Text per Font-Schrift: Strassenschilder beidseitig
 * (Zeile 1 vorn, Zeile 2 hinten), Hausnummern-Schilder einseitig auf der Vorderseite und
 * Oeffnungsschilder einseitig mit GEOEFFNET/GESCHLOSSEN auf Zeile 1 (gruen/rot, voll
 * beleuchtet) und einer freien Zeile 2.
 */
public class TextschildRenderer implements BlockEntityRenderer<TextschildBlockEntity> {

    /**
     * Taken from the renderer context once and used both to measure and to draw.
     */
    private final Font font;

    public TextschildRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(TextschildBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof OeffnungsschildBlock) {
            Direction facing = state.getValue(HausnummernschildBlock.FACING);
            boolean open = state.getValue(OeffnungsschildBlock.OPEN);
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            // Zur Blockfront drehen.
            pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            // Moves the text from the block centre out to just in front of the face.
            pose.translate(0.0, 0.0, -0.4335);
            draw(pose, buffers, LightTexture.FULL_BRIGHT,
                    open ? "GEÖFFNET" : "GESCHLOSSEN", 0.011f, -0.03f,
                    open ? 0xFF1E8C2A : 0xFFC0201E, 0.6875f);
            draw(pose, buffers, light, be.line2(), 0.0065f, 0.11f, 0xFF303030, 0.6875f);
            pose.popPose();
        } else if (state.getBlock() instanceof HausnummernschildBlock) {
            Direction facing = state.getValue(HausnummernschildBlock.FACING);
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            pose.translate(0.0, 0.0, -0.4335);
            draw(pose, buffers, light, be.line1(), 0.028f, -0.04f, 0xFFFFFFFF, 0.46875f);
            draw(pose, buffers, light, be.line2(), 0.0075f, 0.135f, 0xFFDDE6F5, 0.5625f);
            pose.popPose();
        } else if (state.getBlock() instanceof StrassenschildBlock) {
            Direction facing = state.getValue(StrassenschildBlock.FACING);
            // Two passes, the second turned a further 180 degrees to write on the back; each pass
            // pushes and pops, so the rotations do not add up.
            for (int side = 0; side < 2; side++) {
                pose.pushPose();
                // The text centre sits 0.78125 blocks above the block's base.
                pose.translate(0.5, 0.78125, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot() + side * 180));
                pose.translate(0.0, 0.0, 0.0665);
                draw(pose, buffers, light, side == 0 ? be.line1() : be.line2(),
                        0.016f, 0f, 0xFF101010, 0.875f);
                pose.popPose();
            }
        }
    }

    private void draw(PoseStack pose, MultiBufferSource buffers, int light, String text,
            float scale, float yCenter, int color, float maxWidth) {
        // An empty line draws nothing.
        if (text.isEmpty()) {
            return;
        }
        int w = font.width(text);
        // Uses the requested scale unless the text would exceed maxWidth: a width of 70 at 0.016
        // would span 1.12 blocks, so 0.875 / 70 = 0.0125 is used instead. Math.max guards the
        // division.
        float s = Math.min(scale, maxWidth / Math.max(1, w));
        pose.pushPose();
        pose.translate(0f, -yCenter, 0f);
        // The negative y scale flips the font's downward y axis so the text stands upright in the
        // world.
        pose.scale(s, -s, s);
        // The text is centred horizontally on the pose origin; POLYGON_OFFSET keeps it from
        // flickering against the face it lies on.
        font.drawInBatch(text, -w / 2f, -font.lineHeight / 2f + 1f, color, false,
                pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }
}
