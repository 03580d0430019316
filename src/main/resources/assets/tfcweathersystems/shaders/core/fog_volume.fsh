#version 330 core

// Spatial fog and clouds of SpatialFogRenderer; cloud_refine runs this same program for its refinement pass.
// Froxel atlas: VolumeLayout (width, height, layers, far distance) tiles, 8 per row, layer depths spaced as
// FogVolumeLayout.distanceAtLayer. SkyPass 0, PrefixStep 0 writes each slice (CloudLightingPass 1: extinction only,
// fog too with FogOcclusionPass; 2: lit only where the prepass on OcclusionSampler leaves light in front); PrefixStep k
// adds the slice k layers nearer (a doubling scan). Plain medium: red = optical depth; with clouds (coloured) red =
// transmittance and green/blue/alpha the light scattered towards the camera. SkyPass 1 draws the atlas's whole ray on
// the sky; 2 marches the sky in CloudSkySteps; 4 marches it into a sky target, premultiplied, with metadata (red
// opacity, green kind: 0 clear, 1-5 cloud family + 1, 6 fog; blue depth in blocks); 5 refines the resolved sky
// (PreviousSampler, metadata on RefinementMetadata), marching again the pixels whose history was rejected; 3 draws a
// sky target on the frame.
uniform sampler2D MaskSampler;
uniform sampler2D FieldSampler;
uniform sampler2D CloudFieldSampler;
uniform sampler2D CloudMotionSampler;
uniform sampler2D PreviousSampler;
uniform sampler2D RefinementMetadata;
uniform sampler2D OpaqueSkyDepth;
uniform sampler2D OcclusionSampler;
uniform sampler2D CloudMacroCacheSampler;
uniform sampler3D CloudNoiseSampler;
uniform sampler3D CloudSupportSampler;

uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform vec3 RayOrigin;
uniform vec3 PrecipitationHeight;
uniform vec4 VolumeLayout;
uniform vec3 WeatherCenter;
uniform int UseCloudProof;
uniform int UseClouds;
uniform int QualityClouds;
uniform int CloudLightingPass;
uniform int FogOcclusionPass;
uniform int CloudSpatialReconstruction;
uniform int RefineRejected;
uniform int CloudDiagnostic;
uniform int TemporalPhase;
uniform int CloudSupportSkipping;
uniform int UseCloudSupport;
uniform vec4 CloudPerformance;
uniform vec2 CloudSampling;
uniform int CloudTemporalSteps;
uniform float CloudTemporalLightSpacing;
uniform int UseWeatherFog;
uniform float CloudCoreExtinction;
uniform vec3 CloudProofCenter;
uniform vec3 CloudDetail;
uniform float CloudNoiseTexelSize;
uniform int CloudSamples;
uniform int CloudSkySteps;
uniform int CloudLightSamples;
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
uniform vec2 CloudAltitudeBounds;
uniform vec4 CloudFieldLayout;
uniform vec4 CloudControls;
uniform int UseCloudMacroCache;
uniform vec3 CloudSun;
uniform vec3 CloudHorizonColor;
uniform vec4 CloudWorld;
uniform vec4 CloudBand0, CloudBand1, CloudBand2, CloudBand3, CloudBand4;
uniform vec2 CloudShift0, CloudShift1, CloudShift2, CloudShift3, CloudShift4;
uniform vec4 CloudPhase0, CloudPhase1, CloudPhase2, CloudPhase3, CloudPhase4;
uniform vec4 CloudFinePhase0, CloudFinePhase1, CloudFinePhase2, CloudFinePhase3, CloudFinePhase4;
uniform vec4 CloudMacro0, CloudMacro1, CloudMacro2, CloudMacro3, CloudMacro4;
uniform ivec3 CloudCell0, CloudCell1, CloudCell2, CloudCell3, CloudCell4;
uniform ivec2 CloudMacroCacheOrigin0, CloudMacroCacheOrigin1, CloudMacroCacheOrigin2, CloudMacroCacheOrigin3,
        CloudMacroCacheOrigin4;
uniform vec4 CloudShape0, CloudShape1, CloudShape2, CloudShape3, CloudShape4;
uniform vec4 CloudFlash;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragMetadata;

// Below this transmittance nothing behind is seen: marches stop and hidden slices are not lit.
const float HIDDEN = 0.0005;
// The light march towards the sun probes every LIGHT_STEP blocks; light inside a cloud falls to 1/e over
// LIGHT_DEPTH blocks of full density (it scatters much farther than the core visibility); AMBIENT is the share of
// the light that comes from the sky rather than the sun.
const float LIGHT_STEP = 24.0;
const float LIGHT_DEPTH = 48.0;
const float AMBIENT = 0.45;
const float TAU = 6.2831853;

// Front to back along one ray: red transmittance, green/blue/alpha scattered light; the depth weights and the kind
// of the strongest sample go to the sky metadata.
vec4 medium;
float weighted;
float weights;
int kind;
// Set by clouds(): the strongest family (1-5) and the older volume's baked light at the point.
int strongest;
float bakedLight;

// The families' uniforms by index (0 cumulus, 1 altocumulus, 2 cirrus, 3 nimbostratus, 4 cumulonimbus), and those
// with density and coverage; the column weather of the last clouds() sample, its fair coverage and detail fade.
vec4 bands[5];
vec2 shifts[5];
vec4 phases[5];
vec4 finePhases[5];
vec4 macros[5];
ivec3 cells[5];
ivec2 cacheOrigins[5];
vec4 shapes[5];
int present[5];
int presentCount;
vec4 weather;
vec4 motion;
float fair;
float faded;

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

vec3 ray(vec2 ndc) {
    vec4 view = InverseProjection * vec4(ndc, 1.0, 1.0);
    return normalize(mat3(InverseView) * normalize(view.xyz / view.w));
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
    vec4 column = textureLod(FieldSampler, uv, 0.0);
    float above = worldY - column.b;
    float fraction = clamp((above - HeightProfile.x) / max(HeightProfile.y, 1.0), 0.0, 1.0);
    float morning = above < 0.0 ? 0.0 : 1.0 - fraction * fraction * (3.0 - 2.0 * fraction);
    float precipitation = PrecipitationHeight.x > 0.5
            ? 1.0 - smoothstep(PrecipitationHeight.y - PrecipitationHeight.z, PrecipitationHeight.y, worldY) : 1.0;
    return max(column.r * morning, column.g * precipitation);
}

// The cloud column field at a point: its columns lie CloudFieldLayout.z blocks apart from the origin (x, y).
vec2 columnUv(vec3 p) {
    return ((p.xz - CloudFieldLayout.xy) / CloudFieldLayout.z + 0.5) / CloudFieldLayout.w;
}

// The noise volume is sampled at texel corners, as CloudNoiseVolume.Data.sample.
vec4 noise(vec3 c) {
    return textureLod(CloudNoiseSampler, c + 0.5 * CloudNoiseTexelSize, 0.0);
}

// CloudMorphology.random.
float random(ivec2 c, int seed, int channel) {
    uint h = ((uint(c.x) & 0x1FFFFFFFu) * 0x9E3779B9u) ^ ((uint(c.y) & 0x1FFFFFFFu) * 0x85EBCA6Bu) ^ uint(seed)
            ^ (uint(channel) * 0x27D4EB2Du);
    h = (h ^ (h >> 16)) * 0x7FEB352Du;
    h = (h ^ (h >> 15)) * 0x846CA68Bu;
    return float((h ^ (h >> 16)) >> 8) / 16777216.0;
}

// A macro cell corner (cover, warp x, warp z): from the family's slice of the macro cache when it holds the cell,
// else hashed as the cache does.
vec3 corner(int i, ivec2 c) {
    ivec2 at = (c - cacheOrigins[i]) & 0x1FFFFFFF;
    if (UseCloudMacroCache == 1 && all(lessThan(at, ivec2(64)))) {
        return texelFetch(CloudMacroCacheSampler, ivec2(i * 64 + at.x, at.y), 0).rgb;
    }
    int seed = cells[i].z;
    return vec3(random(c, seed, 0), random(c, seed, 1), random(c, seed, 2));
}

// CloudMorphology.sample at macro coordinate m, taken from the camera's cell (CloudCell x, y).
vec3 macroCells(int i, vec2 m) {
    ivec2 c = cells[i].xy + ivec2(floor(m));
    vec2 u = fract(m);
    u = u * u * (3.0 - 2.0 * u);
    return mix(mix(corner(i, c), corner(i, c + ivec2(1, 0)), u.x),
            mix(corner(i, c + ivec2(0, 1)), corner(i, c + ivec2(1, 1)), u.x), u.y);
}

// One family's density at p (camera-relative), as QualityCloudFieldEvaluator: its band (bottom, top, density,
// coverage), coverage from the controls or the column's precipitation cover, macro cells gating fair clouds and
// moving the layer, the noise volume at the family's phase shaping the body, eroded by detail on the fine phase.
float family(int i, vec3 p) {
    vec4 band = bands[i];
    if (p.y <= band.x || p.y >= band.y) {
        return 0.0;
    }
    float cover = clamp(weather.r, 0.0, 1.0);
    float severe = clamp(weather.b, 0.0, 1.0);
    float coverage = band.w * (i < 3 ? fair : i == 3 ? cover * (1.0 - 0.35 * severe) : cover * severe);
    if (coverage <= 0.0) {
        return 0.0;
    }
    // Precipitation families follow the front's drift (blocks, motion red and green).
    vec2 q = i < 3 ? p.xz : p.xz - motion.xy;
    vec3 m = macroCells(i, macros[i].xy + q * macros[i].zw);
    float h = (p.y - band.x) / (band.y - band.x);
    // Shape: altitude variation, vertical amplitude, sine and cosine of the vertical phase.
    vec4 shape = shapes[i];
    float height = h - (m.y - 0.5) * shape.x * 0.45 - shape.y * (shape.z * cos(m.z * TAU) + shape.w * sin(m.z * TAU));
    if (height <= 0.0 || height >= 1.0) {
        return 0.0;
    }
    float bank = i == 2 ? 1.0 : 1.0 + clamp(motion.b, 0.0, 1.0) * (CloudControls.z - 1.0);
    float hydrology = clamp(coverage * bank * (0.55 + 0.9 * m.x), 0.0, 1.0);
    // Fair clouds only where the macro cover exceeds the gap left by their coverage: clear sky between them.
    float support = i < 3 ? smoothstep(0.0, 1.0, (m.x - 1.0 + hydrology + 0.1) / 0.2) : 1.0;
    if (CloudSupportSkipping == 1 && support <= 0.0) {
        return 0.0;
    }
    float size = i == 0 ? 0.9 - hydrology * 0.25 : 0.85 - hydrology * 0.32;
    vec3 c = vec3(phases[i].x + q.x * phases[i].z + (m.y - 0.5) * 0.7,
            (height * (i == 0 || i == 4 ? 0.5 : 0.7) + (float(cells[i].z & 0xFFFF) + 0.5) / 65536.0)
                    * (i == 2 ? 0.4 : 1.0),
            phases[i].y + q.y * phases[i].w + (m.z - 0.5) * 0.7);
    // The support volume bounds the body noise around c: no cloud where even its maximum stays below the size.
    if (UseCloudSupport == 1 && textureLod(CloudSupportSampler, c, 0.0).r <= size) {
        return 0.0;
    }
    vec4 warp = noise(c + vec3(0.231, 0.593, 0.741));
    c += (warp.gba - 0.5) * 0.24;
    vec4 base = noise(c);
    float bottom = 0.035 + base.g * 0.09 + m.z * 0.035;
    float vertical = smoothstep(bottom, bottom + (i == 3 ? 0.12 : 0.09), height)
            * (1.0 - smoothstep(i == 4 ? 0.78 : i == 3 ? 0.7 : 0.55, 0.985, height));
    size += smoothstep(0.3, 0.98, height) * (i == 3 ? 0.1 : i == 4 ? 0.04 : 0.06);
    float body = clamp((base.r - size) / (i < 2 ? 0.035 : 0.12), 0.0, 1.0);
    // Detail (strength, scale in blocks, scales): fair clouds lose it with distance when filtered.
    float detail = CloudDetail.x * (i < 3 ? faded : 1.0);
    if (body > 0.0 && detail > 0.0 && CloudDetail.z > 0.5) {
        // Its height runs CloudDetail.y blocks a unit and moves on as the family drifts (CloudShift).
        vec4 fine = finePhases[i];
        vec3 f = vec3(fine.x + q.x * fine.z, (p.y + CloudWorld.x + length(shifts[i])) / CloudDetail.y,
                fine.y + q.y * fine.w);
        vec4 e = noise(f);
        if (CloudDetail.z > 1.5) {
            e = 0.5 * (e + noise(f * 2.0));
        }
        float grain = e.g * 0.625 + e.b * 0.25 + e.a * 0.125;
        body = max(0.0, body + 0.2 * detail * (e.r - 0.7) - (1.0 - grain) * (0.3 + height * 0.15) * detail);
        body *= 1.0 - detail * 0.35 * (1.0 - grain);
    }
    if (i == 2) {
        body *= smoothstep(0.28, 0.76, base.g * 0.65 + warp.b * 0.35);
    }
    bakedLight = base.b;
    return clamp(body * vertical * smoothstep(0.0, 0.08, h) * (1.0 - smoothstep(0.9, 1.0, h)) * support * band.z
            * 1.35 * (i < 3 ? min(1.0, hydrology * 8.0) : coverage), 0.0, 1.0);
}

// Cloud density (0-1) at p: the families present, within the column's weather, up to the horizon (CloudWorld.y), off
// terrain, in the open, and clear around the camera without interior fog. Sets strongest (1-5) and bakedLight.
float clouds(vec3 p) {
    strongest = 0;
    if (UseCloudProof == 1) {
        strongest = 1;
        bakedLight = 1.0;
        return 1.0 - smoothstep(16.0, 32.0, length(p - CloudProofCenter));
    }
    float reach = length(p.xz);
    if (UseClouds == 0 || p.y <= CloudAltitudeBounds.x || p.y >= CloudAltitudeBounds.y || reach >= CloudWorld.y) {
        return 0.0;
    }
    vec2 uv = columnUv(p);
    // Weather: precipitation cover, drought, severe development, solid top times confidence; motion: drift x, z,
    // windward banking, terrain confidence.
    weather = textureLod(CloudFieldSampler, uv, 0.0);
    motion = textureLod(CloudMotionSampler, uv, 0.0);
    if (motion.a > 1.0e-6 && p.y + CloudWorld.x <= weather.a / motion.a) {
        return 0.0;
    }
    // Controls: fair coverage, drought multiplier, mountain expansion, interior fog.
    fair = CloudControls.x * (1.0 - clamp(weather.g, 0.0, 1.0) * (1.0 - CloudControls.y))
            * (1.0 - smoothstep(0.15, 0.85, weather.r));
    faded = CloudPerformance.y > 0.5 ? 1.0 - smoothstep(CloudPerformance.z, CloudPerformance.w, reach) : 1.0;
    float total = 0.0;
    float best = 0.0;
    float light = 0.0;
    for (int k = 0; k < presentCount; k++) {
        float value = family(present[k], p);
        total += value;
        light += value * bakedLight;
        if (value > best) {
            best = value;
            strongest = present[k] + 1;
        }
    }
    bakedLight = light / max(total, 1.0e-6);
    // Without interior fog the camera is kept out of clouds, the more so when it is in one (CloudWorld.w).
    float clear = CloudControls.w > 0.5 ? 1.0 : smoothstep(0.0, 16.0 + 32.0 * CloudWorld.w, length(p));
    return min(total, 1.0) * (1.0 - smoothstep(0.8 * CloudWorld.y, CloudWorld.y, reach)) * exposure(p) * clear;
}

// Sunlight reaching p in the strongest family there: a march of CloudLightSamples probes towards the sun through
// that family in the same column weather, or the older volume's baked light.
float sunlight(vec3 p, int strongestFamily, float baked) {
    if (QualityClouds == 0 || UseCloudProof == 1) {
        return baked;
    }
    float depth = 0.0;
    for (int k = 1; k <= CloudLightSamples; k++) {
        depth += family(strongestFamily - 1, p + CloudSun * (LIGHT_STEP * float(k)));
    }
    return exp(-depth * LIGHT_STEP / LIGHT_DEPTH);
}

// Daylight (CloudWorld.z) from the sun, the sky's light in the horizon colour (the fog colour for the older model),
// a lightning flash near its source; far clouds fade into the horizon colour.
vec3 cloudColor(vec3 p, float sun) {
    vec3 sky = QualityClouds == 1 ? CloudHorizonColor : SkyFogColor;
    vec3 color = CloudWorld.z * (1.0 - AMBIENT) * sun + AMBIENT * sky
            + CloudFlash.w * max(0.0, 1.0 - length(p - CloudFlash.xyz) / 256.0);
    return mix(color, sky, smoothstep(0.5 * CloudWorld.y, CloudWorld.y, length(p.xz)));
}

// Light is reused along the ray within max(2 blocks, 5% of the distance), at most CloudSampling.x blocks; temporal
// rays share it over two steps, at most CloudTemporalLightSpacing (CloudRaySampling.lightSpan, temporalLightSpan).
float lightSpan(float t, float step) {
    float span = CloudSampling.x > 0.0 ? min(CloudSampling.x, max(2.0, t * 0.05)) : 0.0;
    return TemporalPhase >= 0 && span > 0.0 && CloudTemporalLightSpacing > 0.0
            ? min(CloudTemporalLightSpacing, max(span, 2.0 * step)) : span;
}

// Integrates fog and clouds from t0 to t1 in n samples, each at jitter within its step.
void integrate(vec3 direction, float t0, float t1, int n, float jitter, bool lit, bool fogged) {
    float step = (t1 - t0) / float(n);
    float lightAt = -1.0e9;
    float sun = 1.0;
    float strongestWeight = 0.0;
    for (int j = 0; j < n && medium.r >= HIDDEN; j++) {
        float t = t0 + (float(j) + jitter) * step;
        vec3 p = RayOrigin + direction * t;
        float fog = fogged ? weatherFog(p) * exposure(p) : 0.0;
        float cloud = clouds(p) * CloudCoreExtinction;
        float sigma = fog + cloud;
        if (sigma <= 0.0) {
            continue;
        }
        int sampleKind = strongest;
        vec3 color = SkyFogColor * fog;
        if (cloud > 0.0 && lit) {
            if (t - lightAt >= lightSpan(t, step)) {
                sun = sunlight(p, sampleKind, bakedLight);
                lightAt = t;
            }
            color += cloudColor(p, sun) * cloud;
        }
        float weight = medium.r * (1.0 - exp(-sigma * step));
        medium = vec4(medium.r - weight, medium.gba + weight * color / sigma);
        weighted += weight * t;
        weights += weight;
        if (weight > strongestWeight) {
            strongestWeight = weight;
            kind = cloud > fog ? sampleKind : 6;
        }
    }
}

// Catmull-Rom weights (CloudRaySampling.cubicWeights).
vec4 cubic(float f) {
    return vec4(-0.5 * f + f * f - 0.5 * f * f * f, 1.0 - 2.5 * f * f + 1.5 * f * f * f,
            0.5 * f + 2.0 * f * f - 1.5 * f * f * f, -0.5 * f * f + 0.5 * f * f * f);
}

void main() {
    bands = vec4[5](CloudBand0, CloudBand1, CloudBand2, CloudBand3, CloudBand4);
    shifts = vec2[5](CloudShift0, CloudShift1, CloudShift2, CloudShift3, CloudShift4);
    phases = vec4[5](CloudPhase0, CloudPhase1, CloudPhase2, CloudPhase3, CloudPhase4);
    finePhases = vec4[5](CloudFinePhase0, CloudFinePhase1, CloudFinePhase2, CloudFinePhase3, CloudFinePhase4);
    macros = vec4[5](CloudMacro0, CloudMacro1, CloudMacro2, CloudMacro3, CloudMacro4);
    cells = ivec3[5](CloudCell0, CloudCell1, CloudCell2, CloudCell3, CloudCell4);
    cacheOrigins = ivec2[5](CloudMacroCacheOrigin0, CloudMacroCacheOrigin1, CloudMacroCacheOrigin2,
            CloudMacroCacheOrigin3, CloudMacroCacheOrigin4);
    shapes = vec4[5](CloudShape0, CloudShape1, CloudShape2, CloudShape3, CloudShape4);
    presentCount = 0;
    for (int i = 0; i < 5; i++) {
        if (bands[i].z > 0.0 && bands[i].w > 0.0) {
            present[presentCount++] = i;
        }
    }
    fragMetadata = vec4(0.0);
    medium = vec4(1.0, 0.0, 0.0, 0.0);
    weighted = 0.0;
    weights = 0.0;
    kind = 0;
    vec2 uv = gl_FragCoord.xy / SkyViewport;
    ivec2 texel = ivec2(gl_FragCoord.xy);
    vec3 direction;
    float t0 = 0.0;
    float t1 = VolumeLayout.w;
    float jitter = 0.5;
    int n = CloudSkySteps;
    bool lit = true;
    bool fogged = UseWeatherFog == 1;
    if (SkyPass == 0) {
        ivec2 size = ivec2(VolumeLayout.xy);
        int layer = texel.x / size.x + texel.y / size.y * 8;
        ivec2 local = texel % size;
        if (layer >= int(VolumeLayout.z)) {
            fragColor = empty();
            return;
        }
        if (PrefixStep > 0) {
            vec4 back = texelFetch(PreviousSampler, texel, 0);
            fragColor = layer >= PrefixStep
                    ? combine(texelFetch(PreviousSampler, atlasTexel(layer - PrefixStep, local), 0), back) : back;
            return;
        }
        direction = ray((vec2(local) + 0.5) / VolumeLayout.xy * 2.0 - 1.0);
        t0 = distanceAt(float(layer) - 0.5);
        t1 = distanceAt(float(layer) + 0.5);
        float low = RayOrigin.y + min(direction.y * t0, direction.y * t1);
        float high = RayOrigin.y + max(direction.y * t0, direction.y * t1);
        // A slice that can hold clouds takes as many samples as the sky march would over it, at most CloudSamples;
        // one of fog only takes CloudSampling.y.
        n = colored() && (UseCloudProof == 1 || high > CloudAltitudeBounds.x && low < CloudAltitudeBounds.y)
                ? clamp(int(ceil((t1 - t0) * float(CloudSkySteps) / VolumeLayout.w)), 1, CloudSamples)
                : max(int(CloudSampling.y), 1);
        if (!colored()) {
            float depth = 0.0;
            for (int j = 0; j < n && fogged; j++) {
                vec3 p = RayOrigin + direction * mix(t0, t1, (float(j) + 0.5) / float(n));
                depth += weatherFog(p) * exposure(p);
            }
            fragColor = vec4(depth * (t1 - t0) / float(n), 0.0, 0.0, 0.0);
            return;
        }
        fogged = fogged && (CloudLightingPass != 1 || FogOcclusionPass == 1);
        lit = CloudLightingPass == 0 || CloudLightingPass == 2
                && (layer == 0 || texelFetch(OcclusionSampler, atlasTexel(layer - 1, local), 0).r >= HIDDEN);
    } else if (SkyPass == 3) {
        vec4 sky = texture(PreviousSampler, uv);
        if (CloudSpatialReconstruction == 1) {
            // Premultiplied cubic interpolation of the smaller sky up to the frame.
            ivec2 size = textureSize(PreviousSampler, 0);
            vec2 at = uv * vec2(size) - 0.5;
            vec4 wx = cubic(fract(at.x));
            vec4 wy = cubic(fract(at.y));
            sky = vec4(0.0);
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    ivec2 tap = clamp(ivec2(floor(at)) + ivec2(x - 1, y - 1), ivec2(0), size - 1);
                    sky += wx[x] * wy[y] * texelFetch(PreviousSampler, tap, 0);
                }
            }
        }
        float alpha = clamp(sky.a, 0.0, 1.0);
        fragColor = vec4(clamp(sky.rgb / max(alpha, 0.0001), 0.0, 1.0), alpha);
        fragMetadata = SkyMetadataAvailable == 1 ? texture(RefinementMetadata, uv) : vec4(0.0);
        return;
    } else {
        if (UseOpaqueSkyDepth == 1 && texture(OpaqueSkyDepth, uv).r < 1.0) {
            fragColor = vec4(0.0);
            return;
        }
        if (SkyPass == 1) {
            // The whole ray: the last layer of the integrated atlas.
            vec2 tile = vec2(float((int(VolumeLayout.z) - 1) % 8), float((int(VolumeLayout.z) - 1) / 8));
            vec2 inner = clamp(uv * VolumeLayout.xy, vec2(0.5), VolumeLayout.xy - 0.5);
            vec4 total = texture(PreviousSampler,
                    (tile * VolumeLayout.xy + inner) / vec2(textureSize(PreviousSampler, 0)));
            float alpha = colored() ? 1.0 - total.r : 1.0 - exp(-total.r);
            fragColor = vec4(colored() ? total.gba / max(alpha, 0.0001) : SkyFogColor, alpha);
            fragMetadata = vec4(alpha, alpha > 0.001 ? 1.0 : 0.0, 0.0, 1.0);
            return;
        }
        if (SkyPass == 5) {
            // Keeps the resolved sky unless its history was rejected (no frame count) and the full march
            // (CloudSkySteps) has more steps than the temporal one.
            fragColor = texelFetch(PreviousSampler, texel, 0);
            fragMetadata = texelFetch(RefinementMetadata, texel, 0);
            if (RefineRejected == 0 || fract(fragMetadata.g) > 0.0 || CloudSkySteps <= CloudTemporalSteps) {
                return;
            }
        }
        direction = ray(uv * 2.0 - 1.0);
        if (TemporalPhase >= 0) {
            // Interleaved gradient noise, turned on by the phase, so that successive frames sample between the steps.
            jitter = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715)))
                    + 0.618034 * float(TemporalPhase));
        }
        if (CloudPerformance.x > 0.5 && !fogged) {
            // Empty-space skipping: only the part of the ray between the bands' heights and within the horizon.
            vec2 heights = (CloudAltitudeBounds - RayOrigin.y) / (abs(direction.y) > 1.0e-6 ? direction.y : 1.0e-6);
            t0 = max(t0, min(heights.x, heights.y));
            t1 = min(min(t1, max(heights.x, heights.y)), CloudWorld.y / max(length(direction.xz), 1.0e-6));
        }
        if (CloudDiagnostic > 0) {
            // Masks 1-3: the precipitation cover, drought and severe development where the ray meets the clouds.
            vec3 p = RayOrigin + direction * 0.5 * (t0 + max(t0, t1));
            vec4 column = textureLod(CloudFieldSampler, columnUv(p), 0.0);
            fragColor = vec4(vec3(clamp(column[min(CloudDiagnostic, 3) - 1], 0.0, 1.0)), 1.0);
            return;
        }
    }
    if (t1 > t0) {
        integrate(direction, t0, t1, n, jitter, lit, fogged);
    }
    if (SkyPass == 0) {
        fragColor = medium;
        return;
    }
    float alpha = 1.0 - medium.r;
    fragMetadata = vec4(alpha, float(alpha > 0.001 ? kind : 0), weights > 0.0 ? weighted / weights : 0.0, 1.0);
    fragColor = SkyPass == 2 ? vec4(medium.gba / max(alpha, 0.0001), alpha) : vec4(medium.gba, alpha);
}
