/*
 * Batches textured quads into a float array as one triangle strip and draws them with a single GL
 * call. Callers set a program and a texture, add plain or nine-patch quads, call Flush, and use
 * Clear to start a new batch. Subclasses decide through CheckFlush whether a quad may be added,
 * and through RequiresUpdate, CreateBuffer and UpdateContent how the array reaches the vertex
 * buffer. That buffer is created on the first non-empty Flush and reused after that.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.graphics.RectF;
import android.opengl.GLES20;

abstract public class AbstractDrawer {

    /*
     * vertex data, four floats (x, y, u, v) per vertex
     */
    private float mItems[];

    /*
     * the current position to place the next vertices at
     */
    private int mCurrentPosition = 0;

    private OpenglProgram mProgram;

    /*
     * providing two rect objects in order to prevent
     * allocating more than necessary
     */
    private RectF mSourceEdge = new RectF();
    private RectF mDestEdge = new RectF();

    /**
     * Stays -1 until SetTexture is called; Flush binds whatever value is held.
     */
    private int mTexture = -1;

    /**
     * Called before each quad is added; returning false drops that quad.
     */
    protected abstract boolean CheckFlush();

    protected abstract boolean RequiresUpdate();

    protected abstract void CreateBuffer(OpenglVertexBuffer vb, float[] values, int size);

    protected abstract void UpdateContent(OpenglVertexBuffer vb, float[] values, int size);

    /**
     * The size counts floats, not vertices: 400 floats hold 100 vertices.
     */
    public AbstractDrawer(int bufferSize) {
        mItems = new float[bufferSize];

        mVertexBuffer = null;
    }

    public void SetProgram(OpenglProgram program) {
        mProgram = program;
    }

    public void SetTexture(int id) {
        mTexture = id;
    }

    /**
     * No bounds check here; writing past the array's end throws ArrayIndexOutOfBoundsException, so
     * callers must leave room.
     */
    private void AddVertex(float x, float y, float u, float v) {
        mItems[mCurrentPosition++] = x;
        mItems[mCurrentPosition++] = y;
        mItems[mCurrentPosition++] = u;
        mItems[mCurrentPosition++] = v;
    }

    /**
     * On an empty batch it adds nothing and returns false, so the first quad gets no joining
     * vertices.
     */
    private boolean CopyLast() {
        if (mCurrentPosition < 4)
            return false;

        float x = mItems[mCurrentPosition - 4];
        float y = mItems[mCurrentPosition - 3];
        float u = mItems[mCurrentPosition - 2];
        float v = mItems[mCurrentPosition - 1];

        AddVertex(x, y, u, v);

        return true;
    }

    /**
     * True when fewer than 140 floats (35 vertices) remain: with 1000 floats and 880 used, 120 are
     * left, so it reports full.
     */
    protected boolean IsFull() {
        return (mItems.length - mCurrentPosition < 35 * 4);
    }

    /*
     * the quad is added as a triangle strip; if vertices already exist,
     * the last one and the first new one are repeated to join the strips
     */
    public void AddItem(RectF source, RectF dest) {
        // The first quad adds 4 vertices; later quads add 6, because the repeated pair forms
        // zero-area triangles that link the strips.
        if (!CheckFlush())
            return;

        if (CopyLast())
            AddVertex(dest.right, dest.top, source.right, source.top);

        AddVertex(dest.right, dest.top, source.right, source.top );
        AddVertex(dest.right, dest.bottom, source.right, source.bottom);
        AddVertex(dest.left, dest.top, source.left, source.top);
        AddVertex(dest.left, dest.bottom, source.left, source.bottom);
    }

    public void AddNinePatchItem(RectF source, RectF dest, float borderSize, float sourceBorderSize) {
        // Only the height is checked: with a border of 10, a 15-high destination falls back to a
        // plain quad, while a 40-high one gets bands at top+10 and bottom-10.
        if (2.0f * borderSize > dest.height() ) {
            AddItem(source, dest);
            return;
        }
        if (!CheckFlush())
            return;

        // Insets are applied to the reused copies, so the caller's rectangles stay unchanged.
        mSourceEdge.set(source);
        mDestEdge.set(dest);
        mSourceEdge.inset(sourceBorderSize, sourceBorderSize);
        mDestEdge.inset(borderSize, borderSize);

        // The joining vertex repeats this strip's first vertex, the top-left corner, not the
        // top-right one used by AddItem.
        if (CopyLast())
            AddVertex(dest.left, dest.top, source.left, source.top);

        AddVertex(dest.left, dest.top, source.left, source.top);

        // Eight vertices form three bands across the full width, top edge, stretched middle and
        // bottom edge; the sides are not split.
        AddVertex(dest.right, dest.top, source.right, source.top);
        AddVertex(dest.left, mDestEdge.top, source.left, mSourceEdge.top);
        AddVertex(dest.right, mDestEdge.top, source.right, mSourceEdge.top);

        AddVertex(dest.left, mDestEdge.bottom, source.left, mSourceEdge.bottom);
        AddVertex(dest.right, mDestEdge.bottom, source.right, mSourceEdge.bottom);
        AddVertex(dest.left, dest.bottom, source.left, source.bottom);
        AddVertex(dest.right, dest.bottom, source.right, source.bottom);
    }

    /**
     * Resets only the write position; the vertex buffer object is kept for the next Flush.
     */
    public void Clear() {
        mCurrentPosition = 0;
    }

    public void SetColor(float r, float g, float b, float a) {
        // Needs SetProgram to have been called first.
        mProgram.SetColor(r, g, b, a);
    }

    public void Flush() {
        if (mProgram == null)
            throw new RuntimeException("no program was set on the vertex buffer");

        // Flush does not reset the position, so the batch is drawn again on the next Flush until
        // Clear is called.
        if (mCurrentPosition == 0)
            return;

        if (mVertexBuffer == null) {
            mVertexBuffer = new OpenglVertexBuffer();
            CreateBuffer(mVertexBuffer, mItems, mCurrentPosition);
        }
        else {
            // A reused buffer gets the new vertices only when RequiresUpdate says so.
            if (RequiresUpdate())
                UpdateContent(mVertexBuffer, mItems, mCurrentPosition);
        }

        mProgram.Bind();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);

        mVertexBuffer.Bind(mProgram, true);

        // Four floats per vertex: 24 floats draw 6 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mCurrentPosition / 4);

        mVertexBuffer.Unbind(mProgram);
    }

    /**
     * Null until the first non-empty Flush creates it.
     */
    private OpenglVertexBuffer mVertexBuffer;
}
