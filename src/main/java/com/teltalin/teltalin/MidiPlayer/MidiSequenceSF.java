/*
 * Builds a time-sorted event list from the app's JSON song data (both-hand note events, chord
 * markers, one sync marker at time 0 and generated metronome ticks) and plays it on an
 * audio-priority HandlerThread. start() creates that thread and posts a MidiRunnable that anchors
 * event times to uptime, scaled by rateFactor. Each run sounds or shows the current event, pulls
 * the next one from the shared eventIterator and reposts itself. pause() stops the thread but
 * keeps eventIterator and currentEvent, so the next start() resumes there, while rewind() clears
 * the iterator so start() begins over. Key drawing runs on the main looper through mainHandler.
 */
package com.teltalin.teltalin.MidiPlayer;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.teltalin.teltalin.AutoResizeTextView;
import com.teltalin.teltalin.TeltaLin_App;
import com.teltalin.teltalin.PianoXMLParser;
import com.teltalin.teltalin.PlayerActivity;
import com.teltalin.teltalin.pianoAnimation.PianoRendererCommon;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MidiSequenceSF {
    /**
     * Taken only from the both-hand events' largest TimeToPlayMS, so chord markers and metronome
     * ticks never extend it; 0 if there are none.
     */
    public final long duration;  // in ms, time of the latest event

    public boolean muteTrackRight = false;
    public boolean muteTrackLeft = false;
    public boolean playMetronome = false;

    /**
     * Every event time is divided by this when scheduling: at 2.0 an event at 1000 ms is due 500
     * ms after the anchor.
     */
    private float rateFactor = 1f;  // for slow/fast motion
    /**
     * Bound to handlerThread's looper and rebuilt on each start(), because pause() quits and drops
     * the thread.
     */
    private Handler handler;
    private Handler mainHandler;

    private final MidiSequenceObserver observer;
    private final TeltaLin_App mainApp;

    private final List<CompoundMidiEvent> events
            = new ArrayList<CompoundMidiEvent>();

    /**
     * Volatile because the sequencer thread reads it while callers on other threads set it.
     */
    private volatile boolean isPlaying = false;

    private Iterator<CompoundMidiEvent> eventIterator = null;
    /** Pulled from eventIterator and due next, so a restart plays it; null pulls a new one. */
    private CompoundMidiEvent currentEvent = null;
    /**
     * AFTER_SET_RATE means the next run only re-posts the current event and moves to PLAY_ANIM;
     * PLAY_ANIM means the next run drops to IDLE and then plays as usual.
     */
    private int isPlayAnim = Common.PLAY_ANIM;

    public boolean isShouldHearTones = true;

    private final Activity mainActivity;
    /**
     * Uptime of the last SetSyncTimeOfSong call; 0 forces a sync on the first played event.
     */
    private long lastTimeSync = 0;
    private JSONArray jsArrBothHands;
    private HandlerThread handlerThread = null;


    public MidiSequenceSF(Activity activity,
                          InputStream stream,
                          MidiSequenceObserver observer
    ) {

        mainActivity = activity;

        mainApp = (TeltaLin_App) mainActivity.getApplication();
        try {
            // Element 3 of the app's event array holds the note events of both hands.
            jsArrBothHands = mainApp.getJsArrAllEvents().getJSONArray(3);
        }catch( JSONException e){
            e.printStackTrace();
        }

        this.observer = observer;

        // Only the keys are used and every value is null, so an event whose Hash equals an earlier
        // one is kept once.
        Map<Hash,Object> map = new HashMap<Hash, Object>();

        long maxTimeToPlay = 0; // in ms

        // Both start at the same value: nMetronome is the tick step and nMetronomePhraseBefore the
        // next tick position, so the first tick is one step in, not at 0.
        int nMetronomePhraseBefore = mainApp.getMetronomeByAbsolute();
        int nMetronome = mainApp.getMetronomeByAbsolute();

        JSONArray jsArrChords = new JSONArray();
        try {
            // Rebuilt from its string form, so later edits to this array leave the app's copy
            // alone.
            jsArrChords = new JSONArray(mainApp
                    .getJsArrAllEvents()
                    .getJSONObject(2)
                    .getJSONArray("Chord")
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < jsArrBothHands.length(); i++) {
            try {
                long timeToPlay = jsArrBothHands.getJSONObject(i).getLong("TimeToPlayMS");
                if (timeToPlay > maxTimeToPlay) maxTimeToPlay = timeToPlay;

                JSONObject curEvent = jsArrBothHands.getJSONObject(i);
                map.put(new Hash(timeToPlay, jsArrBothHands.getJSONObject(i).getInt("Track"), curEvent), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        duration = maxTimeToPlay;

        // Синхронизация
        try {
            JSONObject curEvent = new JSONObject();
            curEvent.put("Sync", true);
            curEvent.put("TimeToPlayMS", "0");
            // Track 0 and time 0 put the sync marker among the earliest events once sorted.
            events.add(0, new CompoundMidiEvent(0, 0, curEvent));
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < jsArrChords.length(); i++) {
            try {
                JSONObject curEvent = new JSONObject();
                curEvent.put("Chord", jsArrChords.getJSONObject(i).getString("Chord"));
                curEvent.put("TimeToPlayMS", jsArrChords.getJSONObject(i).getString("TimeToPlayMS"));
                // A chord whose TimeToPlayMS is not an integer string throws here and is skipped
                // through the catch.
                events.add(new CompoundMidiEvent(Integer.parseInt(jsArrChords.getJSONObject(i).getString("TimeToPlayMS")), 0, curEvent));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // HashMap order is unspecified, but nMetronomePhraseBefore only grows, so across the whole
        // loop ticks reach up to the largest Absolute seen in any order.
        for (Map.Entry<Hash, Object> entry : map.entrySet()) {
            Hash key = entry.getKey();

            try {
                // metronome ticks up to this event
                while (nMetronomePhraseBefore <= Integer.parseInt(key.jsObjCurrentEvent.getString("Absolute"))) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("Metronome", true);
                    jObj.put("Absolute", nMetronomePhraseBefore);
                    // The tick's time in ms comes from the tempo map, so ticks follow tempo
                    // changes.
                    jObj.put("TimeToPlayMS", "" + PianoXMLParser.calcTimeToPlay(mainApp.getJsArrTempo(), nMetronomePhraseBefore));
                    events.add(new CompoundMidiEvent(Long.parseLong(jObj.getString("TimeToPlayMS")), 0, jObj));
                    nMetronomePhraseBefore += nMetronome;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            events.add(new CompoundMidiEvent(key.time,
                    key.trackNumber,
                    key.jsObjCurrentEvent));
        }
        // Collections.sort is stable, so events that compare equal keep their insertion order.
        Collections.sort(events);

    }

    public float getRateFactor() { return rateFactor; }

    public void setRateFactor(float rateFactor) {
        // The next run of the runnable built by start() only reposts the current event, which is
        // already due now under the new rate.
        isPlayAnim = Common.AFTER_SET_RATE;
        this.rateFactor = rateFactor;
        if (isPlaying) start();
    }

    public void requestPlayAnimation() {
        isPlayAnim = Common.PLAY_ANIM;
    }

    /**
     * Notes are shifted by the app transpose (Note 60 with transpose 2 sounds 62); NoteOff or a
     * velocity of 0 or less stops the note, and events that are neither notes nor control changes
     * do nothing.
     */
    public void playCurrentNote(final CompoundMidiEvent event){
        boolean bNoteOn = event.jsObjCurrentEvent.optBoolean("NoteOn", false);
        boolean bNoteOff = event.jsObjCurrentEvent.optBoolean("NoteOff", false);
        int channel = event.jsObjCurrentEvent.optInt("Channel");

        if(bNoteOff || bNoteOn) {
            int note = event.jsObjCurrentEvent.optInt("Note") + TeltaLin_App.getCurrentTranspose();
            int velocity = event.jsObjCurrentEvent.optInt("Velocity");
            if ((bNoteOff) || (velocity <= 0)) {
                NotePlayer.Instance().StopNote(channel, note);
            } else {
                NotePlayer.Instance().PlayNote(channel, note, velocity);
            }
        } else if (event.jsObjCurrentEvent.optBoolean("ControlChange", false)){
            int control = event.jsObjCurrentEvent.optInt("Control");
            int value = event.jsObjCurrentEvent.optInt("Value");
            NotePlayer.Instance().ControlChange(channel, control, value);
        }
    }

    /**
     * Plays the tick at a fixed channel, note and velocity, independent of transpose.
     */
    public void playMetronomeNote() { NotePlayer.Instance().PlayNote(15, 37, 127); }

    /**
     * time is in seconds: the integer division means time 5 stops at the first event with
     * TimeToPlayMS of at least 5000, since 4999 gives 4. The iterator is left just past that
     * event; with no match it is exhausted, so start() restarts from the beginning. Any exception
     * is swallowed.
     */
    public void findEventByTimeInSong(long time, final boolean isPlayingX) {
        CompoundMidiEvent eventX = null;
        try {
            // Cleared first so the runnable started on resume does not sound notes or continue
            // past its first event.
            isShouldHearTones = false;
            pause();
            currentEvent = null;
            for (eventIterator = events.iterator(); eventIterator.hasNext(); ) {
                eventX = eventIterator.next();

                if ((int) Long.parseLong(eventX.jsObjCurrentEvent.getString("TimeToPlayMS")) / 1000 >= time) break;
            }

            if (eventX != null) {
                ((PlayerActivity) mainActivity).SetSyncTimeOfSong( eventX.timeInMillis );
            }
            PlayerActivity.midiService.resumeAfterChange(isPlayingX);

        } catch (Exception e) {
        }
    }

    /**
     * Note 60 with transpose 0 maps to key index 39, since the key array starts at note 21; an
     * index outside the array throws and is only logged.
     */
    private void showCurrentEvent(final JSONObject jsObjCurrentEvent){

      mainHandler.post(new Runnable(){
        public void run() {
          try{
            int iNote = jsObjCurrentEvent.getInt("Note") + TeltaLin_App.getCurrentTranspose();

            int noteNumber = iNote - 21;

            int noteIndex = noteNumber % 12;

            AutoResizeTextView mButton = PlayerActivity.mKeyboards[noteNumber];

            int isNoteOn = 0;

            // A key is drawn pressed only for NoteOn with positive velocity; NoteOff or velocity 0
            // releases it.
            if ((jsObjCurrentEvent.optBoolean("NoteOn")) && (jsObjCurrentEvent.optInt("Velocity", 0) > 0)) {
              isNoteOn = 1;
            }
            int trackNumberSF = jsObjCurrentEvent.getInt("Track");
            String fingerN = jsObjCurrentEvent.optString("Finger", "");
            // An empty finger string becomes null for SetNotePressed.
            if("".equals(fingerN)) fingerN = null;

            int pressedState = PianoRendererCommon.Button_Unpressed;
            if(isNoteOn == 1){
              // Track 1 draws as right hand, any other track as left hand.
              if( trackNumberSF == 1 ){
                pressedState = PianoRendererCommon.Button_Right_Hand;
              } else {
                pressedState = PianoRendererCommon.Button_Left_Hand;
              }
            }

            ((PlayerActivity) mainActivity).mPianoView.SetNotePressed(iNote, pressedState, fingerN);

          } catch (Exception e){
            e.printStackTrace();
            Log.e("exception thrown", "exception thrown");
          }
        }
      });
    }

    private class MidiRunnable implements Runnable {

        private int trackNum;

        private final long t0;
        private Handler handlerRunAnimation;

        public MidiRunnable() {
            // Get the first event to play.
            if (currentEvent == null) currentEvent = eventIterator.next();

            // Anchor times to uptime. uptimeMillis is monotonic.
            t0 = SystemClock.uptimeMillis()
                    - (long)(currentEvent.timeInMillis / rateFactor + 0.5f);
        }

        private void scheduleNext() {
            // Snapshots the track so run() tests mute against the event it was posted for.
            trackNum = currentEvent.trackNumber;
            handler.postAtTime(this, t0
                    + (long)(currentEvent.timeInMillis / rateFactor + 0.5f));
        }

        @Override
        public void run() {
            // PLAY_ANIM drops to IDLE and falls through to play normally; AFTER_SET_RATE spends
            // this run only rescheduling.
            if (isPlayAnim == Common.PLAY_ANIM) {
                isPlayAnim = Common.IDLE;
            } else if (isPlayAnim == Common.AFTER_SET_RATE) {
                isPlayAnim = Common.PLAY_ANIM;

                if (eventIterator.hasNext()) {
                    scheduleNext();
                } else {
                    isPlaying = false;
                    TeltaLin_App.setPaused( true );
                    observer.onPlaybackFinished();
                }
                return;
            }

            if (isPlaying) {
                ((PlayerActivity) mainActivity).updateCurrentTimeInSong( currentEvent.timeInMillis );

                // Throttles song-time sync to at most once per 30 ms of uptime.
                if(lastTimeSync == 0 || (SystemClock.uptimeMillis() - lastTimeSync > 30) ){
                  lastTimeSync = SystemClock.uptimeMillis();
                    ((PlayerActivity) mainActivity).SetSyncTimeOfSong( currentEvent.timeInMillis );
                }

                if (currentEvent.jsObjCurrentEvent.optBoolean("NoteOn", false) ||
                        currentEvent.jsObjCurrentEvent.optBoolean("NoteOff", false)) {

                    showCurrentEvent(currentEvent.jsObjCurrentEvent);

                } else if (currentEvent.jsObjCurrentEvent.optBoolean("ControlChange", false)) {
                    controlChange(currentEvent);
                } else if (   playMetronome
                        && currentEvent.jsObjCurrentEvent.optBoolean("Metronome", false) && isShouldHearTones )  {
                    //metronome
                    playMetronomeNote();
                }

                // Only notes sound here, and only for the two tracks matching
                // Common.MUTE_TRACK_LEFT or MUTE_TRACK_RIGHT while that track's mute flag is
                // false.
                if( !currentEvent.jsObjCurrentEvent.optBoolean("ControlChange", false)
                        && !currentEvent.jsObjCurrentEvent.optBoolean("Metronome", false) ){
                    if( (trackNum == Common.MUTE_TRACK_LEFT && muteTrackLeft == false) || (trackNum == Common.MUTE_TRACK_RIGHT && muteTrackRight == false) ){
                        if (isShouldHearTones)  {
                            playCurrentNote(currentEvent);
                        }
                    }
                }
            }

            // A muted restart (a seek while paused) only shows its event, so Play still plays it.
            if (!isShouldHearTones) return;

            // Schedule the next event.
            // Also check for completion.
            if (eventIterator.hasNext()) {
                // When not playing, the same event is reposted rather than advanced, so it stays
                // pending.
                if (isPlaying) {
                    currentEvent = eventIterator.next();
                }
                scheduleNext();
            } else {
                // Reaching the end marks the app paused and notifies the observer exactly where
                // the last event ran.
                isPlaying = false;
                TeltaLin_App.setPaused(true);
                observer.onPlaybackFinished();
            }
        }
    }

    public void start() {
        // With nothing to play, the observer gets the finish callback without a thread being
        // started.
        if (events.isEmpty()) {
            // Immediately indicate a "completed" event.
            observer.onPlaybackFinished();
            return;
        }
        // Stops any running sequencer thread so only one runnable posts events at a time.
        pause();

        // A fresh pass also silences every channel and resets controllers so nothing held carries
        // over.
        if (eventIterator == null || !eventIterator.hasNext()) {
            NotePlayer.Instance().allNotesOff();
            NotePlayer.Instance().resetAllControllers();
            eventIterator = events.iterator();
            currentEvent = null;
        }
        observer.onPlaybackStarted();
        if(handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("MidiSequencer", android.os.Process.THREAD_PRIORITY_AUDIO);
            handlerThread.start();
        }
        mainHandler = new Handler(Looper.getMainLooper());
        handler = new Handler(handlerThread.getLooper());
        // Set before the runnable is built so its first run plays instead of only rescheduling.
        isPlaying = true;
        ((PlayerActivity)mainActivity).mPianoView.Resume();
        ((PlayerActivity)mainActivity).MeasurePlayTimeStart();
        TeltaLin_App.setPaused( false );

        new MidiRunnable().scheduleNext();
    }

    public void pause() {
        if(handlerThread == null ) return;
        // Quitting the looper drops pending posts, and join waits for a run in progress to end.
        handlerThread.quit();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        isPlaying = false;
        TeltaLin_App.setPaused( true );
        handlerThread = null;
    }

    //старт с начала
    public void rewind() {
        pause();
        // A null iterator makes the next start() build a new one from the first event.
        eventIterator = null;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Fields are cleared before the thread is joined, and the synth is disposed, so further notes
     * through NotePlayer do nothing until it is initialized again.
     */
    public void destroy() {
        isPlaying = false;
        HandlerThread thread = handlerThread;
        handlerThread = null;
        eventIterator = null;
        NotePlayer.Instance().allNotesOff();
        NotePlayer.Instance().Dispose();


        if(thread == null ) return;
        thread.quit();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void controlChange(final CompoundMidiEvent currentEventA){

        // Value above 64 shows the sustain marker; 64 or below hides it.
        if(currentEventA.jsObjCurrentEvent.optInt("Value", 0) > 64){
            ((PlayerActivity) mainActivity).showOrHideSustain(true);
        } else {
            ((PlayerActivity) mainActivity).showOrHideSustain(false);
        }

        playCurrentNote(currentEventA);
    }

}
