/*
 * A looping weather sound with no attenuation that starts silent and eases each tick toward a
 * clamped target volume, then stops itself once it has faded out after the target drops to zero.
 */
package com.norrirex.tfcweathersystems.client.audio;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

final class WeatherLoopSound extends AbstractTickableSoundInstance {
    private float targetVolume;

    WeatherLoopSound(ResourceLocation id) {
        super(SoundEvent.createVariableRangeEvent(id), SoundSource.WEATHER, RandomSource.create());
        this.looping = true;
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.volume = 0f;
        this.pitch = 1f;
    }

    void targetVolume(float target) {
        targetVolume = Mth.clamp(target, 0f, 2f);
    }

    void stopNow() { stop(); }

    @Override
    public void tick() {
        // Closes a tenth of the remaining gap per tick, so rising from 0 toward a target of 1
        // gives 0.1, 0.19, 0.271.
        volume += (targetVolume - volume) * 0.1f;
        if (targetVolume <= 0f && volume < 0.005f) stop();
    }
}
