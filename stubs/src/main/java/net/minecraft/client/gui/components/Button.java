// Stand-in for the host's net.minecraft.client.gui.components.Button: only what the mod calls.
package net.minecraft.client.gui.components;

public class Button {
}
