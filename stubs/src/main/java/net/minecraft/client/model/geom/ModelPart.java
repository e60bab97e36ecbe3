// Stand-in for Minecraft's ModelPart: a named part of an entity model, without geometry.
package net.minecraft.client.model.geom;

public final class ModelPart {
    private final String name;

    public ModelPart(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return "ModelPart[" + name + "]"; }
}
