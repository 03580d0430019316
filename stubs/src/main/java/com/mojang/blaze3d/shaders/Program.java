// Stand-in for the host's com.mojang.blaze3d.shaders.Program: one compiled GL shader stage of a core program.
package com.mojang.blaze3d.shaders;

import org.lwjgl.opengl.GL20;

/**
 * Only holds a given id; the game's Program also compiles the shader and deletes it on close.
 */
public class Program {
    private final Type type;
    private final String name;
    private final int id;

    public Program(Type type, String name, int id) {
        this.type = type;
        this.name = name;
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public enum Type {
        VERTEX("vertex", ".vsh", GL20.GL_VERTEX_SHADER),
        FRAGMENT("fragment", ".fsh", GL20.GL_FRAGMENT_SHADER);

        private final String name;
        private final String extension;
        private final int glType;

        Type(String name, String extension, int glType) {
            this.name = name;
            this.extension = extension;
            this.glType = glType;
        }

        public String getName() {
            return name;
        }

        public String getExtension() {
            return extension;
        }

        public int getGlType() {
            return glType;
        }
    }
}
