// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: random strolls that do not end in water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    public boolean canUse() {
        return super.canUse() && mob.level().getFluidState(BlockPos.containing(wantedX, wantedY, wantedZ)).isEmpty();
    }
}
