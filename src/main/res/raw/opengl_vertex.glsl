// XY in pixels; uMVPMatrix is a pixel ortho projection (y down).
uniform mat4 uMVPMatrix;
attribute vec2 XY;
attribute vec2 UV;
varying vec2 vUV;

void main() {
    vUV = UV;
    gl_Position = uMVPMatrix * vec4(XY, 0.0, 1.0);
}
