// Stand-in for the host's net.minecraft.client.gui.components.events.GuiEventListener: an element of a screen.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
