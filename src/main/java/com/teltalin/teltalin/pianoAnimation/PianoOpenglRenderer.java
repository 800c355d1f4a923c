/*
 * Drives GL rendering for the piano view. When the surface is created it builds the shared
 * program, text texture, stream drawer and keyboard renderer, and initializes each registered
 * render state. Size changes, full-screen changes and view-rect changes all go through
 * ModifyDisplayPortion. That method splits the view into a notes area for the states and a
 * keyboard strip, and sizes the text to the view width. Each frame reads the parent view's state,
 * binds the program with the current zoom, and then draws the active state followed by the
 * keyboard.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.teltalin.teltalin.R;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PianoOpenglRenderer implements GLSurfaceView.Renderer {
    private PianoView mParentView;
    private Context mContext;

    /**
     * The region the scene occupies: the whole surface in full screen, otherwise the rect passed
     * to SetViewRect.
     */
    RectF mViewRect = new RectF();
    private RectF mKeyboardRect = new RectF();
    private OpenglProgram mDefaultProgram;
    private StreamDrawer mDrawer;
    private OpenglDynamicTextureCreator mTexture;
    private int mWidth; //screen width
    private int mHeight; //screen height
    private KeyboardRenderer mKeyboard;
    private float mDefaultTextScale;
    private float mChordScale;
    /**
     * States are keyed by their name(), and SetCurrentState switches by that key, for example
     * PianoRendererCommon.FallingNotes.
     */
    private Map<String, IPianoRenderState> mStates = new HashMap<>();

    private IPianoRenderState mCurrentState = null;

    private boolean mIsFullScreen;
    private RectF mAssignedViewRect = new RectF();
    private boolean mIntialized = false;

    /**
     * Center and zoom passed to the program each frame. ModifyDisplayPortion sets the center, and
     * onDrawFrame copies the scale from the parent view's state.
     */
    float mCenterX = 0;
    float mCenterY = 0;
    float mScale = 1;

    public PianoOpenglRenderer(PianoView parent, IPianoRenderState[] states) {
        mParentView = parent;
        mContext = parent.getContext();
        // With no states, mCurrentState stays null and onDrawFrame only clears the screen.
        if (states.length <= 0) return;
        for (int i = 0; i < states.length; ++i) {
            IPianoRenderState state = states[i];
            mStates.put(state.name(), state);
        }
        mCurrentState = states[0];
    }

    public StreamDrawer getDrawer() {
        return mDrawer;
    }

    public OpenglDynamicTextureCreator getTexture() {
        return mTexture;
    }

    public OpenglProgram getProgram() {
        return mDefaultProgram;
    }

    public float getDefaultTextScale() {
        return mDefaultTextScale;
    }

    public float getmChordScale() {
        return mChordScale;
    }

    public boolean SetCurrentState(String state) {
        if (mStates.containsKey(state)) {
            mCurrentState = mStates.get(state);
            return true;
        }
        return false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        try {
            mDefaultProgram = new OpenglProgram(mContext, R.raw.opengl_vertex, R.raw.opengl_fragment);
        } catch (Exception e) {
            // A shader compile or link failure comes out of this surface callback as a
            // RuntimeException.
            throw new RuntimeException("failed to load opengl program " + e.getMessage());
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blending with a source factor of ONE expects premultiplied-alpha colors.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mTexture = new OpenglDynamicTextureCreator(mContext);
        mTexture.Initialize(2048);
        mDrawer = new StreamDrawer(4096);
        mDrawer.SetProgram(mDefaultProgram);
        mKeyboard = new KeyboardRenderer();


        for (IPianoRenderState state : mStates.values()) {
            state.Initialize(eglConfig);
            state.SetParent(this, mParentView);
        }
        mKeyboard.Initialize(eglConfig);
        mKeyboard.SetParent(this, mParentView);

        // Set only after the texture exists, because ModifyDisplayPortion calls FitTextScale on
        // it. mWidth and mHeight can still be 0 at this point; onSurfaceChanged redoes the layout
        // with the real size.
        mIntialized = true;
        ModifyDisplayPortion();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int new_width, int new_height) {
        GLES20.glViewport(0, 0, new_width, new_height);
        mWidth = new_width;
        mHeight = new_height;
        // The program, each state and the keyboard get the new size before the layout is
        // recomputed.
        mDefaultProgram.SizeChanged(mWidth, mHeight);


        for (IPianoRenderState state : mStates.values()) {
            state.SizeChanged(mWidth, mHeight);
        }
        mKeyboard.SizeChanged(mWidth, mHeight);
        ModifyDisplayPortion();
    }

    public void SetFullScreen(boolean new_full_screen) {
        mIsFullScreen = new_full_screen;
        ModifyDisplayPortion();
    }

    public void SetViewRect(RectF new_view_rect) {
        mAssignedViewRect.set(new_view_rect);
        ModifyDisplayPortion();
    }

    void ModifyDisplayPortion() {
        if (!mIntialized) {
            return;
        }
        if (mIsFullScreen) {
            mViewRect.set(0, 0, mWidth, mHeight);
        } else {
            mViewRect.set(mAssignedViewRect);
        }

        {
            // Target text width for the sample "123": a 1080-px-wide view gives 1080/18 = 60 px
            // for chord labels and 1080/20 = 54 px for default text.
            float size = mViewRect.width() / PianoRendererCommon.ChordSizeFactor;
            mChordScale = mTexture.FitTextScale("123", size);
        }
        {
            float size = mViewRect.width() / PianoRendererCommon.DefaultSizeFactor;
            mDefaultTextScale = mTexture.FitTextScale("123", size);
        }


        // The notes area ends above the keyboard strip: the white key height plus a tenth of the
        // red border height are cut from the bottom.
        RectF notes_rect = new RectF(
                mViewRect.left,
                mViewRect.top,
                mViewRect.right,
                mViewRect.bottom - mParentView.mState.mWhiteNoteHeight - mParentView.mState.mRedBorderHeight * 0.1f);
        RectF keyboard_rect = new RectF(mViewRect.left, notes_rect.bottom, mViewRect.right, mViewRect.bottom);
        // Zoom centers horizontally on the surface and vertically on the view's bottom edge, the
        // keyboard side.
        mCenterX = mWidth * 0.5f;
        mCenterY = mViewRect.bottom;

        float centerX = mCenterX;
        float centerY = mCenterY;

        RectF view_rect = new RectF(notes_rect.left, notes_rect.top, notes_rect.right, notes_rect.bottom);
        // States get the notes area mapped through the inverse zoom, so they know which region
        // stays visible once the program scales about the same center. With scale 2 and center y
        // 1000, a notes top of 0 becomes 500. The scale used is the one last read in onDrawFrame.
        float inverse_scale = 1 / mScale;
        view_rect.left = ScaleAround(view_rect.left, centerX, inverse_scale);
        view_rect.right = ScaleAround(view_rect.right, centerX, inverse_scale);
        view_rect.top = ScaleAround(view_rect.top, centerY, inverse_scale);
        view_rect.bottom = ScaleAround(view_rect.bottom, centerY, inverse_scale);

        for (IPianoRenderState state : mStates.values()) {
            state.SetTargetRect(view_rect);
        }
        mKeyboard.SetTargetRect(keyboard_rect);
        mKeyboardRect = keyboard_rect;
    }

    public boolean IsInKeyboard(float x, float y) {
        // mKeyboardRect starts as an empty rect, so this returns false until the first layout.
        if (mKeyboardRect == null) return false;
        return mKeyboardRect.contains(x, y);
    }

    long prevTime = 0;


    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mCurrentState == null) return;
        prevTime = SystemClock.elapsedRealtime();
        mParentView.mState.FetchCurrentTime();
        mScale = mParentView.mState.mScale;
        // SetViewPortion only stores the values; Bind then uploads them along with the color and
        // sampler.
        mDefaultProgram.SetViewPortion(mCenterX, mCenterY, mScale);
        mDefaultProgram.Bind();
        // Keyboard geometry is checked against the state before drawing, and the keyboard renders
        // after the current state so it is drawn over it.
        mKeyboard.CheckRegenerate(mParentView.mState);
        mCurrentState.Render(mParentView.mState);
        mKeyboard.Render(mParentView.mState);
    }

    /**
     * Moves value toward or away from center by the given factor: value 0, center 1000 and scale
     * 0.5 give 500.
     */
    public float ScaleAround(float value, float center, float scale) {
        return (value - center) * scale + (center);
    }


}
