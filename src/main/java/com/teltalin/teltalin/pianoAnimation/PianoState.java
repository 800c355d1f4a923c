/*
 * Holds the per-frame inputs shared between PianoView's setters and the renderers: display
 * options, the keyboard, the song's event list and a playback clock. A SyncData snapshot pairs a
 * song position with the elapsed-realtime moment it was taken and a speed factor. FetchCurrentTime
 * turns that snapshot into mCurrentSongTime, and the renderers read the cached value through
 * GetCurrentSongTime. FetchCurrentTime also keeps mFirstUnplayedNote near the playhead.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.os.SystemClock;

import com.teltalin.teltalin.EventsAnimEvent;
import com.teltalin.teltalin.TeltaLin_App;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PianoState {

    public static class SyncData {
        public long songTimeInMs;
        public long systemTimeInMs;
        public double RateFactor;

        /**
         * Extrapolates from the snapshot. Song time 10000 ms taken at realtime 5000 and read at
         * 6000 with RateFactor 1.5 gives 10000 + 1000 × 1.5 = 11500. A default SyncData has
         * RateFactor 0, so it stays at its songTimeInMs of 0.
         */
        public long GetSongTime() {
            long curTime = SystemClock.elapsedRealtime();
            long deltaTime = curTime - systemTimeInMs;
            return (long) (songTimeInMs + deltaTime * RateFactor);
        }
    }

    int mRedBorderHeight;
    int mWhiteNoteHeight;
    int mBlackNoteHeight;
    /**
     * The snapshot is swapped as a whole object, so a reader never sees a half-written one. Null
     * means there is no clock to follow.
     */
    private volatile AtomicReference<SyncData> mLastSetSongTime = new AtomicReference<>(new SyncData());
    private long mCurrentSongTime;
    int mShowRightHand = 2;
    int mShowLeftHand = 2;
    float mScale = 1;
    int mShowNoteNames;
    String mSongKey = "";
    boolean mPaused;
    PianoKeyboard mKeyboard;
    final int mRightHandTrack = 1;
    final int mLeftHandTrack = 2;
    boolean mShowFingures;
    private boolean mRegenerateKeyboard;
    int mFirstUnplayedNote = 0;
    long mTimeSpan, mRoundedTimeSpan, mRoundedViewOffset, mRoundedSwitchTimeSpan;
    List<EventsAnimEvent> EventsAnim;
    int mTranspose;

    /**
     * One-shot flag: returns true once after SetShowNoteNames, then false until that method is
     * called again.
     */
    boolean RegenerateKeyboard() {
        if (mRegenerateKeyboard) {
            mRegenerateKeyboard = false;
            return true;
        }
        return false;
    }

    public void SetShowNoteNames(int showMode) {
        mRegenerateKeyboard = true;
        mShowNoteNames = showMode;
    }

    public PianoKeyboard getKeyboard() {
        return mKeyboard;
    }

    public void SetCurrentSongTime(SyncData syncTime) {
        mLastSetSongTime.set(syncTime);
    }

    public void SetTimeFrame(int timeSpan) {
        mTimeSpan = timeSpan;
    }

    public long GetCurrentSongTime() {
        return mCurrentSongTime;
    }

    public boolean IsEndOfSong() {
        if (EventsAnim == null)
            return false;
        // An empty list counts as ended at once.
        return mFirstUnplayedNote >= EventsAnim.size();
    }

    public void FetchCurrentTime() {
        {
            mTranspose = TeltaLin_App.getCurrentTranspose();
            // When paused, the snapshot is dropped after this read, so the time freezes.
            // compareAndSet keeps any newer snapshot stored in the meantime. Returning on null
            // skips the cursor update below, but mTranspose has already been refreshed.
            SyncData newSyncTime = mLastSetSongTime.get();
            if (newSyncTime == null)
                return;
            mCurrentSongTime = newSyncTime.GetSongTime();
            if (mPaused)
                mLastSetSongTime.compareAndSet(newSyncTime, null);
        }
        if (EventsAnim == null)
            return;
        // Move back to notes that ended less than 2 seconds ago, then skip forward past older ones
        while (mFirstUnplayedNote > 0 && EventsAnim.get(mFirstUnplayedNote - 1).endMS + 2000 >= mCurrentSongTime)
            --mFirstUnplayedNote;
        // Example with ends 1000, 3000 and 5000 at time 4500, starting at index 3. The back-step
        // stops at index 1 because 1000 + 2000 < 4500. The forward step then stays at 1 because
        // 3000 + 2000 ≥ 4500.
        while (mFirstUnplayedNote < EventsAnim.size() && EventsAnim.get(mFirstUnplayedNote).endMS + 2000 < mCurrentSongTime)
            ++mFirstUnplayedNote;
    }

    public boolean IsRightHand(EventsAnimEvent ev) {
        return ev.track == mRightHandTrack;
    }


    public int getFirstUnplayedNoteIndex() {
        return mFirstUnplayedNote;
    }
}
