// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance: a core shader program read from
// shaders/core/<name>.json through the resource provider (IOException when that file is missing; its programs' imports
// resolved by an anonymous ShaderInstance$1, as the mod's ShaderFogImportMixin names it), with the
// uniforms and samplers that file lists. On the render thread its vertex and fragment programs are compiled and
// linked (IOException when one is missing or fails), apply() binds the program, its samplers (unit = place in the
// list) and uniforms, and clear() unbinds them; without a GL context the program id is counted out.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class ShaderInstance {
    private static final AtomicInteger NEXT_PROGRAM_ID = new AtomicInteger(1);

    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Integer> samplers = new LinkedHashMap<>();
    private final Map<String, Integer> samplerLocations = new HashMap<>();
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
                samplers.put(sampler.getAsJsonObject().get("name").getAsString(), -1);
            }
        }
        if (program.has("uniforms")) {
            for (JsonElement element : program.getAsJsonArray("uniforms")) {
                JsonObject uniform = element.getAsJsonObject();
                String uniformName = uniform.get("name").getAsString();
                boolean intType = uniform.get("type").getAsString().equals("int");
                int count = uniform.get("count").getAsInt();
                // The file's default "values" are not read here, where the real class sets each
                // uniform to them.
                uniforms.put(uniformName, new Uniform(uniformName, intType, count));
            }
        }
        // Off the render thread no GL program is made and the id is only counted, unlike the real
        // constructor, which compiles and links in every case.
        if (!RenderSystem.isOnRenderThread()) {
            this.programId = NEXT_PROGRAM_ID.getAndIncrement();
            return;
        }
        // Each call reads and compiles the program anew, where the real class keeps compiled
        // programs by name and shares them between shaders.
        Program vertex = getOrCreate(provider, Program.Type.VERTEX, program.get("vertex").getAsString());
        Program fragment = getOrCreate(provider, Program.Type.FRAGMENT, program.get("fragment").getAsString());
        this.programId = GL20.glCreateProgram();
        GL20.glAttachShader(programId, vertex.getId());
        GL20.glAttachShader(programId, fragment.getId());
        // Only Position is bound, at location 0, where the real class binds each attribute name of
        // the vertex format in order.
        GL20.glBindAttribLocation(programId, 0, "Position");
        GL20.glLinkProgram(programId);
        GL20.glDeleteShader(vertex.getId());
        GL20.glDeleteShader(fragment.getId());
        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(programId);
            GL20.glDeleteProgram(programId);
            throw new IOException("Cannot link " + name + ": " + log);
        }
        for (Uniform uniform : uniforms.values()) {
            uniform.setLocation(GL20.glGetUniformLocation(programId, uniform.getName()));
        }
        for (String sampler : samplers.keySet()) {
            samplerLocations.put(sampler, GL20.glGetUniformLocation(programId, sampler));
        }
    }

    /**
     * Reads shaders/core/<path><extension> of the program's name, puts in its imports and compiles it. An import
     * {@code #moj_import <ns:path>} reads shaders/include/path, {@code #moj_import "path"} reads shaders/core/path.
     */
    private static Program getOrCreate(ResourceProvider provider, Program.Type type, String name) throws IOException {
        ResourceLocation location = ResourceLocation.parse(name);
        String source = new Preprocessor() {
            @Override
            String applyImport(boolean relative, String path) throws IOException {
                ResourceLocation include = relative ? location : ResourceLocation.parse(path);
                return read(provider, ResourceLocation.fromNamespaceAndPath(include.getNamespace(),
                        (relative ? "shaders/core/" + path : "shaders/include/" + include.getPath())));
            }
        }.process(read(provider, ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + type.getExtension())));
        int shader = GL20.glCreateShader(type.getGlType());
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IOException("Cannot compile " + type.getName() + " program " + name + ": " + log);
        }
        return new Program(type, name, shader);
    }

    private static String read(ResourceProvider provider, ResourceLocation location) throws IOException {
        try (InputStream input = provider.open(location)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Puts the source that each import line names in its place, itself with its imports put in. */
    private abstract static class Preprocessor {
        private static final Pattern IMPORT = Pattern.compile("\\s*#moj_import\\s*([<\"])(.+)[>\"]\\s*");

        abstract String applyImport(boolean relative, String path) throws IOException;

        String process(String source) throws IOException {
            StringBuilder processed = new StringBuilder();
            for (String line : source.split("\n", -1)) {
                Matcher matcher = IMPORT.matcher(line);
                // An import is put in every time a line names it, where the real preprocessor puts
                // each path in only once and drops repeats.
                processed.append(matcher.matches() ? process(applyImport(matcher.group(1).equals("\""), matcher.group(2)))
                        : line).append('\n');
            }
            return processed.toString();
        }
    }

    public String getName() {
        return name;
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
        // Off the render thread this returns without doing anything, where the real method asserts
        // that it runs on that thread.
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        GL20.glUseProgram(programId);
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int unit = 0;
        for (Map.Entry<String, Integer> sampler : samplers.entrySet()) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            if (sampler.getValue() != -1) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, sampler.getValue());
            }
            GL20.glUniform1i(samplerLocations.get(sampler.getKey()), unit++);
        }
        GL13.glActiveTexture(previousUnit);
        for (Uniform uniform : uniforms.values()) {
            uniform.upload();
        }
    }

    public void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        GL20.glUseProgram(0);
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < samplers.size(); unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
        GL13.glActiveTexture(previousUnit);
    }

    /** Host side: deletes the GL program. */
    public void close() {
        if (RenderSystem.isOnRenderThread()) {
            GL20.glDeleteProgram(programId);
        }
    }
}
