// Stand-in for Minecraft's Direction: the six block faces with their axes, only what Dorrovio calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import javax.annotation.Nullable;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, "down"),
    UP(0, 1, 0, Axis.Y, "up"),
    NORTH(0, 0, -1, Axis.Z, "north"),
    SOUTH(0, 0, 1, Axis.Z, "south"),
    WEST(-1, 0, 0, Axis.X, "west"),
    EAST(1, 0, 0, Axis.X, "east");

    private final int dx;
    private final int dy;
    private final int dz;
    private final Axis axis;
    private final String name;

    Direction(int dx, int dy, int dz, Axis axis, String name) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.axis = axis;
        this.name = name;
    }

    public int getStepX() { return dx; }

    public int getStepY() { return dy; }

    public int getStepZ() { return dz; }

    public Axis getAxis() { return axis; }

    public String getName() { return name; }

    public String getSerializedName() { return name; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turns clockwise seen from above (north, east, south, west). */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            // Up and down come back unchanged in this stub, unlike Minecraft, whose getClockWise
            // throws an IllegalStateException for a vertical direction.
            default -> this;
        };
    }

    /** Yaw in degrees that faces this way: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            case EAST -> 270f;
            default -> 0f;
        };
    }

    /** The horizontal direction nearest to a yaw in degrees. */
    public static Direction fromYRot(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return new Direction[] {SOUTH, WEST, NORTH, EAST}[i];
    }

    public enum Axis {
        X, Y, Z;

        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }

        public boolean test(@Nullable Direction d) { return d != null && faces.contains(d); }
    }
}
