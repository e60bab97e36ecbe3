// Stand-in for Minecraft's Minecraft (the client): one player in the in-process world, its screen, HUD layers,
// key mappings, font, options, sounds and level renderer; plus the entry points the launcher drives it through.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    /** Size of the GUI in GUI pixels (a 854x480 window at GUI scale 2). */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final int GUI_SCALE = 2;

    private static volatile Minecraft instance;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer(font, new ItemRenderer());
    public final Options options = new Options();
    public final File gameDirectory;

    private final IntegratedServer server;
    private final LayeredDraw gui = new LayeredDraw();
    private final List<KeyMapping> keyMappings;
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final SoundManager soundManager = new SoundManager();
    private final RenderTarget mainRenderTarget = new RenderTarget(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE);
    private volatile boolean running = true;
    @Nullable private GuiGraphics lastFrame;
    private int lastFrameHudEnd;

    private Minecraft(IntegratedServer server, ServerPlayer serverPlayer, File gameDirectory,
                      List<LayeredDraw.Layer> guiLayers, List<KeyMapping> keyMappings) {
        this.server = server;
        this.gameDirectory = gameDirectory;
        this.keyMappings = List.copyOf(keyMappings);
        guiLayers.forEach(gui::add);
        this.level = new ClientLevel(server.overworld());
        this.player = new LocalPlayer(level, serverPlayer);
    }

    @Nullable
    public static Minecraft getInstance() { return instance; }

    /**
     * Launcher: makes the client (replacing an earlier one) for the player in the server's overworld, with the HUD
     * layers and key mappings the mods registered; to-client payloads then reach this client's player.
     */
    public static Minecraft create(IntegratedServer server, ServerPlayer player, File gameDirectory,
                                   List<LayeredDraw.Layer> guiLayers, List<KeyMapping> keyMappings) {
        KeyMapping.releaseAll();
        Minecraft mc = new Minecraft(server, player, gameDirectory, guiLayers, keyMappings);
        instance = mc;
        PacketDistributor.clientPlayer = () -> mc.player;
        return mc;
    }

    // --- what Dorrovio calls ---

    /** Shows the screen (null closes the current one); the old screen is told it was removed. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() { return server; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public SoundManager getSoundManager() { return soundManager; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    /** Paused while a pause screen is open (single player). */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    /** Asks the client to shut down; the launcher sees it through isRunning(). */
    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    // --- launcher ---

    /** One client tick: ClientTickEvent.Pre, the screen's tick, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Leaves the world: posts ClientPlayerNetworkEvent.LoggingOut, closes the screen, drops player and level. */
    public void disconnect() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        player = null;
        level = null;
    }

    /** Draws the HUD layers and then the open screen (mouse at -1,-1) into a new recording; it becomes the last frame. */
    public GuiGraphics renderFrame() {
        GuiGraphics g = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        gui.render(g, DeltaTracker.ONE);
        int hudEnd = g.elements().size();
        if (screen != null) {
            g.pose().pushPose();
            screen.render(g, -1, -1, 0f);
            g.pose().popPose();
        }
        lastFrame = g;
        lastFrameHudEnd = hudEnd;
        return g;
    }

    /** The last frame drawn, or null before the first. */
    @Nullable
    public GuiGraphics lastFrame() { return lastFrame; }

    /** Renders a frame and returns its text lines in reading order, the HUD's first, then the screen's. */
    public List<String> screenText() {
        GuiGraphics g = renderFrame();
        List<String> out = new ArrayList<>(lines(g.texts(0, lastFrameHudEnd)));
        out.addAll(lines(g.texts(lastFrameHudEnd, g.elements().size())));
        return out;
    }

    /**
     * Left-clicks the first visible string of the screen (reading order) that starts with the label, else the first
     * that contains it ignoring case, else such a string of the HUD; when the screen doesn't take that click (a row
     * label equal to a button's, a button the scissor cuts), the next such string in view is clicked, and so on. A
     * string is visible when the scissor it was drawn under doesn't cut it. When no string in view takes the click,
     * the mouse wheel scrolls the screen as a player would look for it: from the top down, a notch at a time, until a
     * click is taken or the view stops moving. False without a screen or such a string.
     */
    public boolean click(String labelPrefix) {
        if (screen == null) return false;
        String label = labelPrefix.trim();
        Screen target = screen;
        for (boolean prefix : new boolean[] {true, false}) {
            List<GuiGraphics.Text> hits = visible(label, prefix, false);
            boolean seen = !hits.isEmpty();
            if (pressFirst(target, hits)) return true;
            List<GuiGraphics.Text> view = screenTexts();
            for (int i = 0; i < 1000; i++) {            // to the top
                scroll(1);
                List<GuiGraphics.Text> now = screenTexts();
                if (now.equals(view)) break;
                view = now;
            }
            for (int i = 0; i < 1000 && screen == target; i++) {   // then down, a notch at a time
                hits = visible(label, prefix, false);
                seen |= !hits.isEmpty();
                if (pressFirst(target, hits)) return true;
                scroll(-1);
                List<GuiGraphics.Text> now = screenTexts();
                if (now.equals(view)) break;
                view = now;
            }
            if (seen) return true;
        }
        List<GuiGraphics.Text> hud = visible(label, true, true);
        if (hud.isEmpty()) hud = visible(label, false, true);
        if (hud.isEmpty()) return false;
        pressFirst(target, hud);
        return true;
    }

    /** Turns the mouse wheel over the open screen by the notches (positive turns it up, towards the top). */
    public void scroll(double notches) {
        if (screen != null) screen.mouseScrolled(GUI_WIDTH / 2.0, GUI_HEIGHT / 2.0, 0, notches);
    }

    /** Clicks the strings in turn until the screen takes a click (or another screen opens). */
    private boolean pressFirst(Screen target, List<GuiGraphics.Text> hits) {
        for (GuiGraphics.Text hit : hits) {
            if (screen != target) return true;
            double x = hit.x() + 2;
            double y = hit.y() + 4;
            boolean taken = target.mouseClicked(x, y, 0);
            target.mouseReleased(x, y, 0);
            if (taken) return true;
        }
        return false;
    }

    /** Renders a frame and returns the screen's (or HUD's) wholly visible strings starting with (or containing) the label. */
    private List<GuiGraphics.Text> visible(String label, boolean prefix, boolean hud) {
        GuiGraphics g = renderFrame();
        List<GuiGraphics.Text> texts = readingOrder(hud ? g.texts(0, lastFrameHudEnd) : g.texts(lastFrameHudEnd, g.elements().size()));
        String lower = label.toLowerCase(Locale.ROOT);
        List<GuiGraphics.Text> out = new ArrayList<>();
        for (GuiGraphics.Text t : texts) {
            boolean fits = prefix ? t.text().trim().startsWith(label) : t.text().toLowerCase(Locale.ROOT).contains(lower);
            GuiGraphics.Rect c = t.clip();
            int bottom = t.y() + Math.round(font.lineHeight * t.scale());
            if (fits && (c == null || t.x() >= c.x1() && t.y() >= c.y1() && t.x() + t.width() <= c.x2() && bottom <= c.y2())) out.add(t);
        }
        return out;
    }

    private List<GuiGraphics.Text> screenTexts() {
        GuiGraphics g = renderFrame();
        return g.texts(lastFrameHudEnd, g.elements().size());
    }

    /** Puts the text into the screen's focused input box (else its first one, focusing it) and presses Enter. */
    public boolean type(String text) {
        if (screen == null) return false;
        EditBox box = screen.getFocused() instanceof EditBox focused ? focused : null;
        if (box == null) {
            for (GuiEventListener child : screen.children()) {
                if (child instanceof EditBox b) {
                    box = b;
                    screen.setFocused(b);
                    break;
                }
            }
        }
        if (box == null) return false;
        box.setValue(text);
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        return true;
    }

    /** Presses Esc on the open screen. */
    public void pressEscape() {
        if (screen != null) screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
    }

    /**
     * Presses a key: with a screen open the screen gets it; otherwise F1 toggles the HUD, F3 the debug screen,
     * and every registered key mapping on that key counts one press. Returns whether anything took the key.
     */
    public boolean pressKey(int glfwKey) {
        if (screen != null) return screen.keyPressed(glfwKey, 0, 0);
        boolean taken = false;
        if (glfwKey == GLFW.GLFW_KEY_F1) {
            options.hideGui = !options.hideGui;
            taken = true;
        } else if (glfwKey == GLFW.GLFW_KEY_F3) {
            debugOverlay.toggleOverlay();
            taken = true;
        }
        for (KeyMapping m : keyMappings) {
            if (m.getKeyCode() == glfwKey) {
                m.click();
                taken = true;
            }
        }
        return taken;
    }

    // --- reading order ---

    private static List<GuiGraphics.Text> readingOrder(List<GuiGraphics.Text> texts) {
        List<GuiGraphics.Text> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x));
        return sorted;
    }

    /** Strings whose y lies within 2 pixels of a line's first string form that line, joined by two spaces. */
    private static List<String> lines(List<GuiGraphics.Text> texts) {
        List<String> out = new ArrayList<>();
        List<GuiGraphics.Text> line = new ArrayList<>();
        for (GuiGraphics.Text t : readingOrder(texts)) {
            if (!line.isEmpty() && t.y() - line.get(0).y() > 2) {
                out.add(join(line));
                line.clear();
            }
            line.add(t);
        }
        if (!line.isEmpty()) out.add(join(line));
        return out;
    }

    private static String join(List<GuiGraphics.Text> line) {
        line.sort(Comparator.comparingInt(GuiGraphics.Text::x));
        StringBuilder sb = new StringBuilder();
        for (GuiGraphics.Text t : line) sb.append(sb.length() == 0 ? "" : "  ").append(t.text());
        return sb.toString();
    }
}
