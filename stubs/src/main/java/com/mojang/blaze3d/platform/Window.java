// Stand-in for the host's com.mojang.blaze3d.platform.Window: the game window's size, handle and mode. open() makes
// a hidden GLFW window with an OpenGL 3.2 core context, as the host asks for, current on this thread. As in the game,
// a process has one window: later calls make it current on the calling thread again.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

public class Window {
    private static Window opened;
    private static GLCapabilities capabilities;
    private final long window;
    private int width;
    private int height;
    private boolean fullscreen;

    public Window(long window, int width, int height) {
        this.window = window;
        this.width = width;
        this.height = height;
    }

    /** Host side: opens the hidden window; IllegalStateException when no display or GL context can be had. */
    public static synchronized Window open(int width, int height) {
        if (opened != null) {
            GLFW.glfwMakeContextCurrent(opened.window);
            GL.setCapabilities(capabilities);
            RenderSystem.initRenderThread();
            return opened;
        }
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Cannot initialise GLFW (no display?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "TFC Weather Systems", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("Cannot create a window with an OpenGL 3.2 core context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        capabilities = GL.createCapabilities();
        RenderSystem.initRenderThread();
        opened = new Window(handle, width, height);
        return opened;
    }

    /** Shows the frame drawn into the default framebuffer. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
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
