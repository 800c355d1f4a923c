/*
 * Drives MainActivity through Robolectric against the stub server and checks the app start. A new
 * device registers, a second start sends UpdateActivity with the stored user id and token, a token
 * the server refuses leads to a new RegisterDevice, and an unreachable server falls back to
 * offline mode. Each test makes a random device id so the shared server log can be filtered to its
 * own lines. Before a relaunch the test counts those lines, so since() returns only the requests
 * of the new start. Static SubscribeFragment state is reset after every test, and also up front by
 * the two feature-control tests.
 */
package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Start (register or update, songbook, welcome popup, offline) and features control. */
public class StartTest extends AppTestBase {
    /**
     * Song ids the welcome popup must list, in adapter order; the phone list and the tablet grid
     * are both compared against it exactly.
     */
    private static final List<Integer> WELCOME_SONGS = Arrays.asList(103, 104, 105, 107, 109, 110);

    @Test
    public void startRegistersShowsSongbookAndWelcomeThenUpdatesThenFallsBackOffline() throws Exception {
        // A random id per test keeps this test's log lines apart from those of other tests sharing
        // the stub server.
        String device = newDevice();
        launch();
        // Right after setup the splash is up and the drawer is locked closed; both are expected to
        // change only once waitLoaded sees the songbook loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgStartSplash).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLockMode());
        waitLoaded();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLockMode());
        assertTrue(serverLog(device).contains("API RegisterDevice deviceID=" + device + " -> 0"));
        // The registration reply's user id and token must be stored under these preference keys,
        // since the later starts in this test depend on them.
        String userId = TeltaLin_App.getUserID();
        String token = TeltaLin_App.getLoginToken();
        assertEquals(userId, TeltaLin_App.getSp().getString("SP_USER_ID", ""));
        assertEquals(token, TeltaLin_App.getSp().getString("SP_LOGIN_TOKEN", ""));
        assertEquals(0, songbookIds().size());

        // The welcome popup lists the server's welcome songs; picking three adds them to the songbook.
        waitFor("welcome popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Welcome! Choose your free songs", text(popup, R.id.tvPopupWelcomeTitle));
        assertEquals("Pick 3 songs", text(popup, R.id.tvPopupWelcomeChoose1Song));
        ListView lv = popup.findViewById(R.id.lvPoupupWelcomeSongs);
        assertEquals(WELCOME_SONGS, ids(lv.getAdapter(), lv));
        // Clicks the first three rows; row() builds a fresh view when a position is not laid out,
        // so the click still has a view to pass.
        for (int i = 0; i < 3; i++)
            lv.performItemClick(row(lv, i), i, 0);
        // Once three songs are picked, the counter on the Done button is expected to read 0.
        assertEquals("Done (0)", text(popup, R.id.btnPopupWelcomeDone));
        click(popup.getWindow().getDecorView(), R.id.btnPopupWelcomeDone);
        waitFor("welcome songs in the songbook", () -> songbookIds().size() == 3);
        // Sorted because only which songs are in the songbook is checked, not their order.
        assertEquals(Arrays.asList(103, 104, 105), sorted(songbookIds()));
        assertTrue(serverLog(device).contains("API AddSongs userID=" + userId + " deviceID=" + device
                + " songId=103,104,105 purchaseType=bonus -> 0"));

        // A second start sends UpdateActivity with the stored id and token and shows the same songbook.
        int before = serverLog(device).size();
        relaunch(device);
        List<String> second = since(device, before);
        assertTrue(second.toString(), second.contains("API UpdateActivity userID=" + userId + " deviceID=" + device + " -> 0"));
        // With a stored token the start must not register again.
        assertFalse(second.toString(), second.stream().anyMatch(l -> l.startsWith("API RegisterDevice")));
        assertEquals(token, TeltaLin_App.getLoginToken());
        assertEquals(Arrays.asList(103, 104, 105), sorted(songbookIds()));

        // With the server unreachable, a third start falls back to the cached songbook in offline mode.
        serverDown(() -> {
            // Torn down inside the serverDown step so the new launch runs while requests fail;
            // serverUp runs in finally even if an assertion here fails.
            controller.pause().stop().destroy();
            launch();
            // The app's connection flag turning false marks the offline fallback.
            waitFor("offline mode", () -> !TeltaLin_App.isHaveInternetConnection());
            assertEquals(Arrays.asList(103, 104, 105), sorted(songbookIds()));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(activity.getString(R.string.offlinemodebasic), shadowOf(alert).getTitle().toString());
            // Offline, the store button is hidden, yet the drawer is still unlocked.
            assertEquals(View.GONE, activity.findViewById(R.id.btnSongbookAllSongsStore).getVisibility());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLockMode());
        });
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletStartShowsTheWelcomeSongsInItsGrid() throws Exception {
        String device = newDevice();
        launch();
        waitLoaded();
        assertTrue(serverLog(device).contains("API RegisterDevice deviceID=" + device + " -> 0"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLockMode());
        waitFor("welcome popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The tablet qualifier selects a layout where the popup shows a GridView; ids are read
        // from each cell's R.id.ID tag, the same way ids() reads list rows.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gvPoupupWelcomeSongs);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            ids.add(Integer.parseInt(grid.getAdapter().getView(i, null, grid).getTag(R.id.ID).toString()));
        assertEquals(WELCOME_SONGS, ids);
    }

    @Test
    public void startWithATokenTheServerDoesNotKnowRegistersTheDeviceAgain() throws Exception {
        String device = newDevice();
        launch();
        waitLoaded();
        String userId = TeltaLin_App.getUserID();
        // Replaces the stored token so the next start's UpdateActivity is expected to be refused
        // with code 2.
        TeltaLin_App.setLoginToken("0badc0de0badc0de");
        // Counting from here keeps the first start's RegisterDevice out of the checked lines.
        int before = serverLog(device).size();
        relaunch(device);
        List<String> log = since(device, before);
        int refused = log.indexOf("API UpdateActivity userID=" + userId + " deviceID=" + device + " -> 2 (wrong token)");
        int registered = log.indexOf("API RegisterDevice deviceID=" + device + " -> 0");
        // Order matters: the registration must come after the refusal, and both must be present.
        assertTrue(log.toString(), refused >= 0 && registered > refused);
        // The device gets its own user back, with the server's token.
        assertEquals(userId, TeltaLin_App.getUserID());
        assertNotEquals("0badc0de0badc0de", TeltaLin_App.getLoginToken());
        assertEquals(TeltaLin_App.getLoginToken(), TeltaLin_App.getSp().getString("SP_LOGIN_TOKEN", ""));
    }

    @Test
    public void featuresControlIsSentOnceBillingIsConnectedAndSetsThePaymentPage() throws Exception {
        // Cleared at the start as well as after, so static values left by any earlier test cannot
        // satisfy the waits below.
        freshProcess();
        String device = newDevice();
        launch();
        waitLoaded();
        // Base URL of the stub server, passed to the JVM as a system property.
        String server = System.getProperty("teltalin.server");
        // Waits until both products have a price and none of them is an empty string.
        waitFor("product prices", () -> SubscribeFragment.mPriceMap.size() == 2 && !SubscribeFragment.mPriceMap.containsValue(""));
        assertEquals(server + "/pay", SubscribeFragment.baseURL);
        assertEquals(Arrays.asList("monthly_sub", "yearly_sub"), Arrays.asList(SubscribeFragment.mProducts));

        // The subscribe page is built from the reply: the server's page with a price per product.
        activity.ShowSubscribeFragment();
        // Gives the fragment time to attach and load its WebView before the URL is read.
        idle(500);
        WebView page = activity.buySubscriptionFragment.getView().findViewById(R.id.webview_content);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is the server's /pay with a country parameter, then one prices[...] parameter
        // per product in product order, then the type and replay flags.
        assertTrue(url, url.startsWith(server + "/pay?country="));
        assertTrue(url, url.contains("&prices[monthly_sub]=" + SubscribeFragment.mPriceMap.get("monthly_sub")
                + "&prices[yearly_sub]=" + SubscribeFragment.mPriceMap.get("yearly_sub") + "&type=B&replay=0"));

        // Once: a second start of the app does not ask again.
        relaunch(device);
        // Counted over this device's whole log, so both starts are included.
        assertEquals(1, serverLog(device).stream().filter(l -> l.startsWith("API FeaturesControl")).count());
    }

    @Test
    public void firstStartWithTheServerDownOpensOfflineWithTheDefaultPaymentPage() throws Exception {
        // Clears statics so the wait below can only be met by the fallback values.
        freshProcess();
        newDevice();
        serverDown(() -> {
            launch();
            waitLoaded();
            assertEquals(0, songbookIds().size());
            assertFalse(TeltaLin_App.isHaveInternetConnection());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLockMode());
            // With no reply, baseURL becomes non-null while the product list stays empty; the URL
            // must then equal the app's default subscribe URL.
            waitFor("features control fallback", () -> SubscribeFragment.baseURL != null && SubscribeFragment.mProducts.length == 0);
            assertEquals(activity.mainApp.getSubscribeBaseUrl(), SubscribeFragment.baseURL);
        });
    }

    // ---- helpers

    private String newDevice() {
        // Prefix plus the hex form of a random long; Long.toHexString drops leading zeros, so the
        // length can vary.
        String device = "start" + Long.toHexString(new java.util.Random().nextLong());
        setDeviceId(device);
        return device;
    }

    private void launch() {
        // setup() runs create, start, resume and visible, so the activity's start sequence begins
        // at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void waitLoaded() {
        // Both conditions are needed: the user songs array can exist while the splash is still
        // shown, and the splash can go before the songs arrive.
        waitFor("songbook loaded", () -> activity.mainApp.getJsArrUserSongs() != null
                && activity.findViewById(R.id.imgStartSplash).getVisibility() != View.VISIBLE);
    }

    /**
     * The same app started again: the old activity goes, a new MainActivity comes. The songbook held in memory
     * shows at once (its splash may go early), so this waits until the server has seen the start's last request.
     */
    private void relaunch(String device) throws Exception {
        // Measured before the teardown so nothing the new activity sends is missed.
        int before = serverLog(device).size();
        controller.pause().stop().destroy();
        launch();
        // UpdatePlayTime is taken as the start's last request; waiting for it keeps later
        // assertions from reading a log that is still growing.
        waitFor("start requests", () -> since(device, before).stream().anyMatch(l -> l.startsWith("API UpdatePlayTime")));
        waitLoaded();
    }

    private static List<String> since(String device, int before) {
        try {
            List<String> l = serverLog(device);
            // subList is a view of the filtered list that serverLog(device) just built, so later
            // growth of the server log does not change it.
            return l.subList(before, l.size());
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** SubscribeFragment keeps its features in statics, which outlive one test in this JVM as they would not a process. */
    @After
    public void freshProcess() {
        // Back to the state of a new process: no URL, no products and no prices.
        SubscribeFragment.baseURL = null;
        SubscribeFragment.mProducts = new String[0];
        // Cleared while holding the map's monitor, so no other code synchronized on it runs during
        // the clear.
        synchronized (SubscribeFragment.mPriceMap) {
            SubscribeFragment.mPriceMap.clear();
        }
    }

    /**
     * Like Runnable but allowed to throw, so test bodies with checked exceptions can run inside
     * serverDown.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the server down (AppTestBase.serverDown). */
    private static void serverDown(Step step) throws Exception {
        serverDown();
        try {
            step.run();
        } finally {
            serverUp();
        }
    }

    private int drawerLockMode() {
        // Lock mode of the start-edge drawer; the tests expect LOCKED_CLOSED during the splash and
        // UNLOCKED after it.
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START);
    }

    private List<Integer> songbookIds() {
        ListView lv = activity.findViewById(R.id.lvStartSongbook);
        // No adapter yet reads as an empty songbook.
        return lv.getAdapter() == null ? new ArrayList<>() : ids(lv.getAdapter(), lv);
    }

    private static List<Integer> ids(ListAdapter adapter, ListView parent) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(Integer.parseInt(adapter.getView(i, null, parent).getTag(R.id.ID).toString()));
        return out;
    }

    private static View row(ListView lv, int position) {
        // Uses the laid-out child when the position is on screen, e.g. position 2 with first
        // visible 0 gives child 2; otherwise getChildAt returns null and a new view is built.
        View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
        return v != null ? v : lv.getAdapter().getView(position, null, lv);
    }

    private static List<Integer> sorted(List<Integer> l) {
        return l.stream().sorted().collect(Collectors.toList());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The stub server's log lines about this device. */
    private static List<String> serverLog(String device) {
        // The trailing space or the line end keeps an id from matching a longer id that starts the
        // same, e.g. start1a must not match deviceID=start1ab.
        return serverLog().stream().filter(l -> l.contains("deviceID=" + device + " ")
                || l.endsWith("deviceID=" + device)).collect(Collectors.toList());
    }
}
