// Stand-in for the host's net.minecraft.client.gui.screens.DisconnectedScreen: shown after losing a server.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    public Screen getParent() {
        return parent;
    }
}
