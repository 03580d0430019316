// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position");
}
