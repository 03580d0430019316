// Stand-in for the host's net.dries007.tfc.world.chunkdata.LerpFloatLayer: four corner values of a chunk, blended
// bilinearly between them.
package net.dries007.tfc.world.chunkdata;

public record LerpFloatLayer(float valueNW, float valueNE, float valueSW, float valueSE) {
    /** The value at a point of the chunk; x and z are fractions from 0 (north/west edge) to 1. */
    public float getValue(float x, float z) {
        final float north = valueNW + (valueNE - valueNW) * x;
        final float south = valueSW + (valueSE - valueSW) * x;
        return north + (south - north) * z;
    }
}
