/*
 * Checks that a stored front edge feather value lies between 0.05 and 0.5. For revisions below 2,
 * it replaces an unchanged old default of 0.2 with 0.3.
 */
package com.norrirex.tfcweathersystems.config;

public final class EdgeDefaultMigration {
public static final int CURRENT_REVISION = 2;

private EdgeDefaultMigration() {}

public static double value(int revision, double feather) {
if (!Double.isFinite(feather) || feather < 0.05 || feather > 0.5) throw new IllegalArgumentException("Invalid front edge setting");
return revision < 2 && Math.abs(feather - 0.2) <= 1.0E-9 ? 0.3 : feather;
}
}
