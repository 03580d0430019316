/*
 * Moves a pair of values between two distinct keys of a Store using optimistic checks. commit
 * first confirms that both keys still hold their expected before values, then writes the source
 * and the target, re-reading after each write. A false write, a mismatched read or a
 * RuntimeException inside that sequence triggers a best-effort restore of both keys. The returned
 * Result tells the caller which outcome occurred.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.Objects;

/**
 * Small optimistic compare-and-rollback protocol for transfers between two positions.
 */
public final class TransferTransaction {
    /**
     * STALE means nothing was written; ROLLED_BACK means both keys were verified back at their
     * before values; ROLLBACK_FAILED means at least one key was not.
     */
    public enum Result {
        COMMITTED,
        STALE,
        ROLLED_BACK,
        ROLLBACK_FAILED
    }

    public interface Store<K, V> {
        V read(K key);

        boolean write(K key, V value);

        /**
         * Skips the write when the key already holds the value, so restoring an untouched key
         * costs only one read.
         */
        default boolean restore(K key, V value) {
            return Objects.equals(read(key), value) || write(key, value);
        }
    }

    private TransferTransaction() {
    }

    public static <K, V> Result commit(Store<K, V> store, K source, V sourceBefore, V sourceAfter,
                                       K target, V targetBefore, V targetAfter) {
        if (Objects.equals(source, target)) {
            throw new IllegalArgumentException("Transfer positions must differ");
        }
        // These reads sit outside the try, so an exception here propagates to the caller with
        // nothing written.
        if (!Objects.equals(store.read(source), sourceBefore)
                || !Objects.equals(store.read(target), targetBefore)) {
            return Result.STALE;
        }
        try {
            // The chain short-circuits, so if the source write fails the target is never written,
            // yet both keys are still restored below.
            if (store.write(source, sourceAfter) && Objects.equals(store.read(source), sourceAfter)
                    && Objects.equals(store.read(target), targetBefore)
                    && store.write(target, targetAfter)
                    && Objects.equals(store.read(target), targetAfter)
                    && Objects.equals(store.read(source), sourceAfter)) {
                return Result.COMMITTED;
            }
        } catch (RuntimeException ignored) {
            // Perform the same rollback attempt as an ordinary failed write.
        }
        // Restore the target before the source.
        boolean targetRestored = restore(store, target, targetBefore);
        boolean sourceRestored = restore(store, source, sourceBefore);
        return targetRestored && sourceRestored ? Result.ROLLED_BACK : Result.ROLLBACK_FAILED;
    }

    private static <K, V> boolean restore(Store<K, V> store, K key, V value) {
        try {
            // Re-reads after the restore, so a write that reports success but leaves a different
            // value counts as a failure; an exception also counts as a failure.
            return store.restore(key, value) && Objects.equals(store.read(key), value);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
