// Stand-in for the host's net.minecraft.client.GraphicsStatus: the graphics quality setting.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST,
    FANCY,
    FABULOUS
}
