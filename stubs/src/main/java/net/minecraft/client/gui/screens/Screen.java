// Stand-in for the host's net.minecraft.client.gui.screens.Screen: a screen with its title and elements.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }
}
