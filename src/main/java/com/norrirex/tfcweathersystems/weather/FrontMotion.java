/*
 * Turns a front's origin, nominal daily velocity and elapsed ticks into its position and velocity.
 * The result is either a straight-line drift or, when the parameters enable it, a heading-aligned
 * path whose forward speed surges and whose sideways drift swings. The phase offsets are drawn
 * from ProceduralSchedule.random with the front hash, so the same hash and inputs reproduce the
 * same track. Callers read the outcome through State.
 */
package com.norrirex.tfcweathersystems.weather;

/**
 * Front-local kinematic decomposition of a moving front.
 *
 * <p>Local components track the storm's heading: forward speed oscillates around the nominal
 * speed while accelerating and slowing, and lateral speed rocks left/right. Positions come from
 * the closed-form integral of the sinusoidal velocities, so the state is a pure function of
 * elapsed time.
 */
public final class FrontMotion {
    private static final double TWO_PI = Math.PI * 2.0;

    private FrontMotion() {
    }

    public static State evaluate(
            long fronthash,
            double originX,
            double originZ,
            double nominalVelocityXPerDay,
            double nominalVelocityZPerDay,
            double elapsedCalendarTicks,
            FrontMotionParameters parameters
    ) {
        // There are 24000 calendar ticks per day, and dividing by that puts elapsed time in the
        // same day unit as the velocities.
        double elapsedDays = elapsedCalendarTicks / 24000.0;
        double baseSpeed = Math.hypot(nominalVelocityXPerDay, nominalVelocityZPerDay);
        // The speed limit sits just above the 512 cap that FrontMotionParameters puts on
        // maximumSpeed. Any non-finite input fails here rather than producing NaN positions.
        if (!Double.isFinite(elapsedCalendarTicks) || !Double.isFinite(originX)
                || !Double.isFinite(originZ) || !Double.isFinite(baseSpeed)
                || baseSpeed > 512.001) {
            throw new IllegalArgumentException("Invalid motion origin or velocity");
        }
        // A near-zero speed has no usable heading, because the division below would blow up. Such
        // fronts, and fronts with motion disabled, move in a straight line.
        if (!parameters.enabled() || baseSpeed < 1.0E-9) {
            return new State(
                    originX + nominalVelocityXPerDay * elapsedDays,
                    originZ + nominalVelocityZPerDay * elapsedDays,
                    nominalVelocityXPerDay,
                    nominalVelocityZPerDay
            );
        }

        double headingX = nominalVelocityXPerDay / baseSpeed;
        double headingZ = nominalVelocityZPerDay / baseSpeed;
        double minimumSpeed = parameters.minimumSpeed();
        double maximumSpeed = parameters.maximumSpeed();
        // The lateral amplitude comes from the deviation angle: a minimum speed of 10 at 45°
        // requests 10 per day sideways.
        double requestedLateral = minimumSpeed * Math.tan(Math.toRadians(parameters.deviationDegrees()));
        // The cap is half of sqrt(max² − min²); with max 20 and min 10 it is sqrt(300) × 0.5 ≈
        // 8.66, so the requested 10 is cut to 8.66.
        double maximumLateral = Math.sqrt(Math.max(
                0.0,
                maximumSpeed * maximumSpeed - minimumSpeed * minimumSpeed
        )) * 0.5;
        double lateralSpeedAmplitude = Math.min(requestedLateral, maximumLateral);
        // The forward speed is limited so that forward and lateral speed together stay within
        // maximumSpeed: sqrt(400 − 75) ≈ 18.03 in the example above.
        double maximumForward = Math.sqrt(Math.max(
                0.0,
                maximumSpeed * maximumSpeed - lateralSpeedAmplitude * lateralSpeedAmplitude
        ));
        // The lateral amplitude is at most half of sqrt(max² − min²), so maximumForward is never
        // below minimumSpeed. That keeps the bounds passed to Math.clamp in order.
        double forwardSpeed = Math.clamp(baseSpeed, minimumSpeed, maximumForward);
        // The amplitude is the distance to the nearer bound, so the oscillating speed stays inside
        // [minimumSpeed, maximumForward]. For example, a base speed of 12 with bounds 10 and 18.03
        // gives an amplitude of 2 and a speed that swings between 10 and 14.
        double forwardAmplitude = Math.max(0.0, Math.min(
                forwardSpeed - minimumSpeed,
                maximumForward - forwardSpeed
        ));
        // Angular frequency in radians per calendar day.
        double omega = TWO_PI * 24000.0
                / parameters.periodCalendarTicks();
        // The two salts give the forward and lateral oscillations separate phase offsets from the
        // same hash.
        double forwardPhaseOffset = phase(fronthash, 401);
        double lateralPhaseOffset = phase(fronthash, 402);

        // The forward term runs at twice omega, so speed surges twice during each full left-right
        // swing. Its distance is the exact integral of the velocity below, which keeps position
        // and velocity consistent.
        double alongDistance = forwardSpeed * elapsedDays
                + forwardAmplitude * sineIntegral(2.0 * omega, forwardPhaseOffset, elapsedDays);
        double forwardVelocity = forwardSpeed
                + forwardAmplitude * Math.sin(2.0 * omega * elapsedDays + forwardPhaseOffset);

        // Lateral displacement returns to zero after every full period, so the front weaves about
        // its heading line instead of drifting off it.
        double lateralDistance = lateralSpeedAmplitude
                * sineIntegral(omega, lateralPhaseOffset, elapsedDays);
        double lateralVelocity = lateralSpeedAmplitude
                * Math.sin(omega * elapsedDays + lateralPhaseOffset);

        // Heading axis is d=(hx,hz); lateral axis is d rotated by 90 degrees, (-hz,hx).
        return new State(
                originX + headingX * alongDistance - headingZ * lateralDistance,
                originZ + headingZ * alongDistance + headingX * lateralDistance,
                headingX * forwardVelocity - headingZ * lateralVelocity,
                headingZ * forwardVelocity + headingX * lateralVelocity
        );
    }

    /**
     * This is the closed form of ∫₀ᵗ sin(ωs + φ) ds = (cos φ − cos(ωt + φ)) / ω, rewritten as a
     * product so that it is exactly zero at t = 0. Omega is never zero because the period is
     * bounded by FrontMotionParameters.
     */
    private static double sineIntegral(double omega, double phase, double elapsedDays) {
        double halfArgument = omega * elapsedDays * 0.5;
        return 2.0 * Math.sin(phase + halfArgument) * Math.sin(halfArgument) / omega;
    }

    private static double phase(long fronthash, int salt) {
        return ProceduralSchedule.random(fronthash, salt) * TWO_PI;
    }

    /** Velocities are per calendar day. */
    public record State(
            double x,
            double z,
            double velocityXPerDay,
            double velocityZPerDay
    ) {
        /**
         * Magnitude of the velocity in blocks per calendar day.
         */
        public double speed() {
            return Math.hypot(velocityXPerDay, velocityZPerDay);
        }

        /**
         * Angle measured from +X toward +Z, in (−π, π].
         */
        public double headingRadians() {
            return Math.atan2(velocityZPerDay, velocityXPerDay);
        }
    }
}
