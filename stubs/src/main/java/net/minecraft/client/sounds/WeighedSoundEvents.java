// Stand-in for the host's net.minecraft.client.sounds.WeighedSoundEvents: the sounds of one sound event, drawn
// by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public void addSound(Sound sound) {
        sounds.add(sound);
    }

    public int getWeight() {
        int weight = 0;
        for (Sound sound : sounds) {
            weight += sound.getWeight();
        }
        return weight;
    }

    /** A sound drawn with chance proportional to its weight; the empty sound when there is no weight. */
    public Sound getSound(RandomSource random) {
        int weight = getWeight();
        if (weight <= 0) {
            return SoundManager.EMPTY_SOUND;
        }
        int pick = random.nextInt(weight);
        for (Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) {
                return sound;
            }
        }
        return SoundManager.EMPTY_SOUND;
    }
}
