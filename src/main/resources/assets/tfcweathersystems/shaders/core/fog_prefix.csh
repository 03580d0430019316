#version 430

// The fog volume's prefix along depth in one pass per froxel column: each layer gets the medium of all nearer layers
// and its own (added optical depth, or for a coloured medium, transmittance and scattered light composited front to
// back), as fog_volume's doubling scan does. Extent: width, height, layers; tiles 8 per row.
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba16f, binding = 0) readonly uniform image2D Input;
layout(rgba16f, binding = 1) writeonly uniform image2D Output;

uniform ivec3 Extent;
uniform int Colored;

void main() {
    ivec2 local = ivec2(gl_GlobalInvocationID.xy);
    if (local.x >= Extent.x || local.y >= Extent.y) {
        return;
    }
    vec4 total = Colored == 1 ? vec4(1.0, 0.0, 0.0, 0.0) : vec4(0.0);
    for (int layer = 0; layer < Extent.z; layer++) {
        ivec2 texel = ivec2(layer % 8, layer / 8) * Extent.xy + local;
        vec4 back = imageLoad(Input, texel);
        total = Colored == 1 ? vec4(total.r * back.r, total.gba + total.r * back.gba) : vec4(total.r + back.r, 0.0, 0.0, 0.0);
        imageStore(Output, texel, total);
    }
}
