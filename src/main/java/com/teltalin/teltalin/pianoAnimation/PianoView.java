/*
 * A GLSurfaceView that owns one PianoState and a PianoOpenglRenderer built with a falling-notes
 * and a rounded-notes render state, chosen by name. Nearly every setter captures its arguments and
 * posts a Runnable through queueEvent, so PianoState fields and keyboard changes are applied on
 * the GL thread between frames. SetSongTime instead writes the state's atomic clock snapshot
 * directly. Rendering starts once BindRenderer installs the renderer, and pinch gestures fed
 * through sendTouchEvent adjust the zoom stored in the state.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teltalin.teltalin.EventsAnimEvent;
import com.teltalin.teltalin.R;

import java.util.ArrayList;
import java.util.List;

public class PianoView extends GLSurfaceView {

    PianoState mState = new PianoState();
    private PianoOpenglRenderer mRenderer;

    /**
     * UI-thread copy of the zoom, accumulated across gestures and clamped. The GL thread only
     * receives snapshots of it.
     */
    float mScale = 1;
    private ScaleGestureDetector mScaleDetector;


    public PianoView(Context context) {
        super(context);
        innerInitialize();
    }

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        innerInitialize();
    }

    public void SetToFallingNotes()
    {
        // A false result from SetCurrentState is only logged; the previous render state stays in
        // use.
        if (!mRenderer.SetCurrentState(PianoRendererCommon.FallingNotes)) {
            Log.e("openglPianoRender", "can't set state to falling notes");
        }
    }

    public void SetToRoundedNotes()
    {
        if(!mRenderer.SetCurrentState(PianoRendererCommon.RoundedNotes))
        {
            Log.e("openglPianoRender", "can't set state to rounded notes");
        }
    }

    private void innerInitialize() {
        // Runs before setRenderer to request an OpenGL ES 2.0 context. setEGLConfigChooser(false)
        // asks for a configuration without a depth buffer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        // SetToRoundedNotes passes the same constant that RoundedNotesRenderer.name() returns, so
        // states are selected by the names they report.
        IPianoRenderState[] renderStates = new IPianoRenderState[] {
            new  FallingNotesRenderer(),
            new RoundedNotesRenderer()
        };
        mRenderer =  new PianoOpenglRenderer(this,renderStates);

        Log.i("scalegesture", "init");
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.i("scalegesture", "onScale");
                // Factors multiply, so the zoom compounds over a gesture. Clamping to 0.7..1.5
                // means 1.4 × 1.2 = 1.68 is stored as 1.5.
                mScale *= detector.getScaleFactor();
                mScale = Math.max(0.7f, Math.min(mScale, 1.5f));
                // Copied into the state on the GL thread. The rounded renderer divides its time
                // span by the square of this value.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("scalegesture", "detect");
                        mState.mScale = mScale;
                    }
                });
                // Returning true marks the factor as consumed, so the next factor is relative to
                // this event.
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
    }

    public boolean IsInKeyboard(final MotionEvent event) {

        // Uses the event's raw screen coordinates.
        return mRenderer.IsInKeyboard(event.getRawX(), event.getRawY());
    }

    /**
     * Wall-clock time of the last keyboard toast. The initial 0 lets the first toast show
     * immediately.
     */
    private long mLastShownToast = 0;

    public void sendTouchEvent(MotionEvent event) {
        // The scale detector sees every event before the toast throttle can return early.
        mScaleDetector.onTouchEvent(event);
        // At most one toast per 5000 ms: after one shows at time t, taps are ignored until t +
        // 5000.
        if (mLastShownToast + 5000 > System.currentTimeMillis())
            return;
        if (event.getAction() == MotionEvent.ACTION_UP && mRenderer.IsInKeyboard(event.getX(), event.getY())) {
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.toast_keyboard_layout
                    , (ViewGroup) findViewById(R.id.toast_layout_root));
            mLastShownToast = System.currentTimeMillis();
            Toast t = new Toast(getContext().getApplicationContext());
            t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            t.setDuration(Toast.LENGTH_LONG);
            t.setView(layout);
            t.show();
        }
    }

    public void BindRenderer() {
        // setRenderer starts the GL thread that runs queueEvent runnables. Continuous mode redraws
        // every frame, so the extrapolated song time keeps moving on screen.
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void SetNotesHeight(final int whiteNote, final int blackNote) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mWhiteNoteHeight = whiteNote;
                mState.mBlackNoteHeight = blackNote;
                // Heights are stored first so that ModifyDisplayPortion sees the new values.
                if (mRenderer != null)
                    mRenderer.ModifyDisplayPortion();
            }
        });
    }

    public void SetShowHand(final boolean leftHand, final int value) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (leftHand)
                    mState.mShowLeftHand = value;
                else
                    mState.mShowRightHand = value;
            }
        });

    }

    public void SetSongKey(final String songKey) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mSongKey = songKey;
            }
        });
    }

    public void ClearKeyboard() {
        // Posts a null keyboard. The renderer's Render and the key setters test for null and skip
        // their work.
        NewKeyboard(null);
    }

    public void SetShowFingers(final boolean showFingers) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mShowFingures = showFingers;
            }
        });
    }

    public void SetNotePressed(final int note, final int color, final String fingerString) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Key presses that arrive before a keyboard is posted are dropped.
                if (mState.mKeyboard != null)
                    mState.mKeyboard.SetKeyboardPressedState(note, color, fingerString);
            }
        });

    }

    public void SetRoundedNotesOffset(final int offset) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mRoundedViewOffset = offset;
            }
        });
    }

    public void SetRoundedNotesSwitchTimeSpan(final int timeSpan) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mRoundedSwitchTimeSpan = timeSpan;
            }
        });
    }

    public void SetRoundedNotesTimeSpan(final int timeSpan) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mRoundedTimeSpan = timeSpan;
            }
        });
    }

    public void SetFallingNotesTimeSpan(final int timeSpan) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.SetTimeFrame(timeSpan);
            }
        });
    }

    public void NewKeyboard(final PianoKeyboard keyboard) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Assignment and ApplyButtons happen in the same GL-thread step, so a frame sees
                // the keyboard only after its buttons are applied.
                mState.mKeyboard = keyboard;
                if (keyboard != null)
                {
                    keyboard.ApplyButtons();
                }
            }
        });
    }

    public void SetSongTime(long time, double rate) {
        // The snapshot is timestamped with elapsedRealtime, the same clock GetSongTime reads, so
        // playback extrapolates from this point. A rate of 0 holds the time still.
        PianoState.SyncData newTime = new PianoState.SyncData();
        newTime.songTimeInMs = time;
        newTime.systemTimeInMs = SystemClock.elapsedRealtime();
        newTime.RateFactor = rate;
        // Written straight to the atomic reference rather than queued, so it takes effect on the
        // next FetchCurrentTime.
        mState.SetCurrentSongTime(newTime);
    }

    public void Pause() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Clearing the snapshot makes FetchCurrentTime keep the last computed time. Resume
                // only clears the flag; the clock advances again once SetSongTime supplies a new
                // snapshot.
                mState.mPaused = true;
                mState. SetCurrentSongTime(null);
            }
        });

    }

    public void Resume() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mPaused = false;
            }
        });
    }

    public void SetSong(List<EventsAnimEvent> song) {
        // The renderer works on its own list of new EventsAnimEvent objects. Adding or removing
        // items in the caller's list does not reach the GL thread, and per-event fields the
        // renderer sets, such as the cached numberString, land on these objects.
        final List<EventsAnimEvent> copy = new ArrayList<>();
        for(EventsAnimEvent e : song)
        {
            copy.add(new EventsAnimEvent(e));
        }
        // The clock is reset at once to a zero snapshot; its RateFactor of 0 pins the time at 0
        // until SetSongTime is called.
        mState.SetCurrentSongTime(new PianoState.SyncData());
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The list and the cursor change together on the GL thread, so FetchCurrentTime
                // never scans the new list from an old index.
                mState.EventsAnim = copy;
                mState.mFirstUnplayedNote = 0;
            }
        });
    }

    public void ClearAllKeys() {
        queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mState.mKeyboard != null)
                        mState.mKeyboard.ClearAllKeys();
                }
            }
        );
    }

    public void FullScreen(final boolean fullscreen) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.SetFullScreen(fullscreen);
            }
        });
    }

    public void SetDarkBorderHeight(final int height)
    {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mState.mRedBorderHeight = height;
            }
        });
    }

    public void SetShowNoteNames(final int showMode)
    {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Routed through PianoState so that its regenerate flag is raised along with the
                // mode.
                mState.SetShowNoteNames(showMode);
            }
        });
    }

    public void SetViewRect(final RectF rect) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.SetViewRect(rect);
            }
        });
    }
}
