/*
 * Holds one JSON event with its time in milliseconds and track number, and orders events by time
 * alone.
 */
package com.teltalin.teltalin.MidiPlayer;

import org.json.JSONObject;

class CompoundMidiEvent implements Comparable<CompoundMidiEvent>
{
    public final long timeInMillis;
    public final int trackNumber;
    public final JSONObject jsObjCurrentEvent;

    public CompoundMidiEvent(long timeInMillis, int trackNumber, JSONObject jsObjCurrentEvent)
    {
        this.timeInMillis = timeInMillis;
        this.trackNumber = trackNumber;
        this.jsObjCurrentEvent = jsObjCurrentEvent;
    }


    @Override
    public int compareTo(CompoundMidiEvent another)
    {
        // Track is ignored, so events at the same time compare equal. A stable sort keeps their
        // insertion order, while a TreeSet would keep only one of them.
        if (timeInMillis < another.timeInMillis)
        {
            return -1;
        }
        else if (timeInMillis > another.timeInMillis)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
