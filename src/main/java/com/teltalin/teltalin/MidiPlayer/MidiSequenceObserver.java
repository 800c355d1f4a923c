/*
 * Callbacks a MIDI player uses to report that playback has started and finished.
 */
package com.teltalin.teltalin.MidiPlayer;

public interface MidiSequenceObserver
{
    void onPlaybackStarted();

    void onPlaybackFinished();
}
