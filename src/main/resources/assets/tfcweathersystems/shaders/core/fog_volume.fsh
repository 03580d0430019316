#version 330 core

// Froxel atlas of the spatial fog and clouds: VolumeLayout (width, height, layers, far distance) tiles, 8 per row,
// layer depths spaced as FogVolumeLayout.distanceAtLayer. SkyPass 0, PrefixStep 0 writes each slice; PrefixStep k
// adds the slice k layers nearer (a doubling scan); SkyPass 1 to 5 draw the integrated medium on the sky.
// Plain medium: red = optical depth; with clouds (coloured) red = transmittance and green/blue/alpha the light
// scattered towards the camera.
uniform sampler2D MaskSampler;
uniform sampler2D FieldSampler;
uniform sampler2D CloudFieldSampler;
uniform sampler2D CloudMotionSampler;
uniform sampler2D PreviousSampler;
uniform sampler2D RefinementMetadata;
uniform sampler2D OpaqueSkyDepth;

uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform vec3 RayOrigin;
uniform vec3 PrecipitationHeight;
uniform vec4 VolumeLayout;
uniform vec3 WeatherCenter;
uniform int UseCloudProof;
uniform int UseClouds;
uniform int UseWeatherFog;
uniform float CloudCoreExtinction;
uniform vec3 CloudProofCenter;
uniform vec3 SkyFogColor;
uniform vec4 WeatherShape;
uniform int UseMask;
uniform int UseField;
uniform vec3 HeightProfile;
uniform vec4 FieldLayout;
uniform vec3 MaskOrigin;
uniform vec3 MaskLayout;
uniform int SkyPass;
uniform int PrefixStep;
uniform int UseOpaqueSkyDepth;
uniform vec2 SkyViewport;
uniform int SkyMetadataAvailable;
uniform vec4 CloudFieldLayout;
uniform vec3 CloudSun;
uniform vec4 CloudWorld;
uniform vec4 CloudBand0;
uniform vec4 CloudBand1;
uniform vec4 CloudBand2;
uniform vec4 CloudBand3;
uniform vec4 CloudBand4;
uniform vec4 CloudFlash;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragMetadata;

bool colored() {
    return UseCloudProof == 1 || UseClouds == 1;
}

float distanceAt(float layer) {
    float fraction = clamp(layer / (VolumeLayout.z - 1.0), 0.0, 1.0);
    return 0.25 * (exp(log(1.0 + VolumeLayout.w / 0.25) * fraction) - 1.0);
}

ivec2 atlasTexel(int layer, ivec2 local) {
    ivec2 size = ivec2(VolumeLayout.xy);
    return ivec2(layer % 8, layer / 8) * size + local;
}

vec4 empty() {
    return colored() ? vec4(1.0, 0.0, 0.0, 0.0) : vec4(0.0);
}

// Front slice, then back slice.
vec4 combine(vec4 front, vec4 back) {
    return colored() ? vec4(front.r * back.r, front.gba + front.r * back.gba) : vec4(front.r + back.r, 0.0, 0.0, 0.0);
}

float exposure(vec3 position) {
    ivec3 cell = ivec3(floor(position - MaskOrigin));
    int size = int(MaskLayout.x);
    if (UseMask == 0 || any(lessThan(cell, ivec3(0))) || any(greaterThanEqual(cell, ivec3(size)))) {
        return 1.0;
    }
    ivec2 slot = ivec2(cell.z % int(MaskLayout.y), cell.z / int(MaskLayout.y));
    return texelFetch(MaskSampler, slot * size + cell.xy, 0).r;
}

float weatherFog(vec3 position) {
    float worldY = position.y + HeightProfile.z;
    if (UseField == 0) {
        // The proof shape: a column of WeatherShape.x blocks around the world origin, WeatherShape.y high.
        float edge = length(position.xz - WeatherCenter.xz) / WeatherShape.x;
        float height = (position.y - WeatherCenter.y) / WeatherShape.y;
        return WeatherShape.w * (1.0 - smoothstep(1.0 - WeatherShape.z, 1.0, max(edge, height)));
    }
    vec2 uv = (position.xz - FieldLayout.xy) / (FieldLayout.z * FieldLayout.w);
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) {
        return 0.0;
    }
    vec4 column = texture(FieldSampler, uv);
    float above = worldY - column.b;
    float fraction = clamp((above - HeightProfile.x) / max(HeightProfile.y, 1.0), 0.0, 1.0);
    float morning = above < 0.0 ? 0.0 : 1.0 - fraction * fraction * (3.0 - 2.0 * fraction);
    float precipitation = PrecipitationHeight.x > 0.5
            ? 1.0 - smoothstep(PrecipitationHeight.y - PrecipitationHeight.z, PrecipitationHeight.y, worldY) : 1.0;
    return max(column.r * morning, column.g * precipitation);
}

float cloud(vec3 position) {
    if (UseCloudProof == 1) {
        return CloudCoreExtinction * (1.0 - smoothstep(16.0, 32.0, length(position - CloudProofCenter)));
    }
    if (UseClouds == 0) {
        return 0.0;
    }
    vec2 uv = (position.xz - CloudFieldLayout.xy) / (CloudFieldLayout.z * CloudFieldLayout.w);
    // The motion field's drift (blocks) moves the column's clouds downwind.
    uv -= texture(CloudMotionSampler, clamp(uv, 0.0, 1.0)).xy / (CloudFieldLayout.z * CloudFieldLayout.w);
    float cover = clamp(texture(CloudFieldSampler, clamp(uv, 0.0, 1.0)).r, 0.0, 1.0);
    vec4 bands[5] = vec4[5](CloudBand0, CloudBand1, CloudBand2, CloudBand3, CloudBand4);
    float density = 0.0;
    for (int i = 0; i < 5; i++) {
        float inside = step(bands[i].x, position.y) * step(position.y, bands[i].y);
        density += inside * bands[i].z * step(1.0 - bands[i].w, cover);
    }
    return density * CloudCoreExtinction;
}

vec4 slice(int layer, ivec2 local) {
    vec2 ndc = (vec2(local) + 0.5) / VolumeLayout.xy * 2.0 - 1.0;
    vec4 view = InverseProjection * vec4(ndc, 1.0, 1.0);
    vec3 direction = normalize(mat3(InverseView) * normalize(view.xyz / view.w));
    float near = distanceAt(float(layer) - 0.5);
    float far = distanceAt(float(layer) + 0.5);
    vec3 position = RayOrigin + direction * (near + far) * 0.5;
    float fog = UseWeatherFog == 1 ? weatherFog(position) * exposure(position) : 0.0;
    float clouds = cloud(position);
    float depth = (fog + clouds) * (far - near);
    if (!colored()) {
        return vec4(depth, 0.0, 0.0, 0.0);
    }
    float transmittance = exp(-depth);
    float light = CloudWorld.z * (0.75 + 0.25 * CloudSun.y) + CloudFlash.w;
    vec3 medium = depth > 0.0 ? (SkyFogColor * fog + vec3(light) * clouds) / (fog + clouds) : vec3(0.0);
    return vec4(transmittance, medium * (1.0 - transmittance));
}

void main() {
    fragMetadata = vec4(0.0);
    if (SkyPass == 0) {
        ivec2 texel = ivec2(gl_FragCoord.xy);
        ivec2 size = ivec2(VolumeLayout.xy);
        int layer = texel.x / size.x + texel.y / size.y * 8;
        ivec2 local = texel % size;
        if (layer >= int(VolumeLayout.z)) {
            fragColor = empty();
        } else if (PrefixStep > 0) {
            vec4 back = texelFetch(PreviousSampler, texel, 0);
            fragColor = layer >= PrefixStep
                    ? combine(texelFetch(PreviousSampler, atlasTexel(layer - PrefixStep, local), 0), back) : back;
        } else {
            fragColor = slice(layer, local);
        }
        return;
    }
    vec2 uv = gl_FragCoord.xy / SkyViewport;
    if (SkyPass == 3 || SkyPass == 5) {
        // Composite (or refine) a sky drawn earlier into its own target.
        fragColor = texture(PreviousSampler, uv);
        fragMetadata = SkyPass == 5 || SkyMetadataAvailable == 1 ? texture(RefinementMetadata, uv) : vec4(0.0);
        return;
    }
    if (UseOpaqueSkyDepth == 1 && texture(OpaqueSkyDepth, uv).r < 1.0) {
        fragColor = vec4(0.0);
        return;
    }
    // The whole ray: the last layer of the integrated atlas.
    vec2 tile = vec2(float((int(VolumeLayout.z) - 1) % 8), float((int(VolumeLayout.z) - 1) / 8));
    vec2 inner = clamp(uv * VolumeLayout.xy, vec2(0.5), VolumeLayout.xy - 0.5);
    vec4 total = texture(PreviousSampler, (tile * VolumeLayout.xy + inner) / vec2(textureSize(PreviousSampler, 0)));
    float alpha = colored() ? 1.0 - total.r : 1.0 - exp(-total.r);
    vec3 color = colored() ? total.gba / max(alpha, 0.0001) : SkyFogColor;
    fragColor = vec4(color, alpha);
    fragMetadata = vec4(alpha, alpha > 0.001 ? 1.0 : 0.0, 0.0, 1.0);
}
