/*
 * Draws the song as labelled circles on a horizontal time axis inside the target rectangle. The x
 * position comes from an event's start within a time window around the playhead; the y position
 * comes from the keyboard index of its transposed pitch within the song's pitch range. Each Render
 * recomputes the zoomed window, narrows the rows with CountSongNotes, filters events into
 * mCurrentSheetNotes and sizes the circles. It then queues notes and chord names, then bar lines,
 * then the playhead bar into the shared StreamDrawer, and flushes. SetParent must run first, since
 * it supplies the drawer and texture.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.graphics.RectF;

import com.teltalin.teltalin.ChordConverter;
import com.teltalin.teltalin.EventsAnimEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

public class RoundedNotesRenderer implements IPianoRenderState {

    StreamDrawer mDrawer;
    private PianoOpenglRenderer mRenderer;
    RectF mTargetRect;
    OpenglDynamicTextureCreator mTexture;
    long mCurrentSheet;
    long mModifiedTimeSpan;
    /**
     * Set from state.EventsAnim on each Render, before CountSongNotes reads it.
     */
    List<EventsAnimEvent> mCurrentSong;
    PianoKeyboard mCurrentKeyboard = null;
    float mNoteSize;
    /**
     * Bar lines found during the note pass. They are kept so they are added to the drawer after
     * all notes and chords.
     */
    private ArrayList<EventsAnimEvent> mLines = new ArrayList<>();
    RectF mTmpPosition = new RectF();
    /**
     * Circle size of a sounding note; mNoteSize is 70% of it.
     */
    float mNotePressedSize;

    /**
     * Row range used for vertical placement. mSongMinNote is a button index and mSongTotalNotes a
     * pitch span; CountSongNotes sets both.
     */
    int mSongTotalNotes = 0;
    private int mSongMinNote = 0;
    private float mChordTextScale = 1;
    private float mFingerTextScale = 1;
    private float mTextScale = 1;

    public RoundedNotesRenderer() {
        mTargetRect = new RectF();
        mCurrentSheet = 0;
        mModifiedTimeSpan = 0;
    }

    @Override
    public void SetParent(PianoOpenglRenderer renderer, PianoView pianoView) {
        mRenderer = renderer;
        mDrawer = renderer.getDrawer();
        mTexture = renderer.getTexture();
    }

    @Override
    public void Initialize(EGLConfig config) {

    }

    @Override
    public void SetTargetRect(RectF target) {
        mTargetRect.set(target);
    }

    @Override
    public String name() { return PianoRendererCommon.RoundedNotes; }

    @Override
    public void SizeChanged(int newWidth, int newHeight) {

    }
    /**
     * Events overlapping the current window, rebuilt on every Render.
     */
    List<EventsAnimEvent> mCurrentSheetNotes = new ArrayList<>();


    /**
     * Narrows rows to the song's pitches as drawn, transposed, from lowestNote to highestNote;
     * note -1 is ignored. With no pitched events, a single pitch or
     * an unknown lowest note, the full keyboard is used. Notes 40..64 give 24 rows starting at
     * the button index of 40.
     */
    void CountSongNotes(PianoState state) {
        mSongMinNote = 0;
        mSongTotalNotes = state.getKeyboard().getTotalCount();
        if (mCurrentSong == null)
            return;
        int lowestNote = Integer.MAX_VALUE;
        int highestNote = 0;
        for(EventsAnimEvent ev : mCurrentSong)
        {
            if (ev.note == -1)
                continue;
            lowestNote = Math.min(lowestNote, GetEventNote(state, ev));
            highestNote = Math.max(highestNote, GetEventNote(state, ev));
        }
        if (lowestNote >= highestNote)
            return;
        Integer lowButton = state.getKeyboard().getIndexByNoteId(lowestNote);
        if (lowButton == null)
            return;
        mSongMinNote = lowButton;
        // CalculateNoteSize and DrawNote add two margin slots to this span.
        mSongTotalNotes = highestNote - lowestNote;
    }

    @Override
    public void Render(PianoState state) {

        // Without SetParent or a keyboard, nothing is queued and the drawer is not cleared.
        if (mDrawer == null)
            return;
        if (state.mKeyboard == null)
            return;
        mDrawer.Clear();
        // Finger labels follow the renderer's default text scale, refreshed each frame.
        mFingerTextScale = mRenderer.getDefaultTextScale();
        // The zoom shortens the visible span by its square: 8000 ms at scale 1.5 becomes 8000 /
        // 2.25 = 3555 ms, and at scale 0.7 it becomes 16326 ms.
        mModifiedTimeSpan = (long) (1  * state.mRoundedTimeSpan / (state.mScale * state.mScale));
        long currentTime = state.GetCurrentSongTime();

        long currentSheet = state.mRoundedSwitchTimeSpan;
        // The playhead sits mRoundedViewOffset ms after the window start. At time 20000 with
        // offset 1000 and span 4000, the window is 19000..23000.
        long windowStart = currentTime - state.mRoundedViewOffset;
        long windowEnd = windowStart + mModifiedTimeSpan;
        mCurrentSheet = windowStart;
        mCurrentSong = state.EventsAnim;
        mCurrentKeyboard = state.getKeyboard();
        // Order matters: the row count must be known before CalculateNoteSize divides the height
        // by it.
        CountSongNotes(state);
        CreateSheet(state, windowStart, windowEnd);
        CalculateNoteSize(state);


        mLines.clear();
        // Events with note -1 have no pitch. A chord of "-1" marks a bar line, and any other chord
        // text is a chord label.
        for(int i = 0; i < mCurrentSheetNotes.size(); ++i)
        {
            EventsAnimEvent ev = mCurrentSheetNotes.get(i);
            if (ev.note == -1)
            {
                if (ev.chord.equals("-1"))
                {
                    mLines.add(ev);
                    continue;
                }
                DrawChord(state, ev,windowStart, windowEnd);
                continue;
            }
            DrawNote(state, ev, windowStart, windowEnd);
        }
        for(int i = 0; i < mLines.size(); ++i)
        {
            DrawLine(state, mLines.get(i), windowStart, windowEnd);
        }
        // The playhead bar is hidden once the cursor has passed the last event.
        if (!state.IsEndOfSong())
            DrawGauge(state,windowStart, windowEnd);
        // Every queued item refers to frames in this texture, which is bound once before the batch
        // is drawn.
        mDrawer.SetTexture(mTexture.getTextureHandle());
        mDrawer.Flush();
    }

    private RectF getNoteFrame(PianoState state, EventsAnimEvent ev) {
        // Any track other than the right-hand one is treated as the left hand. A hidden hand
        // yields null, which skips the circle but not the name text.
        if (state.IsRightHand(ev)) {
            if (state.mShowRightHand == PianoRendererCommon.Track_None)
                return null;
            return state.mShowRightHand == PianoRendererCommon.Track_Alpha ? mTexture.getRightHandCircleFrame(true) : mTexture.getRightHandCircleFrame(false);
        } else {
            if (state.mShowLeftHand == PianoRendererCommon.Track_None)
                return null;
            return state.mShowLeftHand == PianoRendererCommon.Track_Alpha ? mTexture.getLeftHandCircleFrame(true) : mTexture.getLeftHandCircleFrame(false);
        }
    }

    /**
     * Inclusive overlap: for window 1000..5000, a note at 4000..6000 is kept and one ending at 999
     * is not.
     */
    boolean IsNoteInSheet(PianoState state, EventsAnimEvent ev, long windowStart, long windowEnd) {
        if (ev.startMS > windowEnd)
            return false;
        if (ev.endMS < windowStart)
            return false;
        return true;
    }

    void CalculateNoteSize(PianoState state) {
        // The two extra slots leave a margin row above and below. Height 600 with 22 rows gives 24
        // slots of 25 px, a pressed size of 62.5 and a normal size of 43.75. The 2.5 factor makes
        // circles overlap neighbouring rows.
        double slots = mSongTotalNotes + 2;
        mNotePressedSize = (float)(mTargetRect.height() / slots);
        mNotePressedSize *= 2.5f;
        mNoteSize = mNotePressedSize * 0.7f;
        // Text is fitted so that an "A" fills the pressed size, then enlarged by 10%.
        mTextScale = mTexture.FitTextScale("A", mNotePressedSize) * 1.1f;
    }

    /**
     * Inclusive at both ends, so a note counts as playing at exactly its start and end ms.
     */
    boolean IsNotePlaying(PianoState state, EventsAnimEvent ev) {
        long currentTime = state.GetCurrentSongTime();
        if (ev.startMS > currentTime)
            return false;
        if (ev.endMS < currentTime)
            return false;
        return true;
    }

    private void CreateSheet(PianoState state, long windowStart, long windowEnd) {
        mCurrentSheetNotes.clear();

        // Scans every event each frame, so the cost grows with song length.
        for (EventsAnimEvent ev : state.EventsAnim) {
            if (!IsNoteInSheet(state, ev, windowStart, windowEnd))
                continue;
            mCurrentSheetNotes.add(ev);
        }
    }


    private int GetEventNote(PianoState state, EventsAnimEvent ev) {
        // The same transpose is used for the song's range, the rows and the names, so all three
        // agree.
        return ev.note + state.mTranspose;
    }

    private String getEventName(PianoState state, EventsAnimEvent ev) {
        int eventNote = GetEventNote(state, ev);
        // A pitch without a button yields null, which leaves the note unlabelled.
        PianoKeyboard.KeyboardButton button = state.getKeyboard().getButtonByNoteId(eventNote);
        if (button == null)
            return null;
        if (state.mShowNoteNames == PianoRendererCommon.Show_Drm_Names)
            return button.getmDrmName();
        return button.getAbcName();
    }

    private float getEventLeft(PianoState state, EventsAnimEvent ev, long windowStart) {
        // Linear map from time to x. With a span of 4000 ms, a width of 800 and a start 1000 ms
        // after windowStart, x is left + 200. Events that began before the window get an x left of
        // the rectangle.
        return (float)((double)(ev.startMS - windowStart) / mModifiedTimeSpan * mTargetRect.width())+ mTargetRect.left;
    }

    private void DrawGauge(PianoState state, long windowStart, long windowEnd) {
        // current minus windowStart equals mRoundedViewOffset, so the bar stays at a fixed x. An
        // offset of 1000 over a span of 4000 and a width of 800 puts it 200 px in.
        float left = (float)((double)(state.GetCurrentSongTime() - windowStart) / mModifiedTimeSpan * mTargetRect.width())
                + mTargetRect.left;
        float lineWidth = 4;
        RectF rect = mTexture.getRedFrame();
        mTmpPosition.set(left, mTargetRect.top, left + lineWidth, mTargetRect.bottom);
        mDrawer.AddItem(rect, mTmpPosition);
    }

    private void DrawLine(PianoState state, EventsAnimEvent ev, long windowStart, long windowEnd) {
        RectF gray = mTexture.getGrayFrame();
        float left = getEventLeft(state, ev, windowStart);
        float standardLineWidth = 2;
        // Widens the line when zoomed out and keeps 2 px otherwise: scale 0.7 gives 2 / 0.49 ≈ 4.1
        // px, and scale 1.2 gives 2 px.
        float lineWidth = standardLineWidth / Math.min(1, state.mScale * state.mScale);

        mTmpPosition.set(left, mTargetRect.top, left + lineWidth, mTargetRect.bottom);
        mDrawer.AddItem(gray, mTmpPosition);

        mTexture.SetTextScale(mChordTextScale);
        // The string is cached on the event, so it is built once per event object.
        if (ev.numberString == null)
            ev.numberString = Integer.toString(ev.number);
        String text = ev.numberString;
        // Bar numbers go at the bottom edge; chord labels go near the top.
        mTexture.DrawTextUnAligned(mDrawer, text, left, mTargetRect.bottom);
        mTexture.SetTextScale(1);
    }

    private void DrawChord(PianoState state, EventsAnimEvent ev, long windowStart, long windowEnd) {
        float left = getEventLeft(state, ev, windowStart);
        mTexture.SetTextScale(mChordTextScale);
        // The label is placed one scaled text height below the top edge.
        float height = mTexture.getUnscaledTextHeight() * mChordTextScale;
        String text = ChordConverter.TransposeChord(state.mSongKey, ev.chord, state.mTranspose);
        // A null result from TransposeChord draws nothing.
        if (text != null)
            mTexture.DrawTextUnAligned(mDrawer, text, left, mTargetRect.top + height);
        mTexture.SetTextScale(1);
    }

    private void DrawNote(PianoState state, EventsAnimEvent ev, long windowStart, long windowEnd) {
        int note = GetEventNote(state, ev);

        Integer index = state.mKeyboard.getIndexByNoteId(note);
        if (index == null)
            return;
        double slots = mSongTotalNotes + 2;
        // Row number is the button index relative to mSongMinNote, plus one for the bottom margin
        // slot.
        index = index - mSongMinNote;
        ++index;
        // Worked example: height 600, 24 slots, button 45 with min 40 gives row 6, off 150 and a
        // centre 450 px below the top. Higher rows sit higher on screen.
        float off = (float)((double)mTargetRect.height() * index / slots);
        float centered = mTargetRect.height() - off + mTargetRect.top;
        float left = getEventLeft(state, ev,windowStart);
        RectF frame = getNoteFrame(state, ev);

        float noteSize = mNoteSize;
        float textScale = 0.7f;
        // A sounding note gets the pressed size and full text scale instead of the 0.7 factor.
        if (IsNotePlaying(state, ev)) {
            noteSize = mNotePressedSize;
            textScale = 1;
        }
        textScale *= mTextScale;

        if (frame != null)
        {
            // The circle spans a 2 × noteSize square whose left edge is at the event's start. Its
            // centre x is therefore left + noteSize, where the name is drawn.
            mTmpPosition.set(left ,centered - noteSize, left + noteSize * 2, centered + noteSize);
            mDrawer.AddItem(frame, mTmpPosition);
        }

        String name = getEventName(state, ev);
        if (name != null) {
            mTexture.SetShaded(true);
            mTexture.SetTextScale( textScale);
            mTexture.DrawText(mDrawer, name, left + noteSize, centered + noteSize * 0.5f);
            // Finger text is anchored at the circle's top-left corner.
            if (state.mShowFingures && ev.finger != null)
            {
                mTexture.SetTextScale(mFingerTextScale);
                mTexture.DrawTextRight(mDrawer, ev.finger, left, centered - noteSize);
            }
            // Scale and shading are reset so that later text draws are unaffected.
            mTexture.SetTextScale(1);
            mTexture.SetShaded(false);
        }
    }

}
