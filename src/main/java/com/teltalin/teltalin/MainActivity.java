/*
 * Hosts the main screens: onCreate creates or recovers each lifetime fragment, shows the songbook,
 * attaches the navigation drawer, starts the billing connection and loads the portrait ads. Screen
 * changes go through DisplayFragment and GoBackToSongbook, which close an open drawer first. A
 * song start passes through StartActivityWithAd, which either starts the player at once or parks
 * the intent in watchAdPlayerIntent until StartActivityAfterAd runs. Subscription purchases arrive
 * in onPurchasesUpdated and go to the server through DBHandler. The replies come back in the
 * resultFrom methods, which read the request kept in reqBought or reqRestore; a failed purchase
 * report is saved in shared preferences.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.IInAppBillingService;
import com.teltalin.teltalin.Common.Fragments;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Launcher. Holds the lifetime fragments (songbook first), the drawer, the billing client and the
 * main-screen ads and dialogs.
 */
public class MainActivity extends FragmentActivity implements NewNavigationDrawerFragment.NavigationDrawerCallbacks, PurchasesUpdatedListener {

    /**
     * Legacy in-app billing service; that service no longer exists, so this stays null.
     */
    static IInAppBillingService mService = null;

    /**
     * Set first thing in onCreate; the profile, song list, premium flag and player activity are
     * all read through it.
     */
    TeltaLin_App mainApp;

    /**
     * Each of these is either created in onCreate or, after a recreation, the instance the
     * fragment manager restored; LifeTimeFragment decides which.
     */
    SongbookFragment songbookFragment;
    StoreFragment storeFragment;
    SearchFragment searchFragment;
    HelpDeskFragment helpDeskFragment;
    SupportFragment supportFragment;
    FaqFragment faqFragment;
    SendMessageFragment sendMessageFragment;
    LoginFragment loginFragment;
    ForgotPasswordFragment forgotPasswordFragment;
    MyProfileFragment myProfileFragment;
    ChangePasswordFragment changePasswordFragment;
    SignupFragment signupFragment;

    /**
     * Initialised at declaration so onPurchasesUpdated and HandleBoughtResult always have a page
     * to call errorBuying on, even before any subscription page was opened.
     */
    SubscribeFragment buySubscriptionFragment = new SubscribeFragment();
    NewNavigationDrawerFragment mNavigationDrawerFragment;

    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Song ids that StartActivityWithAd treats as unlocked and that StartActivityAfterAd marks
     * with songInterstitial "1".
     */
    HashSet<String> mWatchedAdSongs = new HashSet<>();
    /**
     * The player intent waiting for the watch-ad dialog.
     */
    Intent watchAdPlayerIntent = null;

    BillingClient billingClient;
    /**
     * Set by the subscription page before the billing flow; the purchase then goes to the player.
     */
    boolean PurchaseFromPlayer = false;

    /**
     * The request whose reply the matching resultFrom method reads; each is set to null once
     * handled, so HandleBoughtResult ignores a reply when reqBought is null.
     */
    private DBHandler reqBought, reqRestore;
    /**
     * Kept beside reqBought so a failed report can be saved with its receipt and signature.
     */
    private String mBoughtReceipt, mBoughtSignature;
    private Runnable mDeepLinkRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainApp = (TeltaLin_App) getApplication();
        // Registers this activity with the application before any fragment is created.
        mainApp.setMainActivity(this);

        setContentView(R.layout.activity_main);
        // ClearSplashScreen clears it again
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Openers before what they open: later fragments lie on top
        songbookFragment = LifeTimeFragment(new SongbookFragment());
        storeFragment = LifeTimeFragment(new StoreFragment());
        searchFragment = LifeTimeFragment(new SearchFragment());
        helpDeskFragment = LifeTimeFragment(new HelpDeskFragment());
        supportFragment = LifeTimeFragment(new SupportFragment());
        faqFragment = LifeTimeFragment(new FaqFragment());
        sendMessageFragment = LifeTimeFragment(new SendMessageFragment());
        loginFragment = LifeTimeFragment(new LoginFragment());
        forgotPasswordFragment = LifeTimeFragment(new ForgotPasswordFragment());
        myProfileFragment = LifeTimeFragment(new MyProfileFragment());
        changePasswordFragment = LifeTimeFragment(new ChangePasswordFragment());
        signupFragment = LifeTimeFragment(new SignupFragment());

        // The songbook holds the splash, so it shows at once and never leaves the screen
        Fragments.DisplayFragment(this, songbookFragment, false);

        // The drawer is looked up by its class-name tag first, so a recreated activity reuses the
        // restored drawer instead of adding a second one.
        String drawerTag = NewNavigationDrawerFragment.class.getName();
        mNavigationDrawerFragment = (NewNavigationDrawerFragment) getSupportFragmentManager().findFragmentByTag(drawerTag);
        if (mNavigationDrawerFragment == null) {
            mNavigationDrawerFragment = new NewNavigationDrawerFragment();
            // commitNow attaches the fragment synchronously; a plain commit would still be pending
            // when setUp runs below.
            getSupportFragmentManager().beginTransaction().add(R.id.drawer_container, mNavigationDrawerFragment, drawerTag).commitNow();
        }
        // setUp needs the fragment attached, not its view
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.drawer_container, drawerLayout, findViewById(R.id.blur_view));
        mNavigationDrawerFragment.SetPushView(findViewById(R.id.main_content));

        // The listener is this activity, so every purchase result, including cancel and error,
        // ends up in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup runs EnsureFeaturesControl; any other response code
                // leaves the features as they are.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SubscribeFragment.EnsureFeaturesControl(MainActivity.this);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No retry: the subscription page then uses the default payment page.
            }
        });

        ApplicationAdManager.AdOrientation portrait = ApplicationAdManager.getInstance().mPortrait;
        portrait.LoadRewardedAd(getApplicationContext());
        // The rewarded ad is always requested, the interstitial only when none is loaded yet, so a
        // recreation does not throw away one that is ready.
        if (!portrait.isInterstitialLoaded()) {
            portrait.LoadInterstitial(getApplicationContext());
        }
    }

    /**
     * After recreate() the fragment manager brings the fragment back under its class-name tag.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T LifeTimeFragment(T fragment) {
        // When a fragment with the tag exists, the fresh instance passed in is dropped unused and
        // the restored one is returned.
        Fragment old = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getName());
        if (old != null) {
            return (T) old;
        }
        return Fragments.InitializeLifeTimeFragment(this, fragment, R.id.fragment_container, Fragments.FadeInOut);
    }

    public TeltaLin_App getMainApp() {
        return mainApp;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; only a closed drawer lets the activity handle it.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.CloseDrawer();
            return;
        }
        super.onBackPressed();
    }

    // ---------------------------------------------------------------- screens

    /**
     * Closing an open drawer first: its settle pops the back stack, and the show must come after.
     */
    public void DisplayFragment(Fragment fragment) {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.CloseDrawer();
        }
        // Called on every display, whether or not a drawer was closed.
        Fragments.DisplayFragment(this, fragment);
    }

    public void GoBackToSongbook() {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.CloseDrawer();
        }
        // The drawer is closed before the fragments, as in DisplayFragment.
        Fragments.CloseAllFragments(this);
    }

    public void CloseAllDrawerFragments() {
        Fragments.CloseAllFragments(this);
    }

    /**
     * FillView applies a search handed over from the songbook.
     */
    public void ShowStore() {
        // A hidden store is shown; a store already on screen is refilled in place rather than
        // shown again.
        if (storeFragment.isHidden()) {
            DisplayFragment(storeFragment);
        } else {
            storeFragment.FillView();
        }
    }

    /**
     * The view's tag is a store category number; -1 opens the store as it is.
     */
    public void goToStore(View v) {
        // The store is shown first so the selection below applies to a visible store.
        ShowStore();
        int category;
        try {
            // A missing tag throws on toString and a non-numeric tag throws on parse; both give -1
            // and stop after ShowStore.
            category = Integer.parseInt(v.getTag().toString());
        } catch (Exception e) {
            category = -1;
        }
        if (category < 0) {
            return;
        }
        // On tablets the category number goes straight to the store; on phones it must be turned
        // into a pager position first.
        if (TeltaLin_App.isTablet(this)) {
            storeFragment.tabletSelectItem(category);
        } else if (storeFragment.myPager != null) {
            // The category is searched in the map and its index becomes the page: with a map of
            // {3, 5, 7} and tag "5" the pager moves to page 1; a category not in the map leaves
            // the page unchanged.
            int[] map = TeltaLin_App.CategoryMap();
            for (int i = 0; i < map.length; i++) {
                if (map[i] == category) {
                    storeFragment.myPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    public void showHideNavList(boolean show) {
        // Without a view the drawer has nothing to update, so the call does nothing.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.getView() != null) {
            mNavigationDrawerFragment.SetOfflineMode(!show);
        }
    }

    public void setMenuValues() {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.getView() != null) {
            mNavigationDrawerFragment.PopulateLoginData();
        }
        try {
            JSONArray profile = mainApp.getJsArrUserProfile();
            if (profile != null) {
                // The visit count is read from profile[0].userStats.consecutiveVisits; a missing
                // entry counts as "0", and a non-numeric value throws and leaves the day count
                // unchanged.
                User3DayLogin.SetDayCount(Integer.parseInt(profile.getJSONObject(0).getJSONObject("userStats").optString("consecutiveVisits", "0")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A day3Popup other than 0 shows the 3-days-in-a-row feature (the app reads the same flag
     * from the profile for getShow3daypopup).
     */
    public void UpdateShow3DaysFeature(int day3Popup) {
        boolean show = day3Popup != 0;
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.Show3DaysInARow(show);
        }
        // Only the tablet songbook gets the flag; the drawer gets it on every device.
        if (TeltaLin_App.isTablet(this) && songbookFragment != null) {
            songbookFragment.SetShow3DayFeature(show);
        }
    }

    public void checkBonusAndDisplayPopup() {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.CloseDrawer();
        }
        songbookFragment.displayNewWelcomePopup();
    }

    /**
     * Runs once an action that waited for the server session; none is pending unless set.
     */
    public void CheckDeepLinkRunnable() {
        // The field is cleared before running, so the action runs at most once and an action that
        // sets a new one is not wiped afterwards.
        Runnable run = mDeepLinkRunnable;
        mDeepLinkRunnable = null;
        if (run != null) {
            run.run();
        }
    }

    public void displayFirstPurchasePopup() {
        TeltaLin_App.showPopupBoxOK(this, getString(R.string.main_first_purchase_title),
                getString(R.string.main_first_purchase_message), android.R.drawable.ic_dialog_info);
    }

    // ---------------------------------------------------------------- songs

    /**
     * Songbook songs whose name or artist contains the term; empty while the songbook is not loaded.
     */
    public List<SongItem> SearchSongbook(String term) {
        List<SongItem> songItems = new ArrayList<SongItem>();
        JSONArray songs = mainApp.getJsArrUserSongs();
        // A null term also gives the empty list.
        if (songs == null || term == null) {
            return songItems;
        }
        // Both the term and the song fields are lower-cased with Locale.US, so the match ignores
        // case; for example "Let" matches a song named "Let It Be".
        String constraint = term.toLowerCase(Locale.US);
        for (int i = 0; i < songs.length(); i++) {
            try {
                JSONObject song = songs.getJSONObject(i);
                if (!song.getString("Name").toLowerCase(Locale.US).contains(constraint)
                        && !song.getString("Artist").toLowerCase(Locale.US).contains(constraint)) {
                    continue;
                }
                SongItem item = new SongItem();
                item.id_int = song.getInt("id");
                // optString returns a stored array as its JSON text, which is parsed back; a
                // missing field becomes an empty array.
                item.complexity_jsarr = new JSONArray(song.optString("complexity", new JSONArray().toString()));
                item.name_string = song.getString("Name");
                item.songUrl = song.optString("url", "");
                item.artist_string = song.getString("Artist");
                item.songLength_string = song.getString("songLength");
                item.pictureUrl_string = song.getString("Picture URL");
                item.purchaseStatus_int = song.getInt("purchaseStatus");
                item.userProgress_jsarr = new JSONArray(song.optString("userProgress", new JSONArray().toString()));
                item.songCategories_jsarr = new JSONArray(song.optString("songCategories", new JSONArray().toString()));
                item.songPrice_double = song.getDouble("songPrice");
                item.songNotif_string = song.getString("songNotif");
                item.key_string = song.getString("key");
                // The default level is the first entry of complexity; an empty array makes
                // getInt(0) throw, and the song is left out.
                item.complexityDefault_string = String.valueOf(item.complexity_jsarr.getInt(0));
                item.songReward = song.optInt("rewarded", 0);
                item.isStore = false;
                songItems.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return songItems;
    }

    public void AddSongFromSearch(RippleView rv) {
        songbookFragment.buySongToSongbook(rv);
    }

    public void addFreeButton(RippleView rv) {
        storeFragment.addSongToSongbook(rv);
    }

    /**
     * Owned, subscribed or ad-unlocked songs start at once. A priced song an ad can unlock waits
     * for the watch-ad dialog; any other song starts after an interstitial.
     */
    public void StartActivityWithAd(Intent i) {
        String songId = i.getStringExtra("songId");
        // The extras are strings: purchase status "2" means owned and songInterstitial "1" means
        // already unlocked.
        boolean owned = "2".equals(i.getStringExtra("songPurchaseStatus"));
        boolean unlocked = "1".equals(i.getStringExtra("songInterstitial")) || mWatchedAdSongs.contains(songId);
        if (owned || unlocked || mainApp.isUserPremium()) {
            startActivity(i);
            return;
        }

        // A missing or unreadable price counts as 3.99, so such a song takes the watch-ad path.
        double price = 3.99;
        try {
            price = Double.parseDouble(i.getStringExtra("songPrice"));
        } catch (Exception e) {
        }

        // Parked before either branch, since both the watch-ad dialog and the interstitial end in
        // StartActivityAfterAd.
        watchAdPlayerIntent = i;
        // For example, price "0" goes to the interstitial, while price "1.99" or an unreadable
        // price opens the watch-ad dialog.
        if (price > 0) {
            Fragments.DisplayDialogFragment(this, new WatchAdFragment());
        } else {
            ApplicationAdManager.getInstance().mPortrait.ShowInterstitial(this, new Runnable() {
                @Override
                public void run() {
                    StartActivityAfterAd();
                }
            });
        }
    }

    public void StartActivityAfterAd() {
        // The field is cleared before starting, so a second call, such as a late ad callback,
        // finds null and does nothing.
        Intent i = watchAdPlayerIntent;
        watchAdPlayerIntent = null;
        if (i == null) {
            return;
        }
        // A song in mWatchedAdSongs gets songInterstitial "1" on its intent, the same mark
        // StartActivityWithAd treats as unlocked.
        if (mWatchedAdSongs.contains(i.getStringExtra("songId"))) {
            i.putExtra("songInterstitial", "1");
        }
        startActivity(i);
    }

    public void ShowTimeLimitPopup() {
        Fragments.DisplayDialogFragment(this, new TimeIsUpFragment());
    }

    // ---------------------------------------------------------------- subscription

    public void ShowSubscribeFragment() {
        // Empty image, artist and song name, opened from the main screen.
        navigateToSubscriptionView(false, "", "", "");
    }

    /**
     * A new dialog each time, so one still on the back stack is never added twice. Callers here
     * pass fromPlayer false.
     */
    public void navigateToSubscriptionView(boolean fromPlayer, String imageUrl, String artist, String songName) {
        buySubscriptionFragment = new SubscribeFragment();
        Bundle args = new Bundle();
        args.putBoolean("PlayerActivity", fromPlayer);
        buySubscriptionFragment.setArguments(args);
        buySubscriptionFragment.imageURL = imageUrl;
        buySubscriptionFragment.SONG_ARTIST_NAME = artist;
        buySubscriptionFragment.SONG_SONG_NAME = songName;
        Fragments.DisplayDialogFragment(this, buySubscriptionFragment);
    }

    public void LoadSubscribeFragmentOnDeepLink() {
        ShowSubscribeFragment();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Each purchase in the list is reported separately; OK with a null list falls through to
        // errorBuying.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                SendBoughtSubscription(purchase.getOriginalJson(), purchase.getSignature());
            }
            return;
        }
        // Every other response code, a user cancel included, reaches the page kept in
        // buySubscriptionFragment.
        buySubscriptionFragment.errorBuying();
    }

    /**
     * Reports a subscription receipt to the server, through the player when it started the flow.
     */
    private void SendBoughtSubscription(String receipt, String signature) {
        Activity player = mainApp.getPlayerActivity();
        // On the player path the request is bound to the player activity, so the reply goes there;
        // reqBought is not set, and HandleBoughtResult here then returns at once.
        if (PurchaseFromPlayer && player != null) {
            DBHandler req = new DBHandler(player);
            req.reqType = DBHandler.BOUGHT_SUBSCRIPTION_PLAYER;
            req.execute(receipt, signature);
            return;
        }
        // Stored before the request so HandleBoughtResult can save them if the report fails.
        mBoughtReceipt = receipt;
        mBoughtSignature = signature;
        reqBought = new DBHandler(this);
        reqBought.reqType = DBHandler.BOUGHT_SUBSCRIPTION;
        reqBought.execute(receipt, signature);
    }

    public void resultFromBoughtSubscription() {
        // A null songId leaves the saved entry with only the receipt and signature.
        HandleBoughtResult(null);
    }

    /**
     * Legacy song packages (request 12); this version sends none.
     */
    public void resultFromBoughtSongs() {
        HandleBoughtResult(String.valueOf(mainApp.getSongIdToBuy()));
    }

    /**
     * Success updates the songbook; otherwise the receipt is kept and the songbook resends it later.
     */
    private void HandleBoughtResult(String songId) {
        // No pending request, so nothing to handle.
        if (reqBought == null) {
            return;
        }
        // Only a reply whose result is DONE counts as success; a missing result is treated as
        // failure.
        if (reqBought.requestResult != null && reqBought.requestResult.result == DBHandler.DONE) {
            songbookFragment.handleAfterBought(false);
        } else {
            try {
                // The new failure is appended to the already saved ones; a missing entry starts
                // from an empty array.
                JSONArray saved = new JSONArray(TeltaLin_App.getSp().getString("SP_BOUGHT_SAVED_ERROR_SENDING_JS_ARR", new JSONArray().toString()));
                JSONObject purchase = new JSONObject();
                if (songId != null) {
                    purchase.put("songId", songId);
                }
                purchase.put("purchaseReceipt", mBoughtReceipt);
                purchase.put("purchaseSignature", mBoughtSignature);
                saved.put(purchase);
                SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
                editor.putString("SP_BOUGHT_SAVED_ERROR_SENDING_JS_ARR", saved.toString());
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buySubscriptionFragment.errorBuying();
            TeltaLin_App.showPopupBoxOK(this, "", getString(R.string.main_purchase_saved), android.R.drawable.ic_dialog_info);
        }
        // Cleared in every case, so a duplicate reply is ignored.
        reqBought = null;
    }

    /**
     * TotalTransactions (36) is not sent by this version.
     */
    public void resultFromTotalTransactions() {
        Log.d("TotalTransactions", "result");
    }

    /**
     * Restore: the store's subscriptions go to the server, which knows the receipts sent before.
     */
    public void getPurchases() {
        // The billing client must be connected; the result arrives through the listener below.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
                // The popup and the new DBHandler are created on the UI thread, whatever thread
                // the billing library answers on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            TeltaLin_App.showPopupBoxOK(MainActivity.this, "", getString(R.string.main_restore_failed), android.R.drawable.ic_dialog_info);
                            return;
                        }
                        // Receipts and signatures go in two arrays of the same order, so index i
                        // of one matches index i of the other; with no purchases both arrays are
                        // sent empty.
                        JSONArray transactions = new JSONArray();
                        JSONArray signatures = new JSONArray();
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                transactions.put(purchase.getOriginalJson());
                                signatures.put(purchase.getSignature());
                            }
                        }
                        reqRestore = new DBHandler(MainActivity.this);
                        reqRestore.reqType = DBHandler.RESTORE_PURCHASES;
                        reqRestore.execute(transactions.toString(), signatures.toString());
                    }
                });
            }
        });
    }

    public void resultFromRestorePurchases() {
        if (reqRestore != null && reqRestore.requestResult != null && reqRestore.requestResult.result == DBHandler.DONE) {
            int restored = 0;
            if (reqRestore.requestResult.resultJsonObject != null) {
                // A reply without a JSON object, or without "restored", counts as 0 and shows the
                // nothing-restored popup.
                restored = reqRestore.requestResult.resultJsonObject.optInt("restored", 0);
            }
            if (restored > 0) {
                TeltaLin_App.showPopupBoxOK(this, "", getString(R.string.main_restore_done), android.R.drawable.ic_dialog_info);
                // UpdateActivity brings the new user status
                songbookFragment.checkIfNeedRegisterOrUpdateActivity();
            } else {
                TeltaLin_App.showPopupBoxOK(this, "", getString(R.string.main_restore_nothing), android.R.drawable.ic_dialog_info);
            }
        } else {
            TeltaLin_App.showPopupBoxOK(this, "", getString(R.string.main_restore_failed), android.R.drawable.ic_dialog_info);
        }
        reqRestore = null;
    }

    // ---------------------------------------------------------------- time limit and logs

    /**
     * Sends the seconds played since the last sync; the reply goes to mainApp.resultFromUpdateTime.
     */
    public void UpdateTime() {
        DBHandler req = new DBHandler(this);
        req.reqType = DBHandler.UPDATE_TIME;
        // Played time is kept in milliseconds and sent in whole seconds, truncated: 2500 ms is
        // sent as "2".
        req.execute(String.valueOf(mainApp.getPlayedTimeNotSent() / 1000));
    }

    public void SendLogs() {
        // Stays empty when there is no log file or reading it fails; the chooser still opens with
        // an empty body.
        String text = "";
        File log = FileLog.getLogFile();
        if (log != null && log.exists()) {
            try {
                InputStream in = new FileInputStream(log);
                try {
                    // The whole file is read into memory as one UTF-8 string.
                    text = new String(DBHandler.readFully(in), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.main_send_logs_email)});
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.main_send_logs_subject));
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the mail app rather than using a default.
        startActivity(Intent.createChooser(send, getString(R.string.main_send_logs_title)));
    }
}
