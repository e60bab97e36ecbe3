// Stand-in for Minecraft's GroundPathNavigation: walking navigation. Its straight lines ignore collision, so
// doors never stop a mob and the door flags change nothing.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean b) {
    }

    public void setCanPassDoors(boolean b) {
    }
}
