// Stand-in for Minecraft's GoalSelector: runs a mob's goals by priority; a goal takes its flags from lower-priority goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Control flags cannot be disabled here, unlike Minecraft's GoalSelector, which can switch flags
 * off so goals needing them stop.
 */
public class GoalSelector {
    private final List<Wrapped> goals = new ArrayList<>();
    private final Map<Goal.Flag, Wrapped> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new Wrapped(priority, goal));
        goals.sort(Comparator.comparingInt(w -> w.priority));
    }

    public void tick() {
        for (Wrapped w : goals)
            if (w.running && (!w.goal.canContinueToUse() || lostFlag(w))) stop(w);
        for (Wrapped w : goals) {
            if (w.running || !canTakeFlags(w) || !w.goal.canUse()) continue;
            for (Goal.Flag f : w.goal.getFlags()) {
                Wrapped old = locks.get(f);
                if (old != null && old.running) stop(old);
                locks.put(f, w);
            }
            w.running = true;
            w.goal.start();
        }
        for (Wrapped w : goals) if (w.running) w.goal.tick();
    }

    private boolean lostFlag(Wrapped w) {
        for (Goal.Flag f : w.goal.getFlags()) if (locks.get(f) != w) return true;
        return false;
    }

    private boolean canTakeFlags(Wrapped w) {
        for (Goal.Flag f : w.goal.getFlags()) {
            Wrapped holder = locks.get(f);
            if (holder != null && holder.running && (holder.priority <= w.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private void stop(Wrapped w) {
        w.running = false;
        w.goal.stop();
        for (Goal.Flag f : w.goal.getFlags()) if (locks.get(f) == w) locks.remove(f);
    }

    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
