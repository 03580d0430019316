// Stand-in for the host's net.minecraft.client.gui.screens.Overlay: shown over everything while resources load.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
