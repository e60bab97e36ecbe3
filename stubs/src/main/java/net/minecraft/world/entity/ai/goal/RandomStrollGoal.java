// Stand-in for Minecraft's RandomStrollGoal: now and then walks to a random spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval = 120;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // No check for a ridden or long-idle mob here, unlike Minecraft's stroll goal.
        if (mob.getRandom().nextInt(interval) != 0) return false;
        BlockPos p = mob.blockPosition().offset(mob.getRandom().nextInt(21) - 10, 0, mob.getRandom().nextInt(21) - 10);
        int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
        if (Math.abs(y - mob.getBlockY()) > 7 || !walkable(p.getX() + 0.5, p.getZ() + 0.5)) return false;
        wantedX = p.getX() + 0.5;
        wantedY = y;
        wantedZ = p.getZ() + 0.5;
        return true;
    }

    /** A stroll only goes where nothing solid stands at feet or head height on the straight way (fences, walls). */
    protected boolean walkable(double tx, double tz) {
        // Minecraft's stroll goal has no such line check; it picks a random spot and leaves the
        // route to the pathfinder.
        double dx = tx - mob.getX(), dz = tz - mob.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) * 2);
        for (int i = 1; i <= steps; i++) {
            BlockPos p = BlockPos.containing(mob.getX() + dx * i / steps, mob.getY(), mob.getZ() + dz * i / steps);
            if (!mob.level().getBlockState(p).getCollisionShape(mob.level(), p).isEmpty()
                    || !mob.level().getBlockState(p.above()).getCollisionShape(mob.level(), p.above()).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
