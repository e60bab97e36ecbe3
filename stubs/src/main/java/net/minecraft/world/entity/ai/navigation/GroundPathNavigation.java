// Stand-in for Minecraft's GroundPathNavigation: walking navigation with door flags.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canPassDoors = true;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean b) { this.canOpenDoors = b; }

    public void setCanPassDoors(boolean b) { this.canPassDoors = b; }

    public boolean canOpenDoors() { return canOpenDoors; }

    public boolean canPassDoors() { return canPassDoors; }

    public void setCanFloat(boolean b) {
    }
}
