// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder: collects vertex positions into a MeshData.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<float[]> vertices = new ArrayList<>();

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /**
     * Stores only positions; the game's builder writes each element of the format.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertices.add(new float[]{x, y, z});
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData(mode, format, List.copyOf(vertices));
    }
}
