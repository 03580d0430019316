// Stand-in for the host's net.minecraft.client.Options: only what the mod calls.
package net.minecraft.client;

public class Options {
}
