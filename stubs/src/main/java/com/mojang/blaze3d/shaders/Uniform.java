// Stand-in for the host's com.mojang.blaze3d.shaders.Uniform: only what the mod calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
}
