// Stand-in launcher for the game (the host's part): builds the buses, constructs the mod as NeoForge would, posts
// the registration events, starts the integrated server on a flat overworld, logs in the player "Spieler" and then
// turns each input line into what the game's client would do, running one tick after each line.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

public class Main {
    private static final String MOD_CLASS = "de.dorrovio.DorroVio";
    private static boolean registered;

    private final Path gameDir;
    private final Path worldDir;
    private IntegratedServer server;
    private ServerPlayer player;
    private Minecraft mc;
    private final Map<String, ServerPlayer> others = new LinkedHashMap<>();
    private boolean stopped;
    private boolean saved;

    public Main(Path gameDir, Path worldDir) {
        this.gameDir = gameDir;
        this.worldDir = worldDir;
    }

    /**
     * In this stub, only --world is read from the arguments and the game is driven by lines on
     * standard input, unlike Minecraft's Main, which parses launch options such as --gameDir and
     * --username and then runs the windowed game loop.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        Path world = gameDir.resolve("world");
        for (int i = 0; i < args.length - 1; i++) if (args[i].equals("--world")) world = Path.of(args[i + 1]);
        Main main = new Main(gameDir, world);
        main.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!main.isStopped() && (line = in.readLine()) != null) main.line(line);
        if (!main.isStopped() && testMode()) main.runUntilStopped();
        main.stop();
    }

    /** True when one of the mod's own test modes is switched on: then the game runs until the mod stops it. */
    public static boolean testMode() {
        return Boolean.getBoolean("dorrovio.selftest") || Boolean.getBoolean("dorrovio.longtest") || Boolean.getBoolean("dorrovio.clienttest");
    }

    private static PrintStream out() { return System.out; }

    public IntegratedServer server() { return server; }

    public ServerPlayer player() { return player; }

    public Minecraft minecraft() { return mc; }

    public boolean isStopped() { return stopped || !server.isRunning() || mc != null && !mc.isRunning(); }

    // --- start and stop ---

    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // The game's bootstrap: the vanilla registries are filled before mods or worlds load (saved stacks name items).
        for (Class<?> c : new Class<?>[] {Blocks.class, Items.class}) Class.forName(c.getName(), true, c.getClassLoader());
        NeoForge.resetEventBus();
        IEventBus modBus = BusBuilder.builder().build();
        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalStateException(MOD_CLASS + " trägt kein @Mod");
        constructMod(modClass, modBus);
        out().println("[Launcher] Mod " + mod.value() + " geladen");
        // RegisterEvent is posted for only these five registries, and only once per process,
        // whereas NeoForge posts it for every registry.
        if (!registered) {
            registered = true;
            modBus.post(new RegisterEvent(Registries.BLOCK));
            modBus.post(new RegisterEvent(Registries.ITEM));
            modBus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE));
            modBus.post(new RegisterEvent(Registries.ENTITY_TYPE));
            modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB));
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        List<LayeredDraw.Layer> layers = new ArrayList<>();
        List<KeyMapping> keys = new ArrayList<>();
        EntityRenderersEvent.RegisterRenderers renderers = null;
        if (FMLEnvironment.dist == Dist.CLIENT) {
            renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
            RegisterGuiLayersEvent gui = modBus.post(new RegisterGuiLayersEvent());
            layers.addAll(gui.getLayers());
            RegisterKeyMappingsEvent km = modBus.post(new RegisterKeyMappingsEvent());
            keys.addAll(km.getKeyMappings());
        }

        server = new IntegratedServer(worldDir);
        server.loadWorld();
        ServerPlayer.messageSink = (p, c) -> say(p, c.getString());
        ServerPlayer.actionBarSink = (p, c) -> say(p, "[Leiste] " + c.getString());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = login("Spieler", 2);
        mc = Minecraft.create(server, player, gameDir.toFile(), layers, keys);
        if (renderers != null) mc.levelRenderer.build(renderers);
        ServerPlayer local = player;
        Minecraft client = mc;
        ServerLevel.particleSink = (p, o, x, y, z) -> {
            if (p == local && client.level != null) client.level.addParticle(o, x, y, z, 0, 0, 0);
        };
        // A container the server opens shows as the client's container screen; closed on the server, the screen goes too.
        ServerPlayer.menuSink = (p, m) -> {
            if (p != local) return;
            if (m != null) client.setScreen(new ContainerScreen(m, p.menuTitle));
            else if (client.screen instanceof ContainerScreen) client.setScreen(null);
        };
        PacketDistributor.isLocalPlayer = p -> p == local;
        PacketDistributor.serverPlayer = () -> local;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out().println("[Launcher] Welt " + worldDir + " läuft, Spieler " + player.getGameProfile().getName() + " ist da");
    }

    private static void constructMod(Class<?> modClass, IEventBus modBus) throws Exception {
        // Only a public constructor taking just an IEventBus, or else a no-argument one, is used
        // here; NeoForge also accepts mod constructors that take the ModContainer or the Dist.
        for (Constructor<?> c : modClass.getConstructors())
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == IEventBus.class) {
                c.newInstance(modBus);
                return;
            }
        modClass.getConstructor().newInstance();
    }

    private ServerPlayer login(String name, int opLevel) {
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(offlineId(name), name));
        p.setPermissionLevel(opLevel);
        BlockPos spawn = level.getSharedSpawnPos();
        p.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void say(ServerPlayer p, String text) {
        if (p == player) out().println(text);
        else if (others.containsValue(p)) out().println("[" + p.getGameProfile().getName() + "] " + text);
    }

    /** Ticks until the mod halts the server or stops the client (the mod's own test modes). */
    public void runUntilStopped() {
        while (!isStopped()) tick();
    }

    /** Logs everyone out, saves the world folder and ends. */
    public void stop() {
        if (server == null || saved) return;
        saved = true;
        stopped = true;
        for (ServerPlayer p : new ArrayList<>(others.values())) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        mc.disconnect();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.saveEverything();
        out().println("[Launcher] Welt gespeichert, Ende");
    }

    public void tick() {
        // Server and client tick in turn on this one thread, and only when a line or
        // runUntilStopped asks, whereas the game runs the integrated server on its own thread at
        // 20 ticks a second.
        server.tickServer();
        if (mc.isRunning()) mc.tick();
    }

    // --- input lines ---

    /** Runs one line of input and then one tick (a `wait N` line runs N ticks instead). */
    public void line(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#") || isStopped()) return;
        out().println("> " + line);
        try {
            if (line.startsWith("wait")) {
                int n = Integer.parseInt(line.substring(4).trim());
                for (int i = 0; i < n && !isStopped(); i++) tick();
                return;
            }
            if (line.equals("stop")) {
                stopped = true;
                return;
            }
            run(player, line, true);
        } catch (RuntimeException e) {
            out().println("[Launcher] Fehler in \"" + line + "\": " + e);
            e.printStackTrace(out());
        }
        if (!isStopped()) tick();
    }

    private void run(ServerPlayer p, String line, boolean local) {
        String[] w = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(p), line);
            return;
        }
        switch (w[0]) {
            case "join" -> {
                ServerPlayer o = login(w[1], 0);
                others.put(w[1], o);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(o));
                out().println("[Launcher] " + w[1] + " ist beigetreten");
            }
            case "as" -> {
                ServerPlayer o = others.get(w[1]);
                if (o == null) throw new IllegalArgumentException("kein Spieler " + w[1]);
                run(o, rest.substring(rest.indexOf(' ') + 1).trim(), false);
            }
            case "leave" -> {
                ServerPlayer o = others.remove(w[1]);
                if (o == null) throw new IllegalArgumentException("kein Spieler " + w[1]);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(o));
                server.getPlayerList().remove(o);
                out().println("[Launcher] " + w[1] + " hat das Spiel verlassen");
            }
            case "give" -> give(p, w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "hold" -> {
                int slot = Integer.parseInt(w[1]);
                var inv = p.getInventory();
                ItemStack held = inv.getItem(inv.selected);
                inv.setItem(inv.selected, inv.getItem(slot));
                inv.setItem(slot, held);
            }
            case "inv" -> {
                var inv = p.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++)
                    if (!inv.getItem(i).isEmpty()) out().println("  " + i + (i == inv.selected ? "*" : "") + ": " + describe(inv.getItem(i)));
            }
            case "rename" -> p.getMainHandItem().set(DataComponents.CUSTOM_NAME, Component.literal(rest));
            case "sneak" -> p.setShiftKeyDown(w[1].equals("on"));
            case "gamemode" -> p.setGameMode(GameType.byName(w[1], GameType.SURVIVAL));
            case "tp" -> p.teleportTo(server.overworld(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    w.length > 4 ? Float.parseFloat(w[4]) : p.getYRot(), w.length > 5 ? Float.parseFloat(w[5]) : p.getXRot());
            case "use" -> {
                if (w.length >= 4) useOnBlock(p, pos(w, 1));
                else useInAir(p);
            }
            case "place" -> place(p, pos(w, 1));
            case "break" -> breakBlock(p, pos(w, 1));
            case "interact" -> interact(p, rest);
            case "attack" -> attack(p, rest);
            case "slot" -> {
                AbstractContainerMenu m = p.containerMenu;
                if (m == p.inventoryMenu) throw new IllegalStateException("kein Behälter offen");
                m.clicked(Integer.parseInt(w[1]), 0, w.length > 2 && w[2].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
            }
            default -> {
                if (!local) throw new IllegalArgumentException("unbekannte Zeile: " + line);
                clientLine(w, rest, line);
            }
        }
    }

    private void clientLine(String[] w, String rest, String line) {
        switch (w[0]) {
            case "screen" -> {
                for (String s : mc.screenText()) out().println("  | " + s);
                AbstractContainerMenu m = player.containerMenu;
                if (m != player.inventoryMenu) {
                    out().println("  Behälter: " + (player.menuTitle == null ? "" : player.menuTitle.getString()));
                    for (int i = 0; i < m.slots.size(); i++)
                        if (m.slots.get(i).hasItem()) out().println("  [" + i + "] " + describe(m.slots.get(i).getItem()));
                }
                for (String s : mc.levelRenderer.renderNear(mc.level, mc.player, 16)) out().println("  Darstellung " + s);
                for (String s : mc.level.liveParticles()) out().println("  Partikel " + s);
            }
            case "click" -> {
                if (!mc.click(rest)) out().println("[Launcher] nichts zum Klicken: " + rest);
            }
            case "type" -> {
                if (!mc.type(rest)) out().println("[Launcher] kein Eingabefeld");
            }
            case "scroll" -> mc.scroll(-Double.parseDouble(w[1]));
            case "esc" -> {
                if (mc.screen != null) mc.pressEscape();
                else if (player.containerMenu != player.inventoryMenu) player.closeContainer();
            }
            case "key" -> mc.pressKey(keyCode(w[1]));
            case "screenshot" -> net.minecraft.client.Screenshot.grab(mc.gameDirectory, w[1] + ".png", mc.getMainRenderTarget(),
                    c -> out().println(c.getString()));
            default -> throw new IllegalArgumentException("unbekannte Zeile: " + line);
        }
    }

    private static int keyCode(String key) {
        String k = key.toUpperCase(java.util.Locale.ROOT);
        if (k.length() == 1 && Character.isLetterOrDigit(k.charAt(0))) return k.charAt(0);
        return switch (k) {
            case "ESC", "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "F1" -> GLFW.GLFW_KEY_F1;
            case "F3" -> GLFW.GLFW_KEY_F3;
            default -> throw new IllegalArgumentException("unbekannte Taste " + key);
        };
    }

    private static BlockPos pos(String[] w, int i) {
        return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static String describe(ItemStack s) {
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem()));
        String name = s.getHoverName().getString();
        return s.getCount() + "x " + id + (s.has(DataComponents.CUSTOM_NAME) || !name.equals(id) ? " (" + name + ")" : "");
    }

    private void give(ServerPlayer p, String id, int count) {
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if ((rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) && !id.contains(":")) rl = ResourceLocation.tryParse("dorrovio:" + id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unbekanntes Item " + id);
        Item item = BuiltInRegistries.ITEM.get(rl);
        p.getInventory().setItem(p.getInventory().selected, new ItemStack(item, count));
    }

    /** Turns the player to look at the middle of the block's top face. */
    private static void lookAt(ServerPlayer p, BlockPos pos) {
        double dx = pos.getX() + 0.5 - p.getX(), dy = pos.getY() + 1.0 - p.getEyeY(), dz = pos.getZ() + 0.5 - p.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h > 1e-4) p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, h)));
    }

    /** A right click on the block's top face: the event, the block's own use, then the item's useOn. */
    private void useOnBlock(ServerPlayer p, BlockPos pos) {
        lookAt(p, pos);
        ServerLevel level = p.serverLevel();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // The hit is always the middle of the top face, where the game takes the face and point
        // the player's crosshair actually meets.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, pos, hit));
        // Only cancelling is honoured here; NeoForge also lets a handler deny just the block's use
        // or just the item's use.
        if (ev.isCanceled()) return;
        ItemStack stack = p.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = p.isShiftKeyDown() && (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty())
                && !(bypassesSneak(p.getMainHandItem(), level, pos, p) && bypassesSneak(p.getOffhandItem(), level, pos, p));
        if (!skipBlock) {
            ItemInteractionResult r = state.useItemOn(stack, level, p, hand, hit);
            if (r.consumesAction()) return;
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && state.useWithoutItem(level, p, hit).consumesAction()) return;
        }
        if (!stack.isEmpty()) useItemOn(p, new UseOnContext(p, hand, hit));
    }

    /** Calls the item's useOn; a block placed by it is announced with EntityPlaceEvent, and undone when cancelled. */
    private InteractionResult useItemOn(ServerPlayer p, UseOnContext ctx) {
        ServerLevel level = p.serverLevel();
        ItemStack stack = ctx.getItemInHand();
        ItemStack before = stack.copy();
        level.capturedBlockSnapshots.clear();
        level.captureBlockSnapshots = true;
        InteractionResult r;
        try {
            r = stack.getItem().useOn(ctx);
        } finally {
            level.captureBlockSnapshots = false;
        }
        Map<BlockPos, BlockState> changed = new LinkedHashMap<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (before.getItem() instanceof BlockItem && !changed.isEmpty()) {
            // Only the first changed position is announced, as a single EntityPlaceEvent, whereas
            // NeoForge posts an EntityMultiPlaceEvent when an item sets several blocks at once.
            BlockPos placed = changed.keySet().iterator().next();
            BlockState against = level.getBlockState(ctx.getClickedPos());
            BlockEvent.EntityPlaceEvent ev = NeoForge.EVENT_BUS.post(
                    new BlockEvent.EntityPlaceEvent(level, placed, level.getBlockState(placed), against, p));
            if (ev.isCanceled()) {
                List<BlockPos> order = new ArrayList<>(changed.keySet());
                java.util.Collections.reverse(order);
                for (BlockPos bp : order) level.setBlock(bp, changed.get(bp), Block.UPDATE_ALL);
                p.setItemInHand(ctx.getHand(), before);
                return InteractionResult.FAIL;
            }
        }
        return r;
    }

    /** A sneaking click still uses the block when every held stack is empty or its item says so. */
    private static boolean bypassesSneak(ItemStack stack, ServerLevel level, BlockPos pos, ServerPlayer p) {
        return stack.isEmpty() || stack.getItem().doesSneakBypassUse(stack, level, pos, p);
    }

    private void useInAir(ServerPlayer p) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = p.getItemInHand(hand);
        if (stack.isEmpty()) return;
        InteractionResultHolder<ItemStack> r = stack.getItem().use(p.serverLevel(), p, hand);
        if (r.getObject() != stack) p.setItemInHand(hand, r.getObject());
    }

    private void place(ServerPlayer p, BlockPos pos) {
        ItemStack stack = p.getMainHandItem();
        if (!(stack.getItem() instanceof BlockItem)) throw new IllegalStateException("kein Block in der Hand");
        lookAt(p, pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
        InteractionResult r = useItemOn(p, new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        if (!r.consumesAction()) out().println("[Launcher] nicht gesetzt");
    }

    private void breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        lookAt(p, pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()) return;
        BlockState now = state.getBlock().playerWillDestroy(level, pos, state, p);
        BlockEntity be = level.getBlockEntity(pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Drops come whenever the player is not in creative, with no check of the held tool and no
        // wear on it, unlike the game, which drops only when the tool is right for the block.
        if (!p.isCreative()) Block.dropResources(now, level, pos, be);
    }

    private void interact(ServerPlayer p, String name) {
        Entity target = nearest(p, name);
        if (target != null) target.interact(p, InteractionHand.MAIN_HAND);
    }

    /** Hits the nearest entity with that name until it dies, a hit does no harm, or after 1000 hits. */
    private void attack(ServerPlayer p, String name) {
        Entity target = nearest(p, name);
        if (target == null) return;
        int hits = 0;
        while (target.isAlive() && hits < 1000 && p.attack(target)) hits++;
        out().println("[Launcher] " + target.getName().getString() + (target.isAlive() ? " lebt noch" : " ist tot") + " nach " + hits + " Schlägen");
    }

    @Nullable
    private Entity nearest(ServerPlayer p, String name) {
        List<Entity> near = p.serverLevel().getEntitiesOfClass(Entity.class, new AABB(p.blockPosition()).inflate(16),
                e -> e != p && named(e, name));
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        if (near.isEmpty()) out().println("[Launcher] niemand namens " + name + " in der Nähe");
        return near.isEmpty() ? null : near.get(0);
    }

    /** The name is the entity's whole name, or its first words (a name tag like "Lea Richter [Arm]" answers to "Lea Richter"). */
    private static boolean named(Entity e, String name) {
        String shown = e.getName().getString().toLowerCase(java.util.Locale.ROOT), n = name.toLowerCase(java.util.Locale.ROOT);
        return shown.equals(n) || shown.startsWith(n + " ");
    }
}
