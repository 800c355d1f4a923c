/*
 * Transposes chord names by a number of semitones. TransposeChord splits a slash chord on "/",
 * transposes each part with TranposeChordWithoutSplit and caches the joined result by chord and
 * steps. The cache is shared static state that is cleared whenever the key changes. Each part is
 * split into a root and a suffix. The root is moved along a twelve-note array whose spelling
 * (sharps, flats or mixed) follows the root's own accidental.
 */
package com.teltalin.teltalin;

import android.util.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChordConverter
{
    /**
     * Cache of transposed results keyed by (chord, steps), valid only for currentKey.
     */
    static Map<Pair<String, Integer>, String> mTransposeMap = new HashMap<Pair<String,Integer>, String>();

    /**
     * Key names grouped by whether their signature uses no accidentals, sharps or flats.
     */
    public static  List<String> RegularKeys = Arrays.asList("C", "Am");
    public static  List<String> SharpKeys = Arrays.asList("G", "D", "A", "E", "B", "F#", "C#", "G#", "Em", "Bm", "F#m", "C#m", "G#m", "D#m", "A#m", "E#m");
    public static  List<String> FlatKeys = Arrays.asList("F", "Bb", "Eb", "Ab", "Db", "Gb", "Cb", "Fb", "Dm", "Gm", "Cm", "Fm", "Bbm", "Ebm", "Abm", "Dbm");

    /**
     * Spelling used when the root has no accidental: flats, except F# for the sixth semitone.
     */
    static String[] RegularArray = {"C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};
    public static String[] SharpArray = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    public static String[] flatArray = {"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"};

    /**
     * Pairs of enharmonic spellings, for major roots and for one minor key.
     */
    static Map<String, String> majorNoteScaleMap = new HashMap<String, String>();
    static Map<String, String> minorNoteScaleMap = new HashMap<String, String>();

    static
    {
        majorNoteScaleMap.put("C#", "Db");
        majorNoteScaleMap.put("D#", "Eb");
        majorNoteScaleMap.put("Gb", "F#");
        majorNoteScaleMap.put("G#", "Ab");
        majorNoteScaleMap.put("A#", "Bb");
        minorNoteScaleMap.put("Ebm", "D#m");
    }



    public static String TranposeChordWithoutSplit(String key, String chord, int steps)
	{
        boolean parentheses = false;

		// A chord wrapped in parentheses is transposed without them, and they are put back at the
		// end.
		if (chord.startsWith("(") && chord.endsWith(")")) {
            parentheses = true;
            chord = chord.substring(1, chord.length() - 1);
        }

		String[] chordsArray = null;
		String restOfChord = "";


        // The root's accidental, right after its letter, picks the spelling of the result. "#"
        // selects sharps, "b" selects flats, and anything else uses RegularArray.
        if (chord.indexOf("#") == 1)
		{
            chordsArray = SharpArray;
        }
        else if (chord.indexOf("b") == 1)
		{
            chordsArray = flatArray;
        }
        else
		{
            chordsArray = RegularArray;
        }

		// rip first part

		String chordFirstPart = "";

		// The root is the letter, plus the accidental right after it. For "F#m7b5" the root is
		// "F#" and the rest is "m7b5"; for "C7#9" the root is "C" and the rest is "7#9".
		if (chord.indexOf("#") == 1)
		{
			String[] parts = chord.split("#", 2);

			if (parts.length >= 2) restOfChord = parts[1];

			chordFirstPart = parts[0] + "#";
		}
		else if (chord.indexOf("b") == 1)
		{
			String[] parts = chord.split("b", 2);

			if (parts.length >= 2) restOfChord = parts[1];

			chordFirstPart = parts[0] + "b";
		}
		else
		{
			if (chord.length() == 1) restOfChord = "";
			else restOfChord = chord.substring(1);

			chordFirstPart = chord.substring(0, 1);
		}

		//
		int currentChordIndex = 0;

        // If no entry matches the root, the index stays 0 and the chord is treated as rooted on C.
        for (int i = 0; i < chordsArray.length; ++i)
        {
            if (chordsArray[i].equals(chordFirstPart))
            {
                currentChordIndex = i;
            }
        }

        int newIndex = currentChordIndex + steps;

        // Wraps negative targets into range. For example, "C" with -1 steps gives index -1, then
        // 11, which is "B".
        while (newIndex < 0)
		{
            newIndex += chordsArray.length;
        }

        if (newIndex >= 0)
		{
            // Wraps upward. For example, "F#m7" with 2 steps in SharpArray goes from index 6 to 8,
            // giving "G#m7"; index 11 plus 3 gives 14 % 12 = 2.
            newIndex = newIndex % chordsArray.length;
        }

        String resultChord = chordsArray[newIndex] + restOfChord;

        if (parentheses)
        {
            resultChord = "(" + resultChord + ")";
        }

        return resultChord;
    }

    /**
     * Key the cache was built for. It is compared by reference, so the cache is cleared whenever
     * key is a different String object.
     */
    static String currentKey = null;

	/*
	 * "" is not OK as a chord
	 */
    public static String TransposeChord(String key, String chord, int steps)
	{
        // A null key gives null, while a null chord gives an empty string.
        if (key == null)
        {
            return null;
        }

        String resultChord = "";

        // no chord
        if (chord == null)
        {
            return "";
        }

        if (currentKey != key)
        {
            mTransposeMap.clear();
            currentKey = key;
        }

        // transpose and combine

        String preHandledChord = mTransposeMap.get(new Pair<String, Integer>(chord, steps));
        if (preHandledChord == null)
        {
            // Each slash-separated part is transposed on its own. For example, "D/F#" with 2 steps
            // gives "E/G#".
            String[] firstChords = chord.split("/");

            for (int k = 0; k < firstChords.length; k++)
            {
                resultChord += TranposeChordWithoutSplit(key, firstChords[k], steps);

                if (k < firstChords.length - 1)
                {
                    resultChord += "/";
                }
            }

            preHandledChord = resultChord;
            mTransposeMap.put(new Pair<String, Integer>(chord, steps), preHandledChord);
        }

        return preHandledChord;
    }

}
