// Stand-in for the host's net.minecraft.client.gui.screens.DisconnectedScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen {
}
