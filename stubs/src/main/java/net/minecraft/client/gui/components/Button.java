// Stand-in for the host's net.minecraft.client.gui.components.Button: a labelled button that runs its action when
// pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Button implements GuiEventListener {
    private final Component message;
    private final Runnable onPress;

    public Button(Component message, Runnable onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public Component getMessage() {
        return message;
    }

    public void onPress() {
        onPress.run();
    }
}
