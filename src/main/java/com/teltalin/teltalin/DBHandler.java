/*
 * Runs one server request per instance as an AsyncTask. The caller sets reqType and calls execute
 * with string arguments, which doInBackground routes to a builder for that request. Most builders
 * collect form fields through FormBodyNullCheck, which leaves out null values, and
 * sendPostReqReturnJsonObject posts them and turns the reply into a DBHandler_RequestResult whose
 * result is DONE, a server error code, TIME_OUT or DB_ERROR. The song-fetch requests instead
 * download or open a zipped song, unpack it into the cache and XOR-decode it into the Songs
 * folder, giving back its path. onPostExecute reports back on the main thread to the application
 * for queued resends, to onEnd if set, or else to a callback on the fragment or activity given to
 * the constructor, chosen by reqType.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * An AsyncTask can run only once, so each request needs a new instance. The Integer handed to
 * onPostExecute is requestResult.result, or null when reqType matched no case in doInBackground.
 */
public class DBHandler extends AsyncTask<String, Integer, Integer> {

    /**
     * Stored in resultStrCode when a reply can't be parsed as JSON and its text is not the timeout
     * marker.
     */
    public static final String STR_DB_ERROR="DB_ERROR";
    /**
     * Request types: the value placed in reqType picks both the server call in doInBackground and
     * the callback in onPostExecute. Several values share one call and differ only in callback.
     * For example, ADD_SONG_FROM_STORE and ADD_SONG_FROM_SONGBOOK both call addSongs but report to
     * different fragment methods. The values must stay distinct because they are switch labels in
     * both methods.
     */
    public static final int REGISTER_DEVICE=1;
    public static final int BASIC_SIGN_UP = 2;
    public static final int FACEBOOK_SIGN_UP_MENU = 3;

    public static final int SEND_USER_FEEDBACK = 17;
    public static final int GET_SONG_STORE = 5;
    public static final int UPDATE_SONG_DETAIL = 7;
    public static final int UPDATE_SONG_DETAIL_SONG_ENDED = 13;
    public static final int ADD_SONG_FROM_STORE = 8;
    public static final int ADD_SONG_FROM_PLAYER = 16;
    public static final int ADD_SONG_FROM_PLAYER_BG = 21;
    public static final int ADD_SONG_FROM_SONGBOOK = 9;
    public static final int ADD_SONG_FROM_SONGBOOK_AFTER_BOUGHT = 15;
    public static final int REMOVE_SONG_SONGBOOK = 10;
    public static final int BASIC_LOGIN = 6;
    public static final int BOUGHT_SUBSCRIPTION = 11;
    public static final int BOUGHT_SONGS = 12;
    public static final int BOUGHT_SUBSCRIPTION_PLAYER = 19;
    public static final int BOUGHT_SONGS_PLAYER = 20;
    public static final int UPDATE_ACTIVITY=14;
    public static final int GET_SONG_SONGBOOK=18;
    public static final int SEARCH_SONGS_SONGBOOK=31;
    public static final int SEARCH_SONGS_STORE=33;
    public static final int SEARCH_SONGS_WELCOME_POPUP=34;
    public static final int SEARCH_SONGS_SONG_ENDED_POPUP=35;
    public static final int GET_FINGERS_DATA=30;
    public static final int GET_FINGERS_DATA_SONGBOOK=40;
    public static final int GET_INITIAL_STORE_DATA=50;
    public static final int SEARCH_SONGS_STORE_SONGBOOK = 41;
    public static final int SEARCH_SONGS_STORE_TABLET = 42;
    public static final int GET_SONGS_STORE_TABLET_NEW = 43;
    public static final int GET_SONGS_STORE_TABLET_NEW_POPULAR_FREE = 45;
    public static final int GET_SONGS_STORE_TABLET_POPULAR = 44;
    public static final int GET_SONGS_STORE_TABLET_ABC = 52;
    public static final int ADD_MORE_SONGS_STORE = 32;
    public static final int TOTAL_TRANSACTIONS = 36;
    public static final int RESTORE_PURCHASES = 37;
    public static final int SEND_UNSENT_PURCHASES_SONGS_PACKAGE = 38;
    public static final int SEND_UNSENT_PURCHASES_SUBSCRIPTION = 39;
    public static final int ADD_SONGS_FROM_DEEP_LINKING = 48;
    public static final int GET_SONG_ID_FROM_URL = 100001;
    public static final int UPDATE_TIME = 100002;
    public static final int REGISTER_DEVICE_FROM_PLAYER=49;
    public static final int REFRESH_SONGS_TAB_SONGBOOK = 46;
    public static final int UPDATE_NOTIFICATION = 47;
    public static final int REMOVE_SONGS_SONGBOOK = 51;
    public static final int REWARDED_ADD = 100003;
    public static final int GOOGLE_SIGN_UP = 60;
    public static final int CHANGE_PASSWORD = 61;
    public static final int FEATURES_CONTROL = 80;
    public static final int VALIDATE_EMAIL = 63;

    /**
     * Compared in getSongData with the number formed by joining a song id and a complexity as
     * text. A match makes the song be read from the app assets instead of being fetched from
     * serverGetSongData.
     */
    private static final int  ROLLING_IN_THE_DEEP  = 14112;
    private static final int  WE_ARE_THE_WORLD     = 18553;
    private static final int  JUST_ONE_LAST        = 18912;

    /**
     * Result codes. A server "error code" is copied into result unchanged, so server codes share
     * this int space with DONE, TIME_OUT and DB_ERROR. DONE is also what a reply gets when its
     * error object has no "error code" key.
     */
    public static final int DONE=0;
    public static final int TIME_OUT=-2;
    /**
     * Paired with TIME_OUT in resultStrCode when the request failed with an IOException and
     * sendPostReq fell back to the timeout marker.
     */
    public static final String STR_TIMEOUT="TIMEOUT";
    public static final int DB_ERROR=-1;
    public static final int TOKEN_INVALID=2;

    /**
     * Must be assigned before execute. The default 0 matches no case, so requestResult stays null
     * and doInBackground returns null.
     */
    public int reqType;
    /**
     * Filled on the background thread and read by the host callbacks after onPostExecute runs,
     * several of which receive this whole handler. It stays null if no case matched.
     */
    public DBHandler_RequestResult requestResult;
    /**
     * Kept from doInBackground so a failed request can be handed to the application with the same
     * arguments for resending, and so they can be logged.
     */
    private String [] params;
    /**
     * Set only by the Activity and sendLater constructor. When true, a result other than DONE,
     * including null, is queued through mainApp.addRequestSendLater before the usual callback
     * runs.
     */
    private boolean shouldSaveForLaterSend=false;
    /**
     * Marks a resend from the application's queue. onPostExecute then only reports to
     * mainApp.resultFromSendLater and skips both onEnd and the host callbacks.
     */
    private boolean isSendingFromSavedForLater=false;
    public boolean Discard=false;

    public String Tag;
    public String Tag2;

    private final Context context;
    /**
     * Marker returned by sendPostReq when the HTTP call throws an IOException.
     * sendPostReqReturnJsonObject compares the reply against it to tell a timeout from any other
     * unparsable reply.
     */
    private final String REQUEST_TIMEOUT = "RequestTimeOut";

    /**
     * At most one of currentActivity and currentFragment is set by any constructor. A callback
     * that casts the unset one throws, and onPostExecute's catch only prints that exception.
     */
    private Activity currentActivity;
    private Fragment currentFragment;
    /**
     * Taken from the clicked view's tag or given directly. In the shown code it is read only by
     * the ADD_MORE_SONGS_STORE callback.
     */
    private int index;
    private View view;

    /**
     * Base for song downloads: getSongDataFromURL appends the zip name and ".song" to it.
     */
    public static final String serverGetSongData = TeltaLin_App.ServerUrl("https://assets.songstore.example/data/");
    public static final String debugTag="debug";
    /**
     * When set, onPostExecute runs it instead of any host callback and returns before the
     * send-later queueing, so it also overrides shouldSaveForLaterSend.
     */
    public Runnable onEnd=null;
    /**
     * Gives access to files, cache and assets for song fetching, and receives queued-resend and
     * UPDATE_TIME results.
     */
    private final TeltaLin_App mainApp;

    /**
     * The fragment must be attached, because getActivity is dereferenced here. The application
     * must be an TeltaLin_App, or the cast throws.
     */
    public DBHandler(Fragment fragment) {
        // Only currentFragment is set here. Request types whose callback casts currentActivity
        // cannot reach that callback from a handler built this way.
        currentFragment = fragment;
        context = currentFragment.getActivity().getApplicationContext() ;
        mainApp = (TeltaLin_App) currentFragment.getActivity().getApplication();
    }

    /**
     * The view's tag is turned into text and parsed as an int. For example, a tag of Integer 3
     * gives index 3. A tag that isn't numeric text makes the constructor throw
     * NumberFormatException, and a null tag makes it throw NullPointerException. The view itself
     * is kept for the REFRESH_SONGS_TAB_SONGBOOK callback.
     */
    public DBHandler(Fragment fragment, View clickedView) {
        currentFragment = fragment;
        context = currentFragment.getActivity().getApplicationContext() ;
        index = Integer.parseInt(clickedView.getTag().toString());
        view = clickedView;
        mainApp = (TeltaLin_App) currentFragment.getActivity().getApplication();
    }

    /**
     * Same as the Fragment constructor, but the index is passed directly instead of being read
     * from a view tag.
     */
    public DBHandler(Fragment fragment, int itemIndex) {
        currentFragment = fragment;
        context = currentFragment.getActivity().getApplicationContext() ;
        index = itemIndex;
        mainApp = (TeltaLin_App) currentFragment.getActivity().getApplication();
    }

    /**
     * Only currentActivity is set, so callbacks that cast currentFragment cannot be reached from a
     * handler built this way.
     */
    public DBHandler(Activity activity){
        currentActivity=activity;
        context = currentActivity.getApplicationContext() ;
        mainApp = (TeltaLin_App) currentActivity.getApplication();
    }

    /**
     * sendLater turns on queueing of failed results through the application, so the request can be
     * sent again later with the same params.
     */
    public DBHandler(Activity activity, boolean sendLater){
        currentActivity=activity;
        context = currentActivity.getApplicationContext() ;
        mainApp = (TeltaLin_App) currentActivity.getApplication();
        shouldSaveForLaterSend = sendLater;
    }

    /**
     * No host is set. Without a failure, a handler built this way can only finish through the
     * send-later report, onEnd, or the UPDATE_TIME callback on mainApp. The other callbacks fail
     * inside the catch.
     */
    public DBHandler(TeltaLin_App app,boolean isSendingFromSavedForLater) {
        context = app.getApplicationContext();
        mainApp = app;
        this.isSendingFromSavedForLater = isSendingFromSavedForLater;
    }

    /**
     * Prints the stack trace into an in-memory stream and returns it as text in the platform
     * default charset. Closing the PrintStream flushes it before the bytes are read.
     */
    public static String exceptionStacktraceToString(Exception e)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        e.printStackTrace(ps);
        ps.close();
        return os.toString();
    }

    /**
     * Runs on the background thread. Each case reads a fixed number of params by position, so
     * execute must get at least that many or an ArrayIndexOutOfBoundsException is thrown. The
     * search cases need six, the add-song and feedback cases four.
     */
    protected Integer doInBackground(String... params) {
        Log.i("MEMORY","reqType = "+reqType);
        this.params=params;
        Log.i("request type",Integer.toString(reqType));
        Log.i("connectionMode", "perform");

        // Only requestResult is filled here. All UI work is left to onPostExecute, which runs on
        // the main thread.
        switch (reqType){
            case REGISTER_DEVICE:
            case REGISTER_DEVICE_FROM_PLAYER:
                requestResult = registerDevice();
                break;
            case BASIC_SIGN_UP:
                // Expected order: full name, email, password.
                requestResult = basicSignUp(params[0], params[1], params[2]);
                break;
            case FACEBOOK_SIGN_UP_MENU:
                // The same login call as BASIC_LOGIN. A non-empty third argument sends a token
                // instead of the password, as basicLogin shows.
                requestResult = basicLogin(params[0], params[1], params[2]);
                break;
            case BASIC_LOGIN:
                requestResult = basicLogin(params[0], params[1], params[2]);
                break;
            case VALIDATE_EMAIL:
                requestResult = validateEmail(params[0]);
                break;
            case CHANGE_PASSWORD:
                requestResult = changePassword(params[0]);
                break;
            case GOOGLE_SIGN_UP:
                requestResult = basicLoginGoogle(params[0], params[1]);
                break;
            case FEATURES_CONTROL:
                requestResult = FeatureControl();
                break;
            case UPDATE_SONG_DETAIL_SONG_ENDED:
            case UPDATE_SONG_DETAIL:
                // Expected order: song id, progress, level. Both request types make the same call
                // and differ only in their (empty) callbacks.
                requestResult = updateSongDetails(params[0], params[1], params[2]);
                break;
            case ADD_SONG_FROM_STORE:
            case ADD_SONG_FROM_SONGBOOK:
            case ADD_SONG_FROM_SONGBOOK_AFTER_BOUGHT:
            case ADD_SONG_FROM_PLAYER:
            case ADD_SONG_FROM_PLAYER_BG:
                // Expected order: song id, purchase type, receipt, signature. All five request
                // types, and ADD_SONGS_FROM_DEEP_LINKING below, make the same call.
                requestResult = addSongs(params[0], params[1], params[2],params[3]);
                break;
            case ADD_SONGS_FROM_DEEP_LINKING:
                requestResult = addSongs(params[0], params[1], params[2],params[3]);
                break;
            case REMOVE_SONG_SONGBOOK:
                requestResult = removeSongSongbook(params[0]);
                break;
            case GET_SONG_STORE:
            case GET_SONG_SONGBOOK:
                // This case doesn't use a JSON reply. getSongData returns a file path, or an empty
                // string for any failure, and the result is built from that here.
                String filePath = getSongData(params[0], params[1]);
                requestResult = new DBHandler_RequestResult();
                // An empty path is the only failure signal. For example, a zip that fails to
                // unpack gives "" and so DB_ERROR with an empty resultStr.
                if (!filePath.equals("")) {
                    requestResult.result = DONE;
                    requestResult.resultStr = filePath;
                }
                else{
                    requestResult.result = DB_ERROR;
                    requestResult.resultStr = "";
                }
                break;
            case REFRESH_SONGS_TAB_SONGBOOK :
            case SEARCH_SONGS_SONGBOOK:
            case ADD_MORE_SONGS_STORE:
            case SEARCH_SONGS_STORE:
            case SEARCH_SONGS_WELCOME_POPUP:
            case SEARCH_SONGS_SONG_ENDED_POPUP:
            case SEARCH_SONGS_STORE_SONGBOOK:
            case SEARCH_SONGS_STORE_TABLET:
            case GET_SONGS_STORE_TABLET_NEW:
            case GET_SONGS_STORE_TABLET_POPULAR:
            case GET_SONGS_STORE_TABLET_NEW_POPULAR_FREE:
            case GET_SONGS_STORE_TABLET_ABC:
                // Expected order: sorting, filter, max number, search phrase, allow-purchased,
                // position. Empty strings among the last four leave those fields out of the
                // request.
                requestResult = searchSongsFiltering(params[0], params[1], params[2], params[3], params[4], params[5]);
                break;
            case GET_INITIAL_STORE_DATA:
                requestResult = initialStoreData();
                break;
            case REMOVE_SONGS_SONGBOOK:
                requestResult = removeSongsSongbook(params[0]);
                break;
            case UPDATE_ACTIVITY:
                requestResult = updateActivity(params[0], params[1]);
                break;
            case BOUGHT_SUBSCRIPTION:
            case BOUGHT_SUBSCRIPTION_PLAYER:
                // Expected order: purchase receipt, then signature. Resending an unsent
                // subscription purchase makes the same call.
                requestResult = boughtSubscribtion(params[0], params[1]);
                break;
            case SEND_UNSENT_PURCHASES_SUBSCRIPTION:
                requestResult = boughtSubscribtion(params[0], params[1]);
                break;
            case BOUGHT_SONGS:
            case BOUGHT_SONGS_PLAYER:
                // Expected order: song id, receipt, signature. Resending an unsent song-package
                // purchase makes the same call.
                requestResult = boughtSongs(params[0], params[1], params[2]);
                break;
            case TOTAL_TRANSACTIONS:
                requestResult = totalTransactions(params[0]);
                break;
            case RESTORE_PURCHASES:
                requestResult = restorePurchases(params[0], params[1]);
                break;
            case SEND_UNSENT_PURCHASES_SONGS_PACKAGE:
                requestResult = boughtSongs(params[0], params[1], params[2]);
                break;
            case UPDATE_NOTIFICATION:
                requestResult = updateNotification(params[0]);
                break;
            case SEND_USER_FEEDBACK:
                requestResult = userFeedback(params[0], params[1], params[2], params[3]);
                break;
            case GET_FINGERS_DATA:
            case GET_FINGERS_DATA_SONGBOOK:
                requestResult = getFingersData(params[0], params[1]);
                break;
            case GET_SONG_ID_FROM_URL:
                requestResult = SongIdFromUrl(params[0]);
                break;
            case UPDATE_TIME:
                requestResult = updatePlayTime(params[0]);
                break;
            case REWARDED_ADD:
                requestResult = RewardedComplete(params[0]);
                break;
        }
        // requestResult is still null only when reqType matched no case above.
        if (requestResult != null) {
            return requestResult.result;
        }

        return null;
    }

    /**
     * Steps are checked in order: a resend from the queue, then onEnd, then queueing a failure,
     * then the callback for reqType. Each of the first two returns early, so the later steps are
     * skipped.
     */
    protected void onPostExecute(Integer result){
        super.onPostExecute(result);
        try{
            Log.i("DBHandler-onPostExecute","shouldSaveForLaterSend = "+(shouldSaveForLaterSend ? "TRUE" : "FALSE")+
                    " --- result = "     + (result == DONE ?  "DONE" : "ERROR + " + result)+ " --- reqType = "+reqType+" --- params = "+
                    Arrays.toString(params));
            // Resends report only to the application. A resend that fails again is not queued a
            // second time here.
            if (isSendingFromSavedForLater) {
                mainApp.resultFromSendLater();
                return;
            }
            if (onEnd!=null){
                onEnd.run();
                return;
            }

            // A null result, meaning an unmatched reqType, is queued as well, because the check
            // treats null like any result other than DONE.
            if (shouldSaveForLaterSend){
                if(result==null || !result.equals(DONE))
                    mainApp.addRequestSendLater(reqType, params);
            }

            // Each case casts the stored host to the type that owns that callback. A wrong host
            // type or an unset host throws, and the catch below stops it from crashing the main
            // thread.
            switch (reqType){
                case REGISTER_DEVICE:
                    ((SongbookFragment)currentFragment).resultFromRegisterDevice();
                    break;
                case REGISTER_DEVICE_FROM_PLAYER:
                    ((PlayerActivity)currentActivity).resultFromRegisterDevice();
                    ((SongbookFragment)currentFragment).resultFromSearchSongsSongbook(this);
                    break;
                case GET_SONG_STORE:
                    ((PlayerActivity)currentActivity).resultFromGetSong();
                    break;
                case TOTAL_TRANSACTIONS:
                    ((MainActivity)currentActivity).resultFromTotalTransactions();
                    break;
                case ADD_SONG_FROM_STORE:
                    ((StoreFragment)currentFragment).resultFromAddSong(this);
                    break;
                case GET_SONG_SONGBOOK:
                    ((SongbookFragment)currentFragment).resultFromGetSong();
                    break;
                case SEARCH_SONGS_SONGBOOK:
                    ((SongbookFragment)currentFragment).resultFromSearchSongsSongbook(this);
                    break;
                case SEARCH_SONGS_WELCOME_POPUP:
                    ((SongbookFragment)currentFragment).resultFromSearchSongsSongbookWelcome();
                    break;
                case SEARCH_SONGS_SONG_ENDED_POPUP:
                    ((PlayerActivity)currentActivity).resultFromSearchSongsSongEnded();
                    break;
                case SEARCH_SONGS_STORE_SONGBOOK:
                    ((SongbookFragment)currentFragment).resultFromSearchSongsStore(this);
                    break;
                case SEARCH_SONGS_STORE_TABLET:
                    ((StoreFragment)currentFragment).resultFromSearchSongsStoreTablet(this);
                    break;
                case SEARCH_SONGS_STORE:
                    ((StoreFragment)currentFragment).resultFromSearchSongsStore();
                    break;
                case GET_SONGS_STORE_TABLET_NEW:
                    ((StoreFragment)currentFragment).resultFromGetNewSongsStoreTablet(this);
                    break;
                case GET_SONGS_STORE_TABLET_POPULAR:
                    ((StoreFragment)currentFragment).resultFromGetPopularSongsStoreTablet();
                    break;
                case GET_SONGS_STORE_TABLET_NEW_POPULAR_FREE:
                    ((StoreFragment)currentFragment).resultFromGetNewFreeSongsStoreTablet();
                    break;
                case GET_SONGS_STORE_TABLET_ABC:
                    ((StoreFragment)currentFragment).resultFromGetSongsByLetter(this);
                    break;
                case ADD_MORE_SONGS_STORE:
                    ((StoreFragment)currentFragment).resultFromAddMoreSongsStore(this, requestResult, index);
                    break;
                case UPDATE_SONG_DETAIL :
                    break;
                case UPDATE_ACTIVITY :
                    ((SongbookFragment)currentFragment).resultFromUpdateActivity();
                    break;
                case ADD_SONG_FROM_SONGBOOK:
                    ((SongbookFragment)currentFragment).resultFromAddSong(this);
                    break;
                case UPDATE_NOTIFICATION:
                    break;
                case GET_FINGERS_DATA:
                    ((PlayerActivity)currentActivity).resultFromGetFingers();
                    break;
                case GET_FINGERS_DATA_SONGBOOK:
                    ((SongbookFragment)currentFragment).resultFromGetFingers();
                    break;
                case ADD_SONG_FROM_PLAYER:
                    ((PlayerActivity)currentActivity).resultFromAddSongAfterSongEnded(this);
                    break;
                case ADD_SONG_FROM_SONGBOOK_AFTER_BOUGHT:
                    ((SongbookFragment)currentFragment).resultFromAddSongAfterBought(this);
                    break;
                case SEND_USER_FEEDBACK :
                    ((SendMessageFragment)currentFragment).resultFromSendUserFeedback();
                    break;
                case BOUGHT_SONGS_PLAYER:
                    ((PlayerActivity)currentActivity).resultFromBoughtSongs();
                    break;
                case BOUGHT_SUBSCRIPTION_PLAYER:
                    ((PlayerActivity)currentActivity).resultFromBoughtSubscription();
                    break;
                case GET_INITIAL_STORE_DATA:
                    ((SongbookFragment)currentFragment).resultFromGetInitialStoreData();
                    break;
                case BOUGHT_SUBSCRIPTION:
                    ((MainActivity)currentActivity).resultFromBoughtSubscription();
                    break;
                case BOUGHT_SONGS:
                    ((MainActivity)currentActivity).resultFromBoughtSongs();
                    break;
                case BASIC_SIGN_UP:
                    ((SignupFragment)currentFragment).resultFromSignup();
                    break;
                case REMOVE_SONG_SONGBOOK:
                case REMOVE_SONGS_SONGBOOK:
                    ((SongbookFragment)currentFragment).resultFromRemoveSong();
                    break;
                case SEND_UNSENT_PURCHASES_SONGS_PACKAGE:
                case SEND_UNSENT_PURCHASES_SUBSCRIPTION:
                    ((SongbookFragment)currentFragment).resultFromSendUnSentPurchases();
                    break;
                case RESTORE_PURCHASES:
                    ((MainActivity)currentActivity).resultFromRestorePurchases();
                    break;
                case FACEBOOK_SIGN_UP_MENU:
                    ((SocialConnectFragment)currentFragment).resultFromFacebookSignup();
                    break;
                case BASIC_LOGIN:
                    ((LoginFragment)currentFragment).resultFromLogin();
                    break;
                case ADD_SONGS_FROM_DEEP_LINKING:
                    ((PlayerActivity)currentActivity).resultFromAddSong();
                    ((SongbookFragment)currentFragment).resultFromRemoveSong();
                    break;
                case FEATURES_CONTROL:
                    // The features reply goes to a static method, with the activity passed along,
                    // instead of being called on a host instance.
                    SubscribeFragment.ResultFromFeaturesControl((MainActivity)currentActivity, requestResult);
                    break;
                case GET_SONG_ID_FROM_URL:
                    ((PlayerActivity)currentActivity).resultFromGetIdFromUrl();
                    break;
                case UPDATE_SONG_DETAIL_SONG_ENDED:
                    break;
                case ADD_SONG_FROM_PLAYER_BG:
                    break;
                case UPDATE_TIME:
                    // The only callback aimed at the application, so it works for a handler built
                    // with just TeltaLin_App.
                    mainApp.resultFromUpdateTime(this);
                    break;
                case REWARDED_ADD:
                    ((WatchAdFragment)currentFragment).ResultFromRewardedAd(this);
                    ((PlayerActivity)currentActivity).resultFromGetIdFromUrl();
                    break;
                case REFRESH_SONGS_TAB_SONGBOOK :
                    ((SongbookFragment)currentFragment).resultFromRefresSongsTabAfterAddSong(requestResult, view);
                    break;
                case CHANGE_PASSWORD:
                    ((ChangePasswordFragment)currentFragment).ResultFromChangePassword();
                    break;
                case VALIDATE_EMAIL:
                    ((ForgotPasswordFragment)currentFragment).ResultFromValidateEmail();
                    break;
                case GOOGLE_SIGN_UP:
                    ((SocialConnectFragment)currentFragment).resultFromGoogleSignup();
                    break;
            }
        }
        catch (Exception e){
            // Any exception from a cast or a callback ends up here and is only printed, so a
            // failed callback leaves no other trace.
            e.printStackTrace();
        }
    }

    /**
     * Inner (non-static) class, so instances belong to a DBHandler. result starts as DB_ERROR, so
     * a path that never sets it reads as an error.
     */
    public class DBHandler_RequestResult{
        int result=DB_ERROR;
        /**
         * Holds the song file path for the song-fetch requests, or the reply text after the first
         * '#' for unparsable replies.
         */
        String resultStr=null;
        /**
         * STR_TIMEOUT or STR_DB_ERROR, set only when the reply could not be parsed as JSON.
         */
        String resultStrCode=null;
        /**
         * The parsed reply. It stays null when parsing failed.
         */
        JSONObject resultJsonObject=null;
    }

    /**
     * Maps null to an empty string and returns any other value as is.
     */
    private String CheckNull(String str){
        if (str==null)
            return "";
        return str;
    }

    /**
     * Sends without the extra password argument by passing null for it.
     */
    private String sendPostReq(FormBody.Builder formBody, String reqName) {
        return sendPostReq(formBody,reqName,null);
    }

    /**
     * Delegates the HTTP call to OkHttpClientRequests and logs the raw reply to the file log and
     * to logcat under reqName.
     */
    private String sendPostReq(FormBody.Builder formBody, String reqName,String password) {
        OkHttpClientRequests httpClient =  new OkHttpClientRequests();
        // Keeps the timeout marker if the request throws an IOException, so callers can tell that
        // case apart from a server reply.
        String res = REQUEST_TIMEOUT;
        try {
            res = httpClient.doPostRequest(formBody, password);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileLog.i("postResult", reqName + ":" + res);
        Log.i("DBHandler", reqName + ":" + res);
        return res;
    }
    /**
     * Unwraps the null-checking wrapper so every builder, wrapped or plain, ends up in the same
     * parser.
     */
    private DBHandler_RequestResult sendPostReqReturnJsonObject(FormBodyNullCheck formBody, String reqName){
        return sendPostReqReturnJsonObject(formBody.mBody,reqName);
    }
    private DBHandler_RequestResult sendPostReqReturnJsonObject(FormBody.Builder formBody, String reqName){
        return sendPostReqReturnJsonObject(formBody,reqName,null);
    }

    /**
     * Turns the raw reply into a result. A JSON reply gets result from its error object. Anything
     * that fails, whether parsing or a missing error object, goes to the catch, which sorts
     * timeouts from other errors.
     */
    private DBHandler_RequestResult sendPostReqReturnJsonObject(FormBody.Builder formBody, String reqName, String password){
        String res;
        DBHandler_RequestResult dbhandlerRequestResult=new DBHandler_RequestResult();
        res   = sendPostReq(formBody, reqName, password);
        try {
            Log.i("DBHandler resStr", "str"+res);
            dbhandlerRequestResult.resultJsonObject = new JSONObject(res);
            // optJSONObject gives null when the reply has no "error" object. The chained call then
            // throws, and the catch treats the reply as unparsable. For example, {"error":{"error
            // code":2}} gives result 2, and {"error":{}} gives DONE.
            dbhandlerRequestResult.result = dbhandlerRequestResult.resultJsonObject.optJSONObject("error").optInt("error code",DONE);
        }
        catch (Exception e){
            e.printStackTrace();
            Log.i("DBHandler","Converting data to object failed");
            // Keeps only the text after the first '#', with all whitespace removed. Without a '#',
            // indexOf returns -1, so the whole reply is kept. For example, "x# Request TimeOut"
            // becomes "RequestTimeOut" and so counts as a timeout.
            dbhandlerRequestResult.resultStr=res.substring(res.indexOf("#")+1).replaceAll("\\s","");
            // Matches the marker set by sendPostReq when its request threw an IOException.
            if (dbhandlerRequestResult.resultStr.equals(REQUEST_TIMEOUT)) {
                dbhandlerRequestResult.resultStrCode = STR_TIMEOUT;
                dbhandlerRequestResult.result = TIME_OUT;
            }
            else {
                dbhandlerRequestResult.resultStrCode = STR_DB_ERROR;
                dbhandlerRequestResult.result = DB_ERROR;
            }
        }
        return dbhandlerRequestResult;
    }

    /**
     * Offset of the device's default time zone from UTC at the current moment, daylight saving
     * included, in seconds. For example, UTC+2 gives 7200000 ms, then 7200.
     */
    long GetTimeOffset() {
        TimeZone tz = TimeZone.getDefault();
        long offset = tz.getOffset(new Date().getTime()) / 1000;
        return offset;
    }

    /**
     * Asks for finger data for one song and complexity. The GET_FINGERS_DATA and
     * GET_FINGERS_DATA_SONGBOOK request types both use it.
     */
    private DBHandler_RequestResult getFingersData(String songId, String complexity) {

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName", "FingersData")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("songId", songId)
                        .add("complexity", complexity)
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("deviceID", TeltaLin_App.getDeviceID())
                        .add("appVersion", TeltaLin_App.getAppVersion())
                        .add("android_ver", TeltaLin_App.getDeviceVersion())
                        .add("isTablet", TeltaLin_App.getIsTablet())
                        .add("deviceModel", TeltaLin_App.getDeviceModel())
                        .add("sort","1")
                        .add("source", "android");
        return sendPostReqReturnJsonObject(formBody, "FingersData");
    }

    /**
     * Registers this device using only device and app details. No user id or token is sent.
     */
    private DBHandler_RequestResult registerDevice(){

        String deviceID = TeltaLin_App.getDeviceID();
        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","RegisterDevice")
                        .add("deviceID",deviceID)
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID())
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "RegisterDevice");
    }

    /**
     * Creates an account from name, email and password, and also sends the current device and user
     * id.
     */
    private DBHandler_RequestResult basicSignUp(String fullName, String email, String password){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","SignUp")
                        .add("fullname",fullName)
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("userEmail",email)
                        .add("password", password)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID());

        return sendPostReqReturnJsonObject(formBody, "SignUp");
    }

    /**
     * Returns the SHA-512 digest of the text's bytes in the platform default charset, as lowercase
     * hex. For 64 digest bytes that is 128 characters.
     */
    private String SHA512(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] bytes = toHash.getBytes();
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading '1', so
                // each byte keeps its leading zero. For example, 0x0a becomes 0x10a, then "10a",
                // then "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            hash = sb.toString();
        }
        catch (Exception e) {
            // If SHA-512 is unavailable, a fixed text is returned instead of a digest, so callers
            // always get a non-null string.
            hash = "SHA-512 - NOT AVAILABLE";
        }
        return hash;
    }

    /**
     * Sends an email address for the CheckEmail call, which the forgot-password callback handles.
     */
    private DBHandler_RequestResult validateEmail(String email) {

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","CheckEmail")
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("email",email)
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID());

        return sendPostReqReturnJsonObject(formBody, "CheckEmail");
    }

    /**
     * Builds a plain FormBody.Builder, not the null-checking wrapper, so null values are passed
     * straight to OkHttp instead of being skipped. It also reads the static loginToken field
     * instead of getLoginToken().
     */
    private DBHandler_RequestResult changePassword(String password) {

        FormBody.Builder formBody =
                new FormBody.Builder()
                        .add("ApiName","ChangePassword")
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("token",TeltaLin_App.loginToken)
                        .add("NewPass",password)
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID());
        // Unlike the other requests, this one passes a third argument to the HTTP helper: the
        // SHA-512 hex of the device id.
        return sendPostReqReturnJsonObject(formBody, "ChangePassword", SHA512(TeltaLin_App.getDeviceID()));
    }

    /**
     * Uses the same LoginBasicUser call as basicLogin, but sends a Google token in its own field
     * and no password.
     */
    private DBHandler_RequestResult basicLoginGoogle(String email, String googleAccessToken){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","LoginBasicUser")
                        .add("userEmail",email)
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID())
                        .add("googleToken",googleAccessToken);

        return sendPostReqReturnJsonObject(formBody, "LoginBasicUser");
    }

    /**
     * Both BASIC_LOGIN and FACEBOOK_SIGN_UP_MENU use this. facebookAccessToken must not be null,
     * because equals is called on it.
     */
    private DBHandler_RequestResult basicLogin(String email, String password, String facebookAccessToken){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","LoginBasicUser")
                        .add("userEmail",email)
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID());
        // A non-empty token takes the place of the password, so exactly one of "token" and
        // "password" is sent (the wrapper still drops a null one).
        if (!facebookAccessToken.equals(""))
            formBody.add("token",facebookAccessToken);
        else
            formBody.add("password", password);
        return sendPostReqReturnJsonObject(formBody, "LoginBasicUser");
    }

    /**
     * Reports a finished rewarded view for one song. addToSongbook is always sent as "0".
     */
    private DBHandler_RequestResult RewardedComplete(String songId) {

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName", "RewardedCompleted")
                        .add("deviceID", TeltaLin_App.getDeviceID())
                        .add("userID", TeltaLin_App.getUserID())
                        .add("songId", songId)
                        .add("appVersion", TeltaLin_App.getAppVersion())
                        .add("android_ver", TeltaLin_App.getDeviceVersion())
                        .add("isTablet", TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel", TeltaLin_App.getDeviceModel())
                        .add("country", TeltaLin_App.getCountryCode())
                        .add("addToSongbook", "0")
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "RewardedCompleted");
    }

    /**
     * Takes the user id and token as arguments instead of reading the stored ones, unlike most
     * requests here.
     */
    private DBHandler_RequestResult updateActivity(String userId,String token){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","UpdateActivity")
                        .add("userID",userId)
                        .add("token",token)
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("cid",TeltaLin_App.getGoogleAnalyticsClientID())
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "UpdateActivity");
    }

    /**
     * Sends the played time together with the application's FreemiumLimitServerDateString. If that
     * date is null, the wrapper leaves the field out.
     */
    private DBHandler_RequestResult updatePlayTime(String timePlayed) {
        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName", "UpdatePlayTime")
                        .add("time_played", timePlayed)
                        .add("deviceID", TeltaLin_App.getDeviceID())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("userID", TeltaLin_App.getUserID())
                        .add("appVersion", TeltaLin_App.getAppVersion())
                        .add("android_ver", TeltaLin_App.getDeviceVersion())
                        .add("isTablet", TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel", TeltaLin_App.getDeviceModel())
                        .add("country", TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("update_date",mainApp.FreemiumLimitServerDateString);

        return sendPostReqReturnJsonObject(formBody, "UpdatePlayTime");
    }

    /**
     * The shared search used by every store and songbook listing request type. Only the filter and
     * sorting fields are always sent.
     */
    private DBHandler_RequestResult searchSongsFiltering(String sorting, String filter, String maxNumber, String searchPhrase,
                                                         String allowPurchased, String position){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","SearchSongs")
                        .add("Sorting",sorting)
                        .add("Filter",filter)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android");
        // The four optional arguments must not be null, because equals is called on each. An empty
        // string leaves its field out of the request entirely.
        if (!position.equals(""))
            formBody.add("Position", position);
        if (!maxNumber.equals(""))
            formBody.add("MaxNumber", maxNumber);
        if (!searchPhrase.equals(""))
            formBody.add("SearchPharse",searchPhrase);
        if (!allowPurchased.equals(""))
            formBody.add("allowPurchased",allowPurchased);

        return sendPostReqReturnJsonObject(formBody, "SearchSongs");
    }

    /**
     * Asks for the store's starting data with device and user details only.
     */
    private DBHandler_RequestResult initialStoreData(){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","InitialStoreData")
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "InitialStoreData");
    }

    /**
     * The progress goes in "userProgress" and the level in "level", for the song id given.
     */
    private DBHandler_RequestResult updateSongDetails(String songId, String progress, String level){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","UpdateSongDetails")
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("songId",songId)
                        .add("level",level)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("userProgress", progress)
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "UpdateSongDetails");
    }

    /**
     * Sends a link or other text as "input" for the FindSongBy call, which the player uses to find
     * a song id.
     */
    private DBHandler_RequestResult SongIdFromUrl(String url){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName", "FindSongBy")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("deviceID", TeltaLin_App.getDeviceID())
                        .add("userID", TeltaLin_App.getUserID())
                        .add("appVersion", TeltaLin_App.getAppVersion())
                        .add("android_ver", TeltaLin_App.getDeviceVersion())
                        .add("isTablet", TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel", TeltaLin_App.getDeviceModel())
                        .add("country", TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("input",url);

        return sendPostReqReturnJsonObject(formBody, "FindSongBy");
    }

    /**
     * The shared add-song request. The signature argument is sent under "purchaseNumber", and the
     * currency comes from the application.
     */
    private DBHandler_RequestResult addSongs(String songId, String purchaseType,String receipt,String signature) {

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","AddSongs")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("songId",songId)
                        .add("purchaseType",purchaseType)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("purchaseCurrency", TeltaLin_App.getPriceCurrencyCode())
                        .add("purchaseReceipt", receipt)
                        .add("purchaseNumber", signature);
        return sendPostReqReturnJsonObject(formBody, "AddSongs");
    }

    /**
     * Removes a single song by id. removeSongsSongbook below uses the same ApiName with a "songs"
     * field instead.
     */
    private DBHandler_RequestResult removeSongSongbook(String songId) {


        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","RemoveSong")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("songId",songId)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "RemoveSong");
    }

    /**
     * Asks the FeaturesControl call with the usual device, user and token fields.
     */
    private DBHandler_RequestResult FeatureControl() {
        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName", "FeaturesControl")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("deviceID", TeltaLin_App.getDeviceID())
                        .add("userID", TeltaLin_App.getUserID())
                        .add("appVersion", TeltaLin_App.getAppVersion())
                        .add("android_ver", TeltaLin_App.getDeviceVersion())
                        .add("isTablet", TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel", TeltaLin_App.getDeviceModel())
                        .add("country", TeltaLin_App.getCountryCode())
                        .add("source", "android");

        // The second argument only labels log lines. The server call is chosen by the ApiName
        // field above.
        return sendPostReqReturnJsonObject(formBody, "RemoveSong");
    }

    /**
     * The songs text is sent as is, with no parsing or splitting done here.
     */
    private DBHandler_RequestResult removeSongsSongbook(String songs) {

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","RemoveSong")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("songs",songs)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "RemoveSong");
    }

    /**
     * Sends a subscription receipt and signature. Queued resends of unsent subscription purchases
     * use it too.
     */
    private DBHandler_RequestResult boughtSubscribtion(String purchaseReceipt, String purchaseSignature){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","SubscriberTransaction")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("purchaseReceipt",purchaseReceipt)
                        .add("purchaseSignature",purchaseSignature)
                        .add("source", "android")
                        .add("purchaseCurrency", TeltaLin_App.getPriceCurrencyCode());

        return sendPostReqReturnJsonObject(formBody, "SubscriberTransaction");
    }

    /**
     * Uses the AddSongs call like addSongs, but always sends purchaseType "package" and puts the
     * signature under "purchaseSignature" instead.
     */
    private DBHandler_RequestResult boughtSongs(String songId, String purchaseReceipt, String purchaseSignature){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","AddSongs")
                        .add("songId",songId)
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("purchaseType", "package")
                        .add("purchaseCurrency", TeltaLin_App.getPriceCurrencyCode())
                        .add("purchaseReceipt",purchaseReceipt)
                        .add("purchaseSignature",purchaseSignature);

        return sendPostReqReturnJsonObject(formBody, "AddSongs");
    }

    /**
     * "name" is added twice, once from the argument and once from the stored full name. A form
     * body keeps both entries, unless the wrapper drops one that is null. The feedback id is sent
     * as "subject".
     */
    private DBHandler_RequestResult userFeedback(String description, String email, String name, String feedbackId) {

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","UserFeedback")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("name", name)
                        .add("subject",feedbackId)
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("name",TeltaLin_App.getUserFullName())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("description",description)
                        .add("email", email);

        return sendPostReqReturnJsonObject(formBody, "UserFeedback");
    }

    /**
     * Sends the given transaction details text as the "Transactions" field, without checking it
     * here.
     */
    private DBHandler_RequestResult totalTransactions(String transactionDetailsJson){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","TotalTransactions")
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android")
                        .add("Transactions", transactionDetailsJson);

        return sendPostReqReturnJsonObject(formBody, "TotalTransactions");
    }

    /**
     * Sends the transactions and signatures texts as given for the Restore call.
     */
    private DBHandler_RequestResult restorePurchases(String json, String jsonSignatures) {
        Log.d("appversion","is "+TeltaLin_App.getAppVersion());
        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","Restore")
                        .add("timeZone", TeltaLin_App.getPhoneTimeZone())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("Transactions", json)
                        .add("Signatures", jsonSignatures)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android");

        return sendPostReqReturnJsonObject(formBody, "Restore");
    }

    /**
     * Sends one notification id with the usual device and user fields.
     */
    private DBHandler_RequestResult updateNotification(String noteId){

        FormBodyNullCheck formBody =
                new FormBodyNullCheck(new FormBody.Builder())
                        .add("ApiName","UpdateNotification")
                        .add("noteId",noteId)
                        .add("deviceID",TeltaLin_App.getDeviceID())
                        .add("time_offset", String.valueOf(GetTimeOffset()))
                        .add("userID",TeltaLin_App.getUserID())
                        .add("appVersion",TeltaLin_App.getAppVersion())
                        .add("android_ver",TeltaLin_App.getDeviceVersion())
                        .add("isTablet",TeltaLin_App.getIsTablet())
                        .add("token", TeltaLin_App.getLoginToken())
                        .add("deviceModel",TeltaLin_App.getDeviceModel())
                        .add("country",TeltaLin_App.getCountryCode())
                        .add("source", "android");
        return sendPostReqReturnJsonObject(formBody, "UpdateNotification");
    }

    /**
     * Returns the absolute path of the decoded song XML, or an empty string on any failure. The
     * steps are: fetch the zip when needed, unpack it into the cache, decode the one unpacked file
     * into files/Songs, then clear the cache folder.
     */
    private String getSongData(String songId, String complexity) {
        String zipFileName = songId + "_" + complexity;
        boolean online = true;
        // The song id and complexity are joined as text before parsing. For example, "1411" and
        // "2" give 14112. This runs before the try block, so a non-numeric value throws out of
        // this method instead of returning "".
        int songNum = Integer.parseInt(songId + complexity);
        File file;

        try {
            // these songs ship in the app assets instead of being downloaded
            if ( songNum == ROLLING_IN_THE_DEEP || songNum == WE_ARE_THE_WORLD || songNum == JUST_ONE_LAST )
                online = false;
            else
                online = true;
            // Only downloaded songs are written to the cache first. Asset songs are read straight
            // from the assets by unpackZip.
            if (online) {
                getSongDataFromURL(zipFileName);
            }
            // Gives the name of the last entry unpacked, which is decoded below. A zip that holds
            // more than one file is therefore reduced to its last entry.
            String unzipSongFile = unpackZip(zipFileName, online);
            if (unzipSongFile.equals("")) {
                Log.d("DOWNLOAD_FILE", "ZIP ERROR!");
                return "";
            }
            // mkdir makes only this one level, and its parent, the files directory, already
            // belongs to the app.
            File dir =  new File(mainApp.getFilesDir(),"Songs");
            if (!dir.exists())
                dir.mkdir();
            file = new File(dir, songId + "_" + complexity + ".xml");
            // A failed decode leaves no partial song behind to be taken for a downloaded one.
            if (!decryptSong(mainApp.getApplicationContext().getCacheDir().getPath() + "/" + unzipSongFile, file)) {
                file.delete();
                return "";
            }
            Log.d("DOWNLOAD_FILE", "SUCCESS");
        } catch (Exception e) {
            Log.d("DOWNLOAD_FILE", "ERROR");
            e.printStackTrace();
            return "";
        }
        // The cache helper is reached only on success. Every failure path above returns before it,
        // so files from a failed attempt stay in the cache.
        TeltaLin_App.deleteAllCacheAppFolder(mainApp.getApplicationContext());
        return file.getAbsolutePath();
    }

    /**
     * Copies the remote file in 1 KB chunks to cache/<name>.zip, replacing any earlier file of
     * that name. A network or file error is thrown to getSongData, which returns "" for it.
     */
    private void getSongDataFromURL(String zipFileName) throws IOException {
        String zipLocationToSave =mainApp.getApplicationContext().getCacheDir().getPath()+"/"+ zipFileName + ".zip";
        // For example, the zip name "1411_2" requests serverGetSongData + "1411_2.song" and saves
        // it as "1411_2.zip".
        final String urlFinal = serverGetSongData + zipFileName + ".song";
        URL url = new URL(urlFinal);
        URLConnection connection = url.openConnection();
        connection.connect();
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(zipLocationToSave)) {
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1)
                output.write(data, 0, count);

            output.flush();
        }
    }

    /**
     * Unpacks every entry into the cache directory and returns the name of the last entry seen. It
     * returns "" when the zip has no entries or an IOException occurs, and throws
     * SecurityException for an entry outside the cache.
     */
    private String unpackZip(String zipFileName, boolean onlineSong) {
        String zipLocationToSave = mainApp.getApplicationContext().getCacheDir().getPath() + "/";

        String destinationFinal;
        try {
            destinationFinal = new File(zipLocationToSave).getCanonicalPath();
            // A trailing separator keeps the prefix check below exact. Without it, a sibling path
            // such as ".../cache2" would also start with ".../cache".
            if (!destinationFinal.endsWith("/"))
                destinationFinal = destinationFinal + "/";
        } catch (IOException e) {
            // A cache path that can't be made canonical stops the unpack instead of falling back
            // to an unchecked path.
            throw new SecurityException();
        }
        // Downloaded songs come from the cache file written by getSongDataFromURL. Asset songs
        // open "<name>.song" from the assets, so both sources must hold the same zip format.
        try (InputStream is = onlineSong ? new FileInputStream(destinationFinal + zipFileName + ".zip") : mainApp.getAssets().open(zipFileName + ".song");
             ZipInputStream zis = onlineSong ? new ZipInputStream(new BufferedInputStream(is)) : new ZipInputStream(is)) {

            String fileName = "";
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // fileName is overwritten for each entry, so a directory entry that comes last would
            // be returned as the file to decode.
            while ((ze = zis.getNextEntry()) != null) {
                fileName = ze.getName();

                // reject entries that would be written outside the cache directory
                File newFile = new File(destinationFinal, ze.getName());
                String canonicalFile = newFile.getCanonicalPath();
                // Entry names such as "../x" resolve outside the destination, and this check stops
                // them before anything is written.
                if (!canonicalFile.startsWith(destinationFinal)) {
                    throw new SecurityException();
                }

                if (ze.isDirectory()) {
                    File fmd = new File(destinationFinal + fileName);
                    fmd.mkdirs();
                    continue;
                }
                // Each entry overwrites any cache file with the same name. The stream is closed
                // before the next entry is read.
                try (FileOutputStream fout = new FileOutputStream(destinationFinal + fileName)) {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
            // With no entries this is still the starting empty string, which getSongData treats as
            // failure.
            return fileName;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads until end of stream into memory and returns all bytes. The stream is left open for the
     * caller to close.
     */
    public static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int c;
        while ((c = stream.read(buffer)) != -1) {
            baos.write(buffer, 0, c);
        }
        return baos.toByteArray();
    }

    /**
     * XORs the whole input with the application's key, repeated, and writes the result to
     * outputFile. It returns false and prints the exception on any failure, and getSongData then
     * deletes the output.
     */
    private boolean decryptSong(String inputFilePath, File outputFile) {
        try {
            final int kLen = TeltaLin_App.DECRYPT_PRIVATE_KEY.length;

            File inFile = new File(inputFilePath);
            // createNewFile only makes sure the file exists. The FileOutputStream below truncates
            // any earlier content either way.
            outputFile.createNewFile();
            try (FileInputStream readFrom = new FileInputStream(inFile);
                 FileOutputStream fos = new FileOutputStream(outputFile)) {
                // The whole unpacked file is held in memory at once, so memory use grows with song
                // size.
                byte[] bytes = readFully(readFrom);

                int i = 0;
                for (byte b : bytes) {
                    int c;
                    // Byte i uses key byte i modulo the key length, so the key repeats. For
                    // example, with a 4-byte key, byte 5 uses key[1]. The byte is sign-extended to
                    // an int before the XOR.
                    c = b ^ TeltaLin_App.DECRYPT_PRIVATE_KEY[i++ % kLen];
                    // write(int) keeps only the low 8 bits, so the sign extension from the XOR
                    // doesn't change the byte written.
                    fos.write(c);
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps a FormBody.Builder so chained adds skip null values instead of passing them to OkHttp.
     * A missing device or user value therefore just leaves its field out of the request.
     */
    static class FormBodyNullCheck{
        public FormBody.Builder mBody;
        public FormBodyNullCheck(FormBody.Builder b){
            mBody=b;
        }
        /**
         * Returns the same wrapper, both when it skips a null value and when it adds one, so the
         * chained adds keep going in either case.
         */
        FormBodyNullCheck add(String name, String value){
            if (value==null)
                return this;
            mBody.add(name, value);
            return this;
        }
    }

}
