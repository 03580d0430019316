// Stand-in for the host's net.minecraft.client.gui.screens.ConnectScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

public class ConnectScreen {
}
