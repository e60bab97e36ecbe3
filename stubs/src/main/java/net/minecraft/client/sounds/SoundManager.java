// Stand-in for Minecraft's SoundManager: no audio; counts and remembers what is played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) { played.add(sound); }

    public int playCount() { return played.size(); }

    /** Every sound played so far, oldest first. */
    public List<SoundInstance> played() { return Collections.unmodifiableList(played); }
}
