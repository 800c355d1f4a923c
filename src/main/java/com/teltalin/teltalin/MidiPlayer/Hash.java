/*
 * Immutable holder of a time, track number and JSON event. The boxed fields can hold null, unlike
 * CompoundMidiEvent's primitives.
 */
package com.teltalin.teltalin.MidiPlayer;

import org.json.JSONObject;

class Hash
{
    final Long time;
    final Integer trackNumber;
    final JSONObject jsObjCurrentEvent;

    public Hash(Long time, Integer trackNumber, JSONObject jsObjCurrentEvent)
    {
        this.time = time;
        this.trackNumber = trackNumber;
        this.jsObjCurrentEvent = jsObjCurrentEvent;
    }
}
