/*
 * Records how far a chunk-level initial snow pass has got over its 256 columns and saves it as
 * NBT. evaluate settles once, from a mean temperature and a threshold, whether the chunk
 * qualifies. A chunk that does not qualify, or is skipped, jumps nextColumn to 256 so pending()
 * turns false, while a qualifying one moves forward a column per advance call. A tag that fails
 * validation is kept as the unreadable copy, which makes advance, skip and evaluate do nothing and
 * makes serialization hand back a copy of it.
 */
package com.norrirex.tfcweathersystems.snow;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class InitialSnowProgress implements INBTSerializable<CompoundTag> {
    private int nextColumn;
    private boolean evaluated;
    private boolean qualified;
    private boolean historyHandled;
    private double meanTemperature;
    private CompoundTag unreadable;

    public boolean pending() {
        // False once all 256 columns are done or when the stored data was unreadable.
        return unreadable == null && nextColumn < 256;
    }

    public boolean evaluated() {
        return evaluated;
    }

    public boolean historyHandled() {
        return historyHandled;
    }

    public boolean readable() {
        return unreadable == null;
    }

    public int nextColumn() {
        return nextColumn;
    }

    public double meanTemperature() {
        return meanTemperature;
    }

    public void finishHistory() {
        historyHandled = true;
    }

    public void advance() {
        if (pending())
            nextColumn++;
    }

    public void skip() {
        if (unreadable == null) {
            evaluated = true;
            qualified = false;
            nextColumn = 256;
        }
    }

    public void evaluate(final double mean, final double threshold) {
        if (evaluated || unreadable != null)
            return;
        if (!Double.isFinite(mean) || !Double.isFinite(threshold))
            throw new IllegalArgumentException("Initial snow temperatures must be finite");
        meanTemperature = mean;
        evaluated = true;
        // The comparison is strict, so a mean equal to the threshold does not qualify.
        qualified = mean < threshold;
        if (!qualified)
            nextColumn = 256;
    }

    @Override
    public CompoundTag serializeNBT(final HolderLookup.Provider registries) {
        if (unreadable != null)
            return unreadable.copy();
        final CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", 1);
        tag.putInt("NextColumn", nextColumn);
        tag.putBoolean("Evaluated", evaluated);
        tag.putBoolean("Qualified", qualified);
        tag.putBoolean("HistoryHandled", historyHandled);
        tag.putDouble("MeanTemperature", meanTemperature);
        return tag;
    }

    @Override
    public void deserializeNBT(final HolderLookup.Provider registries, final CompoundTag tag) {
        // getInt and getDouble yield 0 for absent keys, so reading before validation is harmless;
        // the contains checks reject missing or mistyped entries.
        final int cursor = tag.getInt("NextColumn");
        final double mean = tag.getDouble("MeanTemperature");
        // Invalid or inconsistent data is kept verbatim so it is written back unchanged
        if (!tag.contains("DataVersion", Tag.TAG_INT) || tag.getInt("DataVersion") != 1
                || !tag.contains("NextColumn", Tag.TAG_INT) || cursor < 0 || cursor > 256
                || !tag.contains("Evaluated", Tag.TAG_BYTE) || !tag.contains("Qualified", Tag.TAG_BYTE)
                || !tag.contains("HistoryHandled", Tag.TAG_BYTE)
                || !tag.contains("MeanTemperature", Tag.TAG_DOUBLE) || !Double.isFinite(mean)
                || !tag.getBoolean("Evaluated") && (cursor != 0 || tag.getBoolean("Qualified"))
                || tag.getBoolean("Evaluated") && !tag.getBoolean("Qualified") && cursor != 256) {
            // Besides types and ranges the check enforces the states the mutators produce:
            // unevaluated means column 0 and not qualified, evaluated but unqualified means column
            // 256; for example Evaluated false with NextColumn 5 is kept as unreadable.
            unreadable = tag.copy();
            return;
        }
        // Clearing it lets a later valid tag restore normal behaviour after an unreadable one.
        unreadable = null;
        nextColumn = cursor;
        meanTemperature = mean;
        evaluated = tag.getBoolean("Evaluated");
        qualified = tag.getBoolean("Qualified");
        historyHandled = tag.getBoolean("HistoryHandled");
    }
}
