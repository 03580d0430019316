/*
 * Tracks a join, check and disconnect sequence. Every connection must record at least one accepted
 * check before it may disconnect, and the second such disconnect completes the proof. After that,
 * any new join throws.
 */
package com.norrirex.tfcweathersystems.client.debug;

final class ReleaseProofProgress {
    private boolean joined;
    private int joins;
    private int checks;
    private int connectionChecks;
    private int disconnects;

    boolean joined() { return joined; }
    int joins() { return joins; }
    int checks() { return checks; }

    boolean join(long synchronizedSequence) {
        if (synchronizedSequence < 0)
            throw new IllegalArgumentException("A synchronized join is required");
        // Joining again while already joined is ignored and returns false.
        if (joined) return false;
        if (disconnects >= 2) throw new IllegalStateException("Release proof already completed");
        joined = true;
        joins++;
        // The per-connection check count is cleared so that each connection must be tested on its
        // own.
        connectionChecks = 0;
        return true;
    }

    void accept() {
        if (!joined) throw new IllegalStateException("Release proof assertion requires a real join");
        checks++;
        connectionChecks++;
    }

    boolean disconnect() {
        if (!joined) return false;
        if (connectionChecks == 0)
            throw new IllegalStateException("Release proof cannot complete an untested connection");
        joined = false;
        // Returns true only on the second tested disconnect.
        return ++disconnects == 2;
    }
}
