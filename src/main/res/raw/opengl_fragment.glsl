// Premultiplied texel tinted by uDiffuse (blend ONE, ONE_MINUS_SRC_ALPHA).
precision mediump float;
uniform sampler2D texture;
uniform vec4 uDiffuse;
varying vec2 vUV;

void main() {
    gl_FragColor = texture2D(texture, vUV) * uDiffuse;
}
