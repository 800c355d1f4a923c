/*
 * Draws one frame of a falling-notes view: each upcoming note event becomes a nine-patch bar above
 * its keyboard key, with optional note name and finger number. The bar's size and place come from
 * mapping the note's start and end times into the target rectangle. Render walks the state's event
 * list from the first unplayed index. It sends note events to DrawNote and chord events to
 * DrawChord, and collects measure-line events to draw after the rest. All drawing goes into the
 * parent renderer's StreamDrawer and texture, which Render clears at its start and flushes at its
 * end. SetParent must run before SetTargetRect, which reads the renderer's scale, and both must
 * run before Render.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.graphics.RectF;

import com.teltalin.teltalin.ChordConverter;
import com.teltalin.teltalin.EventsAnimEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

public class FallingNotesRenderer implements IPianoRenderState {

    private PianoOpenglRenderer mRenderer;
    private StreamDrawer mDrawer;
    private OpenglDynamicTextureCreator mTexture;
    private RectF mTargetRect;
    /**
     * Lowest y a bar or label may reach: 90 units, divided by the renderer scale, below the target
     * rectangle, so bars of notes already sounding hang a little past its bottom before being cut.
     */
    private float mMaxBottom;

    /**
     * Scratch rectangles reused on every call so no allocation happens per note;
     * DrawNormalizedNinepatch and DrawLine both overwrite mTmpDrawRect.
     */
    private RectF mTmpDrawRect = new RectF();
    private RectF mTmpFingerRect = new RectF();
    /**
     * Measure-line events gathered during one Render pass so they are drawn after all notes and
     * chords; cleared at the start of each pass.
     */
    private ArrayList<EventsAnimEvent> mLines = new ArrayList<EventsAnimEvent>();

    float mChordTextScale = 1;

    /**
     * Milliseconds of song time that fit the target rectangle's height, recomputed in every Render
     * call.
     */
    long mModifiedTimeSpan;

    /**
     * These sizes and mNoteTextScale are overwritten by Render before any drawing, so the initial
     * values hold only until the first frame.
     */
    float mMinimumNoteHeight = 1; // minimum height of a note frame.
    float mFingerCircleRadius = 1;

    float mNoteTextScale = 1.5f;

    @Override
    public String name() {
        return PianoRendererCommon.FallingNotes;
    }

    @Override
    public void Initialize(EGLConfig config) {

    }

    @Override
    public void SizeChanged(int width, int height) {

    }

    @Override
    public void SetParent(PianoOpenglRenderer renderer, PianoView uiView) {
        this.mRenderer = renderer;
        mDrawer = mRenderer.getDrawer();
        mTexture = mRenderer.getTexture();
    }

    @Override
    public void SetTargetRect(RectF targetRect) {
        this.mTargetRect = targetRect;
        // For example, a bottom of 1000 and a scale of 2 give an mMaxBottom of 1045.
        mMaxBottom = mTargetRect.bottom + 90f / mRenderer.mScale;
    }


    ////////////////

    private void DrawNormalizedNinepatch(double t1, double t2, double width, double left, RectF nineFrame, String eventName, String fingure) {
        // t1 and t2 are start and end as fractions of the visible span: 0 maps to the rectangle's
        // bottom and 1 to its top. With bottom 1000, height 800, t1 0.25 and t2 0.5, the bar spans
        // y 600 to 800. A negative t1, for a note already sounding, puts the bottom below the
        // rectangle.
        double top = mTargetRect.bottom - mTargetRect.height() * (t2);
        double bottom = mTargetRect.bottom - mTargetRect.height() * (t1);

        // Short notes grow upward, so the bottom edge stays at the start time.
        if (bottom - top < mMinimumNoteHeight)
            top = bottom - mMinimumNoteHeight;

        // The culling below tests this rectangle: bars wholly below mMaxBottom are skipped, and
        // bars crossing it are clipped.
        mTmpDrawRect.set((float) left, (float) top, (float) (left + width), (float) bottom);

        // If design is below safe zone, early return.
        if (mTmpDrawRect.top > mMaxBottom)
            return;

        // Design is partially overlapped with safe zone.
        if (mTmpDrawRect.bottom > mMaxBottom) {
            mTmpDrawRect.bottom = mMaxBottom;
        }

        mDrawer.AddNinePatchItem(nineFrame, mTmpDrawRect, 15f, 15f / 1024f);

        // Draw name and fingure.
        mTexture.SetShaded(true);
        // Shading is on only for this bar's labels, so chord and measure text drawn later stays
        // unshaded.
        DrawNameAndFingure(mTmpDrawRect, eventName, fingure);
        mTexture.SetShaded(false);
    }

    /**
     * Labels a bar in one of three layouts. Name only: the name is drawn at the bar's center x, 3
     * units above its bottom. Finger only: a black circle of diameter 2*mFingerCircleRadius rests
     * on the bar's bottom, with the digit centered in it. Both: the name as before, plus the
     * circle offset 10 units right of and below the bar's bottom-right corner. Each branch resets
     * the text scale to 1 because mTexture's scale is shared with all other text.
     */
    private void DrawNameAndFingure(RectF rectForeground, String soundName, String sfingure) {

        if (soundName == null && sfingure == null)
            return;

        if (sfingure == null) { // only sound name
            mTexture.SetTextScale(mNoteTextScale);
            mTexture.DrawText(mDrawer, soundName, rectForeground.centerX(), rectForeground.bottom - 3);
            mTexture.SetTextScale(1f);
        } else if (soundName == null) {

            mTexture.SetTextScale(mNoteTextScale);

            mTmpFingerRect.set(rectForeground.centerX() - mFingerCircleRadius,
                    rectForeground.bottom - 2 * mFingerCircleRadius,
                    rectForeground.centerX() + mFingerCircleRadius,
                    rectForeground.bottom);

            mDrawer.AddItem(mTexture.getBlackCircleFrame(), mTmpFingerRect);

            // Row centering is on only for the digit, so it sits on the circle's center point.
            mTexture.setRowCenter(true);

            mTexture.DrawText(mDrawer, sfingure, mTmpFingerRect.centerX(), mTmpFingerRect.centerY());

            mTexture.setRowCenter(false);

            mTexture.SetTextScale(1f);

        } else {

            mTexture.SetTextScale(mNoteTextScale);

            // Draw sound name centered on the note.
            mTexture.DrawText(mDrawer, soundName, rectForeground.centerX(), rectForeground.bottom - 3);

            // Draw small circle with fingure text beside the note.
            float x1 = rectForeground.right + 10;
            float y1 = rectForeground.bottom + 10;
            float radius = mFingerCircleRadius;
            mTmpFingerRect.set(x1 - radius, y1 - 2 * radius, x1 + radius, y1);

            mDrawer.AddItem(mTexture.getBlackCircleFrame(), mTmpFingerRect);
            mTexture.setRowCenter(true);
            mTexture.DrawText(mDrawer, sfingure, mTmpFingerRect.centerX(), mTmpFingerRect.centerY());
            mTexture.setRowCenter(false);

            mTexture.SetTextScale(1f);


        }
    }


    /**
     * Returns null when the event's hand is set to Track_None, which makes DrawNote skip the note;
     * Track_Alpha picks the frame variant requested with true.
     */
    private RectF getEventFrame(PianoState state, EventsAnimEvent event) {
        RectF nineFrame;
        if (state.IsRightHand(event)) {
            if (state.mShowRightHand == PianoRendererCommon.Track_None)
                return null;
            else if (state.mShowRightHand == PianoRendererCommon.Track_Alpha)
                nineFrame = mTexture.getRightHandFrame(true);
            else
                nineFrame = mTexture.getRightHandFrame(false);
        } else {
            // Left hand
            if (state.mShowLeftHand == PianoRendererCommon.Track_None)
                return null;
            else if (state.mShowLeftHand == PianoRendererCommon.Track_Alpha)
                nineFrame = mTexture.getLeftHandFrame(true);
            else
                nineFrame = mTexture.getLeftHandFrame(false);
        }
        return nineFrame;
    }

    /**
     * Returns null when names are hidden or the transposed note has no key; otherwise gives the
     * ABC name for Show_Abc_Names and the other stored name for any other setting.
     */
    String getEventName(PianoState state, EventsAnimEvent event) {
        String eventName;
        if (state.mShowNoteNames == PianoRendererCommon.Hide_Names)
            return null;
        else {
            int note = GetEventNote(state, event);
            PianoKeyboard.KeyboardButton but = state.getKeyboard().getButtonByNoteId(note);
            if (but == null)
                return null;
            if (state.mShowNoteNames == PianoRendererCommon.Show_Abc_Names)
                eventName = but.getAbcName();
            else
                eventName = but.getmDrmName();
        }
        return eventName;
    }

    /**
     * Uses the transposed note, so the bar sits over the key that actually sounds; returns null
     * for notes outside the keyboard.
     */
    RectF getEventRect(PianoState state, EventsAnimEvent event) {
        int note = GetEventNote(state, event);
        PianoKeyboard.KeyboardButton button = state.getKeyboard().getButtonByNoteId(note);
        if (button == null)
            return null;

        // key rectangle
        return button.GetPosition();
    }

    private void DrawChord(PianoState state, EventsAnimEvent event, long upperTime, long lowerTime) {
        //- Chord is positioned on left side, top position corresponds to start time.
        double t1 = (double) (event.startMS - lowerTime) / mModifiedTimeSpan;
        // Chords use the same time-to-y mapping as note bars and are drawn at the rectangle's left
        // edge.
        double y = mTargetRect.bottom - t1 * mTargetRect.height();

        //- Draw only in safe zone.
        if (y < mMaxBottom) {
            mTexture.SetTextScale(mChordTextScale);
            // A null result from TransposeChord leaves the chord undrawn.
            String chord = ChordConverter.TransposeChord(state.mSongKey, event.chord, state.mTranspose);
            if (chord != null)
                mTexture.DrawTextUnAligned(mDrawer, chord, mTargetRect.left, (float) y);

            mTexture.SetTextScale(1f);
        }
    }

    private void DrawLine(PianoState state, EventsAnimEvent event, long upperTime, long lowerTime) {
        // Cached on the event, so the number is converted once rather than every frame.
        if (event.numberString == null)
            event.numberString = Integer.toString(event.number);
        String str = event.numberString;

        double t1 = (double) (event.startMS - lowerTime) / (double) mModifiedTimeSpan;

        // Draw text
        float y = (float) (mTargetRect.bottom - t1 * mTargetRect.height());

        if (y < mMaxBottom) {
            mTexture.SetTextScale(mChordTextScale);
            mTexture.DrawTextRight(mDrawer, str, mTargetRect.right - 10, y);
            mTexture.SetTextScale(1f);

            // second draw line
            mTmpDrawRect.set(mTargetRect.left, y, mTargetRect.right, y + 2f / Math.min(1f, state.mScale * state.mScale));
            // The line is 2/min(1, scale²) thick: scale 0.5 gives 8 units, and any scale of 1 or
            // more gives 2.
            mDrawer.AddItem(mTexture.getGrayFrame(), mTmpDrawRect);
        }
    }

    /////
    private int GetEventNote(PianoState state, EventsAnimEvent event) {
        return event.note + state.mTranspose;
    }

    private String getFingure(PianoState state, EventsAnimEvent event) {
        String fingure = null;
        if (state.mShowFingures) {
            // An empty finger string counts as no finger, so no empty circle is drawn.
            if ("".equals(event.finger))
                fingure = null;
            else
                fingure = event.finger;
            return fingure;
        }
        return null;
    }

    /**
     * Skips notes that ended more than 2000 ms before the current time, have no key, or belong to
     * a hidden hand; the rest go to DrawNormalizedNinepatch.
     */
    private void DrawNote(PianoState state, EventsAnimEvent event, long upperTime, long lowerTime) {
        //- Early return if note is too old
        if (event.endMS + 2000 < lowerTime)
            return;

        // key rectangle
        RectF key_r = getEventRect(state, event);
        if (key_r == null)
            return;

        double t1 = (double) (event.startMS - lowerTime) / (double) mModifiedTimeSpan;
        double t2 = (double) (event.endMS - lowerTime) / (double) mModifiedTimeSpan;

        // Nine patch for note
        RectF nineFrame = getEventFrame(state, event);
        if (nineFrame == null)
            return;

        String eventName = getEventName(state, event);
        String eventFingure = getFingure(state, event);

        // Note: there will be culling.
        DrawNormalizedNinepatch(t1, t2, key_r.width(), key_r.left, nineFrame, eventName, eventFingure);
    }

    ////////

    @Override
    public void Render(PianoState state) {
        PianoKeyboard keyboard = state.getKeyboard();

        // Nothing is drawn until SetParent has run and the keyboard is active.
        if (mRenderer == null)
            return;

        if (keyboard == null || (keyboard.mActive == false))
            return;

        // Zooming in shortens the visible window, so notes fall faster: a span of 4000 at scale 2
        // gives 1000 ms.
        mModifiedTimeSpan = (long) (state.mTimeSpan / (state.mScale * state.mScale)); // adjust speed based on scale.

        mChordTextScale = mRenderer.getmChordScale();
        mNoteTextScale = mRenderer.getDefaultTextScale() * 0.8f;

        // Both sizes come from the scaled text height: the minimum bar height is 0.3 of it and the
        // finger radius 0.4, so a height of 20 gives 6 and 8.
        mMinimumNoteHeight = mTexture.getUnscaledTextHeight() * mNoteTextScale;
        mFingerCircleRadius = mMinimumNoteHeight * 0.5f * 0.8f;
        mMinimumNoteHeight *= 0.3f;


        long lowerTime = state.GetCurrentSongTime();
        long upperTime = lowerTime + mModifiedTimeSpan;

        int startIdx = state.getFirstUnplayedNoteIndex();
        int count = state.EventsAnim.size();

        mDrawer.Clear();
        mLines.clear();

        for (int n = startIdx; n < count; n++) {

            EventsAnimEvent eae = state.EventsAnim.get(n);

            // This break relies on EventsAnim being ordered by start time; every later event would
            // start above the visible window.
            if (eae.startMS > upperTime) // no more to show for the future
                break;

            //- Mark line
            if (eae.note == -1) {

                // An event with note -1 and chord "-1" is a measure line; other note -1 events
                // carry chord text.
                if (eae.chord.equals("-1")) {
                    mLines.add(eae);
                } else {
                    DrawChord(state, eae, upperTime, lowerTime);
                }
            } else
                DrawNote(state, eae, upperTime, lowerTime);
        }

        // Lines come last, so they follow notes and chords in the drawer's item stream.
        for (int n = 0; n < mLines.size(); n++) {
            DrawLine(state, mLines.get(n), upperTime, lowerTime);
        }

        // The texture is bound and all items are flushed once per frame.
        mDrawer.SetTexture(mTexture.getTextureHandle());
        mDrawer.Flush();

    }
}
