package de.dorrovio.entity;

import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.item.BriefItem;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.FarmWork;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.NpcSpots;
import de.dorrovio.menu.Menus;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Ein Bürger der Stadt. Er folgt einem Tagesplan: tagsüber Arbeit (Amt, eigene
 * Theke, Arbeitsplatz oder Feldarbeit zu Fuß), abends Freizeit (zu Hause,
 * Läden, Spaziergang), nachts Schlaf im eigenen Bett. Der Zustand lebt im
 * {@link NpcRecord} in {@link StadtData}.
 */
public class BuergerEntity extends PathfinderMob {

    /**
     * Wealth travels to the client as an enum ordinal and is read back by getWealth.
     */
    private static final EntityDataAccessor<Integer> WEALTH =
            SynchedEntityData.defineId(BuergerEntity.class, EntityDataSerializers.INT);

    private boolean registered;
    /** Aktuelles Laufziel (oder null, wenn er schon da ist). */
    @Nullable
    private BlockPos target;
    /** true, wenn das Ziel die Arbeit ist (engerer Folgeabstand, §GoToTargetGoal). */
    private boolean atWork;
    /** Plot, auf dem er gerade Dienst hat (-1: keiner). */
    private int targetPlot = -1;
    /** Arbeitstakt — §WorkActions. */
    private int workCooldown;

    /** Was der NPC gerade tut. Treibt Bewegungs- und Blickverhalten. */
    enum Mode { HOME, WORK, LEISURE, TRAVEL }
    private Mode mode = Mode.TRAVEL;
    /** Plot, in dem er umherschlendert (§HomeStrollGoal), -1: keiner. */
    private int homePlot = -1;
    /** Freizeitziel und bis wann es gilt (§pickLeisureTarget). */
    @Nullable
    private BlockPos leisureTarget;
    private long leisureUntil;
    private boolean leisureExact;
    /** true: target ist eine genaue Standstelle — der Pfad muss bis dort reichen
     *  (§checkStuck). false: grobes Ziel mit größerem Folgeabstand. */
    private boolean exact;
    /** Die gerade gewählte Standstelle (§NpcSpots). spotKey beschreibt, wofür sie
     *  gesucht wurde (Job, Bett, Zuhause …); bleibt der Schlüssel gleich, bleibt die Stelle. */
    @Nullable
    private BlockPos spot;
    private String spotKey = "";
    /** Block, dem der Blick folgt. */
    @Nullable
    private BlockPos lookAt;
    /** Entfernung zum Ziel beim letzten Takt — sinkt sie nicht, steckt er fest. */
    private double lastDist = Double.MAX_VALUE;
    private int stuckSeconds;
    /** Aktuelle Feldarbeit (§FarmWork) und seit wann. */
    @Nullable
    private FarmWork.Task task;
    private long taskSince;
    /** Was er bei der Arbeit mit sich trägt (§FarmWork). */
    private final SimpleContainer carry = new SimpleContainer(9);
    /** Von ihm geöffnete Tür, die er wieder schließt (§handleDoors). */
    @Nullable
    private BlockPos openedDoor;
    private int doorTimer;

    public BuergerEntity(EntityType<? extends BuergerEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway, this keeps citizens from despawning.
        this.setPersistenceRequired();
        // Needed so paths may lead through doors that handleDoors opens.
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 96.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WEALTH, 0);
    }

    public NpcRecord.Wealth getWealth() {
        int i = this.entityData.get(WEALTH);
        NpcRecord.Wealth[] v = NpcRecord.Wealth.values();
        // An index outside the enum range falls back to ARM.
        return i >= 0 && i < v.length ? v[i] : NpcRecord.Wealth.ARM;
    }

    public void markRegistered(NpcRecord record) {
        this.registered = true;
        this.entityData.set(WEALTH, record.wealth.ordinal());
        updateScale(record);
        updateName(null, record);
    }

    @Override
    protected void registerGoals() {
        // Prioritäten:
        //   • FloatGoal (0)                      — schwimmen
        //   • GoToTargetGoal (2)                 — nur, wenn ein Ziel gesetzt ist
        //   • HomeStrollGoal (3)                 — im Plot umhergehen, Einrichtung benutzen
        //   • WaterAvoidingRandomStrollGoal (4)  — nur in der Freizeit ohne Ziel
        //   • LookAtPlayerGoal (5), RandomLookAroundGoal (6)
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // GoToTargetGoal and HomeStrollGoal both claim the MOVE flag. The lower number wins, so a
        // set target always interrupts strolling.
        this.goalSelector.addGoal(2, new GoToTargetGoal(this));
        this.goalSelector.addGoal(3, new HomeStrollGoal(this));
        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.4) {
            // Nur in der Freizeit und ohne eigenes Ziel.
            @Override
            public boolean canUse() {
                // Every other mode leaves movement to GoToTargetGoal or HomeStrollGoal.
                return mode == Mode.LEISURE && target == null && super.canUse();
            }
            @Override
            public boolean canContinueToUse() {
                return mode == Mode.LEISURE && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    // Bürger despawnen nie und lassen sich nicht schieben.
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // Absichtlich leer.
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level)) return;

        // Arbeitstakt herunterzählen — jeden Tick.
        if (this.workCooldown > 0) this.workCooldown--;
        // Auf gepflastertem Weg schneller (§StreetBuilder.paved).
        if ((this.tickCount % 10) == 0) updateRoadSpeed();
        if ((this.tickCount % 4) == 0) handleDoors(level);
        // Everything below runs once per second (every 20 ticks). stuckSeconds and the second
        // counts in checkStuck rely on this rate.
        if ((this.tickCount % 20) != 0) return;
        StadtData data = StadtData.get(level.getServer());
        NpcRecord record = data.npcs.get(this.getUUID());
        if (record == null) {
            // registered is saved in NBT. A reloaded entity whose record was removed is therefore
            // discarded rather than registered again with a fresh record.
            if (!this.registered) {
                record = registerNew(level, data);
                if (record == null) return;
            } else {
                // Schon registriert, aber kein Datensatz mehr: entfernen.
                this.discard();
                return;
            }
        }
        // Seit einer Minute abreisend: weg mit ihm.
        if (record.status == NpcRecord.Status.ABREISEND
                && level.getGameTime() - record.statusSince >= NpcService.LEAVE_TIME) {
            data.npcs.remove(record.id);
            data.setDirty();
            this.discard();
            return;
        }
        // Wohlstand an den Client synchronisieren.
        if (this.entityData.get(WEALTH) != record.wealth.ordinal()) {
            this.entityData.set(WEALTH, record.wealth.ordinal());
        }
        updateScale(record);
        updateName(data, record);
        // updateTarget must run first. checkStuck, updateEquipment, doWork and
        // attendServiceOrSchool all read the mode, target, atWork and targetPlot it sets in this
        // same second.
        updateTarget(level, data, record);
        checkStuck(level);
        updateEquipment(data, record);
        // Ohne Laufziel zum Objekt schauen, das er bearbeitet oder anschaut.
        if (this.target == null && this.lookAt != null && !this.isSleeping())
            this.getLookControl().setLookAt(
                    lookAt.getX() + 0.5, lookAt.getY() + 0.5, lookAt.getZ() + 0.5);
        doWork(level, data, record);
        attendServiceOrSchool(data, record);
    }

    /** Öffnet Holztüren auf dem Weg voraus und schließt sie mit Verzögerung wieder —
     *  aber nie, solange ein Spieler oder Bürger daneben steht. */
    private void handleDoors(ServerLevel level) {
        net.minecraft.world.level.pathfinder.Path path = this.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            // Checks at most the next three path nodes, and only those within squared distance 6
            // (about 2.4 blocks).
            for (int i = path.getNextNodeIndex(); i < Math.min(path.getNextNodeIndex() + 3, path.getNodeCount()); i++) {
                net.minecraft.core.BlockPos node = path.getNode(i).asBlockPos();
                if (node.distSqr(this.blockPosition()) > 6.0) continue;
                // Both halves of a door: the node and the block above it.
                for (net.minecraft.core.BlockPos p : new net.minecraft.core.BlockPos[] {node, node.above()}) {
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
                    if (s.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door
                            && net.minecraft.world.level.block.DoorBlock.isWoodenDoor(s)
                            && !s.getValue(net.minecraft.world.level.block.DoorBlock.OPEN)) {
                        door.setOpen(this, level, s, p, true);
                        openedDoor = p.immutable();
                        doorTimer = 0;
                    }
                }
            }
        }
        // handleDoors runs only every 4 ticks, so each count is 4 ticks. 10 counts is 40 ticks
        // (about 2 s), and the 600 limit below is 2400 ticks (two minutes). Only the most recently
        // opened door is tracked: opening another one replaces it and restarts the timer.
        if (openedDoor != null && ++doorTimer >= 10) { // ~2 s nach dem Öffnen, dann zu — falls niemand danebensteht
            boolean someoneNear = !level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(openedDoor).inflate(1.5, 1.0, 1.5),
                    e -> e instanceof BuergerEntity || e instanceof Player).isEmpty();
            if (!someoneNear) {
                net.minecraft.world.level.block.state.BlockState s = level.getBlockState(openedDoor);
                if (s.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door
                        && s.getValue(net.minecraft.world.level.block.DoorBlock.OPEN)) {
                    door.setOpen(this, level, s, openedDoor, false);
                }
                openedDoor = null;
            } else if (doorTimer > 600) {
                // The door stays open; it is no longer tracked.
                openedDoor = null; // zu lange belegt — Tür offen lassen
            }
        }
    }

    /** Zustandsbeschreibung für Debug-Ausgaben. */
    public String debugState() {
        return "Modus " + mode
                + ", Ziel " + (target == null ? "-" : target.toShortString())
                + ", Stelle " + (spot == null ? "-" : spot.toShortString()) + " (" + spotKey + ")"
                + ", genau " + exact + ", feststeckend " + stuckSeconds + " s"
                + ", Navigation " + (this.getNavigation().isDone() ? "fertig" : "läuft")
                + ", Pfad " + (this.getNavigation().getPath() == null ? "keiner"
                        : this.getNavigation().getPath().getNodeCount() + " Knoten, Ende "
                        + this.getNavigation().getPath().getEndNode().asBlockPos().toShortString()
                        + (this.getNavigation().getPath().canReach() ? " erreichbar" : " NICHT erreichbar"));
    }

    /** Standstelle cachen: nur bei neuem Schlüssel (oder ohne Stelle) wird neu
     *  gesucht (§NpcSpots). */
    @Nullable
    private BlockPos spotFor(String key, java.util.function.Supplier<BlockPos> finder) {
        if (spot == null || !key.equals(spotKey)) {
            // Resetting lastDist makes stuck detection start over for a new key. If the finder
            // returns null, spot stays null and the next call searches again.
            if (!key.equals(spotKey)) lastDist = Double.MAX_VALUE;
            spot = finder.get();
            spotKey = key;
        }
        return spot;
    }

    /** Erkennt, ob der Bürger einem genauen Ziel nicht näher kommt: erst wird eine
     *  neue Standstelle gesucht, schließlich wird er auf das Ziel gesetzt, wenn dort
     *  begehbarer Grund ist. */
    private void checkStuck(ServerLevel level) {
        if (target == null || !exact || this.isSleeping()) {
            stuckSeconds = 0;
            lastDist = Double.MAX_VALUE;
            return;
        }
        double d = this.distanceToSqr(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        // Progress means the squared distance fell by more than 0.5 since the last reading. Equal
        // or growing distance counts as a stuck second.
        if (d < lastDist - 0.5) { // näher als beim letzten Takt → es geht vorwärts
            stuckSeconds = 0;
            lastDist = d;
            return;
        }
        stuckSeconds++;
        // Clearing spot makes the next spotFor call search again. Because updateTarget runs before
        // checkStuck, the new spot takes effect one second later.
        if (stuckSeconds == 8) { // acht Sekunden ohne Fortschritt: eine andere Stelle suchen
            spot = null;
        } else if ((stuckSeconds >= 16 && d < 24 * 24) || stuckSeconds >= 40) {
            // Nach 16 s in bis zu 24 Blöcken Nähe, spätestens nach 40 s: aufs Ziel setzen.
            // Nur auf begehbarem Grund.
            if (NpcSpots.standable(level, target)) {
                this.getNavigation().stop();
                // Teleports him to the block centre, keeping his rotation.
                this.moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, this.getYRot(), this.getXRot());
                stuckSeconds = 0;
                lastDist = Double.MAX_VALUE;
            }
        }
    }

    /** Bei der Arbeit hält er ein zur Tätigkeit passendes Werkzeug in der Hand,
     *  sonst nichts. */
    private void updateEquipment(StadtData data, NpcRecord record) {
        ItemStack want = ItemStack.EMPTY;
        if (mode == Mode.WORK) {
            if (record.child)
                want = new ItemStack(Items.BOOK); // das Kind geht zur Schule
            else if (record.servicePlot >= 0 && data.plots.get(record.servicePlot) != null
                    && data.plots.get(record.servicePlot).service != null)
                // Gegenstand nach Amt.
                want = new ItemStack(switch (data.plots.get(record.servicePlot).service) {
                    case SCHULE -> Items.BOOK;
                    case GEWERBEAMT -> Items.WRITABLE_BOOK;
                    case RETTUNG -> Items.GOLDEN_APPLE;
                    case POLIZEI -> Items.IRON_SWORD;
                });
            else if (record.workplace == null && de.dorrovio.logic.Needs.businessOf(data, record) != null) {
                var b = de.dorrovio.logic.Needs.businessOf(data, record);
                var products = de.dorrovio.logic.Commerce.PRODUCTS.getOrDefault(b, java.util.List.of());
                want = new ItemStack(switch (b) {
                    case BAUERNHOF -> Items.IRON_HOE;
                    case VIEHHOF -> Items.SHEARS;
                    case GROSSHANDEL -> Items.CHEST;
                    default -> products.isEmpty() ? Items.EMERALD : products.get(0);
                });
            } else if (record.workplace != null) {
                JobSite site = data.jobSites.get(record.workplace);
                if (site != null) want = new ItemStack(switch (site.type) {
                    case KOCH -> Items.BREAD;
                    case BAUER -> Items.IRON_HOE;
                    case VIEHZUECHTER -> Items.SHEARS;
                    case LAGERIST -> Items.CHEST;
                    case SAMMLER -> Items.BUNDLE;
                    case VERKAEUFER -> Items.EMERALD;
                    case POSTBOTE -> Items.PAPER;
                    case SCHREIBTISCH -> Items.WRITABLE_BOOK;
                });
            }
        }
        ItemStack have = this.getItemBySlot(EquipmentSlot.MAINHAND);
        // isSameItem compares only the item type, so the stack is not replaced every second. Drop
        // chance 0 keeps the tool from dropping on death.
        if (!ItemStack.isSameItem(have, want)) {
            this.setItemSlot(EquipmentSlot.MAINHAND, want);
            this.setDropChance(EquipmentSlot.MAINHAND, 0F);
        }
    }

    /** Tempo-Bonus auf gepflastertem Weg (§StreetBuilder.paved). Wird nur bei
     *  Änderung gesetzt oder entfernt. */
    private static final net.minecraft.resources.ResourceLocation ROAD_SPEED =
            de.dorrovio.DorroVio.id("road_speed");
    /** Block, den er am Freizeitziel anschaut (Theke, Rathaus). */
    @Nullable
    private BlockPos leisureLook;
    public int tasksDone;

    private void updateRoadSpeed() {
        var speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Both the block that affects movement and the block at his own position count as road.
        boolean onRoad = de.dorrovio.logic.StreetBuilder.paved(level().getBlockState(getBlockPosBelowThatAffectsMyMovement()))
                || de.dorrovio.logic.StreetBuilder.paved(level().getBlockState(this.blockPosition()));
        boolean has = speed.hasModifier(ROAD_SPEED);
        // ADD_MULTIPLIED_BASE with 0.25 adds a quarter of the base value: 0.5 becomes 0.625. The
        // modifier is transient and is not saved.
        if (onRoad && !has) speed.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                ROAD_SPEED, 0.25, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        else if (!onRoad && has) speed.removeModifier(ROAD_SPEED);
    }

    /** Kinder sind kleiner. Idempotent — setzt den Basiswert nur bei Bedarf. */
    private void updateScale(NpcRecord record) {
        var scale = this.getAttribute(Attributes.SCALE);
        // Children get 0.55 scale, adults 1.0.
        double wanted = record.child ? 0.55 : 1.0;
        if (scale != null && scale.getBaseValue() != wanted) scale.setBaseValue(wanted);
    }

    /** Steht er im Dienst auf seinem Plot, zählt der Tag als gearbeitet. */
    private void attendServiceOrSchool(StadtData data, NpcRecord record) {
        // atWork and targetPlot come from updateTarget earlier in this second.
        if (!atWork || targetPlot < 0) return;
        Plot plot = data.plots.get(targetPlot);
        if (plot == null || !plot.contains(this.blockPosition())) return;
        if (!record.workedToday) { record.workedToday = true; data.setDirty(); }
    }

    /** Neuer Bürger: arm oder Mittelstand, zufällig gewichtet. */
    @Nullable
    private NpcRecord registerNew(ServerLevel level, StadtData data) {
        Town town = data.townAt(this.blockPosition());
        // 65/35 zwischen arm und Mittelstand.
        NpcRecord.Wealth wealth = level.random.nextFloat() < 0.65f
                ? NpcRecord.Wealth.ARM : NpcRecord.Wealth.MITTEL;
        // Outside a town the town name is empty.
        NpcRecord record = NpcRecord.random(this.getUUID(), town == null ? "" : town.name,
                wealth, level.random);
        record.statusSince = level.getGameTime();
        data.npcs.put(record.id, record);
        data.setDirty();
        // registered is set before tryHouse, so a failed housing attempt does not lead to a second
        // registration.
        markRegistered(record);
        // In einer Stadt gleich nach einer Wohnung suchen.
        if (town != null) de.dorrovio.logic.NpcService.tryHouse(
                level.getServer(), data, record, level.getGameTime(), true);
        return record;
    }

    private void updateName(@Nullable StadtData data, NpcRecord record) {
        // Name, Wohlstand und Tätigkeit über dem Kopf.
        String job = "";
        // data is null only when called from markRegistered. In that case only the child marker
        // can be shown.
        if (data == null) {
            job = record.child ? " · Kind" : "";
        } else if (record.child) {
            // The age of 2 days matches the school assignment in updateTarget.
            job = record.ageDays >= 2 ? " · Schulkind" : " · Kind";
        } else if (record.servicePlot >= 0) {
            Plot sp = data.plots.get(record.servicePlot);
            if (sp != null && sp.service != null) job = " · " + sp.service.staffTitle;
        } else if (record.workplace != null) {
            JobSite site = data.jobSites.get(record.workplace);
            if (site != null) job = " · " + site.type.display;
        } else {
            de.dorrovio.data.Business b = de.dorrovio.logic.Needs.businessOf(data, record);
            if (b != null) job = " · " + b.display;
        }
        net.minecraft.ChatFormatting color = switch (record.wealth) {
            case ARM -> net.minecraft.ChatFormatting.GRAY;
            case MITTEL -> net.minecraft.ChatFormatting.WHITE;
            case REICH -> net.minecraft.ChatFormatting.GOLD;
            case TOURIST -> net.minecraft.ChatFormatting.AQUA;
        };
        // Nur bei Änderung setzen, sonst wird der Name jeden Takt neu synchronisiert.
        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.literal(record.name)
                .withStyle(color)
                .append(net.minecraft.network.chat.Component.literal(" [" + record.wealth.display + job + "]")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // Components compare by content, so an unchanged name is not set again.
        if (!name.equals(this.getCustomName())) this.setCustomName(name);
        this.setCustomNameVisible(true);
    }

    private void updateTarget(ServerLevel level, StadtData data, NpcRecord record) {
        // Day phases in ticks: work 1000–10999, evening 11000–12499, night 12800–299 across
        // midnight. Times 300–999 and 12500–12799 belong to none of them, so residents fall into
        // the home branch without sleeping there.
        long dayTime = level.getDayTime() % NpcService.DAY;
        boolean workHours = dayTime >= 1000 && dayTime < 11000;
        boolean evening = dayTime >= 11000 && dayTime < 12500;
        boolean night = dayTime >= 12800 || dayTime < 300;

        Plot plot = data.plots.get(record.plotId);
        Town town = data.town(record.town);
        // These fields are reset on every call and only set by the branch that applies. target is
        // not reset here; every branch below assigns it.
        atWork = false;
        targetPlot = -1;
        homePlot = -1;
        mode = Mode.TRAVEL;
        exact = false;
        lookAt = null;
        // Dienstort: Amt, eigener Laden oder Schule; sonst ein Arbeitsplatz-Block
        // (angestellt oder eigener Betrieb).
        Plot duty = null;
        Plot ownShop = de.dorrovio.logic.Needs.shopOf(data, record);
        JobSite selfSite = record.workplace == null
                ? de.dorrovio.logic.Enterprises.ownSite(data, record) : null;
        BlockPos workPos = record.workplace != null ? record.workplace
                : selfSite != null ? selfSite.pos : null;
        // With a workplace as well, servicePlot is used only as targetPlot while at the workplace.
        if (record.servicePlot >= 0 && record.workplace == null) {
            duty = data.plots.get(record.servicePlot); // reiner Amtsdienst
        } else if (ownShop != null && selfSite == null && !record.hasJob()
                && ownShop.id != record.plotId
                && !de.dorrovio.logic.Commerce.hasWorkingStaff(data, record)) {
            // Der Inhaber steht selbst im Laden, solange kein Personal arbeitet und er
            // keine andere Anstellung hat.
            duty = ownShop;
        } else if (record.child && record.ageDays >= 2 && town != null) {
            // Schulkinder ab dem zweiten Tag: fest einer Schule der Stadt zugeordnet.
            List<Plot> schools = data.servicePlots(town, PublicService.SCHULE);
            if (!schools.isEmpty())
                duty = schools.get(Math.floorMod(record.id.hashCode(), schools.size()));
        }

        // Tagesablauf für Bewohner mit Wohnung; alle anderen warten am Rathaus.
        if (record.status == NpcRecord.Status.WOHNT && plot != null) {
            if (workHours && duty != null) {
                // Dienst auf einem Plot.
                wakeUp();
                final Plot d = duty;
                targetPlot = d.id;
                atWork = true;
                mode = Mode.WORK;
                homePlot = d.id; // umherschlendern bleibt auf dem Dienstplot
                // Im eigenen Laden hinter die Theke.
                BlockPos counter = d == ownShop
                        ? data.shops.stream().filter(d::contains).findFirst().orElse(null) : null;
                if (counter != null) {
                    homePlot = -1; // hinter der Theke stehen bleiben
                    lookAt = counter;
                    BlockPos s = spotFor("counter:" + counter.asLong(),
                            () -> NpcSpots.counterSide(level, d, counter, true));
                    // Within squared distance 2 of the spot he counts as arrived. Without a spot
                    // he heads for the counter itself and the target is not exact.
                    target = s == null ? counter : (s.distSqr(this.blockPosition()) <= 2 ? null : s);
                    exact = s != null;
                } else {
                    BlockPos s = spotFor("duty:" + d.id, () -> NpcSpots.interior(level, d, this.random));
                    // Once inside, target stays null so that HomeStrollGoal can move him within
                    // the duty plot.
                    target = inside(d) ? null : (s != null ? s : d.homePos);
                    exact = s != null;
                }
            } else if (workHours && workPos != null) {
                // Arbeit an einem Arbeitsplatz-Block.
                wakeUp();
                atWork = true;
                mode = Mode.WORK;
                targetPlot = record.servicePlot;
                if (task != null) { // §FarmWork: zur aktuellen Arbeitsstelle
                    BlockPos t = task.where();
                    lookAt = t;
                    exact = true;
                    // The farm task position replaces the spot; doWalkingWork clears spot when a
                    // new task starts.
                    target = t.distSqr(this.blockPosition()) <= 2 ? null : t;
                } else {
                    BlockPos s = spotFor("work:" + workPos.asLong(), () -> NpcSpots.beside(level, workPos));
                    target = s != null ? (s.distSqr(this.blockPosition()) <= 2 ? null : s) : workPos;
                    exact = s != null;
                    lookAt = workPos;
                }
            } else if (workHours || evening) {
                // Freizeit (§pickLeisureTarget).
                wakeUp();
                mode = Mode.LEISURE;
                // A pick that finds nothing leaves leisureTarget null, so a new pick is tried each
                // second.
                if (leisureTarget == null || level.getGameTime() > leisureUntil) {
                    pickLeisureTarget(level, data, town, plot);
                }
                // Genaue Ziele eng, grobe Ziele mit Abstand.
                exact = leisureExact;
                boolean arrived = leisureTarget == null
                        || leisureTarget.distSqr(this.blockPosition()) <= (exact ? 2 : 36);
                target = arrived ? null : leisureTarget;
                // Liegt das Ziel im eigenen Plot, darf er dort umherschlendern.
                if (leisureExact && leisureTarget != null && plot.contains(leisureTarget)) homePlot = plot.id;
                // Vor Ort: hinschauen und einmal pro Besuch an der Theke kaufen (§npcBuyAtCounter).
                if (arrived && leisureLook != null) {
                    lookAt = leisureLook;
                    // boughtThisVisit is cleared only in pickLeisureTarget, which allows one
                    // purchase per chosen leisure target.
                    if (!boughtThisVisit && town != null
                            && level.getBlockEntity(leisureLook) instanceof LadenthekeBlockEntity c) {
                        boughtThisVisit = true;
                        if (Commerce.npcBuyAtCounter(data, town, record, c)) this.swing(InteractionHand.MAIN_HAND);
                    }
                }
            } else {
                // Zu Hause: nachts ins Bett, sonst irgendwo drinnen.
                mode = Mode.HOME;
                homePlot = plot.id;
                exact = true;
                if (night) {
                    if (this.isSleeping()) { target = null; return; } // schläft schon
                    java.util.List<NpcRecord> household = data.household(plot);
                    // Sorting by id gives every household member the same stable index, so two
                    // members never pick the same free bed. indexOf returns -1 for a missing
                    // record, which max() turns into 0.
                    household.sort(java.util.Comparator.comparing(n -> n.id));
                    // Feste Reihenfolge im Haushalt, damit jeder sein eigenes Bett bekommt.
                    BlockPos bed = NpcSpots.freeBed(level, plot, Math.max(0, household.indexOf(record)));
                    if (bed != null) {
                        // Squared distance 6 is about 2.4 blocks from the bed.
                        if (bed.distSqr(this.blockPosition()) <= 6) {
                            this.getNavigation().stop();
                            this.startSleeping(bed);
                            target = null;
                            return;
                        }
                        BlockPos s = spotFor("bed:" + bed.asLong(), () -> NpcSpots.beside(level, bed));
                        target = s != null ? s : bed;
                        // return keeps exact = true from above.
                        return;
                    }
                }
                // Kein Bett oder nicht Nacht: irgendwo drinnen (§NpcSpots.interior).
                wakeUp();
                BlockPos s = spotFor("home:" + plot.id, () -> NpcSpots.interior(level, plot, this.random));
                target = inside(plot) ? null : (s != null ? s : plot.homePos);
                exact = s != null;
            }
        } else {
            // Ohne Wohnung: neben dem Rathaus warten.
            wakeUp();
            target = town != null && town.hallPos != null
                    ? spotFor("hall", () -> NpcSpots.beside(level, town.hallPos)) : null;
            exact = target != null;
            // Without a spot beside the hall he walks to the hall itself, and the target is not
            // exact.
            if (target == null && town != null) target = town.hallPos;
        }
    }

    /** true, wenn der NPC schon im Plot steht. Bei Plots, die keine Einheit sind,
     *  zählt er nur dann als drinnen, wenn er unter Dach steht oder seine
     *  Standstelle selbst kein Dach hat. */
    private boolean inside(Plot plot) {
        if (!plot.contains(this.blockPosition())) return false;
        // Unit plots, and any client-side check, count as inside as soon as the position is in the
        // plot.
        if (plot.isUnit() || !(level() instanceof ServerLevel sl)) return true;
        // Not under a roof still counts as inside when there is no spot or the spot itself is
        // unroofed.
        return NpcSpots.roofed(sl, this.blockPosition())
                || spot == null || !NpcSpots.roofed(sl, spot);
    }

    private void wakeUp() {
        if (this.isSleeping()) this.stopSleeping();
    }

    private void pickLeisureTarget(ServerLevel level, StadtData data, @Nullable Town town, Plot home) {
        // 1200 plus 0–1199 ticks: 60 to just under 120 s.
        leisureUntil = level.getGameTime() + 1200 + this.random.nextInt(1200); // 1–2 min bis zum nächsten Ziel
        leisureTarget = null;
        boughtThisVisit = false;
        leisureLook = null;
        leisureExact = false;
        if (town == null) return;
        // Rolls 0–2 (30%) stay home, 3–6 (40%) go among people, 7–9 (30%) go for a walk. Branches
        // that yield no target also fall through to the walk.
        int roll = this.random.nextInt(10);
        if (roll < 3) {
            // Zu Hause bleiben.
            leisureTarget = NpcSpots.interior(level, home, this.random);
            leisureExact = leisureTarget != null;
            if (leisureTarget == null) leisureTarget = home.homePos;
        } else if (roll < 7) {
            // Unter Leute: eine Theke, das Rathaus oder ein Gewerbeplot in bis zu 64 Blöcken.
            java.util.List<BlockPos> counters = new java.util.ArrayList<>();
            for (BlockPos shop : data.shops) {
                if (town.contains(shop) && shop.distSqr(this.blockPosition()) < 64 * 64) counters.add(shop);
            }
            if (town.hallPos != null) counters.add(town.hallPos);
            java.util.List<Plot> businesses = new java.util.ArrayList<>();
            for (Plot p : data.plotsOf(town)) {
                if (p.business != null && p.homePos.distSqr(this.blockPosition()) < 64 * 64) businesses.add(p);
            }
            // If both lists are filled, it is 50/50 between a counter and a business plot.
            if (!counters.isEmpty() && (businesses.isEmpty() || this.random.nextBoolean())) {
                BlockPos c = counters.get(this.random.nextInt(counters.size()));
                Plot counterPlot = data.plotAt(c);
                // An Läden auf die Kundenseite der Theke (§counterSide), sonst daneben.
                leisureTarget = counterPlot != null && data.shops.contains(c)
                        ? NpcSpots.counterSide(level, counterPlot, c, false)
                        : NpcSpots.beside(level, c);
                leisureLook = c;
            } else if (!businesses.isEmpty()) {
                leisureTarget = NpcSpots.interior(level, businesses.get(this.random.nextInt(businesses.size())), this.random);
            }
            leisureExact = leisureTarget != null;
        }
        // Sonst: Spaziergang zu einer zufälligen Stelle in der Stadt.
        if (leisureTarget == null && !town.areas.isEmpty()) {
            Area a = town.areas.get(this.random.nextInt(town.areas.size()));
            // width() and depth() must be positive for nextInt. The height comes from the
            // heightmap, so the y of 0 is replaced.
            int x = a.minX() + this.random.nextInt(a.width());
            int z = a.minZ() + this.random.nextInt(a.depth());
            leisureTarget = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            leisureExact = false;
        }
        // Ziele weiter als 64 Blöcke: stattdessen nach Hause.
        if (leisureTarget != null && leisureTarget.distSqr(this.blockPosition()) > 64 * 64) {
            leisureTarget = home.homePos;
            leisureExact = false;
        }
    }

    /** Arbeit vor Ort: Feldarbeit zu Fuß (§FarmWork) oder ein Arbeitsschritt am
     *  Arbeitsplatz-Block (§WorkActions). */
    private void doWork(ServerLevel level, StadtData data, NpcRecord record) {
        if (!atWork) { task = null; return; }
        // Feldarbeit am eigenen Betrieb oder am Arbeitsplatz, für den er eingetragen ist.
        JobSite own = record.workplace == null ? de.dorrovio.logic.Enterprises.ownSite(data, record) : null;
        JobSite walking = own != null ? own : (record.workplace == null ? null : data.jobSites.get(record.workplace));
        // Walking work only at his own site, or at a site whose registered worker is this entity.
        if (walking != null && (own != null || this.getUUID().equals(walking.worker))
                && FarmWork.walking(walking.type)) {
            doWalkingWork(level, data, record, walking);
            return;
        }
        task = null;
        if (record.workplace == null || workCooldown > 0) return;
        // Within 3 blocks of the workplace centre (squared 9).
        if (this.distanceToSqr(record.workplace.getX() + 0.5, record.workplace.getY() + 0.5,
                record.workplace.getZ() + 0.5) > 3.0 * 3.0) return;
        JobSite site = data.jobSites.get(record.workplace);
        if (site == null || !this.getUUID().equals(site.worker)) return;
        record.workedToday = true;
        data.setDirty();
        // 100 ticks between work steps.
        workCooldown = 5 * 20; // 5 s zwischen zwei Arbeitsschritten
        this.getLookControl().setLookAt(record.workplace.getX() + 0.5, record.workplace.getY() + 0.5,
                record.workplace.getZ() + 0.5);
        if (de.dorrovio.logic.WorkActions.perform(level, this, data, record, site))
            this.swing(InteractionHand.MAIN_HAND);
    }

    /** Feldarbeit zu Fuß: nächste Aufgabe holen (§FarmWork.next), hinlaufen
     *  (§updateTarget) und in Reichweite ausführen (§FarmWork.perform). */
    private void doWalkingWork(ServerLevel level, StadtData data, NpcRecord record, JobSite site) {
        if (task != null) {
            // Aufgabe verfällt nach 30 s oder wenn sie nicht mehr gültig ist.
            boolean expired = level.getGameTime() - taskSince > 600L
                    || !FarmWork.valid(level, task);
            BlockPos w = task.where();
            double d = this.distanceToSqr(w.getX() + 0.5, w.getY() + 0.5, w.getZ() + 0.5);
            if (expired) {
                // 40 ticks = 2 s.
                task = null; workCooldown = 40; // neue Suche erst nach einer Pause
                return;
            }
            // Squared 6.5 is about 2.5 blocks.
            if (d > 6.5) return; // noch unterwegs
            this.getLookControl().setLookAt(w.getX() + 0.5, w.getY() + 0.5, w.getZ() + 0.5);
            if (FarmWork.perform(level, data, site, this, carry, task)) {
                this.swing(InteractionHand.MAIN_HAND);
                record.workedToday = true;
                tasksDone++;
                data.setDirty();
            }
            task = null;
            // 20 ticks.
            workCooldown = 20; // eine Sekunde vor dem nächsten Griff
        } else {
            if (workCooldown > 0) return;
            // taskSince is also set when no task is found. The next task sets it anew.
            task = FarmWork.next(level, data, site, carry, this.blockPosition());
            taskSince = level.getGameTime();
            if (task == null) {
                // Nichts zu tun: 5 s Pause. In bis zu drei Blöcken am Arbeitsplatz
                // zählt der Tag trotzdem als gearbeitet.
                if (this.distanceToSqr(site.pos.getX() + 0.5, site.pos.getY() + 0.5,
                        site.pos.getZ() + 0.5) <= 3.0 * 3.0)
                    record.workedToday = true;
                workCooldown = 5 * 20;
            } else spot = null; // neue Aufgabe: Standstelle neu suchen
        }
    }

    /** Aktuelle Feldarbeit (oder null). */
    @Nullable
    public FarmWork.Task currentTask() {
        return task;
    }

    /** Was er bei der Arbeit trägt. */
    public SimpleContainer carried() {
        return carry;
    }

    /** Rechtsklick: Brief zustellen, Ware an seinen Betrieb liefern oder das
     *  Bürger-Menü öffnen. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // On the client nothing happens except returning SUCCESS.
        if (!(player instanceof ServerPlayer sp) || !(this.level() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        StadtData data = StadtData.get(level.getServer());
        NpcRecord record = data.npcs.get(this.getUUID());
        if (record == null) return InteractionResult.SUCCESS;
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof BriefItem) {
            BriefItem.deliver(sp, data, held, record);
            return InteractionResult.CONSUME;
        }
        // If the delivery is not accepted, the menu opens instead.
        if (!held.isEmpty() && Needs.businessOf(data, record) != null && Needs.deliver(sp, data, record, held)) {
            return InteractionResult.CONSUME;
        }
        Menus.openNpc(sp, record.id);
        return InteractionResult.CONSUME;
    }

    /** Spieler außerhalb des Kreativmodus können Bürger nicht verletzen; anderer
     *  Schaden wird normal verarbeitet. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // getEntity is the responsible entity, so projectiles shot by a player are blocked as
        // well.
        if (source.getEntity() instanceof Player p && !p.isCreative()) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // super.die runs first, and the record is then removed.
        super.die(source);
        if (!(this.level() instanceof ServerLevel level)) return;
        StadtData data = StadtData.get(level.getServer());
        NpcRecord record = data.npcs.get(this.getUUID());
        if (record == null) return;
        // Meldung an die Stadt, falls er einer angehört.
        Town town = data.town(record.town);
        if (town != null) {
            de.dorrovio.util.Msg.toTown(level.getServer(), town,
                    record.name + " ist gestorben.", net.minecraft.ChatFormatting.DARK_RED);
        }
        de.dorrovio.logic.NpcService.remove(data, record);
    }

    // NBT-Persistenz

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("DorrovioRegistered", this.registered);
        tag.put("DorrovioCarry", carry.createTag(this.registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.registered = tag.getBoolean("DorrovioRegistered");
        // List type 10 is a compound tag list, the format createTag writes.
        if (tag.contains("DorrovioCarry"))
            carry.fromTag(tag.getList("DorrovioCarry", Tag.TAG_COMPOUND), this.registryAccess());
    }

    /** An der Theke gekauft (§leisureLook) — einmal pro Besuch. */
    private boolean boughtThisVisit;

    /** Ohne Laufziel im Plot umhergehen und ab und zu Einrichtung benutzen. */
    static class HomeStrollGoal extends Goal {
        private final BuergerEntity mob;
        private int cooldown;
        @Nullable
        private BlockPos furniture;
        private boolean used;

        HomeStrollGoal(BuergerEntity mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (mob.mode != Mode.HOME && mob.mode != Mode.WORK && mob.mode != Mode.LEISURE) return false;
            // cooldown counts down only while the other conditions hold. start() resets it to
            // 120–359 calls.
            if (mob.target == null && mob.homePlot >= 0 && !mob.isSleeping()) return --cooldown <= 0;
            return false;
        }

        @Override
        public void start() {
            cooldown = 120 + mob.random.nextInt(240);
            furniture = null;
            used = false;
            if (!(mob.level() instanceof ServerLevel level)) return;
            Plot plot = StadtData.get(level.getServer()).plots.get(mob.homePlot);
            if (plot == null) return;
            if (!plot.scanned) HomeQuality.evaluate(level, plot);
            BlockPos goal = null;
            // Meist zu einem Einrichtungsgegenstand, sonst irgendwo hinein.
            if (!plot.furniture.isEmpty() && mob.random.nextInt(3) > 0) {
                BlockPos f = plot.furniture.get(mob.random.nextInt(plot.furniture.size()));
                goal = NpcSpots.beside(level, f);
                if (goal != null) furniture = f;
            }
            if (goal == null) goal = NpcSpots.interior(level, plot, mob.random);
            // 0.32 is slower than the 0.42–0.55 speeds used by GoToTargetGoal.
            if (goal != null) mob.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, 0.32);
        }

        @Override
        public void tick() {
            if (furniture != null && !used
                    && mob.distanceToSqr(furniture.getX() + 0.5, furniture.getY() + 0.5, furniture.getZ() + 0.5) < 4.5) {
                mob.getLookControl().setLookAt(furniture.getX() + 0.5, furniture.getY() + 0.5, furniture.getZ() + 0.5);
                mob.swing(InteractionHand.MAIN_HAND);
                used = true;
            }
        }

        @Override
        public boolean canContinueToUse() {
            // A new target, sleep or a finished path ends the stroll.
            return mob.target == null && !mob.isSleeping() && !mob.getNavigation().isDone();
        }
    }

    /** Läuft zum gesetzten Ziel; der Pfad wird alle zwei Sekunden neu berechnet. */
    static class GoToTargetGoal extends Goal {
        private final BuergerEntity mob;
        private int recalc;

        GoToTargetGoal(BuergerEntity mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        private double minDist() {
            // Squared distances: 1.5 (about 1.2 blocks) for exact targets, 4 (2 blocks) at work,
            // 36 (6 blocks) otherwise. exact takes precedence over atWork.
            return mob.exact ? 1.5 : mob.atWork ? 4.0 : 36.0;
        }

        @Override
        public boolean canUse() {
            return !mob.isSleeping() && mob.target != null
                    && mob.distanceToSqr(mob.target.getX() + 0.5, mob.target.getY(), mob.target.getZ() + 0.5) > minDist();
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends when navigation finishes even if the target is still far away. canUse
            // can start it again on a later tick.
            return canUse() && !mob.getNavigation().isDone();
        }

        @Override
        public void start() {
            recalc = 0;
            moveTo();
        }

        @Override
        public void tick() {
            // The path is rebuilt every 40 ticks (2 s) so that changes to mob.target are followed.
            if (++recalc >= 40) {
                recalc = 0;
                moveTo();
            }
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }

        private void moveTo() {
            BlockPos t = mob.target;
            if (t == null) return;
            // Kurz vor einem genauen Ziel langsamer.
            mob.getNavigation().moveTo(t.getX() + 0.5, t.getY(), t.getZ() + 0.5,
                    mob.exact && mob.distanceToSqr(t.getX() + 0.5, t.getY(), t.getZ() + 0.5) < 64.0 ? 0.42 : 0.55);
        }
    }

}
