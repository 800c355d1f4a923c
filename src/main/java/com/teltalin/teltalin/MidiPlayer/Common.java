/*
 * Integer constants shared in this package. Values repeat across groups, such as 2, so compare
 * only within a group.
 */
package com.teltalin.teltalin.MidiPlayer;

class Common
{
    public static final int IDLE = 0;
    public static final int AFTER_SET_RATE = 1;

    public final static int MUTE_TRACK_LEFT = 2;
    public final static int MUTE_TRACK_RIGHT = 1;

    public static final int PLAY_ANIM = 2;
}
