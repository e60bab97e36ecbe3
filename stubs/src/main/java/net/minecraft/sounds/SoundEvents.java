// Stand-in for Minecraft's SoundEvents: the three sounds Dorrovio plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = new Holder.Reference<>(make("ui.button.click"));
    public static final SoundEvent WOODEN_TRAPDOOR_OPEN = make("block.wooden_trapdoor.open");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = make("block.wooden_trapdoor.close");

    /**
     * The game registers each sound, but these stay unregistered here.
     */
    private static SoundEvent make(String id) { return new SoundEvent(ResourceLocation.withDefaultNamespace(id)); }
}
