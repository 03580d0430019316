package com.norrirex.tfcweathersystems.persistence;

import net.minecraft.nbt.CompoundTag;

/**
 * Reads the stored data version; no migration is applied and any version other
 * than the current one is flagged.
 */
public final class WeatherDataMigrator {
    public static final int CURRENT_VERSION = 3;

    private WeatherDataMigrator() {
    }

    public static MigrationResult migrate(CompoundTag source) {
        // A tag without DataVersion counts as version 1. The source tag is returned untouched and
        // changed is always false.
        int version = source.contains("DataVersion") ? source.getInt("DataVersion") : 1;
        return new MigrationResult(source, version, false, version != CURRENT_VERSION);
    }

    public record MigrationResult(CompoundTag tag, int version, boolean changed, boolean futureVersion) {
    }
}
