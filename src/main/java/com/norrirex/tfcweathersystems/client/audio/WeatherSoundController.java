/*
 * Drives client weather audio from a per-tick call. Each call drops expired thunder slots and
 * turns a consumed lightning thunder request into queued strike and echo entries. It then plays
 * the entries that are due, and on every tenth call it refreshes the wind and blizzard loop
 * targets from the weather sample at the player. All state is static and shared between calls.
 * Reset stops both loops and clears both queues, and tick runs it whenever there is no level or
 * player.
 */
package com.norrirex.tfcweathersystems.client.audio;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.fog.ExposureSampler;
import com.norrirex.tfcweathersystems.client.thunder.AtmosphericThunderProfile;
import com.norrirex.tfcweathersystems.client.thunder.LightningFlashController;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class WeatherSoundController {
    private static final ResourceLocation WIND = id("wind_loop");
    private static final ResourceLocation BLIZZARD = id("blizzard_loop");

    private static final List<ResourceLocation> THUNDER = List.of(
            id("thunder_close"), id("thunder_distant"), id("thunder_rolling"));

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Each entry is the game tick at which a played thunder stops counting toward the concurrency
     * cap, so the queue size is the number still treated as sounding.
     */
    private static final PriorityQueue<Long> ACTIVE_THUNDER_UNTIL = new PriorityQueue<>();
    private static final PriorityQueue<PendingThunder> PENDING_THUNDER =
            new PriorityQueue<>(Comparator.comparingLong(PendingThunder::gameTick));

    private static WeatherLoopSound windLoop;
    private static WeatherLoopSound blizzardLoop;
    /**
     * -1 means no thunder has played yet, so the first variant is never swapped.
     */
    private static int lastThunderIndex = -1;
    /**
     * Counts down per tick. Starting from 0 the first call updates and sets it to 10, then the
     * next nine calls return early.
     */
    private static int updateDelay;

    private WeatherSoundController() {}

    public static void reset() {
        stop(windLoop);
        stop(blizzardLoop);
        windLoop = null;
        blizzardLoop = null;
        ACTIVE_THUNDER_UNTIL.clear();
        PENDING_THUNDER.clear();
        lastThunderIndex = -1;
        updateDelay = 0;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) { reset(); return; }
        long gameTick = minecraft.level.getGameTime();
        // This is a min-heap of end ticks, so expired entries are always at the head.
        while (!ACTIVE_THUNDER_UNTIL.isEmpty() && ACTIVE_THUNDER_UNTIL.peek() <= gameTick)
            ACTIVE_THUNDER_UNTIL.remove();

        LightningFlashController.consumeThunderRequest()
                .ifPresent(request -> scheduleThunder(request, gameTick));
        // While audio is off, due thunder is discarded rather than held for later.
        if (!ClientVisualSettings.audioEnabled) {
            PENDING_THUNDER.clear();
        } else {
            while (!PENDING_THUNDER.isEmpty() && PENDING_THUNDER.peek().gameTick() <= gameTick)
                playThunder(PENDING_THUNDER.remove(), gameTick);
        }
        // Loop targets change only every tenth tick, and each loop's own per-tick easing smooths
        // between updates.
        if (--updateDelay > 0) return;
        updateDelay = 10;

        ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(minecraft.player.blockPosition());
        // Blends the muffle floor with exposure. With a muffle of 0.3 the gain is 0.3 fully
        // enclosed and 1 at full exposure.
        float exposureGain = ClientVisualSettings.indoorMuffle
                + (1f - ClientVisualSettings.indoorMuffle) * ExposureSampler.INSTANCE.exposure();
        float windTarget = ClientVisualSettings.audioEnabled
                ? sample.windMagnitude() * ClientVisualSettings.windVolume * exposureGain : 0f;
        float blizzardTarget = ClientVisualSettings.audioEnabled && sample.blizzard()
                ? sample.intensity() * ClientVisualSettings.blizzardVolume * exposureGain : 0f;
        windLoop = updateLoop(windLoop, WIND, windTarget);
        blizzardLoop = updateLoop(blizzardLoop, BLIZZARD, blizzardTarget);
    }

    private static WeatherLoopSound updateLoop(WeatherLoopSound loop, ResourceLocation id, float target) {
        Minecraft minecraft = Minecraft.getInstance();
        // A loop is created only for an audible target whose sound resolves to real audio.
        // Otherwise the field stays null and creation is retried on the next update.
        if (target > 0.005f && loop == null && isPlayable(id)) {
            loop = new WeatherLoopSound(id);
            minecraft.getSoundManager().play(loop);
        }
        if (loop != null) {
            loop.targetVolume(target);
            // A loop that faded out and stopped itself is dropped, so a later rise creates a fresh
            // instance.
            if (loop.isStopped()) loop = null;
        }
        return loop;
    }

    private static void scheduleThunder(LightningFlashController.ThunderRequest request, long gameTick) {
        if (!ClientVisualSettings.audioEnabled || ClientVisualSettings.maximumThunderSounds <= 0) return;
        AtmosphericThunderProfile profile = AtmosphericThunderProfile.create(
                request.virtualDistance(), request.variationSeed());
        // Under 220 uses thunder_close, over 720 uses thunder_distant, and anything in between
        // uses thunder_rolling.
        int initialVariant = profile.virtualDistance() < 220f ? 0
                : profile.virtualDistance() > 720f ? 1 : 2;
        enqueue(new PendingThunder(
                gameTick, initialVariant, profile.audibleGain(), profile.pitch()));

        for (int echo = 0; echo < profile.echoCount(); echo++) {
            // Jitter is deterministic per request. Each echo offsets the seed by a fixed step
            // before mixing, and the mixed bits mod 7, minus 3, give an offset of -3 to 3 ticks.
            long jitterBits = mix64(request.variationSeed() + echo * 0x9E3779B97F4A7C15L);
            int jitter = (int)Math.floorMod(jitterBits, 7L) - 3;
            long echoTick = gameTick + (long)profile.echoSpacingTicks() * (echo + 1) + jitter;
            // The last echo uses thunder_distant and earlier echoes use thunder_rolling.
            int variant = echo == profile.echoCount() - 1 ? 1 : 2;
            // Each echo is 0.64 times the previous one: with a base gain of 1 the first two echoes
            // get 0.64 and about 0.41. Pitch drops by 0.035 per echo, within 0.55 to 1.2.
            float gain = profile.audibleGain() * (float)Math.pow(0.64, echo + 1d);
            float pitch = Math.clamp(profile.pitch() - 0.035f * (echo + 1), 0.55f, 1.2f);
            // Clamping to the next tick keeps a small spacing plus negative jitter from landing an
            // echo on or before the strike.
            enqueue(new PendingThunder(Math.max(gameTick + 1, echoTick), variant, gain, pitch));
        }
    }

    private static void enqueue(PendingThunder thunder) {
        // The cap is six entries per allowed concurrent thunder and never fewer than 4, so a
        // maximum of 2 allows 12. Entries beyond the cap are silently dropped.
        int limit = Math.max(4, ClientVisualSettings.maximumThunderSounds * 6);
        if (PENDING_THUNDER.size() < limit) PENDING_THUNDER.add(thunder);
    }

    private static void playThunder(PendingThunder thunder, long gameTick) {
        // When the concurrency cap is reached, the due thunder is dropped rather than postponed.
        if (ACTIVE_THUNDER_UNTIL.size() >= ClientVisualSettings.maximumThunderSounds) return;
        int index = thunder.variant();
        // Avoids repeating the previous sound. With three sounds, nextInt(2) yields an offset of 1
        // or 2, which picks one of the other two indices.
        if (index == lastThunderIndex && THUNDER.size() > 1)
            index = (index + 1 + RANDOM.nextInt(THUNDER.size() - 1)) % THUNDER.size();
        ResourceLocation sound = THUNDER.get(index);
        // An unplayable sound is skipped without taking a slot or updating lastThunderIndex.
        if (!isPlayable(sound)) return;
        lastThunderIndex = index;
        float exposureGain = ClientVisualSettings.indoorMuffle
                + (1f - ClientVisualSettings.indoorMuffle) * ExposureSampler.INSTANCE.exposure();
        float volume = thunder.gain() * exposureGain * ClientVisualSettings.thunderVolume;
        // Thunder plays relative and without attenuation, as a globally audible weather cue.
        SimpleSoundInstance instance = new SimpleSoundInstance(
                sound, SoundSource.WEATHER, volume, thunder.pitch(),
                RANDOM, false, 0, SoundInstance.Attenuation.NONE, 0d, 0d, 0d, true);
        Minecraft.getInstance().getSoundManager().play(instance);
        // thunder_close holds a slot for 120 ticks and the others for 220.
        ACTIVE_THUNDER_UNTIL.add(gameTick + (index == 0 ? 120 : 220));
    }

    private static boolean isPlayable(ResourceLocation id) {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        WeighedSoundEvents event = manager.getSoundEvent(id);
        // Playable only if the event is registered, has positive weight and does not resolve to
        // the empty sound.
        return event != null && event.getWeight() > 0 && event.getSound(RANDOM) != SoundManager.EMPTY_SOUND;
    }

    private static void stop(WeatherLoopSound sound) { if (sound != null) sound.stopNow(); }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tfcweathersystems", path);
    }

    /**
     * Scrambles the bits so that nearby seeds give unrelated jitter.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private record PendingThunder(long gameTick, int variant, float gain, float pitch) {}
}
