// Stand-in for the host's com.mojang.blaze3d.shaders.Uniform: a shader uniform's values, kept in a float or int buffer.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private final FloatBuffer floatValues;
    private final IntBuffer intValues;

    public Uniform(String name, boolean intType, int count) {
        this.name = name;
        this.floatValues = intType ? null : FloatBuffer.allocate(count);
        this.intValues = intType ? IntBuffer.allocate(count) : null;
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
