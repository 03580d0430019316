/*
 * Checks three initial snow cover budgets and rewrites any that still hold an older default when
 * the stored revision is below 3. Revisions at or above 3 pass through unchanged.
 */
package com.norrirex.tfcweathersystems.config;

public final class InitialCoverDefaultMigration {
public static final int CURRENT_REVISION = 3;

private InitialCoverDefaultMigration() {}

public static Budgets values(int revision, int evaluations, int columns, int queued) {
if (evaluations < 1 || evaluations > 8 || columns < 1 || columns > 2_048
|| queued < 16 || queued > 4_096) {
throw new IllegalArgumentException("Invalid initial snow cover budgets");
}
if (revision >= CURRENT_REVISION) return new Budgets(evaluations, columns, queued);
// Example: revision 1 with 1, 32 and 256 becomes 8, 512 and 4096. Revision 2 only lifts
// evaluations from 2 to 8.
return new Budgets(
(revision < 2 && evaluations == 1) || (revision == 2 && evaluations == 2)
? 8 : evaluations,
revision < 2 && columns == 32 ? 512 : columns,
revision < 2 && queued == 256 ? 4_096 : queued);
}

public record Budgets(int evaluations, int columns, int queued) {}
}
