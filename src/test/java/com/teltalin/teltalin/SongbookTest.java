/*
 * Drives the main activity's songbook and store under Robolectric, on a phone and on a landscape
 * tablet configuration, and checks each outcome against both the shown rows and the server's own
 * answers. Most tests call start, let pickWelcomeSongs fill the songbook with three songs from the
 * welcome popup, then tap views, pick dialog items or send API calls, and use waitFor until the
 * rows or the server state match. Rows are found by the song tags they carry (R.id.ID,
 * R.id.SONG_PRICE), so the same helpers serve the phone list and the tablet grid. The server's
 * songbook comes from a purchased-filter SearchSongs call whose order follows the requested
 * sorting and whose purchaseStatus the tests read as 2 for an owned song and 1 for a preview.
 */
package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The songbook (progress, sort, edit and remove, offline) and adding songs to it, on phone and tablet. */
public class SongbookTest extends AppTestBase {

    /** Songbook on the phone: sort by artist and by played (kept), the played row carries its progress, remove two songs in edit mode. */
    @Test
    public void songbookSortsEditsAndRemoves() throws Exception {
        start();
        // ids follows the server's recently order, not the tap order, because pickWelcomeSongs
        // returns serverSongbook("recently").
        List<String> ids = pickWelcomeSongs();
        // the player reports a mastered level for the second song
        JSONObject played = userSong(ids.get(1));
        // Sends the song's first complexity value as its level, with userProgress 5; the played
        // sort and the isSongMastered extra checked below both rest on this report.
        api("UpdateSongDetails", "songId", ids.get(1), "level", "" + played.getJSONArray("complexity").getInt(0), "userProgress", "5");

        click(songbook(), R.id.imgStartSort);
        // Item 1 of the sort dialog is the artist sort; the wait also needs the shown order to
        // equal the server's artist order, so a sort done only on the screen would not pass.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("sorted by artist", () -> "artist".equals(activity.mainApp.getCurrentSorting()) && rowIds().equals(serverSongbook("artist")));
        // Independently of the server, the shown artist names must already be in case-insensitive
        // order.
        List<String> artists = new ArrayList<>();
        for (View row : rows())
            artists.add(row.getTag(R.id.SONG_ARTIST_NAME).toString());
        List<String> sorted = new ArrayList<>(artists);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, artists);

        click(songbook(), R.id.imgStartSort);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the dialog must preselect the last choice, read from the list view's checked
        // position.
        assertEquals("the choice is kept", 1, sort.getListView().getCheckedItemPosition());
        shadowOf(sort).clickOnItem(2);
        // Item 2 sorts by play; the song reported above is expected at the top row.
        waitFor("most played first", () -> !rows().isEmpty() && ids.get(1).equals(rows().get(0).getTag(R.id.ID)));
        // its progress goes with the row to the player
        AbsListView lv = songbook().findViewById(R.id.lvStartSongbook);
        // The first child row sits at the list's first visible position, so that position is its
        // adapter index; the item click opens the player.
        lv.performItemClick(rows().get(0), lv.getFirstVisiblePosition(), 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isSongMastered", false));

        // Edit mode puts an X on every shown row.
        click(songbook(), R.id.imgStartEdit);
        for (View row : rows())
            assertEquals(View.VISIBLE, row.findViewById(R.id.imgItemListSongEditModeX).getVisibility());
        // Each X removes its row at once; the server's songbook is only checked after edit mode is
        // left.
        click(row(ids.get(0)), R.id.imgItemListSongEditModeX);
        click(row(ids.get(2)), R.id.imgItemListSongEditModeX);
        assertEquals(List.of(ids.get(1)), rowIds());
        click(songbook(), R.id.imgStartEdit);
        waitFor("server songbook without the removed songs", () -> serverSongbook("recently").equals(List.of(ids.get(1))));
        // Leaving edit mode hides the X again.
        assertEquals(View.GONE, row(ids.get(1)).findViewById(R.id.imgItemListSongEditModeX).getVisibility());

        // both removals answered: the queue is empty, and the next start sends no RemoveSong
        settle();
        // Pending removals are queued in shared preferences as a JSON array; with both answered
        // the queue must be back to an empty array.
        assertEquals("[]", TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", "[]"));
        // Counts this user's logged RemoveSong calls, runs the activity through its whole
        // lifecycle and builds a new one; an equal count after it settles means the restart sent
        // no removal.
        long removals = removeSongRequests();
        controller.pause().stop().destroy();
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor("second start", () -> activity.mainApp.getJsArrUserSongs() != null && rowIds().equals(List.of(ids.get(1))));
        settle();
        assertEquals(removals, removeSongRequests());
    }

    /**
     * The space after the user ID keeps a user whose ID only begins with this one from being
     * counted.
     */
    private static long removeSongRequests() {
        return serverLog().stream().filter(l -> l.startsWith("API RemoveSong userID=" + TeltaLin_App.getUserID() + " ")).count();
    }

    /** Songbook offline: with the server down a refresh fails, the cached songbook stays in offline mode; sort and edit refuse. */
    @Test
    public void serverDownShowsCachedSongbook() throws Exception {
        start();
        List<String> ids = pickWelcomeSongs();
        try {
            // serverUp in the finally block brings the server back even when an assertion fails,
            // so it is never left down for the tests that follow.
            serverDown();
            click(songbook(), R.id.imgStartSort);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            // The sort after the server went down makes the refresh fail; the wait is on the app's
            // own connection flag turning false.
            waitFor("offline mode", () -> !TeltaLin_App.isHaveInternetConnection());

            // Rows and the cached SP_JS_ARR_USER_SONGBOOK array still hold the same songs, so the
            // list comes from the cache.
            assertEquals(ids, rowIds());
            assertEquals(ids.size(), new JSONArray(TeltaLin_App.getSp().getString("SP_JS_ARR_USER_SONGBOOK", "[]")).length());
            assertEquals(View.VISIBLE, activity.mNavigationDrawerFragment.getView().findViewById(R.id.tvOffline).getVisibility());
            assertEquals(activity.getString(R.string.offlinemodebasic), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

            click(songbook(), R.id.imgStartSort);
            // In offline mode sort and edit each answer with an alert instead of acting, and edit
            // mode stays off.
            assertEquals("Cannot Sort", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            click(songbook(), R.id.imgStartEdit);
            assertEquals("Cannot Edit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            assertFalse(TeltaLin_App.isSongbookEditMode());
        } finally {
            serverUp();
        }
    }

    /** Songbook: a new process whose saved fingers were lost fetches them one song after another and stays online. */
    @Test
    public void newProcessFetchesLostFingers() throws Exception {
        start();
        pickWelcomeSongs();
        JSONObject fingers = activity.mainApp.getJsObjSPFingers();
        // The same object is watched before and after the restart; three entries match the three
        // welcome songs.
        waitFor("fingers of the welcome songs", () -> fingers.length() == 3);
        settle();
        // names() is taken before the loop, so removing keys does not disturb it; emptying the
        // fingers and nulling the song list leaves the state of a process whose saved fingers are
        // lost.
        JSONArray names = fingers.names();
        for (int i = 0; i < names.length(); i++)
            fingers.remove(names.getString(i));
        activity.mainApp.setJsArrUserSongs(null);
        controller.pause().stop().destroy();
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor("fingers fetched again", () -> fingers.length() == 3);
        // The connection flag must still be true after the fetches, so they did not push the app
        // into offline mode.
        assertTrue(TeltaLin_App.isHaveInternetConnection());
    }

    /** Adding songs on the phone: welcome picks, a free song from the store, a paid one for the credit, then one without credit. */
    @Test
    public void addsSongsFromWelcomePopupAndStore() throws Exception {
        start();
        List<String> ids = pickWelcomeSongs();
        // The first welcome song is owned on the server.
        assertEquals(Integer.valueOf(2), serverStatus().get(ids.get(0)));

        // two free songs of the page shown, the second tapped before the first one's reply: both leave the page
        openStore();
        // Page 1 is set without animation and customCurrentView is that page's view, so both
        // searches below stay on one page.
        activity.storeFragment.myPager.setCurrentItem(1, false);
        idle(100);
        View page = activity.storeFragment.showStorePageAdapter.customCurrentView;
        View free = findShown(page, r -> price(r) == 0);
        String freeId = free.getTag(R.id.ID).toString();
        // A second free row with a different ID; price compares the parsed SONG_PRICE tag with
        // exactly 0.
        View free2 = findShown(page, r -> price(r) == 0 && !r.getTag(R.id.ID).equals(freeId));
        String freeId2 = free2.getTag(R.id.ID).toString();
        // The first tap is a bare performClick with no idle, so the second tap through tapRipple
        // comes before the first reply is handled.
        assertTrue(free.findViewById(R.id.rplBtnSongbookAllSongsStore).performClick());
        tapRipple(free2);
        waitFor("free songs in the songbook", () -> rowIds().containsAll(List.of(freeId, freeId2)));
        idle(500);
        // After the idle, no shown row on the page may carry either added ID.
        assertNull(findShown(page, r -> r.getTag(R.id.ID).equals(freeId) || r.getTag(R.id.ID).equals(freeId2)));
        assertEquals(activity.getString(R.string.added_to_songbook), ShadowToast.getTextOfLatestToast());

        // One download credit is left here; the paid song below uses it.
        assertEquals(1, TeltaLin_App.getUserDownloadsLeft());
        View paid = storeRow(r -> paid(r));
        String paidId = paid.getTag(R.id.ID).toString();
        tapRipple(paid);
        // A paid row asks whether to use the free credit; the positive button accepts.
        AlertDialog credit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.free_song_use), shadowOf(credit).getTitle());
        credit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("credit song owned", () -> Integer.valueOf(2).equals(serverStatus().get(paidId)) && rowIds().contains(paidId));
        // Owning the first paid song shows the first-purchase popup.
        assertEquals(activity.getString(R.string.main_first_purchase_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        waitFor("credit used up", () -> TeltaLin_App.getUserDownloadsLeft() == 0);

        // no credit, no subscription: only a preview, not owned
        View locked = storeRow(r -> paid(r) && !r.getTag(R.id.ID).equals(paidId));
        String lockedId = locked.getTag(R.id.ID).toString();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRipple(locked);
        // With no credit, the tap must open no new alert: the latest alert is still the same
        // object as before.
        assertTrue("no credit offered", ShadowAlertDialog.getLatestAlertDialog() == before);
        waitFor("preview added", () -> serverStatus().containsKey(lockedId));
        // The song still reaches the server, but only with status 1.
        assertEquals(Integer.valueOf(1), serverStatus().get(lockedId));
    }

    /** The checks the songbook and song adding rest on: the welcome allowance, a declined credit, and songbook rows' hidden buy ripple. */
    @Test
    public void mistakesAreCaught() throws Exception {
        start();
        Dialog welcome = welcomePopup();
        AbsListView list = welcome.findViewById(R.id.lvPoupupWelcomeSongs);
        for (int i = 0; i < 2; i++)
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        // Two picks leave Done disabled; three are needed.
        assertFalse("Done needs all 3 picks", welcome.findViewById(R.id.btnPopupWelcomeDone).isEnabled());
        for (int i = 2; i < 4; i++)
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        // Picks 3 and 4 would make four; the fourth is refused with a Songs limit alert and the
        // selection stays at 3.
        assertEquals("Songs limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(3, activity.mainApp.getListWelcomePopupSelectedSongs().size());
        welcome.findViewById(R.id.btnPopupWelcomeDone).performClick();
        waitFor("3 songs", () -> rowIds().size() == 3);

        // a tap on the right end of a songbook row plays the song; it does not add it again
        View row = rows().get(0);
        View ripple = row.findViewById(R.id.rplBtnSongbookAllSongsStore);
        AbsListView lv = songbook().findViewById(R.id.lvStartSongbook);
        // The tap point is the ripple's centre in list coordinates, the row's offset plus the
        // ripple's offset inside it; the touch goes to the list, so the list decides which child
        // handles it.
        tap(lv, row.getLeft() + ripple.getLeft() + ripple.getWidth() / 2f, row.getTop() + ripple.getTop() + ripple.getHeight() / 2f);
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        // A started PlayerActivity shows the touch reached the row's item click and was not
        // consumed as an add.
        assertNotNull("the tap went to the hidden buy ripple", opened);
        assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());

        // declining the credit sends nothing and keeps it
        openStore();
        View paid = storeRow(r -> paid(r));
        String paidId = paid.getTag(R.id.ID).toString();
        tapRipple(paid);
        // The negative button declines; after a second of idling the song must still be absent
        // from the server and the credit still 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertFalse(serverStatus().containsKey(paidId));
        assertEquals(1, TeltaLin_App.getUserDownloadsLeft());
    }

    /** Songbook on a tablet: sort panel, edit mode and removal. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletSongbookSortsAndRemoves() throws Exception {
        start();
        // The qualifiers give a 1024x768 landscape screen at least 600dp wide, which isTablet must
        // report as a tablet.
        assertTrue(TeltaLin_App.isTablet(activity));
        List<String> ids = pickWelcomeSongs();

        // On the tablet the sort choices are an inline panel, not a dialog.
        click(songbook(), R.id.imgSongbookTabletSortBy);
        assertEquals(View.VISIBLE, songbook().findViewById(R.id.rlSongbookTabletSortBy).getVisibility());
        click(songbook(), R.id.tvSongbookTabletSortByArtist);
        waitFor("sorted by artist", () -> rowIds().equals(serverSongbook("artist")));
        // After the sort the label shows the Artist string.
        assertEquals(activity.getString(R.string.Artist), ((TextView) songbook().findViewById(R.id.tvSongbookSortBy)).getText().toString());

        click(songbook(), R.id.imgSongbookEdit);
        click(row(ids.get(1)), R.id.imgItemListSongEditModeX);
        click(songbook(), R.id.imgSongbookEdit);
        // Only one song is removed here, so two rows must remain.
        waitFor("server songbook without the removed song", () -> !serverSongbook("recently").contains(ids.get(1)) && rowIds().size() == 2);
    }

    /** Adding songs on a tablet: welcome grid, the songbook search's Add, the store grid's add with the credit. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletAddsSongs() throws Exception {
        start();
        pickWelcomeSongs();

        // Typing "a" lists matches; an IS_STORE tag of "1" marks a result from the store rather
        // than from the songbook.
        type(songbook(), R.id.etSongbookTabletSearch, "a");
        AbsListView results = songbook().findViewById(R.id.lvSongbookTabletSearchResults);
        waitFor("search results", () -> findShown(results, r -> "1".equals(r.getTag(R.id.IS_STORE)) && price(r) == 0) != null);
        View free = findShown(results, r -> "1".equals(r.getTag(R.id.IS_STORE)) && price(r) == 0);
        String freeId = free.getTag(R.id.ID).toString();
        click(free, R.id.imgItemSongTabletSearchAdd);
        waitFor("free song in the songbook", () -> rowIds().contains(freeId) && serverStatus().containsKey(freeId));

        click(songbook(), R.id.btn_open_store);
        // Only grid cells with an img_btn_add_song button count, so the wait also covers the grid
        // being built.
        waitFor("store grid", () -> storeRow(r -> paid(r) && r.findViewById(R.id.img_btn_add_song) != null) != null);
        View paid = storeRow(r -> paid(r) && r.findViewById(R.id.img_btn_add_song) != null);
        String paidId = paid.getTag(R.id.ID).toString();
        click(paid, R.id.img_btn_add_song);
        // The positive button of the credit alert accepts the credit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getTitle returns a CharSequence, so it is turned into a String before equals.
        waitFor("first-purchase popup", () -> activity.getString(R.string.main_first_purchase_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(Integer.valueOf(2), serverStatus().get(paidId));
        waitFor("credit used up", () -> TeltaLin_App.getUserDownloadsLeft() == 0);
    }

    // ---------------------------------------------------------------- helpers

    private View songbook() {
        return activity.songbookFragment.rootView;
    }

    private Dialog welcomePopup() {
        // Requiring the Done button makes sure the latest dialog is the welcome popup and not some
        // other alert.
        waitFor("welcome popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnPopupWelcomeDone) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the welcome popup's first three songs, taps Done and waits until the songbook shows them. */
    private List<String> pickWelcomeSongs() {
        Dialog d = welcomePopup();
        // The tablet shows the picks in a grid, the phone in a list.
        AbsListView list = d.findViewById(TeltaLin_App.isTablet(activity) ? R.id.gvPoupupWelcomeSongs : R.id.lvPoupupWelcomeSongs);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // getView with a null convert view builds a fresh item from the adapter, so the picks
            // do not depend on what is on screen.
            View v = list.getAdapter().getView(i, null, list);
            ids.add(v.getTag(R.id.ID).toString());
            list.performItemClick(v, i, 0);
        }
        View done = d.findViewById(R.id.btnPopupWelcomeDone);
        // Three picks must enable Done.
        assertTrue(done.isEnabled());
        done.performClick();
        waitFor("welcome songs in the songbook", () -> rowIds().size() == 3 && rowIds().containsAll(ids));
        return serverSongbook("recently");
    }

    private List<View> rows() {
        List<View> out = new ArrayList<>();
        ViewGroup lv = songbook().findViewById(R.id.lvStartSongbook);
        // Only children tagged with an ID count, and only rows on screen are children, so this is
        // the visible part of the list.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (lv.getChildAt(i).getTag(R.id.ID) != null)
                out.add(lv.getChildAt(i));
        return out;
    }

    private List<String> rowIds() {
        List<String> out = new ArrayList<>();
        for (View r : rows())
            out.add(r.getTag(R.id.ID).toString());
        return out;
    }

    private View row(String id) {
        // id.equals compares with the tag object itself, so the tag must be a String holding the
        // ID.
        for (View r : rows())
            if (id.equals(r.getTag(R.id.ID)))
                return r;
        throw new AssertionError("no row " + id);
    }

    private JSONObject userSong(String id) throws Exception {
        JSONArray songs = activity.mainApp.getJsArrUserSongs();
        for (int i = 0; i < songs.length(); i++)
            if (id.equals(songs.getJSONObject(i).optString("id")))
                return songs.getJSONObject(i);
        throw new AssertionError("no song " + id);
    }

    private void openStore() {
        // The songbook's All songs ripple opens the store; the wait needs at least one row not yet
        // in the songbook.
        tapRipple(songbook().findViewById(R.id.rplBtnSongbookAllSongsStore));
        waitFor("store rows", () -> shown(activity.storeFragment) && storeRow(r -> true) != null);
    }

    /** A shown store row (phone list or tablet grid cell) with song tags that is not in the songbook yet. */
    private View storeRow(Predicate<View> p) {
        // Null while the store fragment or its view does not exist yet, so waitFor can keep
        // polling before the store opens.
        if (activity.storeFragment == null || activity.storeFragment.getView() == null)
            return null;
        return findShown(activity.storeFragment.getView(),
                r -> !rowIds().contains(r.getTag(R.id.ID)) && p.test(r));
    }

    private static double price(View r) {
        // Throws on a tag that is not a number; findShown checks the tag exists before the
        // predicate runs.
        return Double.parseDouble(r.getTag(R.id.SONG_PRICE).toString());
    }

    /** Paid as the code counts it: the price cut to an int is not 0 (0.99 takes the free path). */
    private static boolean paid(View r) {
        // For 1.99 the cast gives 1, so that row counts as paid.
        return (int) price(r) != 0;
    }

    private static View findShown(View v, Predicate<View> p) {
        // Depth-first search that skips any view not shown and its children; a matching view is
        // returned before its own children are searched.
        if (!v.isShown())
            return null;
        if (v.getTag(R.id.ID) != null && v.getTag(R.id.SONG_PRICE) != null && p.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findShown(((ViewGroup) v).getChildAt(i), p);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** The row's add ripple (or the songbook's All songs ripple): its listener runs when the ripple ends. */
    private static void tapRipple(View v) {
        // performClick must return true, meaning a listener is set; the idle gives the ripple time
        // to end and run it.
        View ripple = v instanceof RippleView ? v : v.findViewById(R.id.rplBtnSongbookAllSongsStore);
        assertTrue(ripple.performClick());
        idle(200);
    }

    private static void tap(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and the same point, 50 ms apart, so they form a tap
        // rather than a long press.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        // The idle lets the click the tap posts run before the caller checks.
        idle(500);
    }

    // ---------------------------------------------------------------- the server's state

    private List<String> serverSongbook(String sorting) {
        List<String> out = new ArrayList<>(serverSongs(sorting).keySet());
        return out;
    }

    private Map<String, Integer> serverStatus() {
        // Sorting does not matter for status lookups; recently is used.
        return serverSongs("recently");
    }

    private Map<String, Integer> serverSongs(String sorting) {
        try {
            // Asks for at most 40 purchased songs; the LinkedHashMap keeps the server's order for
            // serverSongbook.
            JSONArray songs = api("SearchSongs", "Sorting", sorting, "Filter", "purchased", "MaxNumber", "40").getJSONArray("songs");
            Map<String, Integer> out = new LinkedHashMap<>();
            for (int i = 0; i < songs.length(); i++)
                out.put(songs.getJSONObject(i).getString("id"), songs.getJSONObject(i).getInt("purchaseStatus"));
            return out;
        } catch (Exception e) {
            // Rethrown unchecked so the helpers can be called inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }
}
