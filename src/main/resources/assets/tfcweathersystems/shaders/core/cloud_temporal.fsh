#version 330 core

// Temporal resolve of the sky (SpatialFogRenderer.resolveHistory). Colour premultiplied; metadata red opacity, green
// kind (fog_volume's SkyPass 4) plus the frames of history used / 16, blue depth in blocks. ResolveMode 0 follows each
// pixel's medium (at its depth along this frame's ray, or far away when clear) into the previous frame
// (PreviousViewProjection, the camera moved by CameraDelta) and blends the history found there, clamped to the current
// neighbourhood, when it is valid (HistoryControls: valid, maximum frames, depth and opacity tolerance) and alike:
// same kind, depth within the tolerance or two blocks, opacity within its tolerance (CloudHistoryState.accept);
// rejected pixels keep no frame count. SpatialFilter first averages the current pixel with its alike neighbours.
// ResolveMode 1 keeps the refined current sky and its metadata as the new history.
uniform sampler2D CurrentSampler;
uniform sampler2D CurrentMetadata;
uniform sampler2D HistorySampler;
uniform sampler2D HistoryMetadata;
uniform int ResolveMode;
uniform int SpatialFilter;
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform mat4 PreviousViewProjection;
uniform vec3 RayOrigin;
uniform vec3 PreviousRayOrigin;
uniform vec3 CameraDelta;
uniform vec4 HistoryControls;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragMetadata;

bool alike(vec4 a, vec4 b) {
    return floor(a.g) == floor(b.g) && abs(a.b - b.b) <= max(2.0, a.b * HistoryControls.z)
            && abs(a.r - b.r) <= HistoryControls.w;
}

void main() {
    ivec2 texel = ivec2(gl_FragCoord.xy);
    vec4 current = texelFetch(CurrentSampler, texel, 0);
    vec4 metadata = texelFetch(CurrentMetadata, texel, 0);
    fragColor = current;
    fragMetadata = metadata;
    if (ResolveMode == 1) {
        return;
    }
    ivec2 size = textureSize(CurrentSampler, 0);
    vec4 sum = vec4(0.0);
    float count = 0.0;
    vec4 low = current;
    vec4 high = current;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            ivec2 at = clamp(texel + ivec2(x, y), ivec2(0), size - 1);
            vec4 color = texelFetch(CurrentSampler, at, 0);
            low = min(low, color);
            high = max(high, color);
            if (alike(metadata, texelFetch(CurrentMetadata, at, 0))) {
                sum += color;
                count += 1.0;
            }
        }
    }
    if (SpatialFilter == 1) {
        current = sum / count;
    }
    vec4 view = InverseProjection * vec4(gl_FragCoord.xy / vec2(size) * 2.0 - 1.0, 1.0, 1.0);
    vec3 direction = normalize((InverseView * vec4(view.xyz / view.w, 1.0)).xyz - RayOrigin);
    vec4 previous = PreviousViewProjection * (metadata.b > 0.0
            ? vec4(direction * metadata.b + CameraDelta + PreviousRayOrigin, 1.0) : vec4(direction, 0.0));
    vec2 uv = previous.xy / previous.w * 0.5 + 0.5;
    vec4 history = texture(HistorySampler, uv);
    vec4 historyMetadata = texelFetch(HistoryMetadata, clamp(ivec2(uv * vec2(size)), ivec2(0), size - 1), 0);
    float frames = 0.0;
    if (HistoryControls.x > 0.5 && previous.w > 0.0 && all(greaterThanEqual(uv, vec2(0.0)))
            && all(lessThan(uv, vec2(1.0))) && alike(metadata, historyMetadata)) {
        frames = min(round(fract(historyMetadata.g) * 16.0) + 1.0, HistoryControls.y - 1.0);
    }
    fragColor = mix(clamp(history, low, high), current, 1.0 / (frames + 1.0));
    fragMetadata = vec4(metadata.r, floor(metadata.g) + frames / 16.0, metadata.ba);
}
