/*
 * Drives client lightning once per client tick. When the player's weather sample reports a severe
 * thunderstorm, or the cloud controller exposes a lightning front, each 200-tick calendar slot
 * gets one deterministic roll that may start a sequence of one to three pulses. A strike records
 * its strength and cloud position, queues a thunder request due at a later game tick, and starts a
 * cooldown. applySkyFlash and cloudPulse both read the same pulse envelope, and
 * consumeThunderRequest hands out thunder once it is due. All state is static and shared, and
 * reset clears it whenever no level or player exists.
 */
package com.norrirex.tfcweathersystems.client.thunder;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;

import java.util.Comparator;
import java.util.Optional;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Owns thunder-specific client presentation. Visual sky illumination is a
 * separate short pulse; it follows the immediately schedulable strike and is
 * not delayed to imitate bolt-to-observer travel. Audible thunder is scheduled
 * separately from the atmospheric-profile travel delay.
 */
public final class LightningFlashController {
    /**
     * Last calendar slot that was rolled; starting at Long.MIN_VALUE means the first slot seen
     * never matches it.
     */
    private static long lastSlot = Long.MIN_VALUE;
    private static long nextAllowedGameTick;
    /**
     * Ticks since the last strike, counted up to 20 and then held. Integer.MAX_VALUE means no
     * sequence, so pulseStrength returns 0 until a strike sets this to 0.
     */
    private static int sequenceAge = Integer.MAX_VALUE;
    private static int pulseCount;
    /**
     * Ordered by due game tick, so peek always returns the earliest thunder.
     */
    private static final PriorityQueue<ScheduledThunder> PENDING_THUNDER =
            new PriorityQueue<>(Comparator.comparingLong(ScheduledThunder::gameTick));
    private static long currentGameTick;

    private static float flashStrength;
    private static float activeSkyFlashScale;
    private static Vec3 cloudSource = Vec3.ZERO;

    private LightningFlashController() {
    }

    public static void reset() {
        lastSlot = Long.MIN_VALUE;
        nextAllowedGameTick = 0L;
        sequenceAge = Integer.MAX_VALUE;
        pulseCount = 0;
        PENDING_THUNDER.clear();
        currentGameTick = 0L;
        flashStrength = 0.0F;
        activeSkyFlashScale = 0.0F;
        cloudSource = Vec3.ZERO;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }

        long gameTick = minecraft.level.getGameTime();
        currentGameTick = gameTick;
        // The age advances before the roll, so a strike on this tick is still seen at age 0 by
        // applySkyFlash below.
        if (sequenceAge < 20) {
            sequenceAge++;
        }

        ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(minecraft.player.blockPosition());
        // During a blizzard the cloud front is ignored, so only a severe thunderstorm in the
        // sample can start a flash.
        NetworkWeatherDescriptor cloudFront = sample.blizzard() ? null : CloudController.lightningFront();
        if (sample.severeThunderstorm() || cloudFront != null) {
            // Example: calendarTick 1050 gives slot 5, so calendar ticks 1000 to 1199 share one
            // roll.
            long slot = Math.floorDiv(sample.calendarTick(), 200L);
            if (slot != lastSlot && gameTick >= nextAllowedGameTick) {
                lastSlot = slot;
                long seed = cloudFront == null ? sample.seed() : cloudFront.seed();
                long value = seed ^ (cloudFront == null ? sample.eventId() : cloudFront.id())
                        ^ slot;
                // unit maps the mixed value into [0,1), so about 35% of eligible slots produce a
                // strike.
                double chance = unit(mix64(value));
                if (chance < 0.35) {
                    // The unsigned shift keeps the operand non-negative, so the remainder 0 to 2
                    // yields 1 to 3 pulses.
                    pulseCount = 1 + (int) Math.floorMod(mix64(value) >>> 8, 3L);
                    sequenceAge = 0;
                    long flashSeed = mix64(mix64(value) ^ 0x3C6EF372FE94F82BL);
                    cloudSource = cloudFront == null ? Vec3.ZERO
                            : CloudController.strikePosition(cloudFront, mix64(value));
                    // Storm strikes have no position and take a distance derived from the seed.
                    // Front strikes use the real distance from the strike point to the player's
                    // eyes.
                    float distance = cloudFront == null
                            ? AtmosphericThunderProfile.distanceFromSeed(flashSeed)
                            : (float)cloudSource.distanceTo(minecraft.player.getEyePosition());
                    AtmosphericThunderProfile thunder = AtmosphericThunderProfile.create(distance, flashSeed);
                    flashStrength = thunder.illuminationStrength();
                    // When eight thunders are already pending, the strike still flashes but its
                    // thunder is dropped.
                    if (PENDING_THUNDER.size() < 8) {
                        PENDING_THUNDER.add(new ScheduledThunder(
                                gameTick + thunder.travelDelayTicks(), new ThunderRequest(distance, flashSeed)));
                    }
                    // Example: a 1.5-second gap rounds to 30 ticks and is raised to the 40-tick
                    // floor, while 5 seconds gives 100 ticks.
                    long cooldown = ClientVisualSettings.reduceFrequentFlashes
                            ? Math.round(ClientVisualSettings.minimumReducedFlashGapSeconds * 20F) : 40L;
                    nextAllowedGameTick = gameTick + Math.max(40L, cooldown);
                }
            }
        }

        applySkyFlash(minecraft);
    }

    public static float skyFlashScale() {
        return activeSkyFlashScale;
    }

    public static Vec3 cloudSource() {
        return cloudSource;
    }

    public static float cloudPulse() {
        // ZERO marks storm strikes without a cloud position, so clouds pulse only for front
        // strikes.
        if (cloudSource == Vec3.ZERO || ClientVisualSettings.disableVisualFlashes) {
            return 0F;
        }
        return pulseStrength(sequenceAge, pulseCount, flashStrength)
                * ClientVisualSettings.flashIntensity;
    }

    /**
     * Multi-pulse envelope on the immediate sky-illumination timeline: the
     * primary strike, then optional weaker secondary return strokes at ages 3
     * and 7.
     */
    static float pulseStrength(int age, int pulses, float strikeStrength) {
        // Example: with strength 0.9, three pulses give 0.9 at age 0, 0.612 at age 3 and 0.378 at
        // age 7.
        if (age == 0) return strikeStrength;
        if (pulses >= 2 && age == 3) return strikeStrength * 0.68F;
        if (pulses >= 3 && age == 7) return strikeStrength * 0.42F;
        return 0F;
    }

    /**
     * Applies the transient sky-flash scale for the current pulse, unless a
     * vanilla sky flash is already in progress.
     */
    private static void applySkyFlash(Minecraft minecraft) {
        // The scale is cleared every tick, so each pulse lasts exactly one tick.
        activeSkyFlashScale = 0F;
        if (!ClientVisualSettings.visualsEnabled || ClientVisualSettings.disableVisualFlashes
                || minecraft.level == null) return;
        float power = pulseStrength(sequenceAge, pulseCount, flashStrength)
                * ClientVisualSettings.flashIntensity;
        if (power <= 0F) return;
        // A pulse that falls during an active vanilla flash is skipped, not deferred.
        if (minecraft.level.getSkyFlashTime() > 0) return;
        activeSkyFlashScale = power;
        minecraft.level.setSkyFlashTime(1);
    }

    public static Optional<ThunderRequest> consumeThunderRequest() {
        // Returns at most one due request per call, so callers must call repeatedly to drain
        // several due thunders.
        if (PENDING_THUNDER.isEmpty() || PENDING_THUNDER.peek().gameTick() > currentGameTick) return Optional.empty();
        return Optional.of(PENDING_THUNDER.remove().request());
    }

    private static long mix64(long value) {
        // Each xor-shift and multiply round spreads input bits across the output, so neighbouring
        // slot values give unrelated results.
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales them by 2^-53, giving a double in [0,1).
        return (value >>> 11) * (1.0D / 9007199254740992.0D);
    }

    public record ThunderRequest(float virtualDistance, long variationSeed) {}
    private record ScheduledThunder(long gameTick, ThunderRequest request) {}
}
