// Stand-in for Minecraft's ArmorItem: a piece of armour of one material for one body slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() { return material; }

    public Type getType() { return type; }

    /** The body slot a piece is worn in; slot is its index in the inventory's armour list (feet 0 .. head 3). */
    public enum Type {
        HELMET(3), CHESTPLATE(2), LEGGINGS(1), BOOTS(0);

        private final int slot;

        Type(int slot) {
            this.slot = slot;
        }

        public int armorSlot() { return slot; }
    }
}
