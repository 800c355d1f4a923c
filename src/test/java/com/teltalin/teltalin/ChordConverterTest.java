/*
 * Checks ChordConverter.TransposeChord under Robolectric: the transposed root keeps the chord's
 * own sharp or flat spelling, suffixes follow it unchanged, slash and bracketed chords move part
 * by part, and a missing key or chord gives null or an empty string.
 */
package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChordConverterTest {
    @Test
    public void transposesByTheChordsOwnSpelling() {
        // no accidental: the mixed array; '#' keeps sharps, 'b' keeps flats; wraps both ways
        assertEquals("Db", ChordConverter.TransposeChord("C", "C", 1));
        assertEquals("F#m7", ChordConverter.TransposeChord("C", "Em7", 2));
        assertEquals("G#", ChordConverter.TransposeChord("C", "F#", 2));
        // Bb up 3 runs past the top of the octave: B, C, Db, still spelled with a flat.
        assertEquals("Db", ChordConverter.TransposeChord("C", "Bb", 3));
        // D down 5 wraps below C: C#, C, B, Bb, A.
        assertEquals("A", ChordConverter.TransposeChord("C", "D", -5));
    }

    @Test
    public void slashChordsAndParenthesesTransposePartByPart() {
        assertEquals("D/F#", ChordConverter.TransposeChord("C", "C/E", 2));
        assertEquals("(Bm)", ChordConverter.TransposeChord("C", "(Am)", 2));
    }

    @Test
    public void accidentalsAfterTheRootStayInTheRest() {
        assertEquals("Bm7b5", ChordConverter.TransposeChord("C", "Am7b5", 2));
        assertEquals("C7#9", ChordConverter.TransposeChord("C", "Bb7#9", 2));
        assertEquals("G7#9", ChordConverter.TransposeChord("C", "F#7#9", 1));
    }

    @Test
    public void missingKeyOrChord() {
        // A null key and a null chord give different results: null for the key, an empty string
        // for the chord.
        assertNull(ChordConverter.TransposeChord(null, "C", 1));
        assertEquals("", ChordConverter.TransposeChord("C", null, 1));
    }
}
