// Stand-in for Minecraft's BedPart: head or foot of a bed.
package net.minecraft.world.level.block.state.properties;

public enum BedPart implements StringRepresentable {
    HEAD, FOOT;

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
