/*
 * Keeps batched vertices in a GL_STATIC_DRAW buffer and reports through RequiresUpdate whether
 * they must be uploaded again. Clear and an accepted CheckFlush raise the flag; creating or
 * updating the buffer lowers it.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.opengl.GLES20;

public class StaticDrawer extends AbstractDrawer{

    boolean mRequiresUpdate = false;
    public StaticDrawer(int bufferSize)
    {
        super(bufferSize);
    }

    @Override
    public void Clear() {
        super.Clear();
        mRequiresUpdate = true;
    }

    @Override
    protected void CreateBuffer(OpenglVertexBuffer buffer, float[] data, int requiredSize) {
        buffer.Generate(data, data.length, GLES20.GL_FLOAT, false, GLES20.GL_STATIC_DRAW);
        mRequiresUpdate = false;
    }

    @Override
    protected void UpdateContent(OpenglVertexBuffer buffer, float[] data, int requiredSize) {
        buffer.Update(data, 0, 0, requiredSize);
        mRequiresUpdate = false;
    }

    @Override
    protected boolean RequiresUpdate() {
        return mRequiresUpdate;
    }

    @Override
    protected boolean CheckFlush() {
         // A full drawer rejects the flush without marking its content for upload.
         if (IsFull())
            return false;
        mRequiresUpdate = true;
        return true;
    }
}
