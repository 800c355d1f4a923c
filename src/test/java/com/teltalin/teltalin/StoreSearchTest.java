/*
 * Checks the search screen, the store's category pages and the store search against the stub
 * server's fixed catalogue, on a phone layout and on a tablet layout chosen by configuration
 * qualifiers. Each test starts the app and drives views directly, by typing, clicks, drawer taps
 * and forced binds. It then waits on view state and counts this device's calls in the server log
 * to prove which requests were sent or skipped. Row ids are read by building every row from its
 * adapter, so rows off screen count. After every test the activity is torn down so its store stops
 * listening on the static bus.
 */
package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search screen, store categories and store search, on phone and tablet, against the stub server. */
public class StoreSearchTest extends AppTestBase {
    /**
     * Qualifiers for the tablet layout: smallest width 600dp, a 1024 by 768dp screen, landscape.
     */
    private static final String TABLET = "sw600dp-w1024dp-h768dp-land";
    // the stub catalogue's lists
    private static final List<String> NEW = Arrays.asList("111", "110", "109", "106", "104", "108");
    private static final List<String> POPULAR = Arrays.asList("101", "102", "103", "107", "105", "104", "110");
    private static final List<String> ABC = Arrays.asList("112", "111", "109", "107", "103", "106", "104", "102", "110", "108", "101", "105");

    // ---------------------------------------------------------------- search screen

    @Test
    public void phoneSearchListsSongbookAndStoreAddsAndDiscoversMore() {
        start();
        click(activity.getWindow().getDecorView(), R.id.imgUpperSearchIcon);
        SearchFragment search = activity.searchFragment;
        assertTrue(shown(search));
        View v = search.getView();
        ListView store = v.findViewById(R.id.lvSearchStore);
        // Its LastTime field is read below; a value other than -1 shows that the end of the scroll
        // was reached.
        ScrollEndScrollView results = v.findViewById(R.id.scroll_results);

        // "tra" is expected to match three store songs and none in the songbook.
        type(v, R.id.etSearchCaption, "tra");
        waitFor("results", () -> results.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("107", "101", "105"), rowIds(store));
        assertEquals("3 Results", text(v, R.id.tvStoreResults));
        assertEquals("0 Results", text(v, R.id.tvSongbookResults));

        // scrolling to the end: a first page shorter than 20 ends the paging, so no request and "discover more" shows
        results.scrollBy(0, 100000);
        assertTrue("end of scroll not reached", results.LastTime != -1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.tvDiscoverMoreSongsScroll).getVisibility());

        // add the free store song: it leaves the list and the songbook reloads it from the server
        rippleOf(store, "101").performClick();
        // Waits for the list to shrink from three ids to two, not just for the click.
        waitFor("song added", () -> rowIds(store).equals(Arrays.asList("107", "105")));
        assertEquals(1, serverCalls("AddSongs").size());
        waitFor("songbook reloaded", () -> activity.mainApp.getJsArrUserSongs().toString().contains("\"id\":101"));

        // the song is now in the songbook part, and the server leaves it out of the store part
        type(v, R.id.etSearchCaption, "TWINKLE");
        // Waits for exactly one TWINKLE search and for the fragment's current song items, so the
        // counts below belong to this reply.
        waitFor("results", () -> serverCalls("SearchPharse=TWINKLE").size() == 1 && search.mCurrentSongItems != null);
        assertEquals("1 Results", text(v, R.id.tvSongbookResults));
        assertEquals("0 Results", text(v, R.id.tvStoreResults));
        assertEquals(View.VISIBLE, results.getVisibility());

        type(v, R.id.etSearchCaption, "zzz");
        waitFor("no results", () -> v.findViewById(R.id.layout_no_results).getVisibility() == View.VISIBLE);
        // With no results the result scroll becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, results.getVisibility());
        click(v, R.id.tvDiscoverMoreSongs);
        assertTrue(shown(activity.storeFragment));
        assertFalse(shown(search));
        // tra, TWINKLE, zzz: no next page (Position 3) was asked for
        assertEquals(3, serverCalls("Filter=free-text").size());
        // The trailing space keeps Position=3 from matching a longer value such as Position=30.
        assertTrue(serverCalls("Position=3 ").isEmpty());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSongbookSearchListsBothAddsAndDiscoversMore() {
        start();
        View songbook = activity.songbookFragment.getView();
        ListView list = songbook.findViewById(R.id.lvSongbookTabletSearchResults);

        type(songbook, R.id.etSongbookTabletSearch, "zzz");
        waitFor("results", () -> list.getAdapter() != null);
        // An empty search still shows both section headers with zero counts, followed by the
        // discover row.
        assertEquals(Arrays.asList("In Songbook", "0 Results", "In Store", "0 Results", "Discover more songs"), texts(list));

        type(songbook, R.id.etSongbookTabletSearch, "ode");
        waitFor("results", () -> texts(list).contains("Ode to Joy"));
        // Only the header rows are compared; the song row follows them.
        assertEquals(Arrays.asList("In Songbook", "0 Results", "In Store", "1 Results"), texts(list).subList(0, 4));

        // add the found store song; the songbook reloads it from the server
        View row = rowWithId(list, "102");
        row.findViewById(R.id.imgItemSongTabletSearchAdd).performClick();
        waitFor("songbook reloaded", () -> activity.mainApp.getJsArrUserSongs().toString().contains("\"id\":102"));
        // Counted by its purchase type: a search add goes in as free, while the welcome songs are
        // added as bonus.
        assertEquals(1, serverCalls("songId=102 purchaseType=free").size());

        // the discover row opens the store
        type(songbook, R.id.etSongbookTabletSearch, "ode");
        // Waits for the songbook header to report one result, which shows the list was rebuilt
        // after the add.
        waitFor("results", () -> texts(list).size() > 2 && texts(list).subList(0, 2).equals(Arrays.asList("In Songbook", "1 Results")));
        // The store section, now empty, sits just before the last row.
        assertEquals(Arrays.asList("In Store", "0 Results"), texts(list).subList(texts(list).size() - 3, texts(list).size() - 1));
        int last = list.getChildCount() - 1;
        // The last child is the discover row; clicking it must open the store and hide this list.
        list.performItemClick(list.getChildAt(last), last, 0);
        idle(500);
        assertTrue(shown(activity.storeFragment));
        assertEquals(View.GONE, list.getVisibility());
    }

    // ---------------------------------------------------------------- store categories

    @Test
    public void phoneStoreCategoriesFromDrawerAndSongbookPageToTheEnd() {
        start();
        StoreFragment store = activity.storeFragment;

        // the songbook's "all songs" button opens the store on its first page
        ((RippleView) activity.songbookFragment.getView().findViewById(R.id.rplBtnSongbookAllSongsStore)).performClick();
        idle(200);
        assertTrue(shown(store));
        assertEquals(0, store.myPager.getCurrentItem());
        // Back returns to the songbook, with a pause before the next drawer tap.
        activity.onBackPressed();
        idle(300);

        // a category sorted by date, and A-Z sorted by artist
        String[][] items = {{"0", "0", "new"}, {"13", "13", "abc"}};
        List<List<String>> expected = Arrays.asList(NEW, ABC);
        for (int i = 0; i < items.length; i++) {
            drawerTap(items[i][0]);
            assertTrue(shown(store));
            assertEquals(Integer.parseInt(items[i][1]), store.myPager.getCurrentItem());
            RecyclerView page = page(items[i][1]);
            assertEquals(expected.get(i), rowIds(page));

            // scrolling to the footer asks for the next page; the server's end of list removes the footer
            page.scrollBy(0, 100000);
            // The trailing space keeps "new" from matching a longer filter name.
            final String filter = "Filter=" + items[i][2] + " ";
            // A hasFooter of 0 means the adapter has dropped its loading footer.
            waitFor("footer removed", () -> ((StoreAdapter) page.getAdapter()).hasFooter == 0);
            // The next-page request must carry its category's sorting, artist for A-Z and recently
            // for the date list, together with Position and MaxNumber.
            assertFalse(serverCalls(filter + "Sorting=" + (i == 1 ? "artist" : "recently") + " Position=40 MaxNumber=40").isEmpty());
            // The row count stays at the first page's size once the footer is gone.
            assertEquals(expected.get(i).size(), page.getAdapter().getItemCount());
            activity.onBackPressed();
            idle(300);
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStoreMenuAndDrawer() {
        start();
        StoreFragment store = activity.storeFragment;
        click(activity.songbookFragment.getView(), R.id.btn_open_store);
        assertTrue(shown(store));
        RecyclerView grid = store.getView().findViewById(R.id.lvStoreItem);
        ViewGroup menu = store.getView().findViewById(R.id.layout_main_menu);
        ViewGroup sub = store.getView().findViewById(R.id.layout_sub_menu);
        // Main menu entries in order; indexes 0 to 3 are clicked below.
        assertEquals(Arrays.asList("New", "Popular", "Genres", "A-Z"), texts(menu));
        waitFor("new songs", () -> rowIds(grid).equals(NEW));

        menu.getChildAt(1).performClick();
        waitFor("popular songs", () -> rowIds(grid).equals(POPULAR));
        // Popular shows no sub menu.
        assertEquals(View.GONE, sub.getVisibility());

        menu.getChildAt(2).performClick();
        // Genres loads its first genre at once; sub menu item 0 is Hits.
        waitFor("first genre", () -> rowIds(grid).equals(Arrays.asList("104")));
        assertEquals("Hits", ((ToggleButton) sub.getChildAt(0)).getText().toString());
        sub.getChildAt(1).performClick();
        waitFor("Oldies", () -> rowIds(grid).equals(Arrays.asList("105", "107")));

        menu.getChildAt(3).performClick();
        // A-Z starts on its first sub item, 123.
        waitFor("123", () -> rowIds(grid).equals(Arrays.asList("112")));
        assertEquals("123", ((ToggleButton) sub.getChildAt(0)).getText().toString());
        sub.getChildAt(1).performClick();  // A: nothing starts with it
        // Waits for the A request and an empty grid; an item count of 0 also rules out a footer.
        waitFor("A", () -> serverCalls("SearchPharse=A ").size() == 1 && rowIds(grid).isEmpty() && grid.getAdapter().getItemCount() == 0);
        // 123 sits at index 0 and A at 1, so a letter's index equals its place in the alphabet: O
        // is the 15th letter.
        sub.getChildAt(15).performClick(); // O
        waitFor("O", () -> rowIds(grid).equals(Arrays.asList("102")));

        // the drawer's items select the menu entries
        activity.onBackPressed();
        idle(300);
        // Drawer tags 1 and 3 select menu entries 1 and 2, so a drawer tag is not always the menu
        // index.
        drawerTap("1");
        assertTrue(shown(store));
        assertTrue(((ToggleButton) menu.getChildAt(1)).isChecked());
        waitFor("popular songs", () -> rowIds(grid).equals(POPULAR));
        activity.onBackPressed();
        idle(300);
        drawerTap("3");
        assertTrue(((ToggleButton) menu.getChildAt(2)).isChecked());
        assertEquals(View.VISIBLE, sub.getVisibility());
        waitFor("first genre", () -> rowIds(grid).equals(Arrays.asList("104")));
    }

    /** Accompaniment's and anime's footer bound again before the page arrives asks the server once. */
    @Test
    public void phoneFooterBoundTwiceAsksForTheNextPageOnce() {
        start();
        drawerTap("0");
        String[][] categories = {{"15", "Accompaniment"}, {"16", "Anime"}};
        for (int i = 0; i < 2; i++) {
            // Pager items 14 and 15 hold the pages whose view tags are 15 and 16.
            activity.storeFragment.myPager.setCurrentItem(14 + i, false);
            idle(100);
            RecyclerView page = page(categories[i][0]);
            StoreAdapter adapter = (StoreAdapter) page.getAdapter();
            // View type 1 is the footer; binding it asks for the next page, and the second bind
            // comes before any reply.
            adapter.bindViewHolder(adapter.createViewHolder(page, 1), adapter.getItemCount() - 1);
            adapter.bindViewHolder(adapter.createViewHolder(page, 1), adapter.getItemCount() - 1);
            settle();
            // Exactly one call per category shows that the second bind did not ask again.
            assertEquals(1, serverCalls("Filter=" + categories[i][1] + " ").size());
        }
    }

    // ---------------------------------------------------------------- store search

    @Test
    public void phoneStoreSearch() {
        start();
        StoreFragment store = activity.storeFragment;
        drawerTap("0");
        View v = store.getView();
        EditText field = v.findViewById(R.id.etStoreSearch);
        View noResults = v.findViewById(R.id.tvStoreNoResults);

        field.setText("ing");
        // On the phone the search runs on the keyboard's search action, not on each text change.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("results", () -> serverCalls("SearchPharse=ing").size() == 1 && searchList(store).getAdapter() != null);
        idle(100);
        ListView list = searchList(store);
        assertEquals(View.VISIBLE, list.getVisibility());
        // While results show, the category page's own list is hidden.
        assertEquals(View.GONE, store.showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItem).getVisibility());
        assertEquals(Arrays.asList("111", "103", "105"), rowIds(list));
        assertEquals(View.GONE, noResults.getVisibility());

        field.setText("qqq");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("no results", () -> serverCalls("SearchPharse=qqq").size() == 1 && noResults.getVisibility() == View.VISIBLE);
        // The adapter stays in place but holds no rows.
        assertEquals(0, searchList(store).getAdapter().getCount());

        // the search button opens the search screen; its "discover more" comes back to the store
        click(v, R.id.imgSearchButton);
        assertTrue(shown(activity.searchFragment));
        type(activity.searchFragment.getView(), R.id.etSearchCaption, "qqq");
        waitFor("no results", () -> activity.searchFragment.getView().findViewById(R.id.layout_no_results).getVisibility() == View.VISIBLE);
        click(activity.searchFragment.getView(), R.id.tvDiscoverMoreSongs);
        assertFalse(shown(activity.searchFragment));
        assertTrue(shown(store));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStoreSearchFromTwoCharacters() {
        start();
        StoreFragment store = activity.storeFragment;
        click(activity.songbookFragment.getView(), R.id.btn_open_store);
        EditText field = store.getView().findViewById(R.id.etStoreSearch);
        RecyclerView list = store.getView().findViewById(R.id.lvSearchtem);
        // Focusing the field shows the result list before any text is entered.
        field.requestFocus();
        idle(100);
        assertEquals(View.VISIBLE, list.getVisibility());

        field.setText("o");
        idle(100);
        // With one character the list holds a single row with empty text.
        assertEquals(Arrays.asList(""), Arrays.asList(((TextView) list.getChildAt(0)).getText().toString()));

        field.setText("ode");
        // From two characters on, the search runs as the text changes.
        waitFor("results", () -> list.getAdapter().getItemCount() > 1);
        assertEquals(Arrays.asList("In Songbook", "0 Results", "In Store", "1 Results"), texts(list).subList(0, 4));
        assertEquals(Arrays.asList("102"), rowIds(list));

        field.setText("zzzz");
        waitFor("no results", () -> texts(list).equals(Arrays.asList("No results found")));
        // "o" was never sent
        assertEquals(2, serverCalls("Filter=free-text").size());
        // The trailing space matches a search for "o" alone, not "ode".
        assertTrue(serverCalls("SearchPharse=o ").isEmpty());
    }

    // ---------------------------------------------------------------- rules

    /** Results that arrive after the text was cleared stay hidden; empty text asks the server nothing. */
    @Test
    public void phoneSearchHidesResultsArrivingAfterTheTextWasCleared() {
        start();
        click(activity.getWindow().getDecorView(), R.id.imgUpperSearchIcon);
        View v = activity.searchFragment.getView();
        type(v, R.id.etSearchCaption, "tra");
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_searching).getVisibility());
        // Cleared before the reply arrives; the late reply must leave both the results and the
        // no-results view hidden.
        type(v, R.id.etSearchCaption, "");
        waitFor("late reply handled", () -> v.findViewById(R.id.layout_searching).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.scroll_results).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.layout_no_results).getVisibility());
        // A longer pause shows that clearing sent no second request.
        idle(1000);
        assertEquals(1, serverCalls("Filter=free-text").size());
    }

    /** Switching letters drops the old letter's reply. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletLetterSwitchDropsTheOldLettersReply() {
        start();
        StoreFragment store = activity.storeFragment;
        click(activity.songbookFragment.getView(), R.id.btn_open_store);
        RecyclerView grid = store.getView().findViewById(R.id.lvStoreItem);
        ViewGroup menu = store.getView().findViewById(R.id.layout_main_menu);
        ViewGroup sub = store.getView().findViewById(R.id.layout_sub_menu);
        menu.getChildAt(3).performClick();
        waitFor("123", () -> rowIds(grid).equals(Arrays.asList("112")));
        sub.getChildAt(15).performClick(); // O
        // Lets the O click run so reqGetABCSearch holds the O request before it is read.
        idle(0);
        // Each letter click replaces reqGetABCSearch, so the handle is saved before the next
        // click.
        DBHandler letterO = store.reqGetABCSearch;
        sub.getChildAt(20).performClick(); // T
        idle(0);
        DBHandler letterT = store.reqGetABCSearch;
        // Both tasks finished means both replies came back; the grid must still show T's song,
        // whichever reply came last.
        waitFor("both answered", () -> letterO.getStatus() == android.os.AsyncTask.Status.FINISHED
                && letterT.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(Arrays.asList("101"), rowIds(grid));
        assertTrue(((ToggleButton) sub.getChildAt(20)).isChecked());
        assertFalse(((ToggleButton) sub.getChildAt(15)).isChecked());
    }

    /** The phone store ignores an empty search, and clearing the field brings the category pages back. */
    @Test
    public void phoneStoreSearchIgnoresEmptyTextAndClearingRestoresPages() {
        start();
        StoreFragment store = activity.storeFragment;
        drawerTap("1");
        EditText field = store.getView().findViewById(R.id.etStoreSearch);
        // The search action with an empty field must leave the search list GONE.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
        assertEquals(View.GONE, searchList(store).getVisibility());

        field.setText("qqq");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View noResults = store.getView().findViewById(R.id.tvStoreNoResults);
        waitFor("no results", () -> noResults.getVisibility() == View.VISIBLE);
        // Clearing the field, without the search action, must bring the category page back.
        field.setText("");
        idle(200);
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(View.GONE, searchList(store).getVisibility());
        assertEquals(View.VISIBLE, page("1").getVisibility());
        assertEquals(POPULAR, rowIds(page("1")));
        // only "qqq" was sent
        assertEquals(1, serverCalls("Filter=free-text").size());
    }

    // ---------------------------------------------------------------- helpers

    /** Pauses the activity so its store leaves the shared bus (BusStation is static). */
    @After
    public void closeActivity() {
        // Skips teardown when no activity was built.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the drawer as a swipe would, taps the item with this tag and lets the drawer close. */
    private void drawerTap(String tag) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the tap can land at once.
        drawer.openDrawer(GravityCompat.START, false);
        idle(100);
        activity.mNavigationDrawerFragment.getView().findViewWithTag(tag).performClick();
        // the closing slide advances on each frame's draw
        waitFor("drawer closed", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        idle(300);
    }

    private RecyclerView page(String category) {
        // Pages are found by their view tag, the category string.
        View page = activity.storeFragment.myPager.findViewWithTag(category);
        return page.findViewById(R.id.lvStoreItem);
    }

    private ListView searchList(StoreFragment store) {
        // The store's search results live in the pager adapter's current view.
        return store.showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItemSearch);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Song ids of a list's rows (every row bound, not only those on screen); a store footer is not bound, as binding it pages. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rowIds(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter == null) return ids;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            if (adapter instanceof StoreAdapter && type == 1) continue;
            // A fresh holder is built and bound, as the adapter would do for a row scrolled into
            // view.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, i);
            Object id = holder.itemView.getTag(R.id.ID);
            // Rows without an id tag, such as section headers, are left out.
            if (id != null) ids.add(id.toString());
        }
        return ids;
    }

    private static List<String> rowIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView; rows without a tag, such as headers, are skipped.
            Object id = list.getAdapter().getView(i, null, list).getTag(R.id.ID);
            if (id != null) ids.add(id.toString());
        }
        return ids;
    }

    private static View rowWithId(ListView list, String id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // String.valueOf turns a missing tag into "null", so a row without a tag never
            // matches.
            if (id.equals(String.valueOf(list.getChildAt(i).getTag(R.id.ID)))) return list.getChildAt(i);
        }
        // An AssertionError fails the test and names the missing id.
        throw new AssertionError("no row " + id);
    }

    private static RippleView rippleOf(ListView list, String id) {
        return rowWithId(list, id).findViewById(R.id.rplBtnSongbookAllSongsStore);
    }

    /** This device's API calls in the stub server's log that contain the given text. */
    private List<String> serverCalls(String part) {
        // The device id is the platform ANDROID_ID; the trailing space keeps a longer id with the
        // same start from matching.
        String device = "deviceID=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + " ";
        List<String> out = new ArrayList<>();
        for (String line : serverLog()) {
            // Both checks are plain substring tests, so callers add a trailing space where a value
            // could begin a longer one, as with Position=3 or SearchPharse=o.
            if (line.contains(device) && line.contains(part)) out.add(line);
        }
        return out;
    }
}
