// Stand-in for the host's net.minecraft.client.gui.Font: the text font, here only its line height.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
