/*
 * Drives the app from the welcome popup through the songbook into PlayerActivity under
 * Robolectric. It checks what the player did by reading the synth's log file and, through
 * reflection, the pressed keys in PianoState. Each test first builds a three-song songbook, opens
 * a row with open(), starts the song with tapToStart() and waits with waitHeard(). heard, heardAt
 * and pressed form a window that mark() resets, while sounding, retriggered and logOffset carry
 * over the whole test. Expected notes come from the server's song XML via songNotes() and are
 * compared by assertPlayed().
 */
package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltalin.teltalin.pianoAnimation.PianoKeyboard;
import com.teltalin.teltalin.pianoAnimation.PianoRendererCommon;
import com.teltalin.teltalin.pianoAnimation.PianoState;
import com.teltalin.teltalin.pianoAnimation.PianoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The player opened from a songbook row, heard through the synth stand-in and seen in PianoState. */
public class PlayerTest extends AppTestBase {
    /** The synth stand-in writes each line here too (see stubs/native/fluidsynth_connection.c). */
    static final File SYNTH_LOG = new File(System.getProperty("build.dir", "target"), "native/synth.log");

    /**
     * Built by open() and torn down by closePlayer(); a test that opens a second player must
     * destroy the first itself, because only the latest one is closed there.
     */
    ActivityController<PlayerActivity> playerController;
    PlayerActivity player;
    /**
     * Set by songbookWithWelcomeSongs(); row(), rowOf() and open() read it, so that helper must
     * run first.
     */
    ListView songbook;
    /** synth.log lines (noteon ones) since mark(), and the clock time each was seen */
    final List<String> heard = new ArrayList<>();
    /**
     * Same index as heard: heardAt.get(i) is the uptime when heard.get(i) was read from the log,
     * not when the synth wrote it.
     */
    final List<Long> heardAt = new ArrayList<>();
    /** keys seen pressed in PianoState since mark(): note * 10 + pressed state (1 left, 2 right) */
    final Set<Integer> pressed = new HashSet<>();
    /** notes the synth sounds now, and those switched on again while still sounding (never released) */
    final Set<String> sounding = new HashSet<>();
    final List<String> retriggered = new ArrayList<>();
    /**
     * Starts at the log's length when the test object is made, so lines left by earlier tests are
     * skipped; poll() advances it past whole lines only.
     */
    private long logOffset = SYNTH_LOG.length();

    @After
    public void closePlayer() {
        // Tests that never opened a player leave the controller null, and an already destroyed
        // player is not taken through the lifecycle again.
        if (playerController != null && !player.isDestroyed())
            playerController.pause().stop().destroy();
    }

    @Test
    public void songbookSongDownloadsAndPlaysToTheEnd() throws Exception {
        songbookWithWelcomeSongs();
        View v = row(0);
        // Song files are named id_level, as in 105_1, matching the Songs folder the songbook
        // fills.
        String file = v.getTag(R.id.ID) + "_" + v.getTag(R.id.SONG_COMPLEXITY_DEFAULT);
        File local = new File(activity.getFilesDir(), "Songs/" + file + ".xml");
        assertTrue(local.delete());   // fetched by the songbook already: the player must download it again

        open(v);
        assertEquals(v.getTag(R.id.ID), player.songId);
        tapToStart();
        // The song-ended panel becoming visible marks the end; each check polls the synth log, so
        // heard grows while waiting.
        waitHeard("end of " + file, () -> llSongEnded().getVisibility() == View.VISIBLE);
        // The player's own download put the file back.
        assertTrue(local.exists());
        // Compared against the note-ons in the server's XML for the same file, with notes of one
        // moment allowed in any order.
        assertPlayed(songNotes(file), heard);
        // right hand keys (track 1) show as 2, left hand as 1
        assertTrue(pressed.toString(), pressed.contains(songNotes(file).get(1)[2] * 10 + 2));
        assertTrue(pressed.toString(), pressed.contains(songNotes(file).get(0)[2] * 10 + 1));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void bundledSongNeedsNoServerAndAMissingSongShowsTheOfflineNotice() throws Exception {
        songbookWithWelcomeSongs();
        View v = row(0);
        v.setTag(R.id.ID, "999");   // a songbook entry the server no longer has
        open(v);
        waitFor("offline notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("internet connection"));
        // midiService may still be null when nothing was loaded; the null check keeps this
        // assertion from throwing.
        assertFalse(PlayerActivity.midiService != null && PlayerActivity.midiService.isPlaying());
        // The failed download leaves no song file behind.
        assertFalse(new File(activity.getFilesDir(), "Songs/999_" + v.getTag(R.id.SONG_COMPLEXITY_DEFAULT) + ".xml").exists());
        // Destroyed here so the next open() makes a fresh player; closePlayer() will only handle
        // the second controller.
        playerController.pause().stop().destroy();

        // 1411 at level 2 ships in the assets
        v = row(0);
        v.setTag(R.id.ID, "1411");
        // Level 2 is set explicitly so the file name becomes 1411_2.
        v.setTag(R.id.SONG_COMPLEXITY_DEFAULT, "2");
        open(v);
        tapToStart();
        waitHeard("bundled song's notes", () -> heard.size() >= 3);
        String server = String.join("\n", serverLog());
        // No request for song 1411's data reached the server, so the notes came from the assets.
        assertFalse(server.contains("/data/1411"));
    }

    @Test
    public void pauseResumeSeekAndLoopAB() throws Exception {
        songbookWithWelcomeSongs();
        open(rowOf("105"));
        // 105_1 note-ons (ms): 0 48 60, 500 64, 1000 65, 1500 67, 2000 43, 3500 60, 4000 48, 6000 41; ends at 7990
        // a double tap starts the song once: 64 comes 500 ms after the first notes
        waitFor("song loaded", () -> preSong() != null && preSong().mHide && preSong().mRootView != null);
        // Taken before the first tap: had that tap started the song, the third note (64 at 500 ms)
        // would arrive about 500 ms after this, short of the 900 ms bound checked below.
        long tapped = SystemClock.uptimeMillis();
        preSong().mRootView.performClick();
        idle(100);
        tapToStart();
        Button play = player.findViewById(R.id.btnMainPlayPause);
        waitHeard("3 notes", () -> heard.size() >= 3);
        assertTrue(tapped + " " + heardAt, heardAt.get(2) >= tapped + 900);
        play.performClick();
        assertFalse(PlayerActivity.midiService.isPlaying());
        assertEquals("Play", play.getText().toString());
        // The condition holds at once, so this only polls to take in the note-offs written at the
        // pause.
        waitHeard("notes off at the pause", () -> true);
        // Every note that had sounded was released by the pause.
        assertEquals(Collections.emptySet(), sounding);
        int n = heard.size();
        long t = SystemClock.uptimeMillis();
        // A second of polling; nothing new may be heard while paused.
        waitHeard("a second paused", () -> SystemClock.uptimeMillis() > t + 1000);
        assertEquals(n, heard.size());
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        // resumed with the event that was due: 64's note-off, so its key goes up before 65 shows
        waitHeard("65 shown", () -> heard.size() > n && pressedNow().contains(650 + 2));
        // The first note after resuming is 65 from the 1000 ms slot.
        assertEquals("ch=1 note=65", heard.get(n));
        assertFalse(pressedNow().toString(), pressedNow().contains(640 + 2));

        // B alone, its right edge at 3 s: A's marker sits at the start, so the loop is 0 .. 3 s.
        // From here on the bar lies 100 px from the screen's left edge.
        PlayerActivity.screenWidth += 100;
        // timeBarPixelProgress serves as pixels per second of song time, so 3 * perSecond is the
        // bar position of 3 s.
        float perSecond = player.timeBarPixelProgress;
        // drag() sets the view's left margin; subtracting B's width puts its right edge at 3 *
        // perSecond + 1, one pixel past 3 s, so the time it yields is not below 3.
        drag(R.id.rlMainLoopB, 3 * perSecond + 1 - player.findViewById(R.id.rlMainLoopB).getWidth());
        assertEquals(3, PlayerActivity.loopBTime);
        mark();
        // Two rounds show 48 from 0 s and 43 from 2 s twice each, while 41 at 6 s, outside the
        // loop, must never sound.
        waitHeard("two rounds of the loop", () -> Collections.frequency(heard, "ch=2 note=43") >= 2
                && Collections.frequency(heard, "ch=2 note=48") >= 2);
        assertFalse(heard.toString(), heard.contains("ch=2 note=41"));
        // Clearing the loop lets the song run on past 3 s for the seek below.
        click(player.findViewById(android.R.id.content), R.id.btnMainLoopClear);

        // seek while 43 and 67 sound: they stop; from 5 s only the note at 6 s plays
        mark();
        waitHeard("43", () -> heard.contains("ch=2 note=43"));
        // mark() again after 43 so the window below holds only what follows the seek.
        mark();
        // 5 * perSecond + 1 px is just past 5 s; the label reads 0:05 of a song that ends at 7990
        // ms, shown as 0:07.
        drag(R.id.imgMainBottomBarProgressBar, 5 * perSecond + 1);
        assertEquals("0:05 / 0:07", ((TextView) player.findViewById(R.id.tvMainTime)).getText().toString());
        waitHeard("the note at 6 s", () -> heard.size() >= 1);
        assertEquals(Collections.singletonList("ch=2 note=41"), heard);
        // Only 41 sounds now; 43 and 67 were released by the seek.
        assertEquals(Collections.singleton("ch=2 note=41"), sounding);

        // paused, then to 2 s and Play: the note at 2 s sounds first
        play.performClick();
        // Seeking while paused: playback restarts from 2 s with 43 at 2000, then 60 at 3500, 48 at
        // 4000 and 41 at 6000, the order asserted below.
        drag(R.id.imgMainBottomBarProgressBar, 2 * perSecond + 1);
        mark();
        play.performClick();
        waitHeard("end", () -> llSongEnded().getVisibility() == View.VISIBLE);
        assertEquals(java.util.Arrays.asList("ch=2 note=43", "ch=1 note=60", "ch=2 note=48", "ch=2 note=41"), heard);
        // Both left-hand notes showed as pressed state 1.
        assertTrue(pressed.toString(), pressed.contains(430 + 1) && pressed.contains(410 + 1));
        assertEquals(Collections.emptySet(), sounding);
        // Across loops, pauses and seeks, no note was switched on while it still sounded.
        assertEquals(Collections.emptyList(), retriggered);
    }

    @Test
    public void tempoHandsFingersLettersTransposeSustainMetronomeAndNotesMode() throws Exception {
        songbookWithWelcomeSongs();
        open(rowOf("104"));
        // 104_2 (1 ms a tick): right 69 72 76 74 72 71 69 67 every 480 ms; left 45 41 43 45 41 43 every 960 ms;
        // sustain on at 0, off at 5750
        waitFor("song loaded", () -> preSong() != null && preSong().mHide);
        View root = player.findViewById(android.R.id.content);
        // The finger setting is read first because the Fingers button flips it, and two presses
        // must bring it back.
        boolean fingers = TeltaLin_App.isShowingFingerNumbers();
        // Ten steps down take the tempo from 100% to the 50% asserted below, so each step is 5%.
        for (int i = 0; i < 10; i++)
            click(root, R.id.btnMainTempoDown);
        // Two semitones up: left-hand 45 and 41 sound as 47 and 43, right-hand 69 as 71.
        click(root, R.id.btnMainTransposeUp);
        click(root, R.id.btnMainTransposeUp);
        click(root, R.id.btnMainRightHand);   // faded: left for the player, so muted
        click(root, R.id.btnMainMetronome);
        click(root, R.id.btnMainLetters);
        click(root, R.id.btnMainFingers);
        click(root, R.id.btnMainNotesMode);
        assertEquals("50%", ((TextView) root.findViewById(R.id.tvMainTempo)).getText().toString());
        assertEquals(0.5f, player.rateFactor, 0.001);
        assertEquals("2", ((TextView) root.findViewById(R.id.tvMainTranspose)).getText().toString());
        // These PianoState fields are private, so field() reads them by reflection; the wait lasts
        // until PianoState has taken the new settings.
        waitFor("view state", () -> (int) field(state(), "mShowRightHand") == PianoRendererCommon.Track_Alpha
                && (int) field(state(), "mShowNoteNames") == 1 && (boolean) field(state(), "mShowFingures") != fingers
                && "RoundedNotes".equals(renderState()));
        tapToStart();
        waitHeard("two left-hand notes", () -> heard.contains("ch=2 note=43"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvMainSustain).getVisibility());
        // The metronome clicks as note 37 on channel 15; those entries are dropped so only the
        // left hand's order is compared.
        assertTrue(heard.toString(), heard.contains("ch=15 note=37"));
        heard.removeAll(Collections.singleton("ch=15 note=37"));
        // With the right hand muted, only the transposed left-hand notes sound.
        assertEquals(java.util.Arrays.asList("ch=2 note=47", "ch=2 note=43"), heard);
        long gap = heardAt.get(heard.indexOf("ch=2 note=43") + 1) - heardAt.get(0);
        // At half speed the 960 ms left-hand step should take about 1920 ms.
        assertTrue("960 ms at half speed took " + gap, gap > 1700 && gap < 2200);
        // Muted does not mean hidden: right-hand 71 still shows pressed with state 2, next to
        // left-hand 47 with state 1.
        assertTrue(pressed.toString(), pressed.contains(470 + 1) && pressed.contains(710 + 2));

        // paused meanwhile: a tempo change while playing restarts the sequencer at its next event
        click(root, R.id.btnMainPlayPause);
        for (int i = 0; i < 10; i++)
            click(root, R.id.btnMainTempoUp);
        click(root, R.id.btnMainTempoUp);   // stays at 1.00
        // Three steps down from +2 give the -1 asserted below.
        for (int i = 0; i < 3; i++)
            click(root, R.id.btnMainTransposeDown);
        click(root, R.id.btnMainRightHand);   // hidden
        waitFor("right hand hidden", () -> (int) field(state(), "mShowRightHand") == PianoRendererCommon.Track_None);
        click(root, R.id.btnMainRightHand);   // shown again: sounds
        click(root, R.id.btnMainLeftHand);    // faded: muted
        click(root, R.id.btnMainMetronome);
        // Letters, Fingers and Notes mode each get a second press, checked below as names mode 2,
        // the original finger setting and FallingNotes.
        click(root, R.id.btnMainLetters);
        click(root, R.id.btnMainFingers);
        click(root, R.id.btnMainNotesMode);
        assertEquals("100%", ((TextView) root.findViewById(R.id.tvMainTempo)).getText().toString());
        assertEquals("-1", ((TextView) root.findViewById(R.id.tvMainTranspose)).getText().toString());
        mark();
        click(root, R.id.btnMainPlayPause);
        waitHeard("end", () -> llSongEnded().getVisibility() == View.VISIBLE);
        // Sustain switches off at 5750 ms, so its indicator is gone by the end.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.tvMainSustain).getVisibility());
        // Left hand muted and metronome off: every note must come from channel 1.
        for (String h : heard)
            assertTrue(heard.toString(), h.startsWith("ch=1 "));
        // Transposed by -1, the right hand's 71, 69 and 67 become 70, 68 and 66.
        assertTrue(heard.toString(), heard.containsAll(java.util.Arrays.asList("ch=1 note=70", "ch=1 note=68", "ch=1 note=66")));
        // 70 and 68 are neighbours in the right hand's 480 ms sequence, so their gap measures full
        // speed.
        gap = heardAt.get(heard.indexOf("ch=1 note=68")) - heardAt.get(heard.indexOf("ch=1 note=70"));
        assertTrue("480 ms at full speed took " + gap, gap > 350 && gap < 650);
        // Left-hand 45 at -1 still shows pressed as 44, though muted.
        assertTrue(pressed.toString(), pressed.contains(680 + 2) && pressed.contains(440 + 1));
        assertEquals(PianoRendererCommon.Track_Full, (int) field(state(), "mShowRightHand"));
        assertEquals(PianoRendererCommon.Track_Alpha, (int) field(state(), "mShowLeftHand"));
        assertEquals(2, (int) field(state(), "mShowNoteNames"));
        assertEquals(fingers, field(state(), "mShowFingures"));
        assertEquals("FallingNotes", renderState());
    }

    @Test
    public void songEndSendsProgressSuggestsAndPlaysTheNextSong() throws Exception {
        songbookWithWelcomeSongs();
        open(rowOf("103"));
        tapToStart();
        waitHeard("end", () -> llSongEnded().getVisibility() == View.VISIBLE);
        assertTrue(shown(player.getSupportFragmentManager().findFragmentByTag("RateUsFragment")));   // a welcome song
        ListView suggestions = player.findViewById(R.id.lvMainSongEndedSuggestions);
        waitFor("suggestions", () -> suggestions.getCount() >= 2);
        // serverSong() queries the server on every check, so this waits until the app's progress
        // upload has arrived.
        waitFor("progress on the server", () -> "5".equals(serverSong("103").optJSONArray("userProgress").optString(0)));

        // a free suggestion: added to the songbook on the server, then played
        pick(suggestions, "101");
        waitFor("101 loads", () -> "101".equals(player.songId));
        // serverSong() looks in the purchased list, so finding 101 there shows the pick added it
        // to the songbook.
        assertEquals(2, serverSong("101").optInt("purchaseStatus"));
        tapToStart();
        waitHeard("end of 101", () -> llSongEnded().getVisibility() == View.VISIBLE);
        assertPlayed(songNotes("101_1"), heard);

        // a paid one: a rewarded ad unlocks it
        waitFor("suggestions", () -> suggestions.getCount() >= 2);
        pick(suggestions, "107");
        waitFor("watch-ad dialog", () -> shown(player.getSupportFragmentManager().findFragmentByTag("WatchAdFragment")));
        WatchAdFragment ad = (WatchAdFragment) player.getSupportFragmentManager().findFragmentByTag("WatchAdFragment");
        // The watch button only shows once the ad has loaded.
        waitFor("ad loaded", () -> ad.getView().findViewById(R.id.btnWatchAd).getVisibility() == View.VISIBLE);
        ad.getView().findViewById(R.id.btnWatchAd).performClick();
        waitFor("107 unlocked by the ad", () -> "107".equals(player.songId));
        // Checked under the popular filter, where the server reports the rewarded unlock.
        assertEquals(1, serverSong("popular", "107").optInt("rewarded"));
        tapToStart();
        waitHeard("107 plays", () -> heard.size() >= 3);
        // Only as many expected notes as have been heard so far are compared.
        assertPlayed(songNotes("107_1").subList(0, heard.size()), heard);

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Leaving the player clears the static midiService.
        assertNull(PlayerActivity.midiService);
    }

    // ---------------------------------------------------------------- helpers

    /** Picks the welcome popup's first three songs: the songbook then holds them, owned, newest first. */
    void songbookWithWelcomeSongs() {
        // start() is inherited and launches the main activity.
        start();
        waitFor("welcome popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lvPoupupWelcomeSongs) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPoupupWelcomeSongs)).getCount() >= 3);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.lvPoupupWelcomeSongs);
        // Each row is clicked with its position as id, using a row view freshly made by the
        // adapter.
        for (int i = 0; i < 3; i++)
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        d.findViewById(R.id.btnPopupWelcomeDone).performClick();
        songbook = activity.findViewById(R.id.lvStartSongbook);
        // Ready only when all three rows have their song XML on disk and a non-empty fingers entry
        // under the same id_level name.
        waitFor("songbook with the 3 songs, downloaded", () -> {
            if (songbook.getAdapter() == null || songbook.getCount() != 3)
                return false;
            for (int i = 0; i < 3; i++) {
                String file = row(i).getTag(R.id.ID) + "_" + row(i).getTag(R.id.SONG_COMPLEXITY_DEFAULT);
                if (!new File(activity.getFilesDir(), "Songs/" + file + ".xml").exists()
                        || activity.mainApp.getJsObjSPFingers().optString(file, "").isEmpty())
                    return false;
            }
            return true;
        });
    }

    View rowOf(String id) {
        for (int i = 0; i < songbook.getCount(); i++) {
            if (id.equals(row(i).getTag(R.id.ID)))
                return row(i);
        }
        // Failing with AssertionError turns a missing song into a test failure rather than an
        // error.
        throw new AssertionError("no song " + id + " in the songbook");
    }

    /** Taps the suggestion row of the song. */
    void pick(ListView suggestions, String id) {
        for (int i = 0; i < suggestions.getCount(); i++) {
            // Rows are rebuilt from the adapter to read their ID tag; the same view is then passed
            // to the click.
            View row = suggestions.getAdapter().getView(i, null, suggestions);
            if (id.equals(row.getTag(R.id.ID))) {
                suggestions.performItemClick(row, i, i);
                // A short idle lets the click's handlers run before the caller goes on.
                idle(100);
                return;
            }
        }
        throw new AssertionError("no suggestion " + id);
    }

    /** Drags a time-bar view so that its left margin becomes margin px. */
    void drag(int id, float margin) {
        View v = player.findViewById(id);
        // Converts the margin to a screen x: the bar's left edge lies at screenWidth minus its
        // width, so with screenWidth 1180 and a 1080 px bar, a margin of 300 becomes x 400.
        float x = PlayerActivity.screenWidth - player.imgMainBottomBarBGScrollable.getWidth() + margin;
        // The down event is placed at the view's current left, so the move's distance is measured
        // from there.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getLeft(), 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 5, 0));
        idle(50);
        // Checked before the up event: the view must already have followed the move.
        assertEquals((int) margin, v.getLeft());
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        idle(50);
    }

    /** The song as the server lists it in the user's songbook (null if not there). */
    JSONObject serverSong(String id) {
        return serverSong("purchased", id);
    }

    /** The song as the server lists it for this user under the filter (null if not there). */
    JSONObject serverSong(String filter, String id) {
        try {
            // api() is inherited; the song is found by its id field in the returned songs array,
            // and if it is absent the method returns null.
            JSONArray songs = api("SearchSongs", "Filter", filter, "Sorting", "recently").getJSONArray("songs");
            for (int i = 0; i < songs.length(); i++) {
                if (id.equals(songs.getJSONObject(i).optString("id")))
                    return songs.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can run inside waitFor's lambdas.
            throw new RuntimeException(e);
        }
    }

    static String name(int[] note) {
        return "ch=" + note[1] + " note=" + note[2];
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField finds only fields of the object's own class, not those inherited
            // from a superclass.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String renderState() {
        Object renderer = field(player.mPianoView, "mRenderer");
        // The current state's name, such as FallingNotes or RoundedNotes as the tempo test
        // expects.
        return ((com.teltalin.teltalin.pianoAnimation.IPianoRenderState) field(renderer, "mCurrentState")).name();
    }

    View row(int position) {
        return songbook.getAdapter().getView(position, null, songbook);
    }

    /** Taps the songbook row, then creates the player from the intent MainActivity started. */
    void open(View row) throws Exception {
        songbook.performItemClick(row, 0, 0);   // the listener reads only the row's tags
        idle(100);
        // Robolectric records started intents instead of launching them, so the player is built by
        // hand below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no player started", intent);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible.
        playerController = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = playerController.get();
    }

    PreSongFragment preSong() {
        return (PreSongFragment) player.getSupportFragmentManager().findFragmentByTag("PreSongFragment");
    }

    /** Waits for the pre-song popup's "tap to start", taps it, and waits for the first sounds. */
    void tapToStart() throws Exception {
        waitFor("tap to start", () -> preSong() != null && preSong().mRootView != null
                && preSong().mRootView.findViewById(R.id.tvTapToStart).getVisibility() == View.VISIBLE);
        // mark() comes before the tap so the song's first notes land in the fresh window.
        mark();
        preSong().mRootView.performClick();
        // 600 ms lets playback start before isPlaying() is asserted.
        idle(600);
        assertTrue(PlayerActivity.midiService.isPlaying());
    }

    View llSongEnded() {
        return player.findViewById(R.id.llMainSongEnded);
    }

    /** Forgets what was heard and pressed so far (sounding stays). */
    void mark() {
        // Polling first counts lines already written as consumed, so they don't fall into the new
        // window.
        poll();
        heard.clear();
        heardAt.clear();
        pressed.clear();
    }

    /** Like waitFor, also collecting the synth's note-ons (metronome on ch=15 included) and PianoState's pressed keys. */
    void waitHeard(String what, java.util.function.BooleanSupplier condition) {
        // The log is read on each check, before the condition runs, so conditions on heard or
        // pressed see the latest lines.
        waitFor(what, () -> {
            poll();
            return condition.getAsBoolean();
        });
    }

    void poll() {
        try (RandomAccessFile f = new RandomAccessFile(SYNTH_LOG, "r")) {
            if (f.length() < logOffset)
                logOffset = 0;   // the synth stand-in started a new log at its load
            // Everything written since logOffset is read in one go.
            byte[] b = new byte[(int) (f.length() - logOffset)];
            f.seek(logOffset);
            f.readFully(b);
            String text = new String(b);
            // A partly written last line is dropped here and read on the next poll, because
            // logOffset only advances past the kept text.
            text = text.substring(0, text.lastIndexOf('\n') + 1);   // whole lines only
            logOffset += text.length();
            for (String line : text.split("\n")) {
                if (line.startsWith("synth: noteon ")) {
                    // The velocity is stripped, so a line like synth: noteon ch=2 note=43 vel=100
                    // becomes ch=2 note=43, the form the tests compare.
                    String note = line.substring("synth: noteon ".length()).replaceAll(" vel=\\d+", "");
                    heard.add(note);
                    heardAt.add(SystemClock.uptimeMillis());
                    // Set.add returns false when the note is already sounding, which marks a
                    // retrigger.
                    if (!sounding.add(note))
                        retriggered.add(note);
                } else if (line.startsWith("synth: noteoff ")) {
                    // Removal only works when the note-off text equals the note-on key after its
                    // velocity was stripped.
                    sounding.remove(line.substring("synth: noteoff ".length()));
                } else if (line.startsWith("synth: init")) {
                    // A new synth init starts with nothing sounding.
                    sounding.clear();
                } else if (line.matches("synth: cc ch=\\d+ ctrl=123 .*")) {   // all notes off on one channel
                    // Keeps the channel with a trailing space, as in ch=1 followed by a space, so
                    // clearing channel 1 does not also clear ch=15 notes.
                    String ch = line.replaceAll(".* (ch=\\d+) .*", "$1 ");
                    sounding.removeIf(s -> s.startsWith(ch));
                }
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // pressed gathers keys seen at any poll since mark(); a key is recorded only if it was
        // down at some poll.
        pressed.addAll(pressedNow());
    }

    /** keys pressed in PianoState now, as note * 10 + pressed state */
    Set<Integer> pressedNow() {
        Set<Integer> now = new HashSet<>();
        // k may be null before PianoState has a keyboard, which gives an empty set.
        PianoKeyboard k = state().getKeyboard();
        try {
            for (int i = 0; k != null && i < k.getPressedKeyCount(); i++) {
                PianoKeyboard.PressedState s = k.getPressedKeyAt(i);
                // Button index 0 is MIDI note 21, the lowest key of an 88-key piano, so index 39
                // pressed by the right hand gives (39 + 21) * 10 + 2 = 602.
                if (s != null)
                    now.add((s.mButtonIndex + 21) * 10 + s.mPressedState);
            }
        } catch (RuntimeException e) {
            // the GL thread changed the list meanwhile: read again
            return pressedNow();
        }
        return now;
    }

    PianoState state() {
        try {
            // mState is private in PianoView, so it is read by reflection on the player's view.
            Field f = PianoView.class.getDeclaredField("mState");
            f.setAccessible(true);
            return (PianoState) f.get(player.mPianoView);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The server's song file: note-ons as {ms, channel, note}, in the order the song plays them. */
    static List<int[]> songNotes(String file) throws Exception {
        // The path is relative to the working directory, where the server's song data lives.
        String xml = new String(Files.readAllBytes(new File("stubs/server/data/songs/" + file + ".xml").toPath()));
        // SetTempo holds microseconds per beat as in MIDI, so a tick lasts tempo / ticksPerBeat
        // microseconds.
        int tempo = Integer.parseInt(find(xml, "SetTempo Value=\"(\\d+)\""));
        int ticksPerBeat = Integer.parseInt(find(xml, "<TicksPerBeat>(\\d+)"));
        List<long[]> all = new ArrayList<>();
        // The Velocity pattern [1-9]\d* skips velocity-0 note-ons, which MIDI treats as note-offs.
        Matcher m = Pattern.compile("<Absolute>(\\d+)</Absolute><NoteOn Channel=\"(\\d+)\" Note=\"(\\d+)\" Velocity=\"([1-9]\\d*)\"").matcher(xml);
        while (m.find()) {
            // The sort key is tick * 10 plus 0 for channel 2 or 1 otherwise, so equal ticks put
            // the left hand first.
            int ch = Integer.parseInt(m.group(2));
            // same tick: the left hand (track 2) first
            all.add(new long[]{Long.parseLong(m.group(1)) * 10 + (ch == 2 ? 0 : 1), ch, Integer.parseInt(m.group(3))});
        }
        // The sort is stable, so notes sharing a tick and a hand keep their file order.
        all.sort((a, b) -> Long.compare(a[0], b[0]));
        List<int[]> out = new ArrayList<>();
        // n[0] / 10 recovers the tick before the double arithmetic: tick 480 at tempo 500000 and
        // 480 ticks per beat gives 480 * 500000 / 480 / 1000 = 500 ms.
        for (long[] n : all)
            out.add(new int[]{(int) Math.round(n[0] / 10 * (double) tempo / ticksPerBeat / 1000), (int) n[1], (int) n[2]});
        return out;
    }

    /** heard holds the notes in time order; notes of the same moment may sound in any order. */
    static void assertPlayed(List<int[]> notes, List<String> heard) {
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        // Notes with the same ms form a group; the group is sorted in expected, and heard's
        // entries at the same indices are sorted in actual, so only the order within a moment may
        // differ.
        for (int i = 0, j; i < notes.size(); i = j) {
            List<String> e = new ArrayList<>();
            for (j = i; j < notes.size() && notes.get(j)[0] == notes.get(i)[0]; j++)
                e.add("ch=" + notes.get(j)[1] + " note=" + notes.get(j)[2]);
            Collections.sort(e);
            expected.addAll(e);
            // The range is clamped to heard's length, so a short heard yields fewer actual entries
            // and fails the comparison.
            List<String> a = new ArrayList<>(heard.subList(Math.min(i, heard.size()), Math.min(j, heard.size())));
            Collections.sort(a);
            actual.addAll(a);
        }
        // Extra heard notes beyond the song are appended, so they make the lists differ.
        if (heard.size() > notes.size())
            actual.addAll(heard.subList(notes.size(), heard.size()));
        assertEquals(expected, actual);
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        // The regex becomes the failure message when the XML lacks the pattern.
        assertTrue(regex, m.find());
        return m.group(1);
    }
}
