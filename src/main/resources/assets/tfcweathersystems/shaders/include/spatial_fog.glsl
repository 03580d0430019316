// Spatial fog for terrain fragments: the froxel atlas of SpatialFogRenderer (bound by FogShaderBridge) read at this
// fragment's distance. Plain medium: red = optical depth, tinted with TfwsFogColor; coloured medium (clouds): red =
// transmittance, green/blue/alpha = scattered light. The host's own fog (baseWeight) still applies on top.
uniform int TfwsFogEnabled;
uniform int TfwsAtmosphereColor;
uniform sampler2D TfwsFogVolume;
uniform vec2 TfwsViewport;
uniform mat4 TfwsInverseProjection;
uniform vec4 TfwsVolumeLayout;
uniform vec3 TfwsFogColor;
uniform float TfwsClearRadius;

vec4 tfws_volume(float layer, vec2 uv) {
    float last = TfwsVolumeLayout.z - 1.0;
    int index = int(clamp(layer, 0.0, last));
    vec2 inner = clamp(uv * TfwsVolumeLayout.xy, vec2(0.5), TfwsVolumeLayout.xy - 0.5);
    vec2 tile = vec2(float(index % 8), float(index / 8));
    return texture(TfwsFogVolume, (tile * TfwsVolumeLayout.xy + inner) / vec2(textureSize(TfwsFogVolume, 0)));
}

vec4 tfws_spatial_fog(vec4 color, vec4 base, float baseWeight, vec3 fogColor) {
    if (TfwsFogEnabled == 0) {
        return base;
    }
    vec2 uv = gl_FragCoord.xy / TfwsViewport;
    vec4 view = TfwsInverseProjection * vec4(uv * 2.0 - 1.0, gl_FragCoord.z * 2.0 - 1.0, 1.0);
    float distance = length(view.xyz / view.w);
    if (distance < TfwsClearRadius) {
        return base;
    }
    float far = TfwsVolumeLayout.w;
    float layer = log(1.0 + min(distance, far) / 0.25) / log(1.0 + far / 0.25) * (TfwsVolumeLayout.z - 1.0);
    vec4 medium = mix(tfws_volume(floor(layer), uv), tfws_volume(floor(layer) + 1.0, uv), fract(layer));
    vec3 fogged = TfwsAtmosphereColor == 1
            ? color.rgb * medium.r + medium.gba
            : mix(color.rgb, TfwsFogColor, 1.0 - exp(-medium.r));
    return vec4(mix(fogged, fogColor, baseWeight), color.a);
}
