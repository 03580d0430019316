// Stand-in for the host's com.mojang.blaze3d.platform.TextureUtil: texture names; without GL they are counted out.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
    }
}
