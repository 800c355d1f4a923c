/*
 * Plays one song at a time: the intent or a clicked song-ended suggestion gives the song id and
 * level, startSongLoad finds the XML in files/Songs or downloads it, fingers are fetched once, and
 * parseSong turns the parsed JSON into animation events and a keyboard for the PianoView. The
 * parsed song and the bound FallBackMidiService can arrive in either order; loadSequenceIfReady
 * runs after each and loads the sequence only when both are there. The sequencer thread reports
 * song time through updateCurrentTimeInSong and SetSyncTimeOfSong, and view work is posted to
 * mHandler on the main thread. The hand, loop and notes-mode statics are reset in onCreate, and
 * free-play time is measured from start to pause or song end and checked every second.
 */
package com.teltalin.teltalin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.teltalin.teltalin.MidiPlayer.IMidiService;
import com.teltalin.teltalin.MidiPlayer.MidiSequenceObserver;
import com.teltalin.teltalin.MidiPlayer.NotePlayer;
import com.teltalin.teltalin.pianoAnimation.PianoKeyboard;
import com.teltalin.teltalin.pianoAnimation.PianoRendererCommon;
import com.teltalin.teltalin.pianoAnimation.PianoView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player: loads a song (files/Songs or download, then fingers), parses it, feeds the PianoView
 * and plays it through the bound FallBackMidiService. Controls: pause/resume, seek and loop A-B on
 * the time bar, tempo, hands, fingers, letters, transpose, metronome and falling/rounded notes.
 */
public class PlayerActivity extends FragmentActivity implements PlayerActivityDialog.OnHeadlineSelectedListener {

    private static final String TAG = "PlayerActivity";
    /**
     * Transpose stays within -12..12 semitones; transpose refuses a step that would leave this
     * range.
     */
    private static final int MAX_TRANSPOSE = 12;

    // Read by SwipeDetector, MidiSequenceSF and CanvasAnimation
    public static IMidiService midiService;
    /**
     * Replaced by parseSong for each song and kept sorted by start time, so findEventByCurrentTime
     * can scan it from the front; eventsIndex points into it.
     */
    public static List<EventsAnimEvent> lEventsAnim = new ArrayList<>();
    /** Index = MIDI note - 21. The GL keyboard draws the keys, so the elements stay null. */
    public static AutoResizeTextView[] mKeyboards = new AutoResizeTextView[88];
    /** 1 = show, 2 = faded (muted), 3 = hidden (muted) */
    public static int showRightHand = 1;
    /**
     * Same codes as showRightHand; each button press cycles 1 to 2 to 3 and back to 1 through show
     * % 3 + 1.
     */
    public static int showLeftHand = 1;
    /**
     * Switched by the notes-mode button between SetToFallingNotes and SetToRoundedNotes.
     */
    public static boolean isFallingNotes = true;
    /** Loop marker times in seconds; B's -1 = not set, A starts at 0 where its marker sits */
    public static int loopATime = 0;
    /**
     * The loop jumps only while loopBTime is greater than loopATime, so the -1 here switches
     * looping off.
     */
    public static int loopBTime = -1;
    /**
     * Read once per onCreate; buildKeyboard divides it among the white keys in the shown range.
     */
    public static int screenWidth;
    public static int whiteViewWidth;
    public static int blackViewWidth;
    /**
     * Edges of the shown key range, set by buildKeyboard and moved off black keys so both ends are
     * white.
     */
    public static int firstWhiteKeyboradNote = 21;
    public static int lastKeyboardNote = 108;
    /**
     * The song's highest note as the parser reports it, before the shown range is widened.
     */
    public static int mostRightTone = 108;

    public PianoView mPianoView;
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because SetSyncTimeOfSong reads it on the sequencer thread; after loading it only
     * takes values returned by the service's rate methods, so it holds the rate the service
     * actually uses.
     */
    public volatile float rateFactor = 1f;
    /**
     * Reset to 0 when a song is parsed or restarted from the top; findEventByCurrentTime moves it
     * after a seek.
     */
    public int eventsIndex = 0;
    /** Pixels of the time bar per second of song */
    public float timeBarPixelProgress = 1f;
    public View imgMainBottomBarProgressBar;
    public View imgMainBottomBarBGScrollable;
    /** Last clicked song-ended suggestion; its parent row holds the song tags */
    public View last;

    private TeltaLin_App mainApp;

    // intent extras
    String songId;
    String complexityJsArr;
    String complexity;
    String songName;
    String songURL;
    String songSongName;
    String songArtistName;
    String songImage;
    String songNotif;
    String songPrice;
    String songPurchaseStatus;
    boolean isSongMastered;
    String songKey;
    String songInterstitial;
    String songLength;

    /**
     * Each request field is kept until its result method runs, which takes it and clears it before
     * the isDestroyed check, so a late reply is dropped.
     */
    private DBHandler reqGetSong;
    private DBHandler reqGetFingers;
    private DBHandler reqSearchSongsSongEnded;

    private String songFilePath;
    /**
     * songParsed and the bound service are the two conditions loadSequenceIfReady waits for;
     * sequenceLoaded guards every control that calls midiService, which is null or has no sequence
     * before then.
     */
    private boolean songParsed = false;
    private boolean sequenceLoaded = false;
    private boolean serviceBound = false;
    private boolean songEnded = false;
    /**
     * The first ABSOLUTE entry's TIME_TO_PLAY_MS; stays 0 when that is missing, which setupTimeBar
     * treats as a one-second song.
     */
    private long songDurationMs = 0;
    /**
     * Written on the sequencer thread and read on the UI thread, hence volatile.
     */
    private volatile long currentTimeInSong = 0;
    /**
     * The whole second last posted to the time label, so the label gets at most one post per
     * second although the sequencer reports every event.
     */
    private volatile long shownSecond = -1;
    /**
     * Set on the sequencer thread and cleared by loopRunnable, so only one jump back to loop A is
     * queued at a time.
     */
    private volatile boolean loopSeekPending = false;
    /**
     * elapsedRealtime when the current stretch of playing began; -1 while no time is being
     * measured.
     */
    private volatile long playTimeStart = -1;
    private boolean isMetronomeOn = false;

    private PreSongFragment preSongFragment;

    private TextView tvMainTime;
    private TextView tvMainSustain;
    private TextView tvMainTempo;
    private TextView tvMainTranspose;
    private Button btnMainPlayPause;
    private Button btnMainRightHand;
    private Button btnMainLeftHand;
    private Button btnMainFingers;
    private Button btnMainLetters;
    private Button btnMainMetronome;
    private Button btnMainNotesMode;
    private View rlMainLoopA;
    private View rlMainLoopB;
    private View llMainSongEnded;
    private ListView lvMainSongEndedSuggestions;

    /**
     * Filled by resultFromSearchSongsSongEnded and read by the adapter, both on the main thread.
     */
    private final List<JSONObject> suggestions = new ArrayList<>();
    private SuggestionsAdapter suggestionsAdapter;

    private final ServiceConnection midiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other class is logged and ignored, leaving midiService null and the
            // song unloaded.
            if (!(service instanceof FallBackMidiService.FallBackMidiServiceBinder)) {
                Log.e(TAG, "not the midi service binder: " + service);
                return;
            }
            midiService = ((FallBackMidiService.FallBackMidiServiceBinder) service).getService();
            // The song may already be parsed, so loading is tried as soon as the service is there.
            loadSequenceIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            midiService = null;
            // Controls stop calling into the service until a new connection loads the sequence
            // again.
            sequenceLoaded = false;
        }
    };

    /** Called on the sequencer thread when the song finishes. */
    private final MidiSequenceObserver sequenceObserver = new MidiSequenceObserver() {
        @Override
        public void onPlaybackStarted() {
            // Both callbacks run on the sequencer thread and only post to the main thread, where
            // the views may be touched.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePlayButton();
                }
            });
        }

        @Override
        public void onPlaybackFinished() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSongEnded();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mainApp = (TeltaLin_App) getApplication();
        mainApp.setPlayerActivity(this);
        // The extras are read before anything below uses songId, complexity or the song's names.
        readExtras(getIntent());

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // These statics outlive the activity, so values left by a previous player are reset here;
        // transpose also starts at 0 for each player.
        loopATime = 0;
        loopBTime = -1;
        showRightHand = 1;
        showLeftHand = 1;
        isFallingNotes = true;
        rateFactor = 1f;
        TeltaLin_App.setCurrentTranspose(0);

        findViews();

        mPianoView.BindRenderer();
        mPianoView.FullScreen(true);
        mPianoView.SetNotesHeight(dp(90), dp(56));
        mPianoView.SetDarkBorderHeight(dp(6));
        mPianoView.SetFallingNotesTimeSpan(4000);
        mPianoView.SetRoundedNotesTimeSpan(8000);
        mPianoView.SetRoundedNotesOffset(1500);
        mPianoView.SetRoundedNotesSwitchTimeSpan(8000);
        mPianoView.SetToFallingNotes();
        mPianoView.SetShowFingers(TeltaLin_App.isShowingFingerNumbers());
        mPianoView.SetShowNoteNames(lettersMode());
        applyHands();
        updateControls();

        // The bind result is kept so unbindMidiService only unbinds after a successful bind;
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection arrives
        // later on the main thread.
        serviceBound = bindService(new Intent(this, FallBackMidiService.class), midiConnection, Context.BIND_AUTO_CREATE);
        // WatchAdFragment(true) shows the landscape rewarded ad; MainActivity loads only the portrait one
        ApplicationAdManager.getInstance().mLandscape.LoadRewardedAd(getApplicationContext());

        // Runs alongside the bind; whichever of the two finishes last triggers
        // loadSequenceIfReady.
        startSongLoad();
    }

    private void readExtras(Intent i) {
        songId = extra(i, "songId");
        complexityJsArr = extra(i, "complexityJsArr");
        complexity = extra(i, "complexity");
        songName = extra(i, "songName");
        songURL = extra(i, "songURL");
        songSongName = extra(i, "songSongName");
        songArtistName = extra(i, "songArtistName");
        songImage = extra(i, "songImage");
        songNotif = extra(i, "songNotif");
        songPrice = extra(i, "songPrice");
        songPurchaseStatus = extra(i, "songPurchaseStatus");
        isSongMastered = i.getBooleanExtra("isSongMastered", false);
        songKey = extra(i, "songKey");
        songInterstitial = extra(i, "songInterstitial");
        songLength = extra(i, "songLength");
        // An empty level falls back to the last one in complexityJsArr: "[1,2,3]" gives "3".
        if (complexity.equals(""))
            complexity = lastComplexity(complexityJsArr);
    }

    private static String extra(Intent i, String name) {
        // A missing extra becomes "", so later equals calls and concatenations never see null.
        String value = i.getStringExtra(name);
        return value == null ? "" : value;
    }

    /** Same fallback as the songbook: the last available level, else "3". */
    private static String lastComplexity(String jsArr) {
        try {
            JSONArray arr = new JSONArray(jsArr);
            // An empty array makes getInt(-1) throw, and like any unreadable text it gives "3".
            return String.valueOf(arr.getInt(arr.length() - 1));
        } catch (Exception e) {
            return "3";
        }
    }

    private void findViews() {
        mPianoView = findViewById(R.id.pianoView);
        imgMainBottomBarProgressBar = findViewById(R.id.imgMainBottomBarProgressBar);
        imgMainBottomBarBGScrollable = findViewById(R.id.imgMainBottomBarBGScrollable);
        rlMainLoopA = findViewById(R.id.rlMainLoopA);
        rlMainLoopB = findViewById(R.id.rlMainLoopB);
        tvMainTime = findViewById(R.id.tvMainTime);
        tvMainSustain = findViewById(R.id.tvMainSustain);
        tvMainTempo = findViewById(R.id.tvMainTempo);
        tvMainTranspose = findViewById(R.id.tvMainTranspose);
        btnMainPlayPause = findViewById(R.id.btnMainPlayPause);
        btnMainRightHand = findViewById(R.id.btnMainRightHand);
        btnMainLeftHand = findViewById(R.id.btnMainLeftHand);
        btnMainFingers = findViewById(R.id.btnMainFingers);
        btnMainLetters = findViewById(R.id.btnMainLetters);
        btnMainMetronome = findViewById(R.id.btnMainMetronome);
        btnMainNotesMode = findViewById(R.id.btnMainNotesMode);
        llMainSongEnded = findViewById(R.id.llMainSongEnded);
        lvMainSongEndedSuggestions = findViewById(R.id.lvMainSongEndedSuggestions);

        mPianoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes ACTION_DOWN, which the view needs to keep receiving the
                // moves and the lift of the same gesture.
                mPianoView.sendTouchEvent(event);
                return true;
            }
        });

        imgMainBottomBarProgressBar.setOnTouchListener(new SwipeDetector(this));
        rlMainLoopA.setOnTouchListener(new SwipeDetector(this));
        rlMainLoopB.setOnTouchListener(new SwipeDetector(this));

        btnMainPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPause();
            }
        });
        findViewById(R.id.btnMainTempoDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until loaded; the service decides the step and its limits, and
                // rateFactor keeps whatever rate it returns.
                if (!sequenceLoaded)
                    return;
                rateFactor = midiService.reduceRate();
                updateControls();
            }
        });
        findViewById(R.id.btnMainTempoUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sequenceLoaded)
                    return;
                rateFactor = midiService.raiseRate();
                updateControls();
            }
        });
        btnMainRightHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 becomes 2, 2 becomes 3, 3 becomes 1.
                showRightHand = showRightHand % 3 + 1;
                applyHands();
                updateControls();
            }
        });
        btnMainLeftHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeftHand = showLeftHand % 3 + 1;
                applyHands();
                updateControls();
            }
        });
        btnMainFingers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeltaLin_App.setShowingFingerNumbers(!TeltaLin_App.isShowingFingerNumbers());
                mPianoView.SetShowFingers(TeltaLin_App.isShowingFingerNumbers());
                updateControls();
            }
        });
        btnMainLetters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2, 0; lettersMode maps any stored type other than 0 and 1 to 2, so
                // an out-of-range stored value also moves on to 0.
                TeltaLin_App.setKeyboardLettersType((lettersMode() + 1) % 3);
                mPianoView.SetShowNoteNames(lettersMode());
                updateControls();
            }
        });
        findViewById(R.id.btnMainTransposeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transpose(-1);
            }
        });
        findViewById(R.id.btnMainTransposeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transpose(1);
            }
        });
        btnMainMetronome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes even before loading; loadSequenceIfReady hands it to the
                // service once the sequence is there.
                isMetronomeOn = !isMetronomeOn;
                if (sequenceLoaded)
                    midiService.playMetronome(isMetronomeOn);
                updateControls();
            }
        });
        btnMainNotesMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFallingNotes = !isFallingNotes;
                if (isFallingNotes)
                    mPianoView.SetToFallingNotes();
                else
                    mPianoView.SetToRoundedNotes();
                updateControls();
            }
        });
        findViewById(R.id.btnMainLoopClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLoop();
            }
        });
        findViewById(R.id.btnMainSongEndedReplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With songEnded set, playOrPause restarts the song from the top instead of
                // resuming.
                playOrPause();
            }
        });
        findViewById(R.id.btnMainSongEndedClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the panel; the song stays ended, and the play button still restarts
                // it from the top.
                llMainSongEnded.setVisibility(View.GONE);
            }
        });

        suggestionsAdapter = new SuggestionsAdapter();
        lvMainSongEndedSuggestions.setAdapter(suggestionsAdapter);
        lvMainSongEndedSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's first child is the TextView; onSuggestionClicked takes the text view
                // and reads the song tags from its parent.
                onSuggestionClicked(((ViewGroup) view).getChildAt(0));
            }
        });
    }

    private int dp(int value) {
        // The result is truncated: at a density of 2.75, dp(5) is 13.75 and becomes 13.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ================= loading =================

    /** Shows the pre-song popup and gets the song: from files/Songs, else downloaded. */
    private void startSongLoad() {
        songParsed = false;
        // sequenceLoaded false makes loadSequenceIfReady load the new song and keeps the controls
        // from acting on the old one meanwhile.
        sequenceLoaded = false;
        songEnded = false;

        // The popup's guard is static and is never cleared by the popup itself.
        PreSongFragment.shown = false;
        // A new popup for each load, filled with the song being loaded.
        preSongFragment = new PreSongFragment();
        preSongFragment.Reload(songSongName, songArtistName, songImage, complexity);
        preSongFragment.show(getSupportFragmentManager(), "PreSongFragment");

        // Songs are stored per id and level: id "57" at level "2" is "57_2.xml".
        String fileName = songId + "_" + complexity + ".xml";
        if (mainApp.searchAppFolderForSong(fileName)) {
            songFilePath = new File(new File(getFilesDir(), "Songs"), fileName).getAbsolutePath();
            getFingersOrParse();
        } else {
            reqGetSong = new DBHandler(this);
            reqGetSong.reqType = DBHandler.GET_SONG_STORE;
            // Asynchronous; the reply arrives in resultFromGetSong.
            reqGetSong.execute(songId, complexity);
        }
    }

    public void resultFromGetSong() {
        DBHandler h = reqGetSong;
        reqGetSong = null;
        if (isDestroyed())
            return;
        if (h != null && h.requestResult != null && h.requestResult.result == DBHandler.DONE) {
            // On success resultStr is used as the path of the song file.
            songFilePath = h.requestResult.resultStr;
            getFingersOrParse();
        } else {
            songLoadFailed();
        }
    }

    /** Fingers are fetched once per song and level, like the songbook does. */
    private void getFingersOrParse() {
        // The cache key is id_level; "" means no entry yet, while a stored empty array reads back
        // as "[]" and still counts as fetched.
        if (mainApp.getJsObjSPFingers().optString(songId + "_" + complexity, "").equals("")) {
            reqGetFingers = new DBHandler(this);
            reqGetFingers.reqType = DBHandler.GET_FINGERS_DATA;
            reqGetFingers.execute(songId, complexity);
        } else {
            parseSong();
        }
    }

    public void resultFromGetFingers() {
        DBHandler h = reqGetFingers;
        reqGetFingers = null;
        if (isDestroyed())
            return;
        if (h != null && h.requestResult != null && h.requestResult.result == DBHandler.DONE) {
            try {
                JSONArray jsArrFingers = h.requestResult.resultJsonObject.getJSONArray("FingersData");
                // The fingers are added to the in-memory object first, then the whole object is
                // written to preferences as one string.
                mainApp.getJsObjSPFingers().put(songId + "_" + complexity, jsArrFingers);

                SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
                editor.putString("SP_JS_ARR_FINGERS_OBJ", mainApp.getJsObjSPFingers().toString());
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without fingers the song still plays.
        parseSong();
    }

    private void songLoadFailed() {
        // Works before the show transaction has run too
        if (preSongFragment != null)
            preSongFragment.dismissAllowingStateLoss();
        // Both a failed download and a failed parse end here.
        TeltaLin_App.InternetError(this);
    }

    private void parseSong() {
        JSONArray all;
        try {
            all = PianoXMLParser.parseTheXml(songFilePath);
        } catch (RuntimeException e) {
            // A file without both hand tracks throws out of the parser
            e.printStackTrace();
            all = new JSONArray();
        }
        // Index 2 holds the song data and index 3 the event list; the empty array left after a
        // parser exception has neither, so it takes the failure path.
        JSONObject meta = all.optJSONObject(2);
        JSONArray events = all.optJSONArray(3);
        if (meta == null || events == null) {
            songLoadFailed();
            return;
        }

        // The events are changed in place, so the array stored in the app below carries the Finger
        // fields too.
        applyFingers(events);
        mainApp.setJsArrAllEvents(all);
        JSONArray tempo = meta.optJSONArray(PianoXMLParser.TEMPO_ARR);
        // Set before buildEventsAnim, which reads the tempo back from the app to place the bar
        // lines; an empty array stands in when the song has none.
        mainApp.setJsArrTempo(tempo != null ? tempo : new JSONArray());
        mainApp.setMetronomeByAbsolute(metronomeTicks(meta));

        songDurationMs = 0;
        JSONArray absolute = meta.optJSONArray(PianoXMLParser.ABSOLUTE);
        if (absolute != null && absolute.optJSONObject(0) != null)
            songDurationMs = parseLong(absolute.optJSONObject(0).optString(PianoXMLParser.TIME_TO_PLAY_MS), 0);

        lEventsAnim = buildEventsAnim(events, meta);
        buildKeyboard(meta);
        mPianoView.SetSongKey(songKey);
        // The key and the events go to the view after buildKeyboard has given it the new keyboard.
        mPianoView.SetSong(lEventsAnim);
        mPianoView.ClearAllKeys();

        eventsIndex = 0;
        currentTimeInSong = 0;
        shownSecond = -1;
        // songParsed becomes true only after everything above is set, and loadSequenceIfReady is
        // called last because the service may already be bound.
        songParsed = true;
        setupTimeBar();
        showTime(0, true);
        loadSequenceIfReady();
    }

    /** FingersData items {"Absolute","Note","Finger"} go into the matching NoteOn events. */
    private void applyFingers(JSONArray events) {
        String key = songId + "_" + complexity;
        JSONArray fingers = mainApp.getJsObjSPFingers().optJSONArray(key);
        if (fingers == null) {
            try {
                // The entry is accepted either as a JSON array or as a string holding one;
                // anything unreadable gives an empty list and no fingers.
                fingers = new JSONArray(mainApp.getJsObjSPFingers().optString(key, "[]"));
            } catch (JSONException e) {
                fingers = new JSONArray();
            }
        }
        Map<String, String> byTickAndNote = new HashMap<>();
        for (int i = 0; i < fingers.length(); i++) {
            JSONObject f = fingers.optJSONObject(i);
            if (f != null && !f.optString("Finger", "").equals(""))
                byTickAndNote.put(f.optLong("Absolute") + "_" + f.optInt("Note"), f.optString("Finger"));
        }
        if (byTickAndNote.isEmpty())
            return;
        for (int i = 0; i < events.length(); i++) {
            JSONObject ev = events.optJSONObject(i);
            // Only NoteOn events with a velocity above 0 are presses; a NoteOn with velocity 0
            // acts as a release, as in buildEventsAnim.
            if (ev == null || !ev.optBoolean(PianoXMLParser.NOTE_ON, false) || ev.optInt(PianoXMLParser.VELOCITY, 0) <= 0)
                continue;
            String finger = byTickAndNote.get(ev.optLong(PianoXMLParser.ABSOLUTE) + "_" + ev.optInt(PianoXMLParser.NOTE));
            if (finger != null) {
                try {
                    ev.put("Finger", finger);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Ticks between metronome clicks: the first time signature's beat, else a quarter note. */
    private static int metronomeTicks(JSONObject meta) {
        JSONArray sigs = meta.optJSONArray(PianoXMLParser.TIME_SIGNATURE_ARR);
        if (sigs != null && sigs.optJSONObject(0) != null) {
            // For example, a beat length of "480.0" gives 480 ticks; a value that is 0 or
            // unreadable falls back to the song's ticks per beat, then to 480.
            int ticks = (int) parseLong(sigs.optJSONObject(0).optString(PianoXMLParser.BIT_LENGTH_ABSOLUTE), 0);
            if (ticks > 0)
                return ticks;
        }
        int ticksPerBeat = meta.optInt(PianoXMLParser.TICKS_PER_BEAT, 0);
        return ticksPerBeat > 0 ? ticksPerBeat : 480;
    }

    private static long parseLong(String s, long def) {
        try {
            // Going through Double accepts decimal text and truncates it: "1234.9" gives 1234;
            // null or non-numeric text throws and gives def.
            return (long) Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }

    /** Notes (NoteOn paired with its off), bar lines and chords, sorted by start time. */
    private List<EventsAnimEvent> buildEventsAnim(JSONArray events, JSONObject meta) {
        List<EventsAnimEvent> list = new ArrayList<>();
        Map<Integer, ArrayDeque<JSONObject>> open = new HashMap<>();

        for (int i = 0; i < events.length(); i++) {
            JSONObject ev = events.optJSONObject(i);
            if (ev == null || !ev.has(PianoXMLParser.NOTE))
                continue;
            boolean noteOn = ev.optBoolean(PianoXMLParser.NOTE_ON, false);
            boolean pressed = noteOn && ev.optInt(PianoXMLParser.VELOCITY, 0) > 0;
            boolean released = ev.optBoolean(PianoXMLParser.NOTE_OFF, false) || (noteOn && !pressed);
            // Presses are paired per track and note: note 60 on track 1 gives key 1060, so the
            // same note in two tracks keeps two separate queues.
            int key = ev.optInt(PianoXMLParser.TRACK) * 1000 + ev.optInt(PianoXMLParser.NOTE);
            ArrayDeque<JSONObject> queue = open.get(key);
            if (pressed) {
                if (queue == null) {
                    queue = new ArrayDeque<>();
                    open.put(key, queue);
                }
                // A queue, so a note pressed twice before any release is closed in the order it
                // was pressed.
                queue.add(ev);
            } else if (released && queue != null && !queue.isEmpty()) {
                // The end time is the release's own time; noteEvent clamps it to the start.
                list.add(noteEvent(queue.poll(), parseLong(ev.optString(PianoXMLParser.TIME_TO_PLAY_MS), 0)));
            }
        }
        // Notes never released end with the song
        for (ArrayDeque<JSONObject> queue : open.values()) {
            for (JSONObject start : queue)
                list.add(noteEvent(start, songDurationMs));
        }

        // Set by parseSong just before this call.
        JSONArray tempo = mainApp.getJsArrTempo();
        long lastTick = 0;
        JSONArray absolute = meta.optJSONArray(PianoXMLParser.ABSOLUTE);
        if (absolute != null && absolute.optJSONObject(0) != null)
            lastTick = absolute.optJSONObject(0).optLong(PianoXMLParser.ABSOLUTE);

        // Bar lines, numbered from 1
        JSONArray sigs = meta.optJSONArray(PianoXMLParser.TIME_SIGNATURE_ARR);
        int barNumber = 1;
        // Each time signature with a positive bar length draws bars from its own start up to the
        // next signature's start, or through lastTick for the last one, and the bar numbers run on
        // across signatures. For example, a single signature at tick 0 with bar length 1920 and
        // lastTick 7680 gives ticks 0, 1920, 3840, 5760 and 7680, bars 1 to 5.
        for (int s = 0; sigs != null && s < sigs.length(); s++) {
            JSONObject sig = sigs.optJSONObject(s);
            if (sig == null)
                continue;
            long box = parseLong(sig.optString(PianoXMLParser.BOX_LENGTH_ABSOLUTE), 0);
            if (box <= 0)
                continue;
            long from = sig.optLong(PianoXMLParser.TIME_SIGNATURE_ABSOLUTE);
            boolean isLast = s == sigs.length() - 1;
            long to = isLast ? lastTick : sigs.optJSONObject(s + 1).optLong(PianoXMLParser.TIME_SIGNATURE_ABSOLUTE);
            for (long tick = from; isLast ? tick <= to : tick < to; tick += box) {
                try {
                    // The bar's time comes from calcTimeToPlay with the tempo list; start and end
                    // are equal, so a bar line has no length.
                    int ms = PianoXMLParser.calcTimeToPlay(tempo, tick);
                    JSONObject bar = new JSONObject();
                    bar.put(PianoXMLParser.END_MS, ms);
                    bar.put(PianoXMLParser.START_MS, ms);
                    bar.put(PianoXMLParser.NUMBER, barNumber++);
                    bar.put(PianoXMLParser.ABSOLUTE, tick);
                    list.add(new EventsAnimEvent(bar));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray chords = meta.optJSONArray(PianoXMLParser.CHORD);
        for (int c = 0; chords != null && c < chords.length(); c++) {
            JSONObject chord = chords.optJSONObject(c);
            if (chord == null)
                continue;
            try {
                // A chord is a point in time as well, with equal start and end.
                int ms = (int) parseLong(chord.optString(PianoXMLParser.TIME_TO_PLAY_MS), 0);
                JSONObject o = new JSONObject();
                o.put(PianoXMLParser.END_MS, ms);
                o.put(PianoXMLParser.START_MS, ms);
                o.put(PianoXMLParser.CHORD, chord.optString(PianoXMLParser.CHORD));
                o.put(PianoXMLParser.ABSOLUTE, chord.optLong(PianoXMLParser.ABSOLUTE));
                list.add(new EventsAnimEvent(o));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Notes, bar lines and chords were added in separate groups; the sort puts them into one
        // order.
        Collections.sort(list);
        return list;
    }

    private static EventsAnimEvent noteEvent(JSONObject start, long endMs) {
        JSONObject o = new JSONObject();
        try {
            long startMs = parseLong(start.optString(PianoXMLParser.TIME_TO_PLAY_MS), 0);
            // An end before the start becomes the start, so NOTE_LENGTH is never negative: start
            // 1500 and end 1200 give a length of 0.
            if (endMs < startMs)
                endMs = startMs;
            // END_MS first: EventsAnimEvent reads END_MS..Finger in one try
            o.put(PianoXMLParser.END_MS, endMs);
            o.put(PianoXMLParser.START_MS, startMs);
            o.put(PianoXMLParser.NOTE, start.optInt(PianoXMLParser.NOTE));
            o.put(PianoXMLParser.TRACK, start.optInt(PianoXMLParser.TRACK));
            o.put(PianoXMLParser.NOTE_LENGTH, endMs - startMs);
            o.put(PianoXMLParser.ABSOLUTE, start.optLong(PianoXMLParser.ABSOLUTE));
            if (!start.optString("Finger", "").equals(""))
                o.put("Finger", start.optString("Finger"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new EventsAnimEvent(o);
    }

    private static boolean isBlackKey(int note) {
        // The 12-entry list starts at MIDI 21, so (note - 21) % 12 gives the key's place in the
        // octave: 22 gives index 1. Notes below 21 would give a negative index, and every caller
        // here stays at 21 or above.
        return TeltaLin_App.whiteKeyAbcDrmList[(note - 21) % 12].getNote() == 1;
    }

    /** All 88 keys; the shown range covers the song and at least C3..C6. */
    private void buildKeyboard(JSONObject meta) {
        // A missing value defaults to 48 or 84; a left edge above the right one resets both
        // defaults.
        int left = meta.optInt(PianoXMLParser.MOST_LEFT_TONE, 48);
        int right = meta.optInt(PianoXMLParser.MOST_RIGHT_TONE, 84);
        if (left > right) {
            left = 48;
            right = 84;
        }
        mostRightTone = right;
        // The shown range covers the song and at least 48..84, within 21..108: a song from 55 to
        // 79 shows 48..84, a song from 30 to 100 shows 30..100 before the black-key step.
        int from = Math.max(21, Math.min(left, 48));
        int to = Math.min(108, Math.max(right, 84));
        // A range edge on a black key moves one key outward: a left edge of 30 becomes 29.
        while (from > 21 && isBlackKey(from))
            from--;
        while (to < 108 && isBlackKey(to))
            to++;
        firstWhiteKeyboradNote = from;
        lastKeyboardNote = to;

        String[] names = new String[12];
        for (int i = 0; i < 12; i++)
            names[i] = TeltaLin_App.whiteKeyAbcDrmList[i].getAbc();

        PianoKeyboard keyboard = new PianoKeyboard();
        keyboard.SetFromTo(from, to);
        int whiteCount = 0;
        // All 88 keys are added, but only white keys inside the shown range are counted for the
        // width.
        for (int id = 21; id <= 108; id++) {
            boolean black = isBlackKey(id);
            keyboard.AddButton(id, black, names);
            if (!black && id >= from && id <= to)
                whiteCount++;
        }
        // Math.max guards against dividing by zero; with a width of 1080 and the 22 white keys of
        // 48..84, each white key is 49 pixels wide.
        whiteViewWidth = screenWidth / Math.max(1, whiteCount);
        blackViewWidth = (int) (whiteViewWidth * PianoRendererCommon.BlackKeyScaleFactor);
        mPianoView.NewKeyboard(keyboard);
    }

    /** Thumb travel / song seconds, once the bar has its size; loop markers back to the ends. */
    private void setupTimeBar() {
        // Posted so the widths are read after layout; before it, the views can still report a
        // width of 0.
        imgMainBottomBarBGScrollable.post(new Runnable() {
            @Override
            public void run() {
                // Thumb travel is the bar width minus the thumb and a 5 dp inset: a 1000 px bar, a
                // 40 px thumb and 13 px give 947 px, which for a 180 s song is about 5.26 px per
                // second.
                int travel = imgMainBottomBarBGScrollable.getWidth() - imgMainBottomBarProgressBar.getWidth() - dp(5);
                long seconds = Math.max(1, songDurationMs / 1000);
                timeBarPixelProgress = travel > 0 ? (float) travel / seconds : 1f;
                resetLoopMarkers();
                showTime(currentTimeInSong, true);
            }
        });
    }

    private void resetLoopMarkers() {
        setLeftMargin(rlMainLoopA, 0);
        // Marker B sits at the right limit with the same 5 dp inset as the thumb, and never below
        // 0.
        setLeftMargin(rlMainLoopB, Math.max(0, imgMainBottomBarBGScrollable.getWidth() - rlMainLoopB.getWidth() - dp(5)));
    }

    private static void setLeftMargin(View v, int margin) {
        // The cast requires every view moved this way to sit in a RelativeLayout; setLayoutParams
        // makes the new margin take effect.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = margin;
        v.setLayoutParams(lp);
    }

    private void loadSequenceIfReady() {
        // Called both after parsing and on connection, and returns unless both are ready and the
        // sequence is not yet loaded.
        if (!songParsed || midiService == null || sequenceLoaded)
            return;
        // false also where the service has no synth (native libraries missing)
        boolean loaded = midiService.loadMidiSequence(this, null, sequenceObserver);
        if (!loaded) {
            songLoadFailed();
            return;
        }
        sequenceLoaded = true;
        // The rate, metronome and hands are pushed once the sequence is there, because the buttons
        // only forward them to the service while sequenceLoaded is true; rateFactor also carries
        // over from the previous song.
        if (rateFactor != 1f)
            rateFactor = midiService.changeRate(rateFactor);
        midiService.playMetronome(isMetronomeOn);
        applyHands();
        updateControls();

        if (preSongFragment != null) {
            if (preSongFragment.mRootView != null)
                preSongFragment.hideProgressBar();
            else
                preSongFragment.mHide = true;   // applied when its view is created
        }
    }

    // ================= playback =================

    /** Tap to start on the pre-song popup or tip box. */
    @Override
    public void onArticleSelected() {
        if (!sequenceLoaded)
            return;
        // The free-play limit is checked before every start.
        if (isTimeUp()) {
            showTimeIsUp();
            return;
        }
        midiService.start();
        updatePlayButton();
    }

    private void playOrPause() {
        if (!sequenceLoaded)
            return;
        // Pausing comes before the time check, so a playing song can always be stopped.
        if (midiService.isPlaying()) {
            pauseMusic();
            return;
        }
        if (isTimeUp()) {
            showTimeIsUp();
            return;
        }
        if (songEnded) {
            // From the top
            songEnded = false;
            llMainSongEnded.setVisibility(View.GONE);
            eventsIndex = 0;
            // start() plays from the beginning, while resume() continues from where pause left
            // off.
            midiService.start();
        } else {
            midiService.resume();
        }
        updatePlayButton();
    }

    public void pauseMusic() {
        // The service is paused only when initialized, but notes, the view and time measuring are
        // stopped in every case; a second call adds no time because playTimeStart is already -1.
        if (midiService != null && sequenceLoaded && midiService.isInitialized())
            midiService.pause();
        NotePlayer.Instance().allNotesOff();
        mPianoView.Pause();
        MeasurePlayTimeStop();
        updatePlayButton();
    }

    /** Sequencer thread (and UI): re-anchors the animation clock. */
    public void SetSyncTimeOfSong(long ms) {
        currentTimeInSong = ms;
        // The view gets the rate with the time, so the animation clock runs at the playback tempo.
        mPianoView.SetSongTime(ms, rateFactor);
    }

    /**
     * Sequencer thread for every event; UI thread while the thumb is dragged. Also jumps back to
     * loop A when loop B is reached.
     */
    public void updateCurrentTimeInSong(final long ms) {
        // During a drag only the label follows the finger; currentTimeInSong and the loop are left
        // alone.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showTime(ms, false);
            return;
        }
        currentTimeInSong = ms;
        // With A at 10 and B at 20, a report of 20000 ms or more queues a jump back to 10 s; with
        // B at -1 or not above A there is no loop.
        if (loopATime >= 0 && loopBTime > loopATime && ms >= loopBTime * 1000L) {
            if (!loopSeekPending) {
                loopSeekPending = true;
                mHandler.post(loopRunnable);
            }
            // No time post while the jump is pending, so the thumb does not flash past B.
            return;
        }
        long second = ms / 1000;
        if (second != shownSecond) {
            shownSecond = second;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped after a pause, so a drag of the thumb is not undone
                    if (sequenceLoaded && midiService.isPlaying())
                        showTime(ms, true);
                }
            });
        }
    }

    private final Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked on the main thread, since the song may have paused or the loop been
            // cleared since the post.
            if (sequenceLoaded && midiService.isPlaying() && loopATime >= 0) {
                NotePlayer.Instance().allNotesOff();
                // The service and the animation index are both moved to A, and sounding notes and
                // lit keys are cleared so nothing hangs over the jump.
                midiService.findEventByTimeInSong(loopATime, true);
                findEventByCurrentTime(loopATime);
                resetKeyboardNotesABC_DRM_FINGERS();
                showTime(loopATime * 1000L, true);
            }
            // Cleared in every case, so a later pass of B can queue a jump again.
            loopSeekPending = false;
        }
    };

    private void clearLoop() {
        loopATime = 0;
        loopBTime = -1;
        resetLoopMarkers();
    }

    private void showTime(long ms, boolean moveThumb) {
        tvMainTime.setText(getString(R.string.player_time, formatTime(ms), formatTime(songDurationMs)));
        if (moveThumb) {
            int max = Math.max(0, imgMainBottomBarBGScrollable.getWidth() - imgMainBottomBarProgressBar.getWidth() - dp(5));
            // Seconds are whole before scaling, so the thumb moves in one-second steps: 65400 ms
            // at 5.26 px per second gives 341 px, and the result is clamped to the bar.
            int margin = (int) (ms / 1000 * timeBarPixelProgress);
            setLeftMargin(imgMainBottomBarProgressBar, Math.max(0, Math.min(margin, max)));
        }
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes are not wrapped into hours: 65400 ms is "1:05" and 3725000 ms is "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** After a seek: first animation event at or after sec. */
    public void findEventByCurrentTime(int sec) {
        long ms = sec * 1000L;
        int i = 0;
        // Events that start exactly at the seek time are kept; only strictly earlier ones are
        // skipped.
        while (i < lEventsAnim.size() && lEventsAnim.get(i).startMS < ms)
            i++;
        eventsIndex = i;
        currentTimeInSong = ms;
        // A seek after the end leaves the ended state, so play resumes rather than restarting from
        // the top.
        if (songEnded) {
            songEnded = false;
            llMainSongEnded.setVisibility(View.GONE);
        }
        showTime(ms, false);
    }

    public void resetKeyboardNotesABC_DRM_FINGERS() {
        mPianoView.ClearAllKeys();
    }

    /** Sequencer thread: control change 64. */
    public void showOrHideSustain(final boolean show) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvMainSustain.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void applyHands() {
        // The boolean selects the hand: false is the right hand and true the left.
        mPianoView.SetShowHand(false, handStateCode(showRightHand));
        mPianoView.SetShowHand(true, handStateCode(showLeftHand));
        // Muting waits for a loaded sequence; loadSequenceIfReady calls this again once it is
        // there.
        if (sequenceLoaded) {
            // A faded or hidden hand is left for the player to play
            midiService.muteTrackRight(showRightHand != 1);
            midiService.muteTrackLeft(showLeftHand != 1);
        }
    }

    private static int handStateCode(int show) {
        if (show == 1)
            return PianoRendererCommon.Track_Full;
        if (show == 2)
            return PianoRendererCommon.Track_Alpha;
        return PianoRendererCommon.Track_None;
    }

    /** 0 none, 1 ABC, 2 Do-Re-Mi */
    private static int lettersMode() {
        int type = TeltaLin_App.getKeyboardLettersType();
        // Only types 0 and 1 are kept; any other stored value counts as 2.
        return type == 0 ? 0 : (type == 1 ? 1 : 2);
    }

    private void transpose(int step) {
        int t = TeltaLin_App.getCurrentTranspose() + step;
        // At +12 a further step up is refused, and nothing else changes.
        if (t < -MAX_TRANSPOSE || t > MAX_TRANSPOSE)
            return;
        TeltaLin_App.setCurrentTranspose(t);
        // Notes sounding now would get their note-off at the new pitch
        if (sequenceLoaded && midiService.isPlaying())
            NotePlayer.Instance().allNotesOff();
        mPianoView.ClearAllKeys();
        updateControls();
    }

    private void updatePlayButton() {
        boolean playing = sequenceLoaded && midiService != null && midiService.isPlaying();
        btnMainPlayPause.setText(playing ? R.string.player_pause : R.string.player_play);
    }

    private void updateControls() {
        updatePlayButton();
        // The rate is shown as a percentage: 0.85 shows 85.
        tvMainTempo.setText(getString(R.string.player_tempo_value, Math.round(rateFactor * 100)));
        btnMainRightHand.setText(getString(R.string.player_right_hand, handText(showRightHand)));
        btnMainLeftHand.setText(getString(R.string.player_left_hand, handText(showLeftHand)));
        btnMainFingers.setText(getString(R.string.player_fingers,
                getString(TeltaLin_App.isShowingFingerNumbers() ? R.string.player_on : R.string.player_off)));
        int letters = lettersMode();
        btnMainLetters.setText(getString(R.string.player_letters, getString(letters == 0 ? R.string.player_letters_none
                : (letters == 1 ? R.string.player_letters_abc : R.string.player_letters_drm))));
        tvMainTranspose.setText(String.valueOf(TeltaLin_App.getCurrentTranspose()));
        btnMainMetronome.setText(getString(R.string.player_metronome, getString(isMetronomeOn ? R.string.player_on : R.string.player_off)));
        btnMainNotesMode.setText(getString(R.string.player_notes,
                getString(isFallingNotes ? R.string.player_notes_falling : R.string.player_notes_rounded)));
    }

    private String handText(int show) {
        return getString(show == 1 ? R.string.player_hand_shown : (show == 2 ? R.string.player_hand_faded : R.string.player_hand_hidden));
    }

    // ================= free-play time =================

    /** Paid songs not owned count against the free-play limit (as in the songbook). */
    private boolean isTimeLimited() {
        // An owned song or a user status of "2" is never limited.
        if ("2".equals(songPurchaseStatus) || "2".equals(TeltaLin_App.getUserStatus()))
            return false;
        double price = 3.99;
        try {
            // A missing or unreadable price counts as 3.99 and the song is limited; a price of "0"
            // is not.
            price = Double.valueOf(songPrice);
        } catch (Exception e) {
        }
        return price > 0;
    }

    private boolean isTimeUp() {
        if (!isTimeLimited())
            return false;
        long playing = playTimeStart < 0 ? 0 : SystemClock.elapsedRealtime() - playTimeStart;
        // The running stretch is subtracted from what remains, in milliseconds of elapsedRealtime;
        // time is up only below zero, so exactly 0 left still plays.
        return mainApp.remainingLimitTimeUp() - playing < 0;
    }

    /** Called by the sequencer's start(). */
    public void MeasurePlayTimeStart() {
        // A start while already measuring keeps the earlier start, so the stretch is not cut
        // short.
        if (playTimeStart < 0)
            playTimeStart = SystemClock.elapsedRealtime();
        // The one-second check is restarted, never queued twice.
        mHandler.removeCallbacks(limitCheckRunnable);
        mHandler.postDelayed(limitCheckRunnable, 1000);
    }

    private void MeasurePlayTimeStop() {
        mHandler.removeCallbacks(limitCheckRunnable);
        long start = playTimeStart;
        // Cleared before adding, so a stretch is counted once even when stop is called again.
        playTimeStart = -1;
        if (start >= 0)
            mainApp.addPlayedTime(SystemClock.elapsedRealtime() - start);
    }

    private final Runnable limitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once measuring has stopped.
            if (playTimeStart < 0)
                return;
            if (isTimeUp()) {
                // pauseMusic stops measuring and adds the played time before the popup appears.
                pauseMusic();
                showTimeIsUp();
                return;
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private void showTimeIsUp() {
        // The tag check keeps a second time-up popup from stacking on the first.
        if (getSupportFragmentManager().findFragmentByTag("TimeIsUpFragment") != null)
            return;
        TimeIsUpFragment f = new TimeIsUpFragment();
        Bundle args = new Bundle();
        args.putBoolean("PlayerActivity", true);
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "TimeIsUpFragment");
    }

    public void displaySubScribeFragment() {
        if (sequenceLoaded && midiService.isPlaying())
            pauseMusic();
        SubscribeFragment f = new SubscribeFragment();
        Bundle args = new Bundle();
        args.putBoolean("PlayerActivity", true);
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "SubscribeFragment");
    }

    // ================= song ended =================

    private void onSongEnded() {
        if (isDestroyed())
            return;
        MeasurePlayTimeStop();
        songEnded = true;
        mPianoView.Pause();
        mPianoView.ClearAllKeys();
        tvMainSustain.setVisibility(View.INVISIBLE);
        updatePlayButton();
        showTime(songDurationMs, true);

        // Progress 0..5 (5 = mastered): the tempo the song was played through at
        int progress = Math.max(1, Math.min(5, Math.round(rateFactor * 5)));
        DBHandler update = new DBHandler(this);
        update.reqType = DBHandler.UPDATE_SONG_DETAIL_SONG_ENDED;
        update.execute(songId, String.valueOf(progress), complexity);

        // Old suggestions are cleared and the panel shown at once, and the list fills when the
        // search reply arrives.
        suggestions.clear();
        suggestionsAdapter.notifyDataSetChanged();
        llMainSongEnded.setVisibility(View.VISIBLE);
        reqSearchSongsSongEnded = new DBHandler(this);
        reqSearchSongsSongEnded.reqType = DBHandler.SEARCH_SONGS_SONG_ENDED_POPUP;
        reqSearchSongsSongEnded.execute("recently", "popular", "3", "", "0", "");

        if (mainApp.takeShowRateUsSongEnded(songId))
            showRateUs();
    }

    public void resultFromSearchSongsSongEnded() {
        DBHandler h = reqSearchSongsSongEnded;
        reqSearchSongsSongEnded = null;
        if (isDestroyed())
            return;
        if (h == null || h.requestResult == null || h.requestResult.result != DBHandler.DONE
                || h.requestResult.resultJsonObject == null)
            return;
        JSONArray songs = h.requestResult.resultJsonObject.optJSONArray("songs");
        suggestions.clear();
        for (int i = 0; songs != null && i < songs.length(); i++) {
            JSONObject song = songs.optJSONObject(i);
            // The song just played is left out of its own suggestions.
            if (song != null && !song.optString("id").equals(songId))
                suggestions.add(song);
        }
        suggestionsAdapter.notifyDataSetChanged();
    }

    private void showRateUs() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("RateUsFragment");
        if (f == null)
            fm.beginTransaction().add(R.id.flMainRateUs, new RateUsFragment(), "RateUsFragment").commitAllowingStateLoss();
        else
            fm.beginTransaction().show(f).commitAllowingStateLoss();
    }

    private static String tag(View row, int key) {
        Object value = row.getTag(key);
        // A missing tag reads as "".
        return value == null ? "" : value.toString();
    }

    /** v is the row's text; its parent RelativeLayout carries the song tags. */
    void onSuggestionClicked(View v) {
        last = v;
        View row = (View) v.getParent();
        String id = tag(row, R.id.ID);
        String status = tag(row, R.id.SONG_PURCHASE_STATUS);
        double price = 3.99;
        try {
            price = Double.valueOf(tag(row, R.id.SONG_PRICE));
        } catch (Exception e) {
        }
        // The price is truncated to an int before comparing; an unreadable price counts as 3.99
        // and is not free.
        boolean free = (int) price == 0;
        boolean subscriber = "2".equals(TeltaLin_App.getUserStatus());

        // Checked in order: owned plays at once; free or subscriber is added to the songbook
        // first; then time up, then an ad-unlocked song, and anything else asks for a rewarded
        // landscape ad.
        if ("2".equals(status)) {
            playSongAfterSongEndedDone();
        } else if (free || subscriber) {
            DBHandler add = new DBHandler(this);
            add.reqType = DBHandler.ADD_SONG_FROM_PLAYER;
            add.execute(id, free ? "free" : "premium", "", "");
        } else if (mainApp.remainingLimitTimeUp() < 0) {
            showTimeIsUp();
        } else if ("1".equals(tag(row, R.id.SONG_REWARD))) {
            playSongAfterSongEndedDone();
        } else {
            new WatchAdFragment(true).show(getSupportFragmentManager(), "WatchAdFragment");
        }
    }

    public void resultFromAddSongAfterSongEnded(DBHandler h) {
        if (isDestroyed())
            return;
        if (h != null && h.requestResult != null && h.requestResult.result == DBHandler.DONE && last != null) {
            ((View) last.getParent()).setTag(R.id.SONG_PURCHASE_STATUS, "2");
            mainApp.setShouldRefreshSongbook(true);
            playSongAfterSongEndedDone();
        } else {
            TeltaLin_App.InternetError(this);
        }
    }

    /** Loads and plays the suggestion in last. */
    public void playSongAfterSongEndedDone() {
        if (last == null || isDestroyed())
            return;
        View row = (View) last.getParent();
        // Every song field is replaced from the row's tags, as readExtras does from the intent.
        songId = tag(row, R.id.ID);
        songName = tag(row, R.id.SONG_NAME);
        songSongName = tag(row, R.id.SONG_SONG_NAME);
        songArtistName = tag(row, R.id.SONG_ARTIST_NAME);
        songImage = tag(row, R.id.SONG_IMAGE);
        songPrice = tag(row, R.id.SONG_PRICE);
        songPurchaseStatus = tag(row, R.id.SONG_PURCHASE_STATUS);
        songKey = tag(row, R.id.SONG_KEY);
        songInterstitial = tag(row, R.id.SONG_REWARD);
        songLength = tag(row, R.id.SONG_LENGTH);
        songNotif = tag(row, R.id.SONG_NOTIF);
        songURL = tag(row, R.id.SONG_URL);
        complexityJsArr = tag(row, R.id.SONG_COMPLEXITY_JS_ARR);
        isSongMastered = false;
        try {
            // A suggestion starts at its first level; only when that fails does it fall back to
            // the last level or "3".
            complexity = String.valueOf(new JSONArray(complexityJsArr).getInt(0));
        } catch (Exception e) {
            complexity = lastComplexity(complexityJsArr);
        }

        if (sequenceLoaded && midiService.isPlaying())
            pauseMusic();
        llMainSongEnded.setVisibility(View.GONE);
        // Transpose and loop are reset for the new song; rateFactor is kept and reapplied by
        // loadSequenceIfReady.
        TeltaLin_App.setCurrentTranspose(0);
        clearLoop();
        updateControls();
        startSongLoad();
    }

    /** Rows built in code: a RelativeLayout with the song tags around one TextView. */
    private class SuggestionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row;
            TextView text;
            // A recycled row is reused, and all its tags are rewritten below so it never keeps the
            // previous song's data.
            if (convertView instanceof RelativeLayout) {
                row = (RelativeLayout) convertView;
                text = (TextView) row.getChildAt(0);
            } else {
                row = new RelativeLayout(PlayerActivity.this);
                text = new TextView(PlayerActivity.this);
                text.setPadding(dp(8), dp(10), dp(8), dp(10));
                text.setTextColor(0xFF000000);
                row.addView(text, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject song = suggestions.get(position);
            text.setText(song.optString("Name") + " - " + song.optString("Artist"));
            row.setTag(R.id.ID, song.optString("id"));
            row.setTag(R.id.SONG_NAME, song.optString("Name"));
            row.setTag(R.id.SONG_SONG_NAME, song.optString("Name"));
            row.setTag(R.id.SONG_ARTIST_NAME, song.optString("Artist"));
            row.setTag(R.id.SONG_IMAGE, song.optString("Picture URL"));
            row.setTag(R.id.SONG_PRICE, song.optString("songPrice"));
            row.setTag(R.id.SONG_PURCHASE_STATUS, song.optString("purchaseStatus"));
            row.setTag(R.id.SONG_COMPLEXITY_JS_ARR, song.optString("complexity"));
            row.setTag(R.id.SONG_KEY, song.optString("key"));
            row.setTag(R.id.SONG_LENGTH, song.optString("songLength"));
            row.setTag(R.id.SONG_NOTIF, song.optString("songNotif"));
            row.setTag(R.id.SONG_URL, song.optString("url"));
            row.setTag(R.id.SONG_REWARD, song.optString("rewarded", "0"));
            return row;
        }
    }

    // ================= DBHandler callbacks the player does not request =================

    public void resultFromRegisterDevice() {
        // The player does not make these requests; they only log.
        Log.i(TAG, "resultFromRegisterDevice");
    }

    public void resultFromBoughtSongs() {
        Log.i(TAG, "resultFromBoughtSongs");
    }

    public void resultFromBoughtSubscription() {
        Log.i(TAG, "resultFromBoughtSubscription");
    }

    public void resultFromAddSong() {
        Log.i(TAG, "resultFromAddSong");
    }

    public void resultFromGetIdFromUrl() {
        Log.i(TAG, "resultFromGetIdFromUrl");
    }

    // ================= lifecycle =================

    @Override
    protected void onResume() {
        super.onResume();
        mPianoView.onResume();
    }

    @Override
    protected void onPause() {
        // Playing music is paused, with its time counted, before the GL view pauses.
        if (sequenceLoaded && midiService != null && midiService.isPlaying())
            pauseMusic();
        mPianoView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Fragment subscribe = getSupportFragmentManager().findFragmentByTag("SubscribeFragment");
        // An open subscription dialog takes the back press; the player stays open.
        if (subscribe instanceof DialogFragment && subscribe.isAdded()) {
            ((DialogFragment) subscribe).dismissAllowingStateLoss();
            return;
        }
        pauseMusic();
        unbindMidiService();
        super.onBackPressed();
    }

    /** Unbinding resets the service's playback. */
    private void unbindMidiService() {
        if (!serviceBound)
            return;
        // Cleared before unbinding, so the second call from onDestroy after a back press does
        // nothing.
        serviceBound = false;
        sequenceLoaded = false;
        unbindService(midiConnection);
        // The static reference is cleared so nothing keeps calling a service this activity no
        // longer holds.
        midiService = null;
    }

    @Override
    protected void onDestroy() {
        // Removes the loop, limit-check and any posted time or end runnables before the activity
        // goes.
        mHandler.removeCallbacksAndMessages(null);
        MeasurePlayTimeStop();
        unbindMidiService();
        // Cleared only if still this activity, so a newer player that already registered itself is
        // not removed.
        if (mainApp.getPlayerActivity() == this)
            mainApp.setPlayerActivity(null);
        super.onDestroy();
    }
}
