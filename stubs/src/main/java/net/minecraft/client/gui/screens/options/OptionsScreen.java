// Stand-in for the host's net.minecraft.client.gui.screens.options.OptionsScreen: only what the mod calls.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
