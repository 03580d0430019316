// Stand-in for the host's com.mojang.blaze3d.vertex.MeshData: the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {
}
