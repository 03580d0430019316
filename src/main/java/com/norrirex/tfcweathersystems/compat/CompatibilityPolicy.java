/*
 * Decides version admission, using Maven artifact ordering for minimum checks and exact string
 * equality for the tested list.
 */
package com.norrirex.tfcweathersystems.compat;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Version admission checks for TerraFirmaCraft and cooperating mods. */
public final class CompatibilityPolicy {
    public static final String MINIMUM_TFC = "4.2.9";
    public static final String MINIMUM_COOPERATIVE_DSS = "1.4.2";

    private CompatibilityPolicy() {}

    /**
     * Null or blank versions fail. Parts compare numerically, so 4.2.10 passes a 4.2.9 minimum
     * even though it sorts lower as text.
     */
    public static boolean atLeast(String actual, String minimum) {
        return actual != null && !actual.isBlank()
                && new DefaultArtifactVersion(actual).compareTo(new DefaultArtifactVersion(minimum)) >= 0;
    }

    /**
     * Exact matches only, so an admitted 4.2.10 or 4.2.14 counts as untested.
     */
    public static boolean testedTfc(String actual) {
        return "4.2.9".equals(actual) || "4.2.11".equals(actual)
                || "4.2.12".equals(actual) || "4.2.13".equals(actual);
    }

    /**
     * True from 4.2.13 onward, by the same ordering as atLeast.
     */
    public static boolean splitSnowTicks(String actual) {
        return atLeast(actual, "4.2.13");
    }
}
