/*
 * One drawing mode of the piano OpenGL renderer: it is attached with SetParent, given its area
 * with SetTargetRect, and then draws a PianoState on each Render call.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.graphics.RectF;

import javax.microedition.khronos.egl.EGLConfig;

public interface IPianoRenderState {

    public String name();

    public void Initialize(EGLConfig config);

    public void SizeChanged(int width, int height);

    public void SetParent(PianoOpenglRenderer r, PianoView uiView);

    public void SetTargetRect(RectF targetRect);

    void Render(PianoState state);

}
