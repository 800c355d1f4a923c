/*
 * Operations a MIDI player offers: loading a sequence with an observer, play and pause control,
 * rate changes, metronome, muting left or right tracks, and seeking by time.
 */
package com.teltalin.teltalin.MidiPlayer;

import android.app.Activity;
import android.net.Uri;

public interface IMidiService {
    public boolean isInitialized();

    public boolean isPlaying();

    public void start();

    public void resume();

    public void pause();

    public void reset();

    public void destory();

    public void resumeAfterChange(boolean shouldHearTones);

    public float raiseRate();

    public float reduceRate();

    public float changeRate(float val);

    public void playMetronome(boolean callback);

    public void muteTrackLeft(boolean b);

    public void muteTrackRight(boolean b);

    public void findEventByTimeInSong(long seconds);

    public void findEventByTimeInSong(long seconds, boolean isPlaying);

    /**
     * Takes the activity, the sound Uri and the observer to notify of playback start and finish,
     * and returns a boolean result.
     */
    public boolean loadMidiSequence(Activity parent, Uri soundUri, MidiSequenceObserver observer);
}
