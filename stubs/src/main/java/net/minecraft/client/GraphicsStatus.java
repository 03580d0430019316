// Stand-in for the host's net.minecraft.client.GraphicsStatus: only what the mod calls.
package net.minecraft.client;

public class GraphicsStatus {
}
