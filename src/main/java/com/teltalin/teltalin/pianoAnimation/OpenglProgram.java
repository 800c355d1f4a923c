/*
 * Compiles a vertex shader and a fragment shader from raw resources, links them into one GLES 2.0
 * program, and caches its attribute and uniform locations for drawing textured quads. The
 * constructor does all of the GL setup, so it must run while a GL context is current, as it does
 * in the renderer's onSurfaceCreated. SizeChanged, SetColor and SetViewPortion only record values.
 * Bind makes the program current and uploads the sampler unit, color and view matrix, so it must
 * come after those calls and before each draw that relies on them. mProgram stays -1 until a link
 * succeeds, and the size update and Bind do nothing while it is -1.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenglProgram {
    private Context mContext;
    /**
     * Scratch array shared by the shader compile-status query and the program link-status query.
     */
    private int[] mOneInt = new int[1];
    private StringBuilder mStringBuilder = new StringBuilder();
    private char[] mCharData = new char[50];

    private int mUMVPUniform = -1;
    private int mPositionAttribute;
    private int mTextureAttribute;
    private int mColorUniform;
    private int mSamplerLocation;

    private int mProgram = -1;
    private float mA = 1.0f;
    private float mR = 1.0f;
    private float mG = 1.0f;
    private float mB = 1.0f;
    private int mWidth = 1;
    private int mHeight = 1;

    private float mCenterX = 0;
    private float mCenterY = 0;
    private float mScale = 1;


    public OpenglProgram(Context context, int vertex_shader_id, int fragment_shader_id) throws Exception {
        mContext = context;
        Initialize(vertex_shader_id, fragment_shader_id);
    }

    private int loadShader(int type, int shader_id) throws IOException {
        // Clears the shared builder so the previous shader's text is not prepended. The loop below
        // reads the resource in 50-char chunks until read returns -1.
        mStringBuilder.setLength(0);
        int shader = GLES20.glCreateShader(type);
        InputStream vs_is = mContext.getResources().openRawResource(shader_id);
        InputStreamReader inputStreamReader = new InputStreamReader(vs_is);
        int read = inputStreamReader.read(mCharData, 0, 50);
        while (read > 0) {
            mStringBuilder.append(mCharData, 0, read);
            read = inputStreamReader.read(mCharData, 0, 50);
        }
        inputStreamReader.close();
        GLES20.glShaderSource(shader, mStringBuilder.toString());
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, mOneInt, 0);
        // A zero status means compilation failed. The shader is deleted and the driver's info log
        // travels in the exception, which the constructor passes on to its caller.
        if (mOneInt[0] == 0) {
            String infoLog = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("shader compilation failed : " + infoLog);
        }
        return shader;
    }

    private void Initialize(int vertex_shader_id, int fragment_shader_id) throws Exception {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertex_shader_id);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment_shader_id);


        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        GLES20.glLinkProgram(program);
        // The linked program keeps what it needs; the shaders go with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linkStatus = mOneInt;
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // Reset before the check so a failed link leaves the -1 sentinel in place.
        mProgram = -1;
        if (linkStatus[0] == 0) {
            throw new Exception("Failed to link program");
        }
        mProgram = program;
        // These are the shader variable names. A name the shaders don't declare gives -1 here, and
        // GL ignores uniform calls made on location -1.
        mPositionAttribute = GLES20.glGetAttribLocation(program, "XY");
        mTextureAttribute = GLES20.glGetAttribLocation(mProgram, "UV");
        mSamplerLocation = GLES20.glGetUniformLocation(mProgram, "texture");
        mColorUniform = GLES20.glGetUniformLocation(mProgram, "uDiffuse");
        mUMVPUniform = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        UpdateSize();
    }

    public void SizeChanged(int new_width, int new_height) {
        mWidth = new_width;
        mHeight = new_height;
        UpdateSize();
    }

    public void SetColor(float new_a, float new_r, float new_g, float new_b) {
        mA = new_a;
        mR = new_r;
        mG = new_g;
        mB = new_b;
    }

    private void UpdateSize() {
        if (mProgram == -1) return;
        float[] matrix = new float[16];
        // Builds a pixel-space projection: x runs from 0 to mWidth left to right and y from 0 to
        // mHeight top to bottom, so (0,0) is the top-left corner. The next Bind replaces this
        // matrix with the one built by ApplyViewPortion.
        Matrix.orthoM(matrix, 0, 0, mWidth, mHeight, 0, -1, 1);
        int uProjection = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(uProjection, 1, false, matrix, 0);
    }

    public void SetViewPortion(float new_center_x, float new_center_y, float scale) {
        mCenterX = new_center_x;
        mCenterY = new_center_y;
        mScale = scale;
    }

    /**
     * Builds projection * translate(c) * scale(s) * translate(-c), which scales the scene about
     * (cx, cy) in pixels. For c=(540,1000) and s=2, a point at x=640 moves to 540 + 100*2 = 740,
     * and the center point stays put.
     */
    private void ApplyViewPortion(float new_center_x, float new_center_y, float scale) {
        float[] matrix = new float[16];
        Matrix.orthoM(matrix, 0, 0, mWidth, mHeight, 0, -1, 1);
        Matrix.translateM(matrix, 0, new_center_x, new_center_y, 0);
        Matrix.scaleM(matrix, 0, scale, scale, 1);
        Matrix.translateM(matrix, 0, -new_center_x, -new_center_y, 0);
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mUMVPUniform, 1, false, matrix, 0);
    }

    public int getPositionHandle() {
        return mPositionAttribute;
    }

    public int getTextureUVHandle() {
        return mTextureAttribute;
    }

    /**
     * Bytes per vertex: four 4-byte floats (x, y, u, v). The vertex buffer reads XY at offset 0
     * and UV at offset 8.
     */
    public int getStride() {
        return 16;
    }

    public void Bind() {
        if (mProgram == -1) return;
        GLES20.glUseProgram(mProgram);
        // The sampler reads texture unit 0. The color is sent in RGBA order, while SetColor takes
        // its arguments in ARGB order.
        GLES20.glUniform1i(mSamplerLocation, 0);
        GLES20.glUniform4f(mColorUniform, mR, mG, mB, mA);
        ApplyViewPortion(mCenterX, mCenterY, mScale);
    }

}
