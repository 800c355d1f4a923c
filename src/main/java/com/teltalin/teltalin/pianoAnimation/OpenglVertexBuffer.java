/*
 * Wraps one GL array buffer of interleaved float vertices and points the program's position and UV
 * attributes at it. Generate creates the buffer and must come before any Update, Regenerate or
 * Bind. Regenerate and UpdateStream reallocate the storage, while Update overwrites part of it in
 * place. mElements holds the capacity in floats and is -1 before Generate and after Delete. Bind
 * and Unbind bracket a draw.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.opengl.GLES20;

public class OpenglVertexBuffer {
    /**
     * Capacity in floats, not vertices: at 4 floats per vertex, 400 means 100 vertices.
     */
    int mElements;
    int mVBO = -1;
    int mUsage;
    /**
     * The type and normalize flags are kept so RegenerateUpdate can reuse them. The attribute
     * setup in Bind always uses unnormalized GL_FLOAT.
     */
    int mType;
    boolean mNormal;


    public OpenglVertexBuffer() {
        mElements = -1;
    }

    void Generate(float[] data, int elements, int type,
                  boolean normalize, int usage) {
        mElements = elements;
        int[] ids = new int[1];

        mUsage = usage;
        mType = type;
        mNormal = normalize;

        GLES20.glGenBuffers(1, ids, 0);
        mVBO = ids[0];
        BindInnerBuffer();
        GLES20Fix.glBufferData(GLES20.GL_ARRAY_BUFFER, data, 0, elements, usage);
    }

    private void BindInnerBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO);
    }

    public void Regenerate(float[] data, int elements, int type,
                           boolean normalize, int usage) {
        BindInnerBuffer();
        GLES20Fix.glBufferData(GLES20.GL_ARRAY_BUFFER, data, 0, elements, usage);
        mElements = elements;
        mUsage = usage;
        mType = type;
        mNormal = normalize;
    }

    /**
     * Writes count floats of data, starting at from, to the start of the buffer. It reallocates
     * when count exceeds the current capacity.
     */
    public void RegenerateUpdate(float[] data, int from, int count) {
        if (mElements < count) {
            Regenerate(java.util.Arrays.copyOfRange(data, from, from + count), count, mType, mNormal, mUsage);
        } else {
            Update(data, from, 0, count);
        }
    }

    public void Delete() {
        if (mVBO != -1) {
            GLES20.glDeleteBuffers(1, new int[]{mVBO}, 0);
            mVBO = -1;
            mElements = -1;
        }
    }

    public void Update(float[] data, int readOffset, int writeOffsetInElements, int length) {
        BindInnerBuffer();
        // The write offset is converted from floats to bytes, so writing at element 8 starts at
        // byte 32.
        GLES20Fix.glBufferSubData(GLES20.GL_ARRAY_BUFFER, writeOffsetInElements * 4, data, readOffset, length);
    }

    public void UpdateStream(float[] data, int length, int usage) {
        BindInnerBuffer();
        // Reallocates storage for length floats before writing, so earlier content is gone.
        GLES20Fix.glBufferDataDiscard(GLES20.GL_ARRAY_BUFFER, length * 4, usage);
        GLES20Fix.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, data, 0, length);
    }


    /**
     * When bind_buffer is false, this buffer must already be bound to GL_ARRAY_BUFFER, because the
     * offsets 0 and 8 below refer to whatever buffer is currently bound.
     */
    public void Bind(OpenglProgram program, boolean bind_buffer) {
        if (bind_buffer) {
            BindInnerBuffer();
        }
        GLES20Fix.glVertexAttribPointer(program.getPositionHandle(), 2, GLES20.GL_FLOAT, false, program.getStride(), 0);
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());

        GLES20Fix.glVertexAttribPointer(program.getTextureUVHandle(), 2, GLES20.GL_FLOAT, false, program.getStride(), 8);

        GLES20.glEnableVertexAttribArray(program.getTextureUVHandle());
    }

    public void Unbind(OpenglProgram program) {
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLES20.glDisableVertexAttribArray(program.getTextureUVHandle());
    }
}
