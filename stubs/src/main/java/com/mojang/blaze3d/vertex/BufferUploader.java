// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader: draws built meshes with the current shader. On the
// render thread the positions go to a vertex buffer (attribute 0, quads split in two triangles) and are drawn with
// plain GL; without a GL context the body is plain.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class BufferUploader {
    private static int vertexArray;
    private static int vertexBuffer;

    public static void drawWithShader(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        if (!RenderSystem.isOnRenderThread() || shader == null) {
            return;
        }
        List<float[]> vertices = mesh.vertices();
        int[] order = mesh.mode() == VertexFormat.Mode.QUADS ? new int[]{0, 1, 2, 2, 3, 0} : new int[]{0};
        int step = mesh.mode() == VertexFormat.Mode.QUADS ? 4 : 1;
        float[] data = new float[vertices.size() / step * order.length * 3];
        int index = 0;
        for (int first = 0; first + step <= vertices.size(); first += step) {
            for (int corner : order) {
                float[] vertex = vertices.get(first + corner);
                data[index++] = vertex[0];
                data[index++] = vertex[1];
                data[index++] = vertex[2];
            }
        }
        if (vertexArray == 0) {
            vertexArray = GL30.glGenVertexArrays();
            vertexBuffer = GL15.glGenBuffers();
        }
        int previousArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 12, 0L);
        // Unlike the game, no model-view, projection or other default uniforms are set before
        // apply, so the shader uses what it already holds.
        shader.apply();
        // LINES is drawn as GL_LINES here; the game draws that mode as triangles.
        GL11.glDrawArrays(mesh.mode() == VertexFormat.Mode.LINES ? GL11.GL_LINES : GL11.GL_TRIANGLES, 0, data.length / 3);
        shader.clear();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        GL30.glBindVertexArray(previousArray);
    }
}
