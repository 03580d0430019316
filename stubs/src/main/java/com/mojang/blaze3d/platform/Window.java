// Stand-in for the host's com.mojang.blaze3d.platform.Window: the game window's size, handle and mode.
package com.mojang.blaze3d.platform;

public class Window {
    private final long window;
    private int width;
    private int height;
    private boolean fullscreen;

    public Window(long window, int width, int height) {
        this.window = window;
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
