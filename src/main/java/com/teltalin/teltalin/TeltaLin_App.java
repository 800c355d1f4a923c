/*
 * Holds process-wide state for the screens, the player and the request code, mostly in static
 * fields behind getters and setters, and persists part of it in one SharedPreferences file.
 * onCreate publishes the instance in app, resets the statics and calls init, which loads the
 * login, sorting, free-play time and send-later queue once. getSp and every persisting setter
 * depend on app being set. Free-play time is counted under limitLock: the player adds local time,
 * getPlayedTimeNotSent marks what a sync sends, and resultFromUpdateTime subtracts it when the
 * server answers. Failed requests are queued as JSON and replayed one at a time, each DBHandler
 * reply leading through resultFromSendLater to the next.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Application object: app-wide state shared by the screens, the player and DBHandler.
 * Static members are read from worker and GL threads too.
 */
public class TeltaLin_App extends Application {

    private static final String TAG = "TeltaLin_App";
    /**
     * The single preferences file behind getSp; every key in this class lives in it.
     */
    private static final String SP_NAME = "TeltaLinFacebookSP";

    // Preference keys read by other classes; keep the names.
    private static final String SP_USER_ID = "SP_USER_ID";
    private static final String SP_LOGIN_TOKEN = "SP_LOGIN_TOKEN";
    private static final String SP_JS_ARR_USER_SONGBOOK = "SP_JS_ARR_USER_SONGBOOK";
    private static final String SP_JS_ARR_FINGERS_OBJ = "SP_JS_ARR_FINGERS_OBJ";
    // Keys only this class uses.
    private static final String SP_USER_EMAIL = "SP_USER_EMAIL";
    private static final String SP_DEVICE_ID = "SP_DEVICE_ID";
    private static final String SP_GA_CLIENT_ID = "SP_GA_CLIENT_ID";
    private static final String SP_CURRENT_SORTING = "SP_CURRENT_SORTING";
    private static final String SP_SEND_LATER_JS_ARR = "SP_SEND_LATER_JS_ARR";
    /**
     * Local play time not yet acknowledged by the server, kept so that it survives a restart.
     */
    private static final String SP_FREEMIUM_LOCAL_PLAYED_MS = "SP_FREEMIUM_LOCAL_PLAYED_MS";

    /** XOR key of every song file. */
    public static final byte[] DECRYPT_PRIVATE_KEY = {
            0x29, 0x00, (byte) 0xbf, 0x6F, (byte) 0xd4, (byte) 0xa3, (byte) 0x82, 0x0F,
            0x6f, 0x3b, 0x5e, 0x26, 0x6b, 0x6a, 0x05, 0x13};

    /**
     * Read by ServerUrl on each call; when the property is unset, URLs are used as written.
     */
    private static final String SERVER_PROPERTY = "teltalin.server";
    /**
     * Always passed through ServerUrl by getSubscribeBaseUrl, so the server property can redirect
     * it.
     */
    private static final String SUBSCRIBE_BASE_URL = "https://www.music-lessons.example/pay";

    // Free-play limit before the server sends its own.
    private static final long DEFAULT_LIMIT_MINUTES = 30;

    /** Set in onCreate; getSp() and the static getters need it. Also read by FileLog. */
    static volatile TeltaLin_App app;

    // ---- static state read by the screens ----
    /** [0] days, [1] hours, [2] minutes left of a promotion. */
    public static int[] endPromotionDate = new int[3];
    /** 0 none, 2 Christmas, 3 Black Friday. */
    public static int currentDiscount = 0;
    /** Payment page of a running experiment, or null. */
    public static String ExperimentUrl = null;
    /**
     * Loaded from preferences in init and written back by setLoginToken.
     */
    public static volatile String loginToken = null;
    public static JSONArray jsArrWelSongs = null;
    public static boolean checkShowPremiumOnUserStatus = false;
    public static boolean deepLinkStoreImmidiatly = false;
    /** "0" when the user has a password of his own. */
    public static String deafultUser = null;

    /** MIDI numbers of the black keys of an 88-key piano (21..108). */
    public static final Collection<Integer> blackKeys;
    /** Index (midi - 21) % 12: A, A#, B, C, ... G#. */
    public static final WhiteKeyAbcDrm[] whiteKeyAbcDrmList = {
            new WhiteKeyAbcDrm("A", "La", 0),
            new WhiteKeyAbcDrm("A#", "La#", 1),
            new WhiteKeyAbcDrm("B", "Si", 0),
            new WhiteKeyAbcDrm("C", "Do", 0),
            new WhiteKeyAbcDrm("C#", "Do#", 1),
            new WhiteKeyAbcDrm("D", "Re", 0),
            new WhiteKeyAbcDrm("D#", "Re#", 1),
            new WhiteKeyAbcDrm("E", "Mi", 0),
            new WhiteKeyAbcDrm("F", "Fa", 0),
            new WhiteKeyAbcDrm("F#", "Fa#", 1),
            new WhiteKeyAbcDrm("G", "Sol", 0),
            new WhiteKeyAbcDrm("G#", "Sol#", 1)};

    static {
        // Walks the 88 MIDI numbers from 21 to 108 with C at residue 0. Residues 1, 3, 6, 8 and 10
        // are C#, D#, F#, G# and A#. For example, 22 % 12 = 10 makes it black, while 21 % 12 = 9
        // is white.
        Set<Integer> keys = new HashSet<Integer>();
        for (int n = 21; n <= 108; n++) {
            int k = n % 12;
            if (k == 1 || k == 3 || k == 6 || k == 8 || k == 10)
                keys.add(n);
        }
        // Wrapped as unmodifiable so that the shared set cannot be changed by callers on any
        // thread.
        blackKeys = Collections.unmodifiableSet(keys);
    }

    // Store pages, phone pager position -> category number (14 is unused).
    private static final int[] CATEGORY_MAP = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16};

    // ---- user ----
    private static volatile String userID = null;
    private static volatile String userEmail = null;
    private static volatile String userFullName = null;
    private static volatile String userImage = null;
    /**
     * Defaults to "1"; replaced from the profile in setJsArrUserProfile.
     */
    private static volatile String userStatus = "1";
    private static volatile boolean show3daypopup = true;
    private static volatile int userDownloadsLeft = 0;
    /**
     * Cache of getDeviceID; null means it has not been looked up yet.
     */
    private static volatile String deviceID = null;

    // ---- purchases ----
    private static volatile String boughtProductId = null;
    private static volatile int boughtFrom = 0;
    private static volatile String priceCurrencyCode = "";
    private static volatile String priceOf3SongPackage = "";
    private static volatile String priceOf5SongPackage = "";
    private static volatile String priceOf10SongPackage = "";
    private static volatile String priceOf3SongsIndPackage = "";
    private static volatile String priceOf5SongsIndPackage = "";
    private static volatile String priceOf10SongsIndPackage = "";

    // ---- deep links (nothing sets them in this app) ----
    private static boolean cameFromDeepLinkingTutorials = false;
    private static boolean cameFromDeepLinkingTutorialsLoadSongBook = false;
    /**
     * -2 means no deep-link page; resetStaticState restores it.
     */
    private static int cameFromDeepLinkingTutorialsTag = -2;

    // ---- UI and player state ----
    private static volatile boolean songbookEditMode = false;
    private static volatile boolean haveInternetConnection = true;
    private static volatile int currentTranspose = 0;
    private static volatile int keyboardLettersType = 0;
    private static volatile boolean showingFingerNumbers = true;
    private static volatile boolean paused = true;

    // ---- instance state ----
    /**
     * Sent as "update_date" with UpdatePlayTime; the server's date from its last reply. Empty (the
     * server's today) until then: the phone's date must not decide which day the time counts for.
     */
    public String FreemiumLimitServerDateString = "";

    /**
     * Guards init so that the repeated calls from songbook resumes load the preferences only once.
     */
    private boolean initialized = false;
    private MainActivity mainActivity;
    private Activity playerActivity;
    private SongbookFragment songbookFragment;
    private View songViewPlayAfterAddFromStore;
    private boolean updateActivity = false;
    private boolean shouldRefreshSongbook = false;
    private String currentSorting = "recently";
    private String storeSearchFromSongbook = "";
    private int songIdToBuy = -1;
    private JSONObject featureControl = null;
    /**
     * Final and returned as is, so callers edit this same list.
     */
    private final List<Integer> listWelcomePopupSelectedSongs = new ArrayList<Integer>();
    /**
     * Guarded by itself; filled by ShowRateUsNextSongEnded and emptied one id at a time by
     * takeShowRateUsSongEnded.
     */
    private final Set<String> rateUsSongIds = new HashSet<String>();

    private JSONArray jsArrUserSongs = null;
    private JSONArray jsArrUserProfile = null;
    /**
     * Never null: setJsArrNotifications replaces null with an empty array.
     */
    private JSONArray jsArrNotifications = new JSONArray();
    /**
     * Loaded lazily by getJsObjSPFingers; null means it has not been read yet.
     */
    private JSONObject jsObjSPFingers = null;

    private JSONArray jsArrAllEvents = null;
    private JSONArray jsArrTempo = null;
    /**
     * Starts at 480; setMetronomeByAbsolute keeps it above zero.
     */
    private int metronomeByAbsolute = 480;

    private JSONArray jsArrStoreNew, jsArrStorePopular, jsArrStoreFree, jsArrStorePop, jsArrStoreRock,
            jsArrStoreHiphop, jsArrStoreClassic, jsArrStoreJazz, jsArrStoreNewAge, jsArrStoreTV,
            jsArrStoreTraditional, jsArrStoreChristmas, jsArrStoreGames, jsArrStoreABCAllSongs,
            jsArrStoreAnime, jsArrStoreAccompatiment, jsArrStoreTopInCategory;
    private JSONArray jsArrTabletStoreNew, jsArrTabletStorePopular;

    // Free-play time, in ms. Guarded by limitLock.
    private final Object limitLock = new Object();
    /**
     * Replaced by the server's limitMinutes in each UpdatePlayTime reply.
     */
    private long limitMinutes = DEFAULT_LIMIT_MINUTES;
    /**
     * Today's time played according to the server, held as whole seconds times 1000.
     */
    private long serverPlayedMs = 0;
    /**
     * Time played on this device since the last acknowledged sync; persisted on each change.
     */
    private long localPlayedMs = 0;
    /**
     * The whole-second part of localPlayedMs marked when a sync is built. It is 0 again once the
     * reply is read.
     */
    private long sendingPlayedMs = 0;

    // Send-later queue: entries {"reqType":int,"params":[...]}. Guarded by sendLaterQueue.
    private final List<JSONObject> sendLaterQueue = new ArrayList<JSONObject>();
    /**
     * True while a replay round runs; it keeps sendAllDBHandlerRequestsFromSP from starting a
     * second one.
     */
    private boolean sendingDbhandlerRequests = false;
    /**
     * The replay round's snapshot of the queue, with the cursor into it, the entry in flight and
     * its handler.
     */
    private List<JSONObject> replayList;
    private int replayIndex;
    private JSONObject replayItem;
    private DBHandler replayHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because resetStaticState and init reach getSp, which
        // dereferences app.
        app = this;
        resetStaticState();
        init();
    }

    // A new application starts from the defaults, even where the class outlives it.
    private static void resetStaticState() {
        endPromotionDate = new int[3];
        currentDiscount = 0;
        ExperimentUrl = null;
        loginToken = null;
        jsArrWelSongs = null;
        checkShowPremiumOnUserStatus = false;
        deepLinkStoreImmidiatly = false;
        deafultUser = null;
        userID = null;
        userEmail = null;
        userFullName = null;
        userImage = null;
        userStatus = "1";
        show3daypopup = true;
        userDownloadsLeft = 0;
        deviceID = null;
        boughtProductId = null;
        boughtFrom = 0;
        priceCurrencyCode = "";
        priceOf3SongPackage = "";
        priceOf5SongPackage = "";
        priceOf10SongPackage = "";
        priceOf3SongsIndPackage = "";
        priceOf5SongsIndPackage = "";
        priceOf10SongsIndPackage = "";
        cameFromDeepLinkingTutorials = false;
        cameFromDeepLinkingTutorialsLoadSongBook = false;
        cameFromDeepLinkingTutorialsTag = -2;
        songbookEditMode = false;
        haveInternetConnection = true;
        currentTranspose = 0;
        keyboardLettersType = 0;
        showingFingerNumbers = true;
        paused = true;
    }

    /**
     * Loads the persisted state once. Runs on every songbook resume, so later calls do nothing.
     */
    public void init() {
        // Later calls return at once, so state changed since the first load is not overwritten
        // from preferences.
        if (initialized)
            return;
        initialized = true;
        // getSp needs app; it is set here in case init runs before onCreate has assigned it.
        if (app == null)
            app = this;
        SharedPreferences sp = getSp();
        userID = sp.getString(SP_USER_ID, "");
        loginToken = sp.getString(SP_LOGIN_TOKEN, "");
        userEmail = sp.getString(SP_USER_EMAIL, "");
        // A device id already set or looked up this run is kept over the stored one.
        if (deviceID == null)
            deviceID = sp.getString(SP_DEVICE_ID, null);
        currentSorting = sp.getString(SP_CURRENT_SORTING, "recently");
        synchronized (limitLock) {
            // A stored negative value is clamped to 0, so it cannot add free time.
            localPlayedMs = Math.max(0, sp.getLong(SP_FREEMIUM_LOCAL_PLAYED_MS, 0));
        }
        synchronized (sendLaterQueue) {
            // Cleared first, so a malformed stored string leaves an empty queue rather than a
            // stale one.
            sendLaterQueue.clear();
            try {
                JSONArray arr = new JSONArray(sp.getString(SP_SEND_LATER_JS_ARR, "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (item != null)
                        sendLaterQueue.add(item);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad send-later queue, dropped", e);
            }
        }
        // Loads the fingers cache now, so later reads find it in memory.
        getJsObjSPFingers();
    }

    // ================= server =================

    /**
     * With the system property teltalin.server set, replaces the scheme and host of url with it.
     */
    public static String ServerUrl(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (url == null || base == null || base.isEmpty())
            return url;
        // Trailing slashes are trimmed because the replacement keeps the url's own path, which
        // starts with a slash.
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        return url.replaceFirst("^https?://[^/]+", Matcher.quoteReplacement(base));
    }

    public String getSubscribeBaseUrl() {
        return ServerUrl(SUBSCRIBE_BASE_URL);
    }

    public void setFeatureControl(JSONObject features) {
        featureControl = features;
    }

    // ================= preferences =================

    public static SharedPreferences getSp() {
        // Throws if app is still null, so callers before onCreate must check app first.
        return app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // ================= device and app info =================

    public static String getDeviceID() {
        // Lookup order is the memory cache, then preferences, then the system ANDROID_ID, then "".
        String id = deviceID;
        if (id != null)
            return id;
        // app is read once into a local so that the null check and its later use see the same
        // instance.
        TeltaLin_App a = app;
        if (a == null)
            return "";
        id = getSp().getString(SP_DEVICE_ID, null);
        if (id == null) {
            id = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null)
                id = "";
        }
        // A value that came from ANDROID_ID is cached in memory only; setDeviceID is what writes
        // preferences.
        deviceID = id;
        return id;
    }

    public static void setDeviceID(String id) {
        // null is stored as "", which getDeviceID then returns without another lookup.
        if (id == null)
            id = "";
        deviceID = id;
        if (app != null)
            getSp().edit().putString(SP_DEVICE_ID, id).apply();
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getPhoneTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** A random id kept for this install. */
    public static synchronized String getGoogleAnalyticsClientID() {
        if (app == null)
            return null;
        SharedPreferences sp = getSp();
        String cid = sp.getString(SP_GA_CLIENT_ID, null);
        // Created only once per install; later calls read the stored value.
        if (cid == null) {
            cid = UUID.randomUUID().toString();
            sp.edit().putString(SP_GA_CLIENT_ID, cid).apply();
        }
        return cid;
    }

    /** "1" on a tablet, "0" on a phone. */
    public static String getIsTablet() {
        return isTablet(app) ? "1" : "0";
    }

    /** A tablet has a smallest screen width of 600dp or more. */
    public static boolean isTablet(Context ctx) {
        if (ctx == null)
            ctx = app;
        if (ctx == null)
            return false;
        Configuration c = ctx.getResources().getConfiguration();
        // An undefined smallest width counts as a phone.
        return c.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED && c.smallestScreenWidthDp >= 600;
    }

    @SuppressWarnings("deprecation")
    public static boolean isInternetConnected(Context ctx) {
        // Any exception, including a null ctx, is logged and reported as no connection.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "isInternetConnected", e);
            return false;
        }
    }

    public static boolean isHaveInternetConnection() {
        return haveInternetConnection;
    }

    public static void setHaveInternetConnection(boolean have) {
        haveInternetConnection = have;
    }

    // ================= user =================

    public static String getUserID() {
        return userID;
    }

    public void setUserID(String id) {
        userID = id;
        // null is stored as "", so init reads back an empty id rather than null.
        getSp().edit().putString(SP_USER_ID, id == null ? "" : id).apply();
    }

    public static String getLoginToken() {
        return loginToken;
    }

    public static void setLoginToken(String token) {
        loginToken = token;
        if (app != null)
            getSp().edit().putString(SP_LOGIN_TOKEN, token == null ? "" : token).apply();
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        if (app != null)
            getSp().edit().putString(SP_USER_EMAIL, email == null ? "" : email).apply();
    }

    public boolean isUserLoggedIn() {
        // Being logged in means having a non-empty email, not having a user id or token.
        String email = userEmail;
        return email != null && !email.isEmpty();
    }

    public static String getUserFullName() {
        return userFullName;
    }

    public static String getUserImage() {
        return userImage;
    }

    /** "1" basic, "2" subscriber, as the server's profile says. */
    public static String getUserStatus() {
        String s = userStatus;
        // Never null; the "1" fallback matches the field's default.
        return s == null ? "1" : s;
    }

    public boolean isUserPremium() {
        return "2".equals(getUserStatus());
    }

    public static boolean getShow3daypopup() {
        return show3daypopup;
    }

    public static int getUserDownloadsLeft() {
        return userDownloadsLeft;
    }

    public static void setUserDownloadsLeft(int left) {
        userDownloadsLeft = left;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void GoogleLogin(String id, String displayName, String idToken, String email, String photoUrl) {
        getSp().edit()
                .putString("GOOGLE_USER_ID", id == null ? "" : id)
                .putString("GOOGLE_DISPLAY_NAME", displayName == null ? "" : displayName)
                .putString("GOOGLE_ID_TOKEN", idToken == null ? "" : idToken)
                .putString("GOOGLE_USER_EMAIL", email == null ? "" : email)
                .putString("GOOGLE_PHOTO_URL", photoUrl == null ? "" : photoUrl)
                .apply();
    }

    public static void ClearGoogleLogin() {
        getSp().edit()
                .remove("GOOGLE_USER_ID")
                .remove("GOOGLE_DISPLAY_NAME")
                .remove("GOOGLE_ID_TOKEN")
                .remove("GOOGLE_USER_EMAIL")
                .remove("GOOGLE_PHOTO_URL")
                .apply();
    }

    public static void ClearFacebookLogin() {
        getSp().edit()
                .remove("FACEBOOK_USER_EMAIL")
                .remove("FACEBOOK_ACCESS_TOKEN")
                .apply();
    }

    public JSONArray getJsArrUserProfile() {
        return jsArrUserProfile;
    }

    /**
     * Keeps the profile array and takes the user's fields from its first entry.
     */
    public void setJsArrUserProfile(JSONArray profile, JSONObject wholeReply) {
        // The array is kept even when it has no usable first entry, but the user fields are then
        // left untouched.
        jsArrUserProfile = profile;
        JSONObject user = profile == null ? null : profile.optJSONObject(0);
        if (user == null)
            return;
        // Missing keys fall back to the basic status, empty strings, "1" and a shown popup.
        userStatus = user.optString("status", "1");
        userFullName = user.optString("fullName", "");
        userImage = user.optString("image", "");
        deafultUser = user.optString("deafultUser", "1");
        // Only a day3Popup of exactly 1, or a missing key, shows the popup.
        show3daypopup = user.optInt("day3Popup", 1) == 1;
        // Email is changed only when the reply carries the key, and goes through setUserEmail so
        // that it is persisted too.
        if (user.has("email"))
            setUserEmail(user.optString("email", ""));
    }

    public JSONArray getJsArrNotifications() {
        return jsArrNotifications;
    }

    public void setJsArrNotifications(JSONArray notifications) {
        // Keeps the field non-null, so readers can take length() without a check.
        jsArrNotifications = notifications == null ? new JSONArray() : notifications;
    }

    // ================= purchases and prices =================

    public static void SetBoughtProductId(String productId) {
        boughtProductId = productId;
    }

    public static String GetBoughtProductId() {
        return boughtProductId;
    }

    public static void setBoughtFrom(int from) {
        boughtFrom = from;
    }

    public static int getBoughtFrom() {
        return boughtFrom;
    }

    public void setSongIdToBuy(int songId) {
        songIdToBuy = songId;
    }

    public int getSongIdToBuy() {
        return songIdToBuy;
    }

    public static void setPriceCurrencyCode(String code) {
        priceCurrencyCode = code == null ? "" : code;
    }

    public static String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public static String getPriceOf3SongPackage() {
        return priceOf3SongPackage;
    }

    public static String getPriceOf5SongPackage() {
        return priceOf5SongPackage;
    }

    public static String getPriceOf10SongPackage() {
        return priceOf10SongPackage;
    }

    public static String getPriceOf3SongsIndPackage() {
        return priceOf3SongsIndPackage;
    }

    public static String getPriceOf5SongsIndPackage() {
        return priceOf5SongsIndPackage;
    }

    public static String getPriceOf10SongsIndPackage() {
        return priceOf10SongsIndPackage;
    }

    /**
     * Synchronous price fetch for the song packages over the legacy billing service. That service
     * is no longer bound (null) and offers no price query, so the prices stay as they are and the
     * callers show their error.
     */
    public static void getAllProductsPrices(IInAppBillingService service) {
        if (service == null) {
            Log.i(TAG, "getAllProductsPrices: billing service not connected, prices unchanged");
            return;
        }
        Log.i(TAG, "getAllProductsPrices: no price query on the billing service, prices unchanged");
    }

    // ================= free-play time limit =================

    /** The player reports what it played. */
    public void addPlayedTime(long ms) {
        // Zero or negative amounts are ignored, so local time never drops here.
        if (ms <= 0)
            return;
        long total;
        synchronized (limitLock) {
            localPlayedMs += ms;
            total = localPlayedMs;
        }
        // The total captured under the lock is saved outside it; apply writes in the background.
        saveLocalPlayedMs(total);
    }

    /**
     * ms played since the last sync, for UpdatePlayTime's time_played (sent in whole seconds).
     * Those whole seconds are taken off the local time when the reply arrives
     * (resultFromUpdateTime).
     */
    public long getPlayedTimeNotSent() {
        synchronized (limitLock) {
            // Only whole seconds are marked, matching what is sent. For example, 125,700 ms local
            // marks 125,000 for subtraction.
            sendingPlayedMs = (localPlayedMs / 1000) * 1000;
            return localPlayedMs;
        }
    }

    /**
     * ms left of today's free play: limit - (server's played time + local time not yet sent).
     * Negative when used up.
     */
    public long remainingLimitTimeUp() {
        synchronized (limitLock) {
            // For example, a 30-minute limit is 1,800,000 ms. With 600 s played on the server and
            // 700 ms local, 1,199,300 ms remain.
            return limitMinutes * 60000L - (serverPlayedMs + localPlayedMs);
        }
    }

    public String getTimeLimitInMinutes() {
        synchronized (limitLock) {
            return String.valueOf(limitMinutes);
        }
    }

    /** Reads the UpdatePlayTime reply: limit, time played today and the server's date. */
    public void resultFromUpdateTime(DBHandler h) {
        long total;
        synchronized (limitLock) {
            // The mark is taken and cleared first, so a failed reply subtracts nothing and the
            // time is sent again next sync.
            long sent = sendingPlayedMs;
            sendingPlayedMs = 0;
            if (h == null || h.requestResult == null || h.requestResult.result != DBHandler.DONE
                    || h.requestResult.resultJsonObject == null) {
                Log.i(TAG, "UpdatePlayTime failed, local time kept");
                return;
            }
            JSONObject reply = h.requestResult.resultJsonObject;
            // Missing keys keep the previous limit and played time.
            limitMinutes = reply.optLong("limitMinutes", limitMinutes);
            // A negative playedSeconds is clamped to 0 before it is turned into ms.
            serverPlayedMs = Math.max(0, reply.optLong("playedSeconds", serverPlayedMs / 1000)) * 1000L;
            String date = reply.optString("update_date", "");
            // An empty date keeps the last one, so the next request keeps naming the server's
            // date.
            if (!date.isEmpty())
                FreemiumLimitServerDateString = date;
            // Only what was sent is removed; time played during the request stays. For example,
            // 125,700 + 3,000 - 125,000 = 3,700 ms.
            localPlayedMs = Math.max(0, localPlayedMs - sent);
            total = localPlayedMs;
        }
        saveLocalPlayedMs(total);
        FileLog.i("UpdatePlayTime", "remaining ms " + remainingLimitTimeUp());
    }

    private void saveLocalPlayedMs(long ms) {
        // A failure to reach preferences is logged, not thrown, so the in-memory count stays
        // valid.
        try {
            getSp().edit().putLong(SP_FREEMIUM_LOCAL_PLAYED_MS, ms).apply();
        } catch (Exception e) {
            Log.e(TAG, "saveLocalPlayedMs", e);
        }
    }

    /** My profile asks for the remaining free-play time to be shown; no view shows it, so it is logged. */
    public void setShowLimitTimer() {
        Log.i(TAG, "limit timer on, remaining ms " + remainingLimitTimeUp());
    }

    // ================= send-later queue =================

    /** Queues a request that did not return DONE, to be sent again later. */
    public void addRequestSendLater(int reqType, String[] params) {
        try {
            JSONObject item = new JSONObject();
            // Stored as {"reqType", "params"}, the shape replayNext reads back.
            item.put("reqType", reqType);
            JSONArray arr = new JSONArray();
            if (params != null) {
                for (String p : params)
                    arr.put(p == null ? JSONObject.NULL : p);
            }
            item.put("params", arr);
            // The entry is added and saved under the same lock, so the persisted copy matches the
            // list.
            synchronized (sendLaterQueue) {
                sendLaterQueue.add(item);
                saveSendLaterQueue();
            }
        } catch (JSONException e) {
            Log.e(TAG, "addRequestSendLater", e);
        }
    }

    public boolean isSendingDbhandlerRequests() {
        return sendingDbhandlerRequests;
    }

    /** Sends the queued requests one after another. */
    public void sendAllDBHandlerRequestsFromSP() {
        // Returns at once while a round is running; the entries that round did not copy wait for
        // the next one.
        if (sendingDbhandlerRequests)
            return;
        synchronized (sendLaterQueue) {
            // A copy of the references, so entries queued during the round are not replayed in it.
            replayList = new ArrayList<JSONObject>(sendLaterQueue);
        }
        replayIndex = 0;
        // An empty queue ends at once and leaves the flag false.
        if (replayList.isEmpty()) {
            replayList = null;
            return;
        }
        sendingDbhandlerRequests = true;
        replayNext();
    }

    /**
     * Called by DBHandler after each replay. An answered request leaves the queue; one that got
     * no answer stays for the next round. Then the next one is sent.
     */
    public void resultFromSendLater() {
        // A reply arriving with no round running is ignored.
        if (!sendingDbhandlerRequests)
            return;
        DBHandler h = replayHandler;
        // An entry leaves the queue on DONE or on any JSON reply from the server. Without either
        // it stays for a later round.
        if (h != null && h.requestResult != null
                && (h.requestResult.result == DBHandler.DONE || h.requestResult.resultJsonObject != null))
            removeFromSendLater(replayItem);
        replayNext();
    }

    private void replayNext() {
        // The loop only advances past entries that fail to build. A valid entry returns after
        // starting its request, one at a time.
        while (replayList != null && replayIndex < replayList.size()) {
            replayItem = replayList.get(replayIndex++);
            try {
                JSONArray arr = replayItem.optJSONArray("params");
                String[] params = new String[arr == null ? 0 : arr.length()];
                for (int i = 0; i < params.length; i++)
                    params[i] = arr.isNull(i) ? null : arr.optString(i);
                DBHandler h = new DBHandler(this, true);
                h.reqType = replayItem.getInt("reqType");
                // Kept before execute so that resultFromSendLater can read this handler's result.
                replayHandler = h;
                h.execute(params);
                return;
            } catch (Exception e) {
                Log.e(TAG, "bad send-later entry dropped", e);
                removeFromSendLater(replayItem);
            }
        }
        // Reached only when the snapshot is used up; it resets the round and allows the next one.
        replayHandler = null;
        replayItem = null;
        replayList = null;
        sendingDbhandlerRequests = false;
    }

    private void removeFromSendLater(JSONObject item) {
        synchronized (sendLaterQueue) {
            // Matches the very object held in the queue, since the replay list holds the same
            // references; the queue is saved only when something was removed.
            if (sendLaterQueue.remove(item))
                saveSendLaterQueue();
        }
    }

    // Caller holds sendLaterQueue.
    private void saveSendLaterQueue() {
        // The whole queue is rewritten on every change.
        JSONArray arr = new JSONArray();
        for (JSONObject item : sendLaterQueue)
            arr.put(item);
        getSp().edit().putString(SP_SEND_LATER_JS_ARR, arr.toString()).apply();
    }

    // ================= activities and UI state =================

    public void setMainActivity(MainActivity a) {
        mainActivity = a;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public MainActivity castMainActivity() {
        return mainActivity;
    }

    public void setPlayerActivity(Activity a) {
        playerActivity = a;
    }

    public Activity getPlayerActivity() {
        return playerActivity;
    }

    public SongbookFragment getSongbookFragment() {
        return songbookFragment;
    }

    public void setSongbookFragment(SongbookFragment fragment) {
        songbookFragment = fragment;
    }

    public boolean isUpdateActivity() {
        return updateActivity;
    }

    public void setUpdateActivity(boolean update) {
        updateActivity = update;
    }

    public boolean isShouldRefreshSongbook() {
        return shouldRefreshSongbook;
    }

    public void setShouldRefreshSongbook(boolean refresh) {
        shouldRefreshSongbook = refresh;
    }

    /** "recently", "artist" or "played". */
    public String getCurrentSorting() {
        return currentSorting;
    }

    public void setCurrentSorting(String sorting) {
        // null falls back to "recently", the same default init uses.
        currentSorting = sorting == null ? "recently" : sorting;
        getSp().edit().putString(SP_CURRENT_SORTING, currentSorting).apply();
    }

    public String getStoreSearchFromSongbook() {
        return storeSearchFromSongbook;
    }

    public void setStoreSearchFromSongbook(String search) {
        storeSearchFromSongbook = search == null ? "" : search;
    }

    public View getSongViewPlayAfterAddFromStore() {
        return songViewPlayAfterAddFromStore;
    }

    public void setSongViewPlayAfterAddFromStore(View v) {
        songViewPlayAfterAddFromStore = v;
    }

    public List<Integer> getListWelcomePopupSelectedSongs() {
        return listWelcomePopupSelectedSongs;
    }

    /** Marks a welcome-bonus song: the player asks for a rating when it ends. */
    public void ShowRateUsNextSongEnded(String songId) {
        if (songId == null)
            return;
        synchronized (rateUsSongIds) {
            rateUsSongIds.add(songId);
        }
    }

    /** True once for a song marked by ShowRateUsNextSongEnded. */
    public boolean takeShowRateUsSongEnded(String songId) {
        synchronized (rateUsSongIds) {
            // One-shot: remove returns true only for the first take after a mark, and false for
            // null or unmarked ids.
            return rateUsSongIds.remove(songId);
        }
    }

    public static boolean isSongbookEditMode() {
        return songbookEditMode;
    }

    public static void setSongbookEditMode(boolean editMode) {
        songbookEditMode = editMode;
    }

    // ================= deep links =================

    public static boolean isCameFromDeepLinkingTutorials() {
        return cameFromDeepLinkingTutorials;
    }

    public static boolean isCameFromDeepLinkingTutorialsLoadSongBook() {
        return cameFromDeepLinkingTutorialsLoadSongBook;
    }

    /** Store page of a deep link; -2 = none. */
    public static int getCameFromDeepLinkingTutorialsTag() {
        return cameFromDeepLinkingTutorialsTag;
    }

    public static void setCameFromDeepLinkingTutorialsTag(int tag) {
        cameFromDeepLinkingTutorialsTag = tag;
    }

    // ================= songbook, fingers, welcome songs =================

    public JSONArray getJsArrUserSongs() {
        return jsArrUserSongs;
    }

    /** null = not loaded. A loaded songbook is kept for offline use. */
    public void setJsArrUserSongs(JSONArray songs) {
        jsArrUserSongs = songs;
        // Passing null unloads the memory copy but leaves the saved songbook in place.
        if (songs != null)
            getSp().edit().putString(SP_JS_ARR_USER_SONGBOOK, songs.toString()).apply();
    }

    /** "<songId>_<complexity>" -> FingersData; callers save it back to SP_JS_ARR_FINGERS_OBJ. */
    public synchronized JSONObject getJsObjSPFingers() {
        // Synchronized lazy load. Unreadable stored data gives an empty object rather than an
        // exception. The one shared instance is returned for callers to edit.
        if (jsObjSPFingers == null) {
            try {
                jsObjSPFingers = new JSONObject(getSp().getString(SP_JS_ARR_FINGERS_OBJ, "{}"));
            } catch (JSONException e) {
                Log.e(TAG, "bad fingers data, dropped", e);
                jsObjSPFingers = new JSONObject();
            }
        }
        return jsObjSPFingers;
    }

    public static JSONArray getJsArrWelSongs() {
        return jsArrWelSongs;
    }

    // ================= store =================

    /** Phone store pager position -> category number. */
    public static int[] CategoryMap() {
        // A copy, so callers cannot change the shared table. Pager positions 14 and 15 map to
        // categories 15 and 16.
        return CATEGORY_MAP.clone();
    }

    public static String ImageUrlToBigImageUrl(String url) {
        return url;
    }

    // A merge appends a page to the cached list; a missing list becomes the page.
    private static JSONArray merge(JSONArray cache, JSONArray page) {
        // Appends in place and returns the same cache object. For example, a 20-entry cache plus a
        // 10-entry page gives 30 entries. A null page leaves the cache as it is.
        if (page == null)
            return cache;
        if (cache == null)
            return page;
        for (int i = 0; i < page.length(); i++)
            cache.put(page.opt(i));
        return cache;
    }

    /**
     * Each category has three accessors: set replaces the cached list and merge appends the next
     * page to it.
     */
    public JSONArray getJsArrStoreNew() { return jsArrStoreNew; }
    public void setJsArrStoreNew(JSONArray a) { jsArrStoreNew = a; }
    public void mergeJsArrStoreNew(JSONArray a) { jsArrStoreNew = merge(jsArrStoreNew, a); }

    public JSONArray getJsArrStorePopular() { return jsArrStorePopular; }
    public void setJsArrStorePopular(JSONArray a) { jsArrStorePopular = a; }
    public void mergeJsArrStorePopular(JSONArray a) { jsArrStorePopular = merge(jsArrStorePopular, a); }

    public JSONArray getJsArrStoreFree() { return jsArrStoreFree; }
    public void setJsArrStoreFree(JSONArray a) { jsArrStoreFree = a; }
    public void mergeJsArrStoreFree(JSONArray a) { jsArrStoreFree = merge(jsArrStoreFree, a); }

    public JSONArray getJsArrStorePop() { return jsArrStorePop; }
    public void setJsArrStorePop(JSONArray a) { jsArrStorePop = a; }
    public void mergeJsArrStorePop(JSONArray a) { jsArrStorePop = merge(jsArrStorePop, a); }

    public JSONArray getJsArrStoreRock() { return jsArrStoreRock; }
    public void setJsArrStoreRock(JSONArray a) { jsArrStoreRock = a; }
    public void mergeJsArrStoreRock(JSONArray a) { jsArrStoreRock = merge(jsArrStoreRock, a); }

    public JSONArray getJsArrStoreHiphop() { return jsArrStoreHiphop; }
    public void setJsArrStoreHiphop(JSONArray a) { jsArrStoreHiphop = a; }
    public void mergeJsArrStoreHiphop(JSONArray a) { jsArrStoreHiphop = merge(jsArrStoreHiphop, a); }

    public JSONArray getJsArrStoreClassic() { return jsArrStoreClassic; }
    public void setJsArrStoreClassic(JSONArray a) { jsArrStoreClassic = a; }
    public void mergeJsArrStoreClassic(JSONArray a) { jsArrStoreClassic = merge(jsArrStoreClassic, a); }

    public JSONArray getJsArrStoreJazz() { return jsArrStoreJazz; }
    public void setJsArrStoreJazz(JSONArray a) { jsArrStoreJazz = a; }
    public void mergeJsArrStoreJazz(JSONArray a) { jsArrStoreJazz = merge(jsArrStoreJazz, a); }

    public JSONArray getJsArrStoreNewAge() { return jsArrStoreNewAge; }
    public void setJsArrStoreNewAge(JSONArray a) { jsArrStoreNewAge = a; }
    public void mergeJsArrStoreNewAge(JSONArray a) { jsArrStoreNewAge = merge(jsArrStoreNewAge, a); }

    public JSONArray getJsArrStoreTV() { return jsArrStoreTV; }
    public void setJsArrStoreTV(JSONArray a) { jsArrStoreTV = a; }
    public void mergeJsArrStoreTV(JSONArray a) { jsArrStoreTV = merge(jsArrStoreTV, a); }

    public JSONArray getJsArrStoreTraditional() { return jsArrStoreTraditional; }
    public void setJsArrStoreTraditional(JSONArray a) { jsArrStoreTraditional = a; }
    public void mergeJsArrStoreTraditional(JSONArray a) { jsArrStoreTraditional = merge(jsArrStoreTraditional, a); }

    public JSONArray getJsArrStoreChristmas() { return jsArrStoreChristmas; }
    public void setJsArrStoreChristmas(JSONArray a) { jsArrStoreChristmas = a; }
    public void mergeJsArrStoreChristmas(JSONArray a) { jsArrStoreChristmas = merge(jsArrStoreChristmas, a); }

    public JSONArray getJsArrStoreGames() { return jsArrStoreGames; }
    public void setJsArrStoreGames(JSONArray a) { jsArrStoreGames = a; }
    public void mergeJsArrStoreGames(JSONArray a) { jsArrStoreGames = merge(jsArrStoreGames, a); }

    public JSONArray getJsArrStoreABCAllSongs() { return jsArrStoreABCAllSongs; }
    public void setJsArrStoreABCAllSongs(JSONArray a) { jsArrStoreABCAllSongs = a; }
    public void mergeJsArrStoreABCAllSongs(JSONArray a) { jsArrStoreABCAllSongs = merge(jsArrStoreABCAllSongs, a); }

    public JSONArray getJsArrStoreAnime() { return jsArrStoreAnime; }
    public void setJsArrStoreAnime(JSONArray a) { jsArrStoreAnime = a; }
    public void mergeJsArrStoreAnime(JSONArray a) { jsArrStoreAnime = merge(jsArrStoreAnime, a); }

    public JSONArray getJsArrStoreAccompatiment() { return jsArrStoreAccompatiment; }
    public void setJsArrStoreAccompatiment(JSONArray a) { jsArrStoreAccompatiment = a; }
    public void mergeJsArrStoreAccompatiment(JSONArray a) { jsArrStoreAccompatiment = merge(jsArrStoreAccompatiment, a); }

    public void setJsArrStoreTopInCategory(JSONArray a) { jsArrStoreTopInCategory = a; }

    public JSONArray getJsArrTabletStoreNew() { return jsArrTabletStoreNew; }
    public void setJsArrTabletStoreNew(JSONArray a) { jsArrTabletStoreNew = a; }

    public JSONArray getJsArrTabletStorePopular() { return jsArrTabletStorePopular; }
    public void setJsArrTabletStorePopular(JSONArray a) { jsArrTabletStorePopular = a; }

    // ================= player =================

    public JSONArray getJsArrAllEvents() {
        return jsArrAllEvents;
    }

    public void setJsArrAllEvents(JSONArray events) {
        jsArrAllEvents = events;
    }

    public JSONArray getJsArrTempo() {
        return jsArrTempo;
    }

    public void setJsArrTempo(JSONArray tempo) {
        jsArrTempo = tempo;
    }

    /** Metronome step in ticks; always > 0. */
    public int getMetronomeByAbsolute() {
        return metronomeByAbsolute;
    }

    public void setMetronomeByAbsolute(int ticks) {
        // Zero or negative input becomes 1, keeping the getter's above-zero rule.
        metronomeByAbsolute = ticks > 0 ? ticks : 1;
    }

    public static int getCurrentTranspose() {
        return currentTranspose;
    }

    public static void setCurrentTranspose(int transpose) {
        currentTranspose = transpose;
    }

    /** 0 none, 1 ABC, otherwise do-re-mi. */
    public static int getKeyboardLettersType() {
        return keyboardLettersType;
    }

    public static void setKeyboardLettersType(int type) {
        keyboardLettersType = type;
    }

    public static boolean isShowingFingerNumbers() {
        return showingFingerNumbers;
    }

    public static void setShowingFingerNumbers(boolean show) {
        showingFingerNumbers = show;
    }

    public static void setPaused(boolean p) {
        paused = p;
    }

    /** Looks for a downloaded song, "<id>_<complexity>.xml", in files/Songs. */
    public boolean searchAppFolderForSong(String fileName) {
        // isFile is false both for a missing name and for a directory of that name.
        return new File(new File(getFilesDir(), "Songs"), fileName).isFile();
    }

    /** Empties the cache folder. */
    public static void deleteAllCacheAppFolder(Context ctx) {
        try {
            // listFiles gives null when the folder cannot be listed; only its contents are
            // removed, not the cache folder itself.
            File[] files = ctx.getCacheDir().listFiles();
            if (files != null) {
                for (File f : files)
                    deleteRecursive(f);
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteAllCacheAppFolder", e);
        }
    }

    private static void deleteRecursive(File f) {
        // Children are deleted before their parent because a directory must be empty to delete; a
        // failed delete is not reported.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children)
                deleteRecursive(c);
        }
        f.delete();
    }

    // ================= popups =================

    public static void showPopupBoxOK(Context ctx, String title, String message, int iconResId) {
        if (ctx == null)
            return;
        // A show that throws, for example on an activity that is closing, is logged instead.
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(iconResId)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "showPopupBoxOK", e);
        }
    }

    /** A notice whose only button closes the screen it is shown on. */
    public static AlertDialog showPopupBoxExit(final Context ctx, String title, String message, int iconResId) {
        if (ctx == null)
            return null;
        try {
            return new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(iconResId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only an Activity context is finished; any other context just loses
                            // the dialog.
                            if (ctx instanceof Activity)
                                ((Activity) ctx).finish();
                        }
                    })
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "showPopupBoxExit", e);
            return null;
        }
    }

    public static void InternetError(Context ctx) {
        if (ctx == null)
            return;
        showPopupBoxOK(ctx, ctx.getString(R.string.Error),
                "Please check your internet connection and try again.", android.R.drawable.ic_dialog_alert);
    }

    // ================= trackers =================

    public static void sendTrackerEvent(String category, String action) {
        // Tracker events are only written to the log.
        Log.i("Tracker", category + " / " + action);
    }

    public static void sendTrackerPlayerEvent(String category, String action) {
        Log.i("TrackerPlayer", category + " / " + action);
    }
}
