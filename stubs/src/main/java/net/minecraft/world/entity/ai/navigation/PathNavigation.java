// Stand-in for Minecraft's PathNavigation: walks a mob in a straight line to its target at its speed; no collision.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** The nodes on the straight line from the mob's block to the target block, one per step. */
    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        // Accuracy is ignored and a path is always returned; Minecraft's pathfinder routes around
        // obstacles and gives null when there is no way.
        BlockPos from = mob.blockPosition();
        int dx = target.getX() - from.getX(), dy = target.getY() - from.getY(), dz = target.getZ() - from.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            nodes.add(new Node((int) Math.round(from.getX() + dx * t), (int) Math.round(from.getY() + dy * t),
                    (int) Math.round(from.getZ() + dz * t)));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.getX(), target.getY(), target.getZ()));
        return new Path(nodes, true);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    @Nullable
    public Path getPath() { return path; }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() { path = null; }

    /** Moves towards the next node by the mob's speed; a node counts as reached within half a block. */
    public void tick() {
        // Positions are set directly, with no gravity or move control; Minecraft hands each node
        // to the mob's move control instead.
        if (isDone()) return;
        double step = mob.getSpeed() * speedModifier;
        while (step > 0 && !path.isDone()) {
            BlockPos n = path.getNextNodePos();
            double tx = n.getX() + 0.5, ty = n.getY(), tz = n.getZ() + 0.5;
            double dx = tx - mob.getX(), dy = ty - mob.getY(), dz = tz - mob.getZ();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist <= step) {
                mob.setPos(tx, ty, tz);
                step -= dist;
                path.advance();
            } else {
                mob.setPos(mob.getX() + dx / dist * step, mob.getY() + dy / dist * step, mob.getZ() + dz / dist * step);
                step = 0;
            }
            if (dx != 0 || dz != 0) mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        }
    }
}
