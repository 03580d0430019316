#version 330 core

// Refinement of the stabilized sky: the resolved colour (PreviousSampler) and its metadata are kept as they are.
uniform sampler2D PreviousSampler;
uniform sampler2D RefinementMetadata;
uniform int SkyPass;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragMetadata;

void main() {
    ivec2 texel = ivec2(gl_FragCoord.xy);
    fragColor = texelFetch(PreviousSampler, texel, 0);
    fragMetadata = SkyPass == 5 ? texelFetch(RefinementMetadata, texel, 0) : vec4(0.0);
}
