// Stand-in for the host's com.mojang.blaze3d.pipeline.TextureTarget: only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
