// Stand-in for the host's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what the mod calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
