/*
 * Reads a song XML file of header values, tempo changes, time signatures, markers and note or
 * control events, and turns it into JSON arrays. parseTheXml resets the tone range, opens the file
 * and hands a pull parser to parseXML. parseXML walks the document once. It collects header values
 * and the tempo, time-signature and marker entries stamped with the latest tick, then builds one
 * JSON object per Event inside tracks 1 and 2. Tempo entries store milliseconds per tick plus the
 * milliseconds accumulated at their tick, and calcTimeToPlay uses them to turn any tick into a
 * play time. The result holds four parts in order: track 1, track 2, a summary object, and both
 * tracks merged by tick. The tick rate, tone range and current track number live in static fields
 * shared by every call, so one parse must finish before the next starts.
 */
package com.teltalin.teltalin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PianoXMLParser {

    /**
     * xml keys
     */
    private static int ticksPerBeat = 0,mostLeftTone, mostRightTone, currentTrackNumber = 1;
    /**
     * Tag and attribute names read from the XML, together with the keys written into the JSON
     * output; CHORD_STARTS_WITH is the marker-text prefix that marks a chord.
     */
    public static final String TRACK_COUNT = "TrackCount", TRACK = "Track", FORMAT = "Format", TICKS_PER_BEAT = "TicksPerBeat", TIMESTAMP_TYPE = "TimestampType", SET_TEMPO = "SetTempo", TIME_SIGNATURE = "TimeSignature", EVENT = "Event", NOTE = "Note", MARKER = "Marker", NOTE_OFF = "NoteOff", VELOCITY = "Velocity", METRONOME = "Metronome", MOST_LEFT_TONE = "MOST_LEFT_TONE", MOST_RIGHT_TONE = "MOST_RIGHT_TONE", CONTROL_CHANGE = "ControlChange", ABSOLUTE = "Absolute", NUMERATOR = "Numerator", LOG_DENOMINATOR = "LogDenominator", BIT_LENGTH = "bitLength", BOX_LENGTH = "boxLength", START_MS = "START_MS", END_MS = "END_MS", BOX_LENGTH_ABSOLUTE = "boxLengthAbsolute", BIT_LENGTH_ABSOLUTE = "bitLengthAbsolute", TIME_SIGNATURE_ABSOLUTE = "TimeSignatureAbsolute", NOTE_LENGTH = "NoteLength", CHORD_STARTS_WITH = "ch-", VALUE = "Value", CHANNEL = "Channel", CONTROL = "Control", NOTE_ON = "NoteOn", NUMBER = "Number", TIME_TO_PLAY_MS = "TimeToPlayMS", TEMPO_ARR = "TempoArr", CHORD = "Chord", TEMPO_CALC = "TempoCalc", TIME_SIGNATURE_ARR = "TimeSignatureArr", SYNC = "Sync";
    // calculating constant
    private static final float TEMPO_FACTOR = 60e6f;

    /**
     * parse
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static String readFully(InputStream inputStream)throws IOException{
        // Reads the stream to the end in 1024-byte chunks.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(b)) != -1) {
            byteArrayOutputStream.write(b, 0, bytesRead);
        }
        // Decoded with the platform's default charset.
        return byteArrayOutputStream.toString();
    }

    /**
     * parse xml
     * @param filePath
     * @return
     */
    public static JSONArray parseTheXml(String filePath) {

        // The range starts inverted (right at the low bound, left at the high one), so the first
        // note sets both ends; with no notes the pair stays inverted.
        mostRightTone = 21;
        mostLeftTone = 108;


        /**
         * create the xml parser and set input
         */
        try {
            XmlPullParserFactory parserFactory = null;
            parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            // try-with-resources closes the file even when parsing throws.
            try (InputStream stream = new FileInputStream(filePath)) {
                // Namespace processing is off, so tag names are matched exactly as written in the
                // file.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                return parseXML(parser);
            }
        } catch (XmlPullParserException | IOException e) {
            // XML and I/O errors end in an empty array; runtime errors such as a number that fails
            // to parse are not caught here and reach the caller.
            e.printStackTrace();
        }
        // no result
        return new JSONArray();
    }

    /**
     * parse the xml
     * @param parser
     * @return json array of objects
     * @throws XmlPullParserException
     * @throws IOException
     */
    @SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
    private static JSONArray parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        JSONObject uEvent = null;
        JSONArray track1Events = null, track2Events = null;
        // response is created only when the START_DOCUMENT event is seen; the other arrays fill up
        // during the walk.
        JSONArray response = null, markersResult = new JSONArray(),
                chordsResult = new JSONArray(),
                timeSignaturesObj = new JSONArray(),
                tempoObj = new JSONArray();
	
	// Header values, markers, chords, time signatures, tempo entries, the song length and the tone
	// range all end up in this one object.
	JSONObject allOtherData = new JSONObject();
        long maxTrackLength = 0, latestAbsolute = 0;
        // Set to 3 once track 3 opens; from then on event ticks also move latestAbsolute.
        int trackStartIndex = 1;
        // Loop and check if the event is no more equal to the xml end doc constant (1)
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // get name of current tag
            String name = null;
            switch (eventType) {
                /**
                 * if this is the start of the document
                 */
                case XmlPullParser.START_DOCUMENT:
                    // create a response object
                    response = new JSONArray();
                    break;
                /**
                 * if the tag is end tag
                 */
                case XmlPullParser.END_TAG:
                    //set name of tag
                    name = parser.getName();
                    // uEvent is created only after a track has opened, so by this point at least
                    // one track array exists.
                    if (name.equalsIgnoreCase(EVENT) && uEvent != null) {
                        try {
                            uEvent.put(TRACK,currentTrackNumber);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Once track 2 has opened, every finished event goes to track2Events;
                        // before that, events go to track1Events.
                        if (track2Events == null){
                            track1Events.put(uEvent);
                        }else{
                            track2Events.put(uEvent);
                        }
                    }
                    break;
                /**
                 * if the tag is start tag
                 */
                case XmlPullParser.START_TAG:
                    // get tag name
                    name = parser.getName();
                    // before any track is opened, remember the absolute time
                    if (track1Events == null && track2Events == null) {
                        // Before any track opens, latestAbsolute follows each Absolute value.
                        // Tempo, time-signature and marker entries are stamped with it.
                        if (name.equals(ABSOLUTE)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            latestAbsolute = Long.parseLong(parser.nextText());
                        }
                    }

                    // Header values are kept as the raw text from the file, except TicksPerBeat,
                    // which is parsed to an int.
                    if (name.equals(FORMAT)) {
                        try {
                            allOtherData.put(FORMAT, parser.nextText());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }  else if (name.equals(TRACK_COUNT)) {
                        // set track count accordingly
                        try {
                            allOtherData.put(TRACK_COUNT, parser.nextText());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (name.equals(TICKS_PER_BEAT)) {
                        // set ticks per beat accordingly
                        try {
                            // The static ticksPerBeat feeds the SetTempo math, so a SetTempo seen
                            // before TicksPerBeat divides by 0 and stores Infinity as its delay.
                            ticksPerBeat = Integer.parseInt(parser.nextText());
                            allOtherData.put(TICKS_PER_BEAT, ticksPerBeat);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
	            else if (name.equals(TIMESTAMP_TYPE)) {
                        try {
                            allOtherData.put(TIMESTAMP_TYPE, parser.nextText());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (name.equals(SET_TEMPO)) {
                        // set tempo accordingly
                        try {
                            // The first attribute is treated as microseconds per beat. For
                            // example, 500000 gives 60e6/500000 = 120 bpm, so 60/120 = 0.5 s per
                            // beat, and with 480 ticks per beat that is 0.5/480*1000 ≈ 1.042 ms
                            // per tick.
                            long time = Long.parseLong(parser.getAttributeValue(0));
                            JSONObject tempoObj2 = new JSONObject();
                            float bpm_sample = (TEMPO_FACTOR / time);
                            float bpm_calc = 60f / bpm_sample;
                            float ms2delay = bpm_calc / ticksPerBeat * 1000F;
                            tempoObj2.put(ABSOLUTE, latestAbsolute);
                            tempoObj2.put(SET_TEMPO, String.valueOf(ms2delay));
                            // The first tempo entry starts the running total at 0 ms.
                            if (tempoObj.length() == 0) {
                                tempoObj2.put(TEMPO_CALC, 0);
                            } else {
                                float lastTempo = 0;
                                lastTempo = Float.parseFloat(tempoObj.getJSONObject(tempoObj.length() - 1).getString(SET_TEMPO));
                                // The running total is the previous total plus the ticks since the
                                // previous entry times its ms per tick. For example, a previous
                                // entry at tick 0 with 1.0 ms/tick and total 0 gives a new entry
                                // at tick 960 a total of 960.
                                float lastCalcTempo = Float.parseFloat(tempoObj.getJSONObject(tempoObj.length() - 1).getString(TEMPO_CALC)) + (latestAbsolute - tempoObj.getJSONObject(tempoObj.length() - 1).getLong(ABSOLUTE)) * lastTempo;
                                tempoObj2.put(TEMPO_CALC, String.valueOf(lastCalcTempo));
                            }

                            tempoObj.put(tempoObj2);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (name.equals(TIME_SIGNATURE)) {
                        try {
                            JSONObject uTimeSignature = new JSONObject();
                            // Stamped with the latest tick; every attribute, such as Numerator and
                            // LogDenominator, is copied as a string.
                            uTimeSignature.put(TIME_SIGNATURE_ABSOLUTE, latestAbsolute);
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                uTimeSignature.put(attributeName, attributeValue);
                            }
                            timeSignaturesObj.put(uTimeSignature);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (name.equals(MARKER)) {
                        String markerText = null;
                        try {
                            markerText = parser.nextText();
                            // Text starting with the prefix becomes a chord, and the rest goes
                            // into the chord name, so "ch-Am" gives "Am". A marker that is exactly
                            // the prefix has no index 1, throws, and is dropped by the catch.
                            if (!markerText.startsWith(CHORD_STARTS_WITH)) {
                                JSONObject uMarkerObj = new JSONObject();
                                uMarkerObj.put(MARKER, markerText);
                                uMarkerObj.put(ABSOLUTE, latestAbsolute);
                                // Only the tempo entries parsed so far feed this time, so a marker
                                // placed before a later tempo change still gets its time from the
                                // earlier tempo.
                                uMarkerObj.put(TIME_TO_PLAY_MS, String.valueOf(calcTimeToPlay(tempoObj, latestAbsolute)));
                                markersResult.put(uMarkerObj);
                            } else {
                                JSONObject uChordObj = new JSONObject();
                                uChordObj.put(CHORD, markerText.split(CHORD_STARTS_WITH)[1]);
                                uChordObj.put(ABSOLUTE, latestAbsolute);
                                uChordObj.put(TIME_TO_PLAY_MS, String.valueOf(calcTimeToPlay(tempoObj, latestAbsolute)));
                                chordsResult.put(uChordObj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (name.equals(TRACK) && parser.getAttributeName(0).equals(NUMBER) && parser.getAttributeValue(0).equals("1")) {
                        // open track1Events
                        track1Events = new JSONArray();

                        // Index 0 holds the track number instead of an event, which is why the
                        // end-of-parse code and the merge read events from index 1.
                        track1Events.put(1);
                        currentTrackNumber = 1;
                        // Bar and beat lengths are added only to time signatures seen before track
                        // 1 opens; TicksPerBeat is read back from the summary object as text and
                        // parsed.
                        for (int i = 0; i < timeSignaturesObj.length(); i++) {
                            JSONObject timeSignature = null;
                            try {
                                timeSignature = timeSignaturesObj.getJSONObject(i);
                                calcBitBox(Double.parseDouble(allOtherData.getString(TICKS_PER_BEAT)), timeSignature);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (name.equals(TRACK) && parser.getAttributeName(0).equals(NUMBER) && parser.getAttributeValue(0).equals("2")) {
                        // open track2Events
                        track2Events = new JSONArray();

                        // As with track 1, index 0 holds the track number.
                        track2Events.put(2);
                        currentTrackNumber = 2;
                    } else if (name.equals(TRACK) && parser.getAttributeName(0).equals(NUMBER) && parser.getAttributeValue(0).equals("3")) {

                            // Track 3 gets no array of its own. Its events keep going into
                            // track2Events tagged as track 2, but from here on each Absolute also
                            // updates latestAbsolute, so later tempo, signature and marker entries
                            // take that tick.
                            trackStartIndex = 3;

                    } else if (track2Events != null || track1Events != null) {
                        // Child tags fill the current event until its Event end tag files it into
                        // a track array.
                        if (name.equals(EVENT)) {
                            uEvent = new JSONObject();
                        } else {
                            if (uEvent != null) {

                                // Only these four tag names are handled; any other child tag maps
                                // to -1 and is skipped.
                                int nameIndex = -1;
                                switch (name) {
                                    case CONTROL_CHANGE:
                                        nameIndex = 1;
                                        break;
                                    case NOTE_ON:
                                        nameIndex = 2;
                                        break;
                                    case NOTE_OFF:
                                        nameIndex = 3;
                                        break;
                                    case ABSOLUTE:
                                        nameIndex = 0;
                                        break;
                                }
                                switch (nameIndex) {
                                    case 0:
                                        try {
                                            // The tick is stored as-is and, as a play time,
                                            // through the tempo entries parsed so far.
                                            long timeToCompare = Long.parseLong(parser.nextText());
                                            if (trackStartIndex == 3){
                                                latestAbsolute = timeToCompare;
                                            }
                                            uEvent.put(TIME_TO_PLAY_MS, String.valueOf(calcTimeToPlay(tempoObj, timeToCompare)));
                                            uEvent.put(ABSOLUTE, timeToCompare);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 1:
                                        try {
                                            uEvent.put(CONTROL_CHANGE, true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Only the Channel, Control and Value attributes are
                                        // parsed to int; a value that fails to parse is printed
                                        // and left out.
                                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                                            String attributeName = parser.getAttributeName(i);

                                            if (attributeName.equals(CHANNEL)) {
                                                try {
                                                    uEvent.put(CHANNEL, Integer.parseInt(parser.getAttributeValue(i)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (attributeName.equals(CONTROL)) {
                                                try {
                                                    uEvent.put(CONTROL, Integer.parseInt(parser.getAttributeValue(i)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (attributeName.equals(VALUE)) {
                                                try {
                                                    uEvent.put(VALUE, Integer.parseInt(parser.getAttributeValue(i)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        break;
                                    case 2:
                                    case 3:
                                        // The NoteOn or NoteOff flag is set inside the attribute
                                        // loop, so a note tag with no attributes gets no flag.
                                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                                            try {
                                                if (name.equals(NOTE_ON)) {
                                                    uEvent.put(NOTE_ON, true);
                                                } else {
                                                    uEvent.put(NOTE_OFF, true);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            String attributeName = parser.getAttributeName(i);

                                            if (attributeName.equals(CHANNEL)) {
                                                try {
                                                    uEvent.put(CHANNEL, Integer.parseInt(parser.getAttributeValue(i)));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (attributeName.equals(NOTE)) {
                                                try {
                                                    int currentTone = Integer.parseInt(parser.getAttributeValue(i));

                                                    uEvent.put(NOTE, currentTone);

                                                    // Each note widens the left and right ends of the
                                                    // tone range reported in the summary.
                                                    if (mostLeftTone > currentTone) {
                                                        mostLeftTone = currentTone;
                                                    }
                                                    if (mostRightTone < currentTone) {
                                                        mostRightTone = currentTone;
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (attributeName.equals(VELOCITY)) {
                                                try {
                                                    uEvent.put(VELOCITY, Integer.parseInt(parser.getAttributeValue(i)));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }

                                        break;
                                }


                            }
                        }
                    }
                    break;
            }
            // Go to next tag
            try {
                eventType = parser.next();
            } catch (Exception e) {
                // A malformed or cut-off file is no song: parseTheXml reports it.
                throw e;
            }
        }
        try {
            allOtherData.put(MARKER, markersResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            allOtherData.put(CHORD, chordsResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The last object in each track gives its final tick, and an event without an Absolute
            // counts as 0. A track that holds only its index-0 number, or a track 2 that was never
            // opened, ends in a NullPointerException that no catch here handles.
            maxTrackLength = track1Events.optJSONObject(track1Events.length() - 1).optLong(ABSOLUTE);
            // The larger of the two final ticks becomes the song length.
            if (maxTrackLength > track2Events.optJSONObject(track2Events.length() - 1).optLong(ABSOLUTE)) {
                maxTrackLength = track1Events.optJSONObject(track1Events.length() - 1).optLong(ABSOLUTE);
            }else{
                maxTrackLength = track2Events.optJSONObject(track2Events.length() - 1).optLong(ABSOLUTE);
            }
            JSONArray jsonArray = new JSONArray();
            // The length is stored as a one-element array holding the tick and its play time.
            jsonArray.put(new JSONObject().put(ABSOLUTE, maxTrackLength).put(TIME_TO_PLAY_MS, String.valueOf(calcTimeToPlay(tempoObj, maxTrackLength))));
            allOtherData.put(ABSOLUTE, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // When the rightmost tone is in TeltaLin_App.blackKeys, the range is extended by
            // one tone.
            if (TeltaLin_App.blackKeys.contains(mostRightTone)) {
                mostRightTone++;
            }
            allOtherData.put(MOST_LEFT_TONE, mostLeftTone);
            allOtherData.put(MOST_RIGHT_TONE, mostRightTone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            allOtherData.put(TIME_SIGNATURE_ARR, timeSignaturesObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            allOtherData.put(TEMPO_ARR, tempoObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both indexes start at 1 to skip each track's number at index 0.
        JSONArray resultArr = new JSONArray();
        int i=1, ii=1;
	// merge the events of both tracks ordered by absolute time
        while (i < track2Events.length() || ii < track1Events.length()) {
            try {
                // Track 2 wins ties and is taken once track 1 runs out. For example, track 1
                // events at ticks 0 and 480 and track 2 events at 0 and 240 merge as t2@0, t1@0,
                // t2@240, t1@480.
                if (i < track2Events.length() && (ii == track1Events.length() || track2Events.getJSONObject(i).optLong(ABSOLUTE) <= track1Events.getJSONObject(ii).optLong(ABSOLUTE))) {
                    resultArr.put(track2Events.getJSONObject(i));
                    if (i < track2Events.length()) {
                        i++;
                    }
                } else {
                    resultArr.put(track1Events.getJSONObject(ii));
                    if (ii < track1Events.length()) {
                        ii++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Callers read the four parts by position: track 1, track 2, summary, merged events.
        response.put(track1Events);
        response.put(track2Events);
        response.put(allOtherData);
        response.put(resultArr);
        return response;

    }

    /**
     * calc bit and box length for time signature
     * @param ticksPerBeat
     * @param timeSignature
     * @return
     */
    public static JSONObject calcBitBox(Double ticksPerBeat, JSONObject timeSignature) {
        // On any missing or unparsable attribute the exception is printed and the object comes
        // back with whatever was added before it.
        try {
            Double logDenominator = Double.parseDouble(timeSignature.getString(LOG_DENOMINATOR));
            // LogDenominator is a power of two, so 3 becomes a denominator of 8.
            logDenominator = Math.pow(2, logDenominator);
            // For example, 480 ticks per beat with denominator 8 gives a beat length of 480*4/8 =
            // 240 ticks, and a numerator of 3 makes the bar 720 ticks.
            int bitlength = (int) (ticksPerBeat * (4 / logDenominator));
            int objectLength = Integer.parseInt(timeSignature.getString(NUMERATOR)) * bitlength;
            timeSignature.put(BIT_LENGTH, String.valueOf(bitlength));
            timeSignature.put(BOX_LENGTH, String.valueOf(objectLength));
            timeSignature.put(BOX_LENGTH_ABSOLUTE, String.valueOf(objectLength));
            // The absolute copies match the plain values: the bar length, and the bar length
            // divided back by the numerator, which equals the beat length.
            timeSignature.put(BIT_LENGTH_ABSOLUTE, String.valueOf(objectLength / Integer.parseInt(timeSignature.getString(NUMERATOR))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeSignature;
    }

    /**
     * calculate time to play pit marked for a time 'curTime'
     * @param tempo tempo array
     * @param curTime current absolute time
     * @return time to play in milliseconds, rounded
     */
    public static int calcTimeToPlay(JSONArray tempo, long curTime) {
        // With a single tempo entry, the time is its ms per tick times the tick, and the entry's
        // own tick is not used.
        float time2Play = 0;
        try {
            if (tempo.length() == 1) {
                float tempoDelay = Float.parseFloat(tempo.getJSONObject(0).getString(SET_TEMPO));
                time2Play = (tempoDelay * curTime);
            } else {
                // The search finds the first entry whose successor starts at or after curTime.
                // Past the last entry, the lookup of i+1 throws, and the catch uses the last
                // entry. For example, entries (tick 0, 1.0 ms/tick, total 0) and (tick 960, 0.5,
                // 960) give tick 1200 a time of 0.5*(1200-960)+960 = 1080 ms.
                int i = 0;
                while (true) {
                    try {
                        if (curTime <= tempo.getJSONObject(i + 1).getLong(ABSOLUTE)) {
                            float tempoDelay = Float.parseFloat(tempo.getJSONObject(i).getString(SET_TEMPO));
                            time2Play = (tempoDelay * (curTime - tempo.getJSONObject(i).getLong(ABSOLUTE))) + Float.parseFloat(tempo.getJSONObject(i).getString(TEMPO_CALC));
                            break;
                        } else {
                            i++;
                        }
                    } catch (Exception e) {

                        float tempoDelay = Float.parseFloat(tempo.getJSONObject(i).getString(SET_TEMPO));
                        time2Play = (tempoDelay * (curTime - tempo.getJSONObject(i).getLong(ABSOLUTE))) + Float.parseFloat(tempo.getJSONObject(i).getString(TEMPO_CALC));
                        break;
                    }
                }
            }
            // Adding 0.5 before truncating rounds non-negative times to the nearest millisecond.
            return (int) (time2Play + 0.5f);
        } catch (Exception e) {

            // An empty tempo array makes the lookup inside the inner catch throw as well, so the
            // result ends up here as 0.
            return 0;
        }
    }

    /**
     * Holds one parsed event's fields in typed form.
     */
    private static class EventObject {
        public int track;
        public long absolute;
        public int channel;
        public int note;
        public int velocity;
        public boolean noteOff;
        public boolean controlChange;

        public EventObject() {}

        @Override
        public boolean equals(Object other){
            EventObject otherEvent = (EventObject)other;
            boolean result = true;
            // A control change, or a note-on with velocity at or below 0, never counts as equal,
            // not even to itself; any other event is equal only when all six compared fields
            // match.
            if (this.controlChange || (!this.noteOff &&  this.velocity <= 0)){
                result = false;
            }else{
                result = this.note == otherEvent.note && this.track == otherEvent.track && this.noteOff == otherEvent.noteOff && this.absolute==otherEvent.absolute && this.channel==otherEvent.channel &&this.velocity==otherEvent.velocity;
            }
            return result;
        }

    }

}
