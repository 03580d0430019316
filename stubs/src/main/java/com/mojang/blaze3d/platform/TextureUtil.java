// Stand-in for the host's com.mojang.blaze3d.platform.TextureUtil: GL texture names on the render thread; elsewhere
// (no GL context) they are counted out.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.concurrent.atomic.AtomicInteger;
import org.lwjgl.opengl.GL11;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() {
        return RenderSystem.isOnRenderThread() ? GL11.glGenTextures() : NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
        if (RenderSystem.isOnRenderThread()) {
            GL11.glDeleteTextures(id);
        }
    }
}
