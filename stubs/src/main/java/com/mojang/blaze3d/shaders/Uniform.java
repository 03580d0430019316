// Stand-in for the host's com.mojang.blaze3d.shaders.Uniform: a shader uniform's values, kept in a float or int buffer
// and uploaded to its location in the program (a 16-float uniform as a 4x4 matrix).
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

public class Uniform {
    private final String name;
    private final FloatBuffer floatValues;
    private final IntBuffer intValues;
    private int location = -1;

    public Uniform(String name, boolean intType, int count) {
        this.name = name;
        this.floatValues = intType ? null : FloatBuffer.allocate(count);
        this.intValues = intType ? IntBuffer.allocate(count) : null;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getLocation() {
        return location;
    }

    /** Uploads the values to the current program; a uniform the program does not use (location -1) is skipped. */
    public void upload() {
        if (location < 0) {
            return;
        }
        if (intValues != null) {
            // The upload call is chosen by buffer size, not by a type code as in the game. Sizes
            // other than 1, 2, 3 and 16 all go as vec4 values, and there is no 2x2 or 3x3 matrix
            // case.
            switch (intValues.capacity()) {
                case 1 -> GL20.glUniform1iv(location, intValues.array());
                case 2 -> GL20.glUniform2iv(location, intValues.array());
                case 3 -> GL20.glUniform3iv(location, intValues.array());
                default -> GL20.glUniform4iv(location, intValues.array());
            }
            return;
        }
        switch (floatValues.capacity()) {
            case 1 -> GL20.glUniform1fv(location, floatValues.array());
            case 2 -> GL20.glUniform2fv(location, floatValues.array());
            case 3 -> GL20.glUniform3fv(location, floatValues.array());
            case 16 -> GL20.glUniformMatrix4fv(location, false, floatValues.array());
            default -> GL20.glUniform4fv(location, floatValues.array());
        }
    }

    public String getName() {
        return name;
    }

    public FloatBuffer getFloatBuffer() {
        return floatValues;
    }

    public IntBuffer getIntBuffer() {
        return intValues;
    }

    public void set(int value) {
        if (intValues != null) {
            intValues.put(0, value);
        } else {
            floatValues.put(0, value);
        }
    }

    public void set(float value) {
        floatValues.put(0, value);
    }

    public void set(int x, int y) {
        intValues.put(0, x);
        intValues.put(1, y);
    }

    public void set(int x, int y, int z) {
        intValues.put(0, x);
        intValues.put(1, y);
        intValues.put(2, z);
    }

    public void set(float x, float y) {
        floatValues.put(0, x);
        floatValues.put(1, y);
    }

    public void set(float x, float y, float z) {
        floatValues.put(0, x);
        floatValues.put(1, y);
        floatValues.put(2, z);
    }

    public void set(float x, float y, float z, float w) {
        floatValues.put(0, x);
        floatValues.put(1, y);
        floatValues.put(2, z);
        floatValues.put(3, w);
    }

    public void set(float[] values) {
        floatValues.put(0, values);
    }

    public void set(Matrix4f matrix) {
        floatValues.put(0, matrix.get(new float[16]));
    }

    public void setSafe(int x, int y, int z, int w) {
        int[] values = {x, y, z, w};
        for (int i = 0; i < intValues.capacity() && i < 4; i++) {
            intValues.put(i, values[i]);
        }
    }
}
