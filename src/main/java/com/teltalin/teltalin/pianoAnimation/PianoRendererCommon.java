/*
 * Shared constants for the piano renderers: key press states, track modes, name display modes,
 * render state names and sizing factors.
 */
package com.teltalin.teltalin.pianoAnimation;

public class PianoRendererCommon {
    /**
     * In PianoKeyboard zero releases a key, and any other value marks it pressed.
     */
    public static final int Button_Unpressed = 0;
    public static final int Button_Left_Hand = 1;
    public static final int Button_Right_Hand = 2;

    public static final int Track_None = 0;
    public static final int Track_Alpha = 1;
    public static final int Track_Full = 2;

    public static final int Hide_Names = 0;
    public static final int Show_Abc_Names = 1;
    public static final int Show_Drm_Names = 2;

    /**
     * Keys passed to PianoOpenglRenderer.SetCurrentState.
     */
    public static final String FallingNotes = "FallingNotes";
    public static final String RoundedNotes = "RoundedNotes";

    public static final int WHITE_NOTES_ABC_TEXT_SIZE = 10;
    public static final int FALLING_NOTES_ROUNDED_CORNERS = 10;

    public static final float BlackKeyScaleFactor = 0.67f;

    public static final int LookUpInterval = 2000;

    /**
     * Divisors of the view width that give the target text widths.
     */
    public static final float DefaultSizeFactor = 20;
    public static final float ChordSizeFactor = 18;
    public static final float TextGap = -11;

    public static final float mRoundedUnpressedNoteRatio = 0.7f;
}
