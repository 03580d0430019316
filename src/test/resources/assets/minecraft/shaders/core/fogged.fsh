#version 330 core
#moj_import <fog.glsl>

out vec4 fragColor;

void main() {
    fragColor = linear_fog(vec4(1.0), 10.0, 0.0, 100.0, vec4(0.5));
}
