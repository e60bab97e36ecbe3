// Stand-in for Minecraft's StringRepresentable: enums that name their block-state values.
package net.minecraft.world.level.block.state.properties;

public interface StringRepresentable {
    String getSerializedName();
}
