// Stand-in for Minecraft's ArmorMaterials: the vanilla armour materials the stand-in's items use.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;

public final class ArmorMaterials {
    private ArmorMaterials() {}

    /**
     * Unlike Minecraft's materials, these carry no toughness, knockback resistance or equip sound.
     */
    public static final Holder<ArmorMaterial> LEATHER = material("leather", 1, 3, 2, 1, 15);
    public static final Holder<ArmorMaterial> IRON = material("iron", 2, 6, 5, 2, 9);
    public static final Holder<ArmorMaterial> DIAMOND = material("diamond", 3, 8, 6, 3, 10);

    private static Holder<ArmorMaterial> material(String name, int helmet, int chest, int legs, int boots, int enchantability) {
        return new Holder.Reference<>(new ArmorMaterial(name, Map.of(ArmorItem.Type.HELMET, helmet, ArmorItem.Type.CHESTPLATE, chest,
                ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.BOOTS, boots), enchantability));
    }
}
