// Stand-in for Minecraft's MinecraftServer: the overworld, the players, ticking with the game's events, and
// saving and loading the world folder (saved data, players, changed blocks, block entities, non-player entities).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public abstract class MinecraftServer {
    private final Path worldDir;
    /**
     * This stub has only this one level; Minecraft's server keeps one per dimension, including the
     * Nether and the End.
     */
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Commands commands = new Commands();
    private final List<Runnable> tasks = new ArrayList<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    private volatile boolean running = true;

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data"));
    }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public ServerTickRateManager tickRateManager() { return tickRateManager; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    /**
     * The force flag is ignored here and only the field changes; Minecraft's server leaves a
     * locked difficulty alone unless forced, and updates its levels and players.
     */
    public void setDifficulty(Difficulty difficulty, boolean force) { this.difficulty = difficulty; }

    public boolean isRunning() { return running; }

    /** Asks the server to stop; the launcher then saves and ends. */
    public void halt(boolean waitForShutdown) { running = false; }

    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks, ServerTickEvent.Pre, the world and players, PlayerTickEvent.Post, ServerTickEvent.Post. */
    public void tickServer() {
        List<Runnable> now = new ArrayList<>(tasks);
        tasks.clear();
        now.forEach(Runnable::run);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // --- the world file ---

    private Path worldFile() { return worldDir.resolve("world.dat"); }

    /** Writes the saved data, the players and the world (blocks, block entities, entities, time) to the world folder. */
    public void saveEverything() {
        // Unlike Minecraft's saveEverything(boolean, boolean, boolean), this takes no flags,
        // returns nothing and writes one compressed world.dat instead of level and region files.
        overworld.getDataStorage().save();
        playerList.saveAll();
        CompoundTag root = new CompoundTag();
        root.putLong("GameTime", overworld.getGameTime());
        root.putLong("DayTime", overworld.getDayTime());
        ListTag blocks = new ListTag();
        overworld.changedBlocks().forEach((pos, state) -> {
            CompoundTag b = new CompoundTag();
            b.putIntArray("Pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
            b.putString("State", writeState(state));
            blocks.add(b);
        });
        root.put("Blocks", blocks);
        ListTag bes = new ListTag();
        for (BlockEntity be : overworld.allBlockEntities().values()) bes.add(be.saveWithFullMetadata(overworld.registryAccess()));
        root.put("BlockEntities", bes);
        ListTag entities = new ListTag();
        for (Entity e : overworld.getAllEntities()) {
            CompoundTag t = new CompoundTag();
            if (e.save(t)) entities.add(t);
        }
        root.put("Entities", entities);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, worldFile());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Reads back what saveEverything wrote, if the world folder has it. */
    public void loadWorld() {
        try {
            Files.createDirectories(worldDir);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        if (!Files.exists(worldFile())) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(worldFile());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        overworld.setGameTime(root.getLong("GameTime"));
        overworld.setDayTime(root.getLong("DayTime"));
        for (Tag t : root.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) t;
            int[] p = b.getIntArray("Pos");
            BlockState state = readState(b.getString("State"));
            if (p.length == 3 && state != null) overworld.setBlock(new BlockPos(p[0], p[1], p[2]), state, Block.UPDATE_CLIENTS);
        }
        for (Tag t : root.getList("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            BlockPos pos = new BlockPos(c.getInt("x"), c.getInt("y"), c.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, overworld.getBlockState(pos), c, overworld.registryAccess());
            if (be != null) overworld.setBlockEntity(be);
        }
        for (Tag t : root.getList("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            EntityType<?> type = EntityType.byString(c.getString("id")).orElse(null);
            Entity e = type == null ? null : type.create(overworld);
            if (e == null) continue;
            e.load(c);
            overworld.addFreshEntity(e);
        }
    }

    /** "ns:block[prop=value,...]". */
    public static String writeState(BlockState state) {
        StringBuilder b = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            b.append('[');
            state.getValues().forEach((p, v) -> b.append(p.getName()).append('=').append(name(p, v)).append(','));
            b.setCharAt(b.length() - 1, ']');
        }
        return b.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState readState(String s) {
        int br = s.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(br < 0 ? s : s.substring(0, br));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (br >= 0) {
            for (String kv : s.substring(br + 1, s.length() - 1).split(",")) {
                String[] parts = kv.split("=", 2);
                Property prop = block.getStateDefinition().getProperty(parts[0]);
                if (prop == null || parts.length < 2) continue;
                java.util.Optional<Comparable> v = prop.getValue(parts[1]);
                if (v.isPresent()) state = state.setValue(prop, v.get());
            }
        }
        return state;
    }
}
