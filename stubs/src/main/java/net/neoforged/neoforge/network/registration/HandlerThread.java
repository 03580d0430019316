// Stand-in for the host's net.neoforged.neoforge.network.registration.HandlerThread: the thread a payload
// handler runs on.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
