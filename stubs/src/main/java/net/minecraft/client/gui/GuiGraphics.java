// Stand-in for the host's net.minecraft.client.gui.GuiGraphics: draws HUD text; the stand-in logs it.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiGraphics {
    private static final Logger LOGGER = LoggerFactory.getLogger(GuiGraphics.class);

    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        LOGGER.info("HUD text at ({}, {}): {}", x, y, text.getString());
    }
}
