// Stand-in for Minecraft's VoxelShape: a union of boxes in block units, only what Dorrovio calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public boolean isFullBlock() {
        return boxes.stream().anyMatch(b -> b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1);
    }

    /** True when one box alone covers the whole face on that side. */
    public boolean coversFace(Direction face) {
        for (AABB b : boxes) {
            boolean full = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            boolean touches = switch (face) {
                case DOWN -> b.minY <= 0;
                case UP -> b.maxY >= 1;
                case NORTH -> b.minZ <= 0;
                case SOUTH -> b.maxZ >= 1;
                case WEST -> b.minX <= 0;
                case EAST -> b.maxX >= 1;
            };
            if (full && touches) return true;
        }
        return false;
    }

    public double max(Direction.Axis axis) {
        // Starting at 0 makes an empty shape give 0, where Minecraft's max gives negative
        // infinity.
        double m = 0;
        for (AABB b : boxes) m = Math.max(m, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return m;
    }
}
