// Stand-in for Minecraft's ArmorMaterial: what a set of armour is made of and how much it protects.
package net.minecraft.world.item;

import java.util.Map;

public record ArmorMaterial(String name, Map<ArmorItem.Type, Integer> defense, int enchantmentValue) {
}
