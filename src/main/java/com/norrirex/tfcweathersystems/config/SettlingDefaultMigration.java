/*
 * Checks that a settling height difference lies between 2 and 32. Below revision 2, it replaces an
 * unchanged old default of 3 with 2.
 */
package com.norrirex.tfcweathersystems.config;

public final class SettlingDefaultMigration {
public static final int CURRENT_REVISION = 2;

private SettlingDefaultMigration() {}

public static int value(int revision, int difference) {
if (difference < 2 || difference > 32) {
throw new IllegalArgumentException("Invalid settling difference");
}
return revision < 2 && difference == 3 ? 2 : difference;
}
}
