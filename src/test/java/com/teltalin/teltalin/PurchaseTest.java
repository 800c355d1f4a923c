package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

/** Subscribe page and billing, restore, rewarded ads, free-play limit. */
public class PurchaseTest extends AppTestBase {

    /**
     * A new process starts with SubscribeFragment's statics unset; here every test's app shares the class,
     * so each start asks for the features and prices again, as a fresh start does.
     */
    @Before
    public void freshSubscribeState() {
        SubscribeFragment.baseURL = null;
        SubscribeFragment.mProducts = new String[0];
        SubscribeFragment.mPriceMap.clear();
        SubscribeFragment.mSKUMap.clear();
    }

    /** Subscription: TimeIsUp's subscribe opens the server's page; both plans end cancelled; a paid purchase makes a subscriber. */
    @Test
    public void subscribePageBillingAndPaidPurchase() throws Exception {
        start();
        waitFor("features and prices", () -> SubscribeFragment.mProducts.length == 2 && pricesArrived());
        activity.mainApp.addPlayedTime(31 * 60000L);
        clickSong("111");
        TimeIsUpFragment timeUp = dialog(TimeIsUpFragment.class);
        click(timeUp.getView(), R.id.btnAccess);
        SubscribeFragment sub = openedSubscribe();
        ShadowWebView web = shadowOf((WebView) sub.getView().findViewById(R.id.webview_content));
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith(server() + "/pay?country="));
        assertTrue(url, url.contains("&currency=USD&prices[monthly_sub]=4.99&prices[yearly_sub]=4.99&type=B&replay=0"));

        // Both plans: buyItem, launchBillingFlow, the stand-in answers cancelled
        for (int plan = 1; plan <= 2; plan++) {
            pageButton(web, "btn" + plan);
            assertEquals(SubscribeFragment.mProducts[plan - 1], TeltaLin_App.GetBoughtProductId());
            assertTrue(shown(sub));
            assertEquals(View.GONE, sub.getView().findViewById(R.id.includeProgressBar).getVisibility());
        }
        assertFalse(activity.mainApp.isUserPremium());

        // Paid, only from the test: the store reports the purchase to the listener
        paid("{\"productId\":\"yearly_sub\",\"purchaseToken\":\"tok-" + TeltaLin_App.getUserID() + "\"}");
        waitFor("subscriber", () -> activity.mainApp.isUserPremium());
        waitFor("page closed", () -> !shown(sub));
        assertEquals("2", server("UpdateActivity").getJSONArray("UserProfile").getJSONObject(0).getString("status"));
    }

    /** Restore from Support and from My profile; the stand-in has nothing bought. */
    @Test
    public void restoreWithNothingBought() throws Exception {
        start();
        for (String entry : new String[]{"Support", "My Profile"}) {
            clickText(activity.mNavigationDrawerFragment.getView(), entry);
            Fragment screen = entry.equals("Support") ? activity.supportFragment : activity.myProfileFragment;
            waitFor(entry, () -> shown(screen));
            idle(100);
            click(screen.getView(), R.id.btnRestoreSubscriptions);
            waitFor("restore reply", () -> alertText().equals(activity.getString(R.string.main_restore_nothing)));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowAlertDialog.reset();
        }
        assertFalse(activity.mainApp.isUserPremium());
        assertEquals("1", server("UpdateActivity").getJSONArray("UserProfile").getJSONObject(0).getString("status"));
    }

    /** Rewarded ad: a paid song opens WatchAd; the rewarded ad unlocks it on the server and starts the player, and the store adds it free. */
    @Test
    public void rewardedAdUnlocksSongs() throws Exception {
        start();
        clickSong("110");
        WatchAdFragment ad = dialog(WatchAdFragment.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitFor("ad loaded", () -> ad.getView().findViewById(R.id.btnWatchAd).getVisibility() == View.VISIBLE);
        click(ad.getView(), R.id.btnWatchAd);
        Intent player = waitForPlayer();
        assertEquals("110", player.getStringExtra("songId"));
        assertEquals("1", player.getStringExtra("songInterstitial"));
        assertTrue(activity.mWatchedAdSongs.contains("110"));
        assertEquals(1, song("110").getInt("rewarded"));
        // Unlocked: the next tap starts the player at once
        clickSong("110");
        assertEquals("110", shadowOf(activity).getNextStartedActivity().getStringExtra("songId"));

        // its add button sends it as free, which the server takes for a song this user's ad unlocked
        View row = findRow(activity.storeFragment.getView(), "110");
        assertTrue((row instanceof RippleView ? row : row.findViewById(R.id.rplBtnSongbookAllSongsStore)).performClick());
        waitFor("110 owned", () -> song("110").optInt("purchaseStatus") == 2);
        assertEquals(1, api("AddSongs", "songId", "109", "purchaseType", "free").getJSONObject("error").getInt("error code"));
    }

    /** Rewarded ad: an ad that fails to show hands its caller on, and the next ad loads. */
    @Test
    public void adFailures() throws Exception {
        start();
        ApplicationAdManager.AdOrientation ads = ApplicationAdManager.getInstance().mPortrait;
        waitFor("ads loaded", () -> ads.isInterstitialLoaded() && ads.isRewardedAdLoaded());
        boolean[] done = {false};
        ads.ShowInterstitial(activity, () -> done[0] = true);
        failToShow(ads, "mInterstitialAd");
        assertTrue(done[0]);

        clickSong("110");
        WatchAdFragment ad = dialog(WatchAdFragment.class);
        View watch = ad.getView().findViewById(R.id.btnWatchAd);
        waitFor("ad loaded", () -> watch.getVisibility() == View.VISIBLE);
        watch.performClick();
        failToShow(ads, "mRewardedAd");
        waitFor("next ad", () -> ads.isRewardedAdLoaded() && watch.getVisibility() == View.VISIBLE);
        assertTrue(shown(ad));
    }

    /** Free-play limit: with the free time used up a paid song opens TimeIsUp; a free one still plays; the server keeps the time. */
    @Test
    public void timeLimitBlocksPaidSongs() throws Exception {
        // 29 minutes the player counted in an earlier session; the start's sync sends them
        ((TeltaLin_App) RuntimeEnvironment.getApplication()).addPlayedTime(29 * 60000L);
        start();
        waitFor("server's played time", () -> playedOnServer() == 29 * 60);
        assertEquals(60000L, activity.mainApp.remainingLimitTimeUp());
        clickSong("111");
        dialog(WatchAdFragment.class);
        activity.onBackPressed();
        idle(100);

        // the player plays on past the limit
        activity.mainApp.addPlayedTime(61000L);
        assertEquals(-1000L, activity.mainApp.remainingLimitTimeUp());
        clickSong("111");
        TimeIsUpFragment timeUp = dialog(TimeIsUpFragment.class);
        assertTrue(texts(timeUp.getView()).contains(activity.getString(R.string.timeup_description, "30")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(timeUp.getView(), R.id.button_x);
        waitFor("closed", () -> !shown(timeUp));
        clickSong("108");
        assertEquals("108", waitForPlayer().getStringExtra("songId"));
    }

    /** Mistakes the code checks for: closing WatchAd, leaving the page by its exit hook. */
    @Test
    public void closedDialogs() throws Exception {
        start();
        waitFor("features and prices", () -> SubscribeFragment.mProducts.length == 2 && pricesArrived());
        clickSong("111");
        WatchAdFragment ad = dialog(WatchAdFragment.class);
        click(ad.getView(), R.id.button_x);
        waitFor("closed", () -> !shown(ad));
        assertNull(activity.watchAdPlayerIntent);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.mWatchedAdSongs.contains("111"));

        clickSong("111");
        click(dialog(WatchAdFragment.class).getView(), R.id.btnSubscribe);
        SubscribeFragment sub = openedSubscribe();
        ShadowWebView web = shadowOf((WebView) sub.getView().findViewById(R.id.webview_content));
        pageButton(web, "exit");
        waitFor("page closed", () -> !shown(sub));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean pricesArrived() {
        synchronized (SubscribeFragment.mPriceMap) {
            return !SubscribeFragment.mPriceMap.isEmpty() && !SubscribeFragment.mPriceMap.containsValue("");
        }
    }

    /** Opens the store and taps the row of the song, waiting for the row to show. */
    private void clickSong(String id) {
        if (!shown(activity.storeFragment)) {
            click(activity.songbookFragment.getView(), R.id.rplBtnSongbookAllSongsStore);
            idle(200);
            waitFor("store", () -> shown(activity.storeFragment));
        }
        View[] row = new View[1];
        waitFor("row " + id, () -> (row[0] = findRow(activity.storeFragment.getView(), id)) != null
                || scrollDown(activity.storeFragment.getView()));
        row[0].performClick();
        idle(100);
    }

    private static View findRow(View v, String id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (id.equals(String.valueOf(v.getTag(R.id.ID))) && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findRow(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls the shown lists a little, as a finger would; false, so waitFor looks again. */
    private static boolean scrollDown(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof RecyclerView) ((RecyclerView) v).scrollBy(0, 200);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollDown(((ViewGroup) v).getChildAt(i));
        }
        return false;
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> shown(activity.getSupportFragmentManager().findFragmentByTag(type.getName())));
        idle(100);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private SubscribeFragment openedSubscribe() {
        SubscribeFragment sub = dialog(SubscribeFragment.class);
        assertTrue(sub == activity.buySubscriptionFragment);
        waitFor("payment page", () -> shadowOf((WebView) sub.getView().findViewById(R.id.webview_content)).getLastLoadedUrl() != null);
        return sub;
    }

    /** What the page's JavaScript does: call the hook SubscribeFragment registered under that name. */
    private static void pageButton(ShadowWebView web, String name) throws Exception {
        Object hook = web.getJavascriptInterface(name);
        assertNotNull(name, hook);
        java.lang.reflect.Method m = hook.getClass().getMethod("PerformClick");
        m.setAccessible(true);
        m.invoke(hook);
        idle(100);
    }

    /** Paid, set by the test alone: the store hands the new purchase to the app's listener. */
    private void paid(String json) throws Exception {
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, "sig")));
    }

    /** The ad reports that it could not be shown, in place of the stand-in's showing. */
    private static void failToShow(Object ads, String adField) throws Exception {
        java.lang.reflect.Field f = ads.getClass().getDeclaredField(adField);
        f.setAccessible(true);
        Object shownAd = f.get(ads);
        java.lang.reflect.Field c = shownAd.getClass().getDeclaredField("mCallback");
        c.setAccessible(true);
        FullScreenContentCallback callback = (FullScreenContentCallback) c.get(shownAd);
        c.set(shownAd, null);
        callback.onAdFailedToShowFullScreenContent(new AdError());
    }

    private Intent waitForPlayer() {
        Intent[] started = new Intent[1];
        waitFor("player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    private static long playedOnServer() {
        try {
            return server("UpdatePlayTime", "time_played", "0").getLong("playedSeconds");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String server() {
        return System.getProperty("teltalin.server");
    }

    private static JSONObject song(String id) {
        try {
            return server("FindSongBy", "input", "song/" + id).getJSONArray("songs").getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A later request of this user to the server, to see its state. */
    private static JSONObject server(String api, String... fields) throws Exception {
        JSONObject reply = api(api, fields);
        assertEquals(reply.toString(), 0, reply.getJSONObject("error").getInt("error code"));
        return reply;
    }
}
