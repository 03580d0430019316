#version 330 core

// Temporal resolve of the sky. ResolveMode 0 blends the current sky into a valid history (HistoryControls: valid,
// maximum frames) and counts the frames in the metadata green fraction (count / 16); ResolveMode 1 keeps the refined
// current sky with the metadata of the resolve.
uniform sampler2D CurrentSampler;
uniform sampler2D CurrentMetadata;
uniform sampler2D HistorySampler;
uniform sampler2D HistoryMetadata;
uniform int ResolveMode;
uniform vec4 HistoryControls;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragMetadata;

void main() {
    ivec2 texel = ivec2(gl_FragCoord.xy);
    vec4 current = texelFetch(CurrentSampler, texel, 0);
    vec4 history = texelFetch(HistorySampler, texel, 0);
    vec4 historyMetadata = texelFetch(HistoryMetadata, texel, 0);
    if (ResolveMode == 1) {
        fragColor = current;
        fragMetadata = historyMetadata;
        return;
    }
    vec4 metadata = texelFetch(CurrentMetadata, texel, 0);
    float count = HistoryControls.x > 0.5 ? round(fract(historyMetadata.g) * 16.0) : 0.0;
    count = min(count + 1.0, min(HistoryControls.y, 15.0));
    fragColor = mix(history, current, 1.0 / count);
    fragMetadata = vec4(metadata.r, floor(metadata.g) + count / 16.0, metadata.ba);
}
