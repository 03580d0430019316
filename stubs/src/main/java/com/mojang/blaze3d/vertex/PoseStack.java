// Stand-in for the host's com.mojang.blaze3d.vertex.PoseStack: named only as a parameter type by the mod.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
