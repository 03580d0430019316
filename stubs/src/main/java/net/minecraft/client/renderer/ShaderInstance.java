// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance: a core shader program read from
// shaders/core/<name>.json through the resource provider (IOException when that file is missing), with the
// uniforms and samplers that file lists. No GL context here: the program id is counted out, apply() is plain.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private static final AtomicInteger NEXT_PROGRAM_ID = new AtomicInteger(1);

    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Integer> samplers = new HashMap<>();
    private int programId;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat vertexFormat)
            throws IOException {
        this.name = location.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json");
        JsonObject program;
        try (Reader reader = provider.openAsReader(file)) {
            program = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid shader program " + file, exception);
        }
        if (program.has("samplers")) {
            for (JsonElement sampler : program.getAsJsonArray("samplers")) {
                samplers.put(sampler.getAsJsonObject().get("name").getAsString(), 0);
            }
        }
        if (program.has("uniforms")) {
            for (JsonElement element : program.getAsJsonArray("uniforms")) {
                JsonObject uniform = element.getAsJsonObject();
                String uniformName = uniform.get("name").getAsString();
                boolean intType = uniform.get("type").getAsString().equals("int");
                int count = uniform.get("count").getAsInt();
                uniforms.put(uniformName, new Uniform(uniformName, intType, count));
            }
        }
        this.programId = NEXT_PROGRAM_ID.getAndIncrement();
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public int getId() {
        return programId;
    }

    /** The uniform of that name listed in the program file, or null. */
    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    public void setSampler(String samplerName, int texture) {
        samplers.put(samplerName, texture);
    }

    public void apply() {
    }

    public void clear() {
    }
}
