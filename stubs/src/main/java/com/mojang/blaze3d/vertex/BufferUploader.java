// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader: draws built meshes; without GL the body is plain.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
    }
}
