// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget: only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
