// Stand-in for Minecraft's Screenshot: paints the current frame's recorded fills, item icons and strings into a
// PNG with java.awt (no world is drawn: the background is plain dark).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Builds the PNG from the frame's recorded GUI elements, painted with java.awt in drawing order
 * and scaled from GUI pixels to the target's size, instead of reading the render target's pixels
 * as Minecraft does. The target only supplies the width and height, so no world appears in the
 * image, and the file is written before grab returns.
 */
public final class Screenshot {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private static final java.awt.Font AWT_BOLD = AWT_FONT.deriveFont(java.awt.Font.BOLD);
    private static final int BACKGROUND = 0xFF1B2028;

    private Screenshot() {}

    /** Writes the frame to gameDirectory/screenshots/name (a time stamp when name is null) and reports the result. */
    public static void grab(File gameDirectory, @Nullable String name, RenderTarget target, Consumer<Component> callback) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics frame = mc != null ? mc.renderFrame() : new GuiGraphics(target.width, target.height);
        // Two grabs in the same second get the same time-stamped name, and the second overwrites
        // the first, whereas Minecraft adds a numeric suffix to keep each file name unique.
        if (name == null) name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png";
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(paint(frame, target.width, target.height), "png", file);
            callback.accept(Language.getInstance().has("screenshot.success")
                    ? Component.translatable("screenshot.success", Component.literal(file.getName()))
                    : Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException | RuntimeException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /** The frame's elements in drawing order, scaled from GUI pixels to the image size. */
    public static BufferedImage paint(GuiGraphics frame, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color(BACKGROUND));
        g.fillRect(0, 0, width, height);
        g.scale(width / (double) frame.guiWidth(), height / (double) frame.guiHeight());
        g.setFont(AWT_FONT);
        for (GuiGraphics.Element e : frame.elements()) {
            if (e instanceof GuiGraphics.Fill f) fill(g, f);
            else if (e instanceof GuiGraphics.Item i) item(g, i);
            else if (e instanceof GuiGraphics.Text t) text(g, t);
        }
        g.dispose();
        return img;
    }

    private static void fill(Graphics2D g, GuiGraphics.Fill f) {
        if (f.gradient()) g.setPaint(new GradientPaint(0, f.y1(), color(f.colour()), 0, f.y2(), color(f.colourBottom())));
        else g.setColor(color(f.colour()));
        g.fillRect(f.x1(), f.y1(), f.x2() - f.x1(), f.y2() - f.y1());
    }

    /** A grey square with the first letter of the item's path. */
    private static void item(Graphics2D g, GuiGraphics.Item i) {
        int s = i.size();
        g.setColor(new Color(0x8B8B8B));
        g.fillRect(i.x(), i.y(), s, s);
        g.setColor(new Color(0x373737));
        g.drawRect(i.x(), i.y(), s - 1, s - 1);
        String path = i.itemId().substring(i.itemId().indexOf(':') + 1);
        if (path.isEmpty()) return;
        g.setColor(Color.WHITE);
        g.drawString(path.substring(0, 1).toUpperCase(), i.x() + s / 2f - 2.5f, i.y() + s / 2f + 3f);
    }

    /** Each character at the stand-in font's fixed advance; the shadow is the colour at a quarter brightness. */
    private static void text(Graphics2D g, GuiGraphics.Text t) {
        Shape oldClip = g.getClip();
        AffineTransform old = g.getTransform();
        if (t.clip() != null) g.clipRect(t.clip().x1(), t.clip().y1(), t.clip().x2() - t.clip().x1(), t.clip().y2() - t.clip().y1());
        g.translate(t.x(), t.y());
        g.scale(t.scale(), t.scale());
        for (int pass = t.shadow() ? 0 : 1; pass < 2; pass++) {
            int x = pass == 0 ? 1 : 0;
            for (GuiGraphics.Span span : t.spans()) {
                int c = pass == 0 ? shadow(span.colour()) : span.colour();
                g.setColor(color(c));
                g.setFont(span.bold() ? AWT_BOLD : AWT_FONT);
                for (int i = 0; i < span.text().length(); ) {
                    int cp = span.text().codePointAt(i);
                    g.drawString(new String(Character.toChars(cp)), x, 7 + (pass == 0 ? 1 : 0));
                    x += Font.ADVANCE;
                    i += Character.charCount(cp);
                }
            }
        }
        g.setTransform(old);
        g.setClip(oldClip);
    }

    private static int shadow(int argb) { return argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2; }

    private static Color color(int argb) { return new Color(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24); }
}
