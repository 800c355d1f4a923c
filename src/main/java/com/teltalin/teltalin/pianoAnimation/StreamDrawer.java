/*
 * Streams vertex data to the GPU in batches: buffers are allocated and refilled with stream-draw
 * usage, and a full batch is flushed and cleared before more data is taken.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.opengl.GLES30;

public class StreamDrawer extends AbstractDrawer {

    public StreamDrawer(int size) {
        super(size);
    }

    @Override
    protected void CreateBuffer(OpenglVertexBuffer vbo, float[] data, int size) {
        // Allocates for the whole array length, not the used size.
        vbo.Generate(data, data.length, GLES30.GL_FLOAT, false, GLES30.GL_STREAM_DRAW);
    }

    @Override
    protected void UpdateContent(OpenglVertexBuffer vbo, float[] data, int size){
        // Uploads only the first size elements.
        vbo.UpdateStream(data, size, GLES30.GL_STREAM_DRAW);
    }

    @Override
    protected boolean CheckFlush(){
        if (IsFull()) {
            Flush();
        }
        return !IsFull();
    }

    @Override
    public void Flush(){
        super.Flush();
        // Clearing after the base flush starts the next batch empty.
        Clear();
    }

    @Override
    protected boolean RequiresUpdate(){
        // Content is re-uploaded on every draw.
        return true;
    }
}
