/*
 * Shows the song store in two layouts chosen by TeltaLin_App.isTablet. On a phone it is a
 * ViewPager with one list page per category. On a tablet it is a main menu of toggle buttons, an
 * optional genre or letter sub-menu, a four-column grid and a search list. Song data are JSON
 * arrays, either cached on the app object or fetched through DBHandler requests whose replies
 * arrive in the resultFrom methods. Category lists skip ids in mBoughtItems, and paging keeps a
 * 40-song offset and a loading flag per category. initFragment, posted 20 ms after onCreateView,
 * must set Initialized before FillView does anything.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.teltalin.teltalin.Store.NewStoreSearchAdapter;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets fling gestures only on the tablet, where initFragment feeds grid touches into a
 * GestureDetectorCompat; the other gesture callbacks return false or do nothing. FillView comes
 * from IInitFragment and does nothing until initFragment has run.
 */
public class StoreFragment extends Fragment implements IInitFragment, GestureDetector.OnGestureListener {


    /**
     * ActionInt values of the main menu items, with TAB_A_TO_Z on the next line, matched in
     * SelectMainMenuItemTablet. TAB_POPULAR is 2, so these are not positions in MainMenuItems;
     * tabletSelectItem indexes that array separately.
     */
    private static final int TAB_NEW = 0, TAB_POPULAR = 2, TAB_GENRE = 3, TAB_FREE = 4, TAB_SEARCH = 5;
    private final int TAB_FREE_NEW_AND_POP = 6, TAB_NOT_FREE_AND_POP = 7, TAB_A_TO_Z = 8;
	public static final String debugTag = "debug";
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private View rootView;
    /**
     * Source array for the last list built: setStoreItem, refreshTabView and
     * addItemsToListViewTablet set it, and the addTo methods then read it.
     */
    private JSONArray jsArrSongs;
    /**
     * Each field keeps the last request of its kind. resultFromSearchSongsStore and the tablet
     * new, popular and free handlers read reqSearchSong itself, so the field must still hold the
     * request whose reply is being handled. Discard on reqGetMoreSongs and reqGetABCSearch is how
     * SelectSubMenuAtoZ drops late pages.
     */
    DBHandler reqAddSong, reqGetABCSearch, reqSearchSong, reqGetMoreSongs, reqSearchFreeTextSong;
    public ShowStorePageAdapter showStorePageAdapter;
    public ViewPager myPager;
    private View parentView,includeProgressBar;
    public EditText etStoreSearch;
    private TeltaLin_App mainApp;
    private CLV_StoreTablet clv_StoreItemsLeft, clv_StoreItemsRight;
    private ListView lvStoreTabletRight, lvStoreTabletLeft;
    private LinearLayout llStoreTabletLists, llStoreTabletGenreTabs;
    private Button btnStoreTabletTabNew, btnStoreTabletTabPopular, btnStoreTabletTabGenre, btnStoreTabletTabFree;
    private RelativeLayout rlStoreTabletGenreTabTV,
            rlStoreTabletGenreTabPop,
            rlStoreTabletGenreTabRock,
            rlStoreTabletGenreTabHipHop,
            rlStoreTabletGenreTabClassic,
            rlStoreTabletGenreTabJazz,
            rlStoreTabletGenreTabNewAge,
            rlStoreTabletGenreTabTraditional,
            rlStoreTabletGenreTabChristmas,
            rlStoreTabletGenreTabGames,
            rlStoreTabletGenreTabAllSongs;

    /**
     * tabletCurrentAddMoreIndex is the category number that the grid's load-more listener passes
     * to addMoreSongs. It is -1 until a menu item is selected, and still -1 for Genres until
     * genreSelected replaces it. tabletCurrentTab mirrors the selected item's ActionInt.
     */
    private int tabletCurrentAddMoreIndex = -1, tabletCurrentTab = TAB_NEW, tabletCurrentGenreInt = -1;
    private String tabletCurrentGenre = "";
    JSONArray jsArrTabletNewPopularFree;
    /**
     * updateSongTab chooses between replace (true, a first page from refreshTabSongs) and merge
     * (false, a next page from addMoreSongs) in updateJsArr and resultFromAddMoreSongsStore. Each
     * lvMoreLoading flag allows one pending next-page request per category: addMoreSongs sets it
     * and updateJsArr clears it. lvLoadingABC does the same for letter pages and is cleared by any
     * reply that is not discarded.
     */
    private boolean updateSongTab = true, lvMoreLoadingNewStar = false, lvMoreLoadingPopular = false, lvMoreLoadingFree = false,
            lvMoreLoadingPop = false, lvMoreLoadingRock = false, lvMoreLoadingRap = false, lvMoreLoadingClassic = false,
            lvMoreLoadingJazz = false, lvMoreLoadingNewAge = false, lvMoreLoadingTv = false, lvMoreLoadingReligion = false,
            lvMoreLoadingChristmas = false, lvMoreLoadingGames = false, lvMoreLoadingAllSongs = false,
            lvLoadingABC = false, lvMoreLoadingAnime;

    /**
     * Offset of the page last requested per category, raised by 40 in addMoreSongs before each
     * request, so the first call asks from 40 and the next from 80. Offset 0 is requested only by
     * the first-page calls. refreshTabSongs sets the phone counters back to 0, and
     * SelectSubMenuAtoZ resets numOfSongsABCSearch.
     */
    private int numOfSongsAnime = 0, numOfSongsAccompaniment = 0, numOfSongsNewStar = 0, numOfSongsPopular = 0, numOfSongsFree = 0, numOfSongsPop = 0,
            numOfSongsRock = 0, numOfSongsRap = 0, numOfSongsClassic = 0, numOfSongsJazz = 0,
            numOfSongsNewAge = 0, numOfSongsTv = 0, numOfSongsReligion = 0, numOfSongsChristmas = 0, numOfSongsGames = 0,
            numOfSongsAllSongs = 0, numOfSongsABCSearch = 0;

    private boolean lvMoreLoadingAccompaniment;

    /**
     * ActionString of the selected letter, "1" for the 123 button. It is sent as the letter of
     * every letter request and compared with the reply's Tag in resultFromGetSongsByLetter, so a
     * reply for an older letter is ignored. Null until a letter is chosen.
     */
    private String currentSearchLetter = null;
    private boolean loadMore = false;

    /**
     * Adapter of the tablet grid. CreateTabletStoreAdapter replaces it whole, while
     * resultFromAddMoreSongsStore appends next pages to it.
     */
    private TabletStoreAdapter mTabletStoreAdapter;

    /**
     * Set last in initFragment. FillView returns at once while it is false, which covers calls
     * made in the 20 ms before the posted initFragment runs.
     */
    volatile boolean Initialized = false;

	/**
	 * Builds the tablet main menu in display order. tabletSelectItem picks entries by position in
	 * this array (4 for Free, 2 for Genres, 3 for A-Z), so reordering it changes that mapping. The
	 * third argument is the load-more category: -1 for Genres and 14 for letter paging. Free gets
	 * no button in FillMainMenuTablet.
	 */
	public StoreFragment() {
		MainMenuItems = new StoreLinearMenuItem[] { new StoreLinearMenuItem("New", TAB_NEW, 0),
                                                    new StoreLinearMenuItem("Popular", TAB_POPULAR, 1),
                                                    new StoreLinearMenuItem("Genres", TAB_GENRE, -1),
                                                    new StoreLinearMenuItem("A-Z", TAB_A_TO_Z, 14),
                                                    new StoreLinearMenuItem("Free", TAB_FREE, 2) };

	}
    /**
     * mFirstTime makes FillView select the first menu item once. mIgnoreChecked is raised while
     * buttons are checked or unchecked from code, so their listeners return at once instead of
     * reselecting.
     */
    boolean mFirstTime = true, mIgnoreChecked = false;

    private GestureDetectorCompat mDetector;


    Animation  mFadeIn,mFadeOut;
    Animation  mSlideDown,mSlideUp;

    /**
     * mGridViewScrolling and gridViewScrollTime come from the grid's scroll listener, and
     * mFlingBottom and gridViewScrollBottomTime from the adapter's last-item-visible callback. The
     * fling methods use them to wait 500 ms after scrolling stops or the bottom is reached.
     */
    boolean mGridViewScrolling = false, mFlingBottom = false;
    long gridViewScrollBottomTime = 0, gridViewScrollTime = 0;
    /**
     * Moves to the previous letter only when the grid is already at its top: the first item fully
     * visible, the grid idle, and at least 500 ms past the last idle time. Example: idle at 10,000
     * ms and a fling at 10,300 ms gives 10,500 > 10,300, so the fling is ignored. Does nothing
     * outside the A-Z menu, where currentSubMenuItem is null, or on the 123 item, which has no
     * prev.
     */
    void FlingUp()
    {
        if(currentSubMenuItem == null)
            return;

        if(currentSubMenuItem.prev == null)
            return;

        if(mGridManager != null)
        {
            if(mGridManager.findFirstCompletelyVisibleItemPosition() == 0)
            {
                if(!mGridViewScrolling)
                {
                    if((gridViewScrollTime + 500) > SystemClock.uptimeMillis())
                        return;

                    SelectSubMenuAtoZWithCheck(currentSubMenuItem.prev);
                    Log.i("fling","up");
                }
            }
        }
    }
    /**
     * Moves to the next letter only when the adapter has reported its last item (mFlingBottom),
     * 500 ms have passed since then, and HasLoadMore returns false. While it returns true,
     * reaching the bottom does not change the letter. Z has no next, so flings stop there.
     */
    void FlingDown()
    {
        Log.i("fling","down");
        if(currentSubMenuItem == null)
            return;

        if(currentSubMenuItem.next == null)
            return;

        if(mTabletStoreAdapter == null)
            return;

        if(mFlingBottom == false)
            return;

        if((gridViewScrollBottomTime + 500) > SystemClock.uptimeMillis())
            return;


        Log.i("fling","adapter");
        if(mTabletStoreAdapter.HasLoadMore())
            return;

        Log.i("fling","call");
        SelectSubMenuAtoZWithCheck(currentSubMenuItem.next);
    }
    /**
     * Horizontal flings change the letter without the top or bottom checks of FlingUp and
     * FlingDown: this one goes to the previous letter, FlingLeft to the next.
     */
    void FlingRight()
    {
        if(currentSubMenuItem == null)
            return;

        if(currentSubMenuItem.prev == null)
            return;

        SelectSubMenuAtoZWithCheck(currentSubMenuItem.prev);
        Log.i("fling","left");
    }
    /**
     * Counterpart of FlingRight: a leftward swipe on A goes to B.
     */
    void FlingLeft()
    {
        if(currentSubMenuItem == null)
            return;

        if(currentSubMenuItem.next == null)
            return;

        SelectSubMenuAtoZWithCheck(currentSubMenuItem.next);
        Log.i("fling","right");
    }
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    /**
     * Ignores short flings, then sorts the direction by angle and hands off to one fling method.
     * Returning true only tells the detector the fling was used; the grid's intercept listener
     * ignores that value.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float e1x = e1.getX(),e1y =  e1.getY(),e2x =  e2.getX(),e2y =  e2.getY();

        // Squared length, compared against 250 squared to avoid a square root. A move of 200 px
        // across and 100 px down gives 50,000 < 62,500 and is ignored.
        float distance = ((e2x - e1x) * (e2x - e1x)) + ((e2y - e1y) * (e2y - e1y));

        if(distance < 250 * 250)
            return false;

        // angle in whole degrees, screen Y axis flipped so up is negative
        int angle = (int) (Math.atan2(e1y - e2y,e2x - e1x) * 180. / Math.PI);

        // Worked cases: a drag from (100,100) to (100,400) gives atan2(-300, 0) = -90 and calls
        // FlingUp, and the reverse drag gives 90 and calls FlingDown. A drag to the right gives 0
        // and calls FlingRight. A drag to the left gives 180 and falls to FlingLeft, as does
        // anything from -180 to -135.
        if(angle >= -135 && angle < -45)
            FlingUp();
        else  if(angle >= -45 && angle < 45)
            FlingRight();
        else  if(angle >= 45 && angle < 135)
            FlingDown();
        else FlingLeft();

        return true;
    }
    @Override
    public void onLongPress(MotionEvent e) {}
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {}
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Inflates the phone or tablet layout and keeps the root and the app object. It then posts
     * initFragment 20 ms later on the calling thread's looper, so listener setup runs only after
     * this method has returned the view.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
            if (!TeltaLin_App.isTablet(getContext()))
            {
                view = inflater.inflate(R.layout.fragment_store, container, false);

                rootView = view;

                mainApp = (TeltaLin_App) getActivity().getApplication();

                includeProgressBar = rootView.findViewById(R.id.includeProgressBar);
            }
            else
            {
                view = inflater.inflate(R.layout.fragment_new_store, container, false);

                rootView = view;

                mainApp = (TeltaLin_App) getActivity().getApplication();
                includeProgressBar = rootView.findViewById(R.id.includeProgressBar);
            }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        },20);

		return view;
	}

    /**
     * Waits for the first layout that measures viewTabMessure, stores its height in mTitleHeight
     * and applies it through matchHeight. A later layout that finds the height already stored only
     * removes the listener. Both steps are posted with runOnUiThread rather than run inside the
     * callback.
     */
    void AddGlobalListener()
    {
        final View TabMessure = rootView.findViewById(R.id.viewTabMessure);

        mViewListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(mTitleHeight != null)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RemoveGlobalListener();
                                }
                            });
                            return;
                        }

                        mTitleHeight = TabMessure.getHeight();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                matchHeight();
                            }
                        });
                    }
                };

        TabMessure.getViewTreeObserver().addOnGlobalLayoutListener(mViewListener);
    }

    /**
     * Measured tab height. It is null until the first global layout, and that null is what tells
     * the listener it has not run yet.
     */
    private Integer mTitleHeight = null;
    void RemoveGlobalListener()
    {
        // Only a listener added by AddGlobalListener can be removed; the view is looked up again
        // from rootView.
        if(mViewListener != null)
        {
            rootView.findViewById(R.id.viewTabMessure).getViewTreeObserver().removeOnGlobalLayoutListener(mViewListener);
        }
    }
    /**
     * Copies the measured height onto the phone's PagerTabStrip. The tablet layout is not touched,
     * so there it only removes the listener. mTitleHeight must be set, since it is unboxed here.
     */
    void matchHeight()
    {
        if(!TeltaLin_App.isTablet(getContext()))
        {
            PagerTabStrip tabStrip = (PagerTabStrip)rootView.findViewById(R.id.ptsShowStore);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams)tabStrip.getLayoutParams();
            params.height = mTitleHeight;
            tabStrip.setLayoutParams(params);
        }

        RemoveGlobalListener();
    }

    /**
     * Subscribes to the bus only while resumed, so Messages posted while paused never reach
     * recievedMessage.
     */
    @Override
    public void onResume() {
        super.onResume();
        BusStation.getBus().register(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        BusStation.getBus().unregister(this);
    }

    /**
     * A Message carries a category number, which goes to addMoreSongs on the phone. The tablet
     * grid asks for pages through its own load-more listener, so bus messages are ignored there.
     */
    @Subscribe
    public void recievedMessage(Message msg) {
        if(!TeltaLin_App.isTablet(getContext()))
            addMoreSongs(msg.getMsg());
    }

    /**
     * Listener created by AddGlobalListener and kept so RemoveGlobalListener can detach the same
     * object.
     */
    ViewTreeObserver.OnGlobalLayoutListener mViewListener;


    /**
     * Refreshes the store when it is shown again. On the tablet the main menu is rebuilt only when
     * the user status differs from the one recorded at the last build. The phone pager is then
     * recreated, and on the first tablet call the first menu item is selected. A further 20 ms
     * later the phone applies any search handed over from the songbook, and the tablet redraws the
     * song of the day.
     */
    @Override
    public void FillView()
    {
        if(!Initialized)
        {
            return;
        }
        if(TeltaLin_App.isTablet(getContext()))
        {

            // mUserStatus is null before the first build, so the first call always builds; status
            // strings that differ only in case count as equal.
            if(mUserStatus == null || !mUserStatus.equalsIgnoreCase(TeltaLin_App.getUserStatus()))
            {
                FillMainMenuTablet();
            }

        }

        RefreshAdapter();

        if(mFirstTime)
        {
            mFirstTime = false;
            // Only the tablet selects here; on the phone RefreshAdapter has already put the pager
            // on page 0.
            if(TeltaLin_App.isTablet(getContext()))
            {
                if(MainMenuItems.length > 0)
                    SelectMainMenuItemTablet(MainMenuItems[0]);
            }
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(!TeltaLin_App.isTablet(getContext()))
                {
                    includeProgressBar.setVisibility(View.GONE);

                    etStoreSearch = (EditText)rootView.findViewById(R.id.etStoreSearch);
                    // The songbook leaves search text on the app object. It is run once and then
                    // cleared, so it is not repeated on the next FillView.
                    if(!mainApp.getStoreSearchFromSongbook().equals(""))
                    {
                        etStoreSearch.setText(mainApp.getStoreSearchFromSongbook());
                        changeSearchListView(true, mainApp.getStoreSearchFromSongbook());
                        mainApp.setStoreSearchFromSongbook("");
                    }

                }
                else
                {
                    loadMore = false;
                    // The banner song is picked again, since purchases since the last display may
                    // have changed which new song is the first one not bought.
                    DisplaySongOfDay(false);

                }

            }
        },20);

    }


    /**
     * Fills the tablet banner with the first song in the app's new-songs array whose id is not in
     * mBoughtItems. When that array is null or empty nothing is set, and the banner keeps its
     * earlier content.
     */
    protected void DisplaySongOfDay(boolean init)
    {
        // featured song: the first new song that was not bought yet
        JSONObject spotLightSong = null;
        int idx = 0;
        try {
            // null until InitialStoreData arrives (the tablet store is set up at start)
            for(; this.mainApp.getJsArrStoreNew() != null && idx < this.mainApp.getJsArrStoreNew().length(); idx++)
            {
                spotLightSong = this.mainApp.getJsArrStoreNew().getJSONObject(idx);

                if (spotLightSong != null) {
                    int currentSongId = spotLightSong.getInt("id");
                    // mBoughtItems holds Integers and getInt's value is autoboxed, so contains
                    // compares by value.
                    Boolean contains = mBoughtItems.contains(currentSongId);

                    if (!contains)
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (spotLightSong != null) {

            ImageView imgStoreFeaturedSong = (ImageView)rootView.findViewById(R.id.img_song_banner);

            TextView lblArtist = (TextView)rootView.findViewById(R.id.lbl_song_of_day_artist);
            TextView lblTitle = (TextView)rootView.findViewById(R.id.lbl_song_of_day_title);

            lblArtist.setText(spotLightSong.optString("Artist", ""));
            lblTitle.setText(spotLightSong.optString("Name", ""));

            // Every song field that the preview and add actions need is stored as a tag on the
            // banner image, because the banner buttons hand that view to songClicked and
            // addSongToSongbook. The steps run in order and stop at the first failure. With an
            // empty complexity array, ID and SONG_COMPLEXITY_JS_ARR are set, getInt(0) throws, the
            // later tags stay unset, and SONG_USER_PROGRESS becomes an empty array.
            try {
                JSONArray complexity_jsarr = new JSONArray(spotLightSong.optString("complexity", new JSONArray().toString()));

                imgStoreFeaturedSong.setTag(R.id.ID, String.valueOf(spotLightSong.getInt("id")));
                imgStoreFeaturedSong.setTag(R.id.SONG_COMPLEXITY_JS_ARR, spotLightSong.optString("complexity", new JSONArray().toString()));
                imgStoreFeaturedSong.setTag(R.id.SONG_COMPLEXITY_DEFAULT, String.valueOf(complexity_jsarr.getInt(0)));
                imgStoreFeaturedSong.setTag(R.id.SONG_NAME, spotLightSong.getString("Artist") + " - " +  spotLightSong.getString("Name"));
                imgStoreFeaturedSong.setTag(R.id.SONG_URL, spotLightSong.optString("url", ""));
                imgStoreFeaturedSong.setTag(R.id.SONG_SONG_NAME, spotLightSong.getString("Name"));
                imgStoreFeaturedSong.setTag(R.id.SONG_ARTIST_NAME, spotLightSong.getString("Artist"));
                imgStoreFeaturedSong.setTag(R.id.SONG_IMAGE, spotLightSong.getString("Picture URL"));
                imgStoreFeaturedSong.setTag(R.id.SONG_NOTIF, spotLightSong.getString("songNotif"));
                imgStoreFeaturedSong.setTag(R.id.SONG_PRICE, String.valueOf(spotLightSong.getDouble("songPrice")));
                imgStoreFeaturedSong.setTag(R.id.IS_STORE, "1");
                imgStoreFeaturedSong.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(spotLightSong.getInt("purchaseStatus")));
                imgStoreFeaturedSong.setTag(R.id.SONG_KEY, spotLightSong.getString("key"));
                imgStoreFeaturedSong.setTag(R.id.SONG_LENGTH, spotLightSong.getString("songLength"));
                imgStoreFeaturedSong.setTag(R.id.SONG_USER_PROGRESS, new JSONArray(spotLightSong.optString("userProgress",new JSONArray().toString())).toString());
            } catch (Exception e) {
                e.printStackTrace();
                imgStoreFeaturedSong.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            }
            String imgUrl = spotLightSong.optString("Picture URL", "");
            // Only the banner converts its URL with ImageUrlToBigImageUrl; the tiles load theirs
            // as given. Picasso loads asynchronously, so the picture may appear after the text.
            imgUrl = TeltaLin_App.ImageUrlToBigImageUrl(imgUrl);
            Picasso.with(getActivity()).load(imgUrl).into(imgStoreFeaturedSong);

        }
    }

    /**
     * Fills the three top-song tiles with the first entry of the new, popular and free arrays. The
     * three lookups share one try, so a JSONException on one leaves that tile and every later one
     * null and skipped. For example, an empty popular array also skips the free tile even when the
     * free array has songs. Tags go on the Static image views and the pictures on the others.
     */
    protected void DisplayTopSongs()
    {
        final ImageView imgStoreNewImageStatic = (ImageView) rootView.findViewById(R.id.imgStoreTablet3TopSongsNewestImageStatic),
                imgStorePopularImageStatic = (ImageView) rootView.findViewById(R.id.imgStoreTablet3TopSongsPopularImageStatic),
                imgStoreFreeImageStatic = (ImageView) rootView.findViewById(R.id.imgStoreTablet3TopSongsFreeImageStatic);
        JSONObject jObjNewest =null, jObjPopular =null, jObjFree = null;
        try {
            jObjNewest = mainApp.getJsArrStoreNew().getJSONObject(0);
            jObjPopular = mainApp.getJsArrStorePopular().getJSONObject(0);
            jObjFree = mainApp.getJsArrStoreFree().getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Newest song
        if (jObjNewest != null) {
            final ImageView imgStoreNewImage = (ImageView) rootView.findViewById(R.id.imgStoreTablet3TopSongsNewestImage);
            ((TextView) rootView.findViewById(R.id.tvStoreTablet3TopSongsNewestTextArtistName)).setText(jObjNewest.optString("Artist", ""));
            ((TextView) rootView.findViewById(R.id.tvStoreTablet3TopSongsNewestTextSongName)).setText(jObjNewest.optString("Name", ""));
            try {
                JSONArray complexity_jsarr = new JSONArray(jObjNewest.optString("complexity", new JSONArray().toString()));

                imgStoreNewImageStatic.setTag(R.id.ID, String.valueOf(jObjNewest.getInt("id")));
                imgStoreNewImageStatic.setTag(R.id.SONG_COMPLEXITY_JS_ARR, jObjNewest.optString("complexity", new JSONArray().toString()));
                imgStoreNewImageStatic.setTag(R.id.SONG_COMPLEXITY_DEFAULT, String.valueOf(complexity_jsarr.getInt(0)));
                imgStoreNewImageStatic.setTag(R.id.SONG_NAME, jObjNewest.getString("Artist") + " - " +  jObjNewest.getString("Name"));
                imgStoreNewImageStatic.setTag(R.id.SONG_URL, jObjNewest.optString("url", ""));
                imgStoreNewImageStatic.setTag(R.id.SONG_SONG_NAME, jObjNewest.getString("Name"));
                imgStoreNewImageStatic.setTag(R.id.SONG_ARTIST_NAME, jObjNewest.getString("Artist"));
                imgStoreNewImageStatic.setTag(R.id.SONG_IMAGE, jObjNewest.getString("Picture URL"));
                imgStoreNewImageStatic.setTag(R.id.SONG_NOTIF, jObjNewest.getString("songNotif"));
                imgStoreNewImageStatic.setTag(R.id.SONG_PRICE, String.valueOf(jObjNewest.getDouble("songPrice")));
                imgStoreNewImageStatic.setTag(R.id.IS_STORE, "1");
                imgStoreNewImageStatic.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(jObjNewest.getInt("purchaseStatus")));
                imgStoreNewImageStatic.setTag(R.id.SONG_KEY, jObjNewest.getString("key"));
                imgStoreNewImageStatic.setTag(R.id.SONG_LENGTH, jObjNewest.getString("songLength"));
                imgStoreNewImageStatic.setTag(R.id.SONG_USER_PROGRESS, new JSONArray(jObjNewest.optString("userProgress",new JSONArray().toString())).toString());
            } catch (Exception e) {
                e.printStackTrace();
                imgStoreNewImageStatic.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            }
            String imgUrl = jObjNewest.optString("Picture URL", "");
            Picasso.with(getActivity()).load(imgUrl).into(imgStoreNewImage);

            // Only the new tile also fills the grid: from the tablet's cached list when it has
            // entries, otherwise by requesting 40 new songs with the progress bar shown.
            if (mainApp.getJsArrTabletStoreNew() != null && mainApp.getJsArrTabletStoreNew().length() > 0) {
                addItemsToListViewTablet(mainApp.getJsArrTabletStoreNew());
            } else {
                includeProgressBar.setVisibility(View.VISIBLE);

                reqSearchSong = new DBHandler(this);
                reqSearchSong.reqType = DBHandler.GET_SONGS_STORE_TABLET_NEW;
                reqSearchSong.execute("artist", "new", String.valueOf(40), "", String.valueOf(0), "" );
            }
        }

        // Popular song
        if (jObjPopular != null) {
            final ImageView imgStorePopularImage = (ImageView) rootView.findViewById(R.id.imgStoreTablet3TopSongsPopularImage);
            ((TextView) rootView.findViewById(R.id.tvStoreTablet3TopSongsPopularTextArtistName)).setText(jObjPopular.optString("Artist", ""));
            ((TextView) rootView.findViewById(R.id.tvStoreTablet3TopSongsPopularTextSongName)).setText(jObjPopular.optString("Name", ""));
            try {
                JSONArray complexity_jsarr = new JSONArray(jObjPopular.optString("complexity", new JSONArray().toString()));

                imgStorePopularImageStatic.setTag(R.id.ID, String.valueOf(jObjPopular.getInt("id")));
                imgStorePopularImageStatic.setTag(R.id.SONG_COMPLEXITY_JS_ARR, jObjPopular.optString("complexity", new JSONArray().toString()));
                imgStorePopularImageStatic.setTag(R.id.SONG_COMPLEXITY_DEFAULT, String.valueOf(complexity_jsarr.getInt(0)));
                imgStorePopularImageStatic.setTag(R.id.SONG_NAME, jObjPopular.getString("Artist") + " - " +  jObjPopular.getString("Name"));
                imgStorePopularImageStatic.setTag(R.id.SONG_URL, jObjPopular.optString("url", ""));
                imgStorePopularImageStatic.setTag(R.id.SONG_SONG_NAME, jObjPopular.getString("Name"));
                imgStorePopularImageStatic.setTag(R.id.SONG_ARTIST_NAME, jObjPopular.getString("Artist"));
                imgStorePopularImageStatic.setTag(R.id.SONG_IMAGE, jObjPopular.getString("Picture URL"));
                imgStorePopularImageStatic.setTag(R.id.SONG_NOTIF, jObjPopular.getString("songNotif"));
                imgStorePopularImageStatic.setTag(R.id.SONG_PRICE, String.valueOf(jObjPopular.getDouble("songPrice")));
                imgStorePopularImageStatic.setTag(R.id.IS_STORE, "1");
                imgStorePopularImageStatic.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(jObjPopular.getInt("purchaseStatus")));
                imgStorePopularImageStatic.setTag(R.id.SONG_KEY, jObjPopular.getString("key"));
                imgStorePopularImageStatic.setTag(R.id.SONG_LENGTH, jObjPopular.getString("songLength"));
                imgStorePopularImageStatic.setTag(R.id.SONG_USER_PROGRESS, new JSONArray(jObjPopular.optString("userProgress",new JSONArray().toString())).toString());
            } catch (Exception e) {
                e.printStackTrace();
                imgStorePopularImageStatic.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            }
            String imgUrl = jObjPopular.optString("Picture URL", "");
            Picasso.with(getActivity()).load(imgUrl).into(imgStorePopularImage);
        }

        // Free song
        if (jObjFree != null) {
            final ImageView imgStoreFreeImage = (ImageView) rootView.findViewById(R.id.imgStoreTablet3TopSongsFreeImage);
            ((TextView) rootView.findViewById(R.id.tvStoreTablet3TopSongsFreeTextArtistName)).setText(jObjFree.optString("Artist", ""));
            ((TextView) rootView.findViewById(R.id.tvStoreTablet3TopSongsFreeTextSongName)).setText(jObjFree.optString("Name", ""));
            try {
                JSONArray complexity_jsarr = new JSONArray(jObjFree.optString("complexity", new JSONArray().toString()));

                imgStoreFreeImageStatic.setTag(R.id.ID, String.valueOf(jObjFree.getInt("id")));
                imgStoreFreeImageStatic.setTag(R.id.SONG_COMPLEXITY_JS_ARR, jObjFree.optString("complexity", new JSONArray().toString()));
                imgStoreFreeImageStatic.setTag(R.id.SONG_COMPLEXITY_DEFAULT, String.valueOf(complexity_jsarr.getInt(0)));
                imgStoreFreeImageStatic.setTag(R.id.SONG_NAME, jObjFree.getString("Artist") + " - " +  jObjFree.getString("Name"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_URL, jObjFree.optString("url", ""));
                imgStoreFreeImageStatic.setTag(R.id.SONG_SONG_NAME, jObjFree.getString("Name"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_ARTIST_NAME, jObjFree.getString("Artist"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_IMAGE, jObjFree.getString("Picture URL"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_NOTIF, jObjFree.getString("songNotif"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_PRICE, String.valueOf(jObjFree.getDouble("songPrice")));
                imgStoreFreeImageStatic.setTag(R.id.IS_STORE, "1");
                imgStoreFreeImageStatic.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(jObjFree.getInt("purchaseStatus")));
                imgStoreFreeImageStatic.setTag(R.id.SONG_KEY, jObjFree.getString("key"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_LENGTH, jObjFree.getString("songLength"));
                imgStoreFreeImageStatic.setTag(R.id.SONG_USER_PROGRESS, new JSONArray(jObjFree.optString("userProgress",new JSONArray().toString())).toString());
            } catch (Exception e) {
                e.printStackTrace();
                imgStoreFreeImageStatic.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            }
            String imgUrl = jObjFree.optString("Picture URL", "");
            Picasso.with(getActivity()).load(imgUrl).into(imgStoreFreeImage);
        }
    }

	/**
	 * A login changes what the phone pages should show, so the pager is rebuilt; on the tablet
	 * nothing happens here.
	 */
	public void NotifyLogIn() {
		RefreshAdapter();
	}

	/**
	 * A fresh adapter makes the pager build its pages again, and each new page runs setStoreItem,
	 * which reads the current cached arrays and mBoughtItems. The pager is then put back on its
	 * first page.
	 */
	public void RefreshAdapter() {
        if(!TeltaLin_App.isTablet(getContext()))
        {
            showStorePageAdapter = new ShowStorePageAdapter();
            showStorePageAdapter.setFragment(this);
            myPager = (ViewPager) rootView.findViewById(R.id.viewPagerShowStore);
            myPager.setAdapter(showStorePageAdapter);
            myPager.setCurrentItem(0);
        }
	}

    /**
     * Built once in the constructor; tabletSelectItem relies on its order.
     */
    StoreLinearMenuItem[] MainMenuItems;
    /**
     * User status recorded at the last menu build; FillView compares against it to decide whether
     * to rebuild.
     */
    String mUserStatus;
    /**
     * Builds one equal-width toggle button per main menu item except Free, checks the first and
     * keeps it as mFirstMainButton, then selects the first item directly. The buttons act as a
     * radio group: exactly one stays checked after any tap.
     */
    protected void FillMainMenuTablet()
    {
        final LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.layout_main_menu);

        layout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int i = 0; i < MainMenuItems.length; i++)
        {

            final StoreLinearMenuItem item = MainMenuItems[i];
            Log.d("MainMenu","item "+item.Name);

            if(item.Name.equalsIgnoreCase("free"))
            {
                // the free item gets no button, only the user status is remembered
                Log.d("MainMenu","check status item "+item.Name);

                mUserStatus = TeltaLin_App.getUserStatus();

                Log.d("MainMenu", "ignore item " + item.Name);
            }
            else
            {
                final ToggleButton toggleButton = (ToggleButton)inflater.inflate(R.layout.store_linear_menu_button, null, false);

                if(i == 0)
                {
                    toggleButton.setChecked(true);
                    mFirstMainButton = toggleButton;
                }


                toggleButton.setText(item.Name);
                toggleButton.setTextOn(item.Name);
                toggleButton.setTextOff(item.Name);
                toggleButton.setTag(item);

                // Width 0 with weight 1 divides the bar evenly, so the four visible buttons each
                // get a quarter.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
                toggleButton.setLayoutParams(params);

                layout.addView(toggleButton);

                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Changes made below and in SelectmainMenuItemCheck set mIgnoreChecked, so
                        // they do not re-enter this listener.
                        if(mIgnoreChecked)
                            return;

                        mIgnoreChecked = true;
                        if(!isChecked)
                        {
                            // Don't uncheck another button!
                            buttonView.setChecked(true);
                        }else {
                            // The others are unchecked under mIgnoreChecked, so their own
                            // listeners return before doing anything.
                            for (int i = 0; i < layout.getChildCount(); i++) {
                                View view = layout.getChildAt(i);
                                if(view == toggleButton)
                                    continue;
                                ToggleButton btn = (ToggleButton) view;
                                btn.setChecked(false);
                            }

                            final StoreLinearMenuItem item = (StoreLinearMenuItem)buttonView.getTag();

                            // Posting lets the check change finish and mIgnoreChecked drop back to
                            // false before the grid is reloaded.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    SelectMainMenuItemTablet(item);
                                }
                            });
                        }
                        mIgnoreChecked = false;

                    }
                });
            }
        }

        if(MainMenuItems.length > 0)
            SelectMainMenuItemTablet(MainMenuItems[0]);
    }


    /**
     * Rechecks the New button. If it was unchecked, its listener runs (mIgnoreChecked is false
     * here) and New is selected again. If it is already checked, CompoundButton reports no change
     * and nothing reloads.
     */
    public void RefreshViewComplete()
    {
        if(MainMenuItems.length > 0)
            if(mFirstMainButton != null)
                mFirstMainButton.setChecked(true);
    }
    /**
     * Tablet only: sets the banner preview button's label to the Play string.
     */
    public void CheckSetSongOfDayPreviewText()
    {
        if(!TeltaLin_App.isTablet(getContext()))
            return;

        Button btn = (Button)rootView.findViewById(R.id.btn_preview_song_of_day);
        btn.setText(R.string.Play);
    }

    /**
     * Menu entry for both bars. ActionInt is a TAB_ constant for main items and a category number
     * for genres, and LoadMoreIndex is the category passed to addMoreSongs. ActionString is the
     * letter sent to the server and is null except in A-Z entries, and prev and next are linked
     * only in the A-Z list. Buttons match entries by reference, so the same instances must be
     * passed back to the select methods.
     */
    class StoreLinearMenuItem
    {
        public StoreLinearMenuItem(String name, int val,int aIndex)
        {
            Name = name;
            ActionInt = val;
            LoadMoreIndex = aIndex;
        }

        public String Name;
        public String ActionString;
        public int ActionInt;

        public int LoadMoreIndex;

        public StoreLinearMenuItem prev, next;

        public StoreLinearMenuItem(String name, int val,int aIndex, String action)
        {
            Name = name;
            ActionInt = val;
            ActionString = action;
            LoadMoreIndex = aIndex;
        }
    }

    /**
     * Built lazily by GetAtoZList and GetGenreList and then reused, so the same instances stay
     * attached to the buttons; each is null until first needed.
     */
    ArrayList<StoreLinearMenuItem> SubMenuAToZ, SubMenuGenre;

    /**
     * Tablet-only views; both stay null on the phone.
     */
    RecyclerView mTabletSearchList, mTabletGridView;

    /**
     * Kept so FlingUp can ask whether the first row is fully visible.
     */
    private GridLayoutManager mGridManager;

    /**
     * Selected letter, or null whenever genres or a main tab are shown; every fling method returns
     * early on null.
     */
    private StoreLinearMenuItem currentSubMenuItem;
    /**
     * Wires all listeners for the layout chosen in onCreateView and then sets Initialized. The
     * search loader is created for both layouts. The phone branch installs the pager and a search
     * field that queries on the keyboard's search action. The tablet branch installs the grid,
     * gesture detector, song-of-the-day buttons, and a search field that queries as the text
     * changes. Any pending deep link is applied last.
     */
    protected void initFragment()
    {
        mSearchLoader = new SearchResultsLoader(getActivity());

        // The first batch of results rebuilds the search list with headers; later batches are
        // appended to the adapter already there.
        mSearchLoader.SetSongsLoadedListener(new SearchResultsLoader.SongsLoadedListener() {
            @Override
            public void FirstSongsLoaded(List<SongItem> songs) {
                AddItemsToSearchOnFirstTime(songs);
            }

            @Override
            public void MoreSongsLoaded(List<SongItem> songs) {
                OnSearchAddMore(songs);
            }
        });

        if(!TeltaLin_App.isTablet(getContext()))
        {


            rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });


            showStorePageAdapter = new ShowStorePageAdapter();
            showStorePageAdapter.setFragment(this);
            myPager = (ViewPager) rootView.findViewById(R.id.viewPagerShowStore);
            myPager.setAdapter(showStorePageAdapter);
            myPager.setCurrentItem(0);

            // The phone search button opens the separate search fragment, flagged as coming from
            // the store, instead of using etStoreSearch.
            rootView.findViewById(R.id.imgSearchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainApp.castMainActivity().searchFragment.SetFromStore(true);
                    mainApp.castMainActivity().DisplayFragment(mainApp.castMainActivity().searchFragment);
                }
            });


            etStoreSearch = (EditText) rootView.findViewById(R.id.etStoreSearch);
            etStoreSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A search runs only on the keyboard's search action and only with text. The
                    // action is consumed either way, so an empty field does nothing but does not
                    // pass the key on.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        TeltaLin_App.sendTrackerEvent("Store", "StoreSearch");
                        if (etStoreSearch.getText().toString().length() > 0) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etStoreSearch.getWindowToken(), 0);
                            changeSearchListView(true, etStoreSearch.getText().toString());
                        }
                        return true;

                    }
                    return false;
                }
            });

            etStoreSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clearing the text, by the user or by clearSearch, restores the tabs and the
                    // normal list.
                    if (s.length() == 0)
                        changeSearchListView(false, "");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            // Search text handed over by the songbook is run once and then cleared, so a later
            // visit does not repeat it.
            if(!mainApp.getStoreSearchFromSongbook().equals(""))
            {
                etStoreSearch.setText(mainApp.getStoreSearchFromSongbook());
                changeSearchListView(true, mainApp.getStoreSearchFromSongbook());
                mainApp.setStoreSearchFromSongbook("");
            }
        }
        else
        {
            mDetector = new GestureDetectorCompat(getContext(), this);

            mTabletSearchList = (RecyclerView)rootView.findViewById(R.id.lvSearchtem);

            mTabletSearchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Any scroll-state change while the search list cannot scroll further down
                    // asks the loader for more, so more than one call can arrive for the same
                    // bottom.
                    if (!recyclerView.canScrollVertically(1)) {
                        mSearchLoader.LoadMore();
                    }

                }
            });

            mTabletGridView = (RecyclerView)rootView.findViewById(R.id.lvStoreItem);
            mTabletGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The idle time recorded here feeds the 500 ms wait in FlingUp.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        mGridViewScrolling = false;
                        gridViewScrollTime = SystemClock.uptimeMillis();
                    }
                    else
                        mGridViewScrolling = true;
                }
            });

            mTabletGridView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Every touch is fed to the gesture detector, but false is returned, so the
                    // grid keeps scrolling and its items still get taps; flings are detected
                    // alongside, not instead.
                    mDetector.onTouchEvent(e);
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {


                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            });
            GridLayoutManager lm = new GridLayoutManager(getContext(), 4);

            // The grid has 4 columns. Load-more rows take all 4 columns and so sit on a row
            // of their own, while every other item takes one cell. Before an adapter exists every
            // position counts as a single cell.
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: 40 songs plus a load-more row fill positions 0 to 39 as ten rows of
                    // four, and position 40 takes all four cells of row eleven.
                    if(mTabletStoreAdapter == null)
                        return 1;
                    // the load-more row spans the whole row
                    if(mTabletStoreAdapter.getItemViewType(position) != TabletStoreAdapter.ADAPTER_LOADMORE)
                        return 1;
                    return 4;
                }
            });

            mGridManager = lm;
            mTabletGridView.setLayoutManager(lm);


            LinearLayoutManager llm = new LinearLayoutManager(getContext());

            mTabletSearchList.setLayoutManager(llm);

            // Hidden until the search field gains focus.
            mTabletSearchList.setVisibility(View.GONE);
            // song of the day
            View song_of_day_image = rootView.findViewById(R.id.img_song_banner);

            // preview and add buttons of the song of the day
            View btnSongOfDayPreview = rootView.findViewById(R.id.btn_preview_song_of_day);
            btnSongOfDayPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both banner buttons act on the banner image, because DisplaySongOfDay stores
                    // the song's tags on that view, not on the buttons.
                    songClicked(song_of_day_image);
                }
            });

            View btnSongOfDayAddSong = rootView.findViewById(R.id.btn_add_song_of_day);
            btnSongOfDayAddSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSongToSongbook(song_of_day_image);
                }
            });

            // The app's new-songs array may still be null here, in which case the banner stays
            // empty until FillView or a purchase redraws it.
            DisplaySongOfDay(true);

            rootView.findViewById(R.id.imgMenuUpperX).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });


            etStoreSearch = (EditText) rootView.findViewById(R.id.etStoreSearch);

            // Focus opens the search list empty, and losing focus closes the keyboard, empties the
            // field and hides the list. Both are posted so they run after the focus change
            // finishes. The later one checks for a null activity because the fragment may have
            // been detached by then.
            etStoreSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                rootView.findViewById(R.id.lvSearchtem).setVisibility(View.VISIBLE);
                                tabletClearSearch();
                            }
                        });

                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if(activity == null)
                                    return;
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(etStoreSearch.getWindowToken(), 0);
                                // Emptying the text also fires the watcher below, which clears the
                                // search results.
                                etStoreSearch.setText("");
                                rootView.findViewById(R.id.lvSearchtem).setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });

            // On the tablet the search key only hides the keyboard; searching is driven by the
            // text watcher.
            etStoreSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {


                        TeltaLin_App.sendTrackerEvent("Store", "StoreSearch");
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etStoreSearch.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            etStoreSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 of getCompoundDrawables is the right-hand drawable, present only
                        // while the field has text (see afterTextChanged).
                        if (etStoreSearch.getCompoundDrawables()[2] == null) {
                            return false;
                        }

                        // tap on the clear button at the right end of the field
                        if (event.getRawX() >= etStoreSearch.getRight() - etStoreSearch.getCompoundDrawables()[2].getBounds().width()) {
                            // Clearing refocuses the field and reopens the keyboard. Returning
                            // true keeps the EditText from handling the tap itself.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    etStoreSearch.setText("");
                                    etStoreSearch.requestFocus();
                                    InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imgr.showSoftInput(etStoreSearch, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                            return true;
                        }
                    }
                    return false;
                }
            });

            etStoreSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon is shown only while there is text, which is what the touch
                    // listener checks.
                    if (s.length() == 0) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                etStoreSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.newstore_icon_search, 0, 0, 0);
                            }
                        });
                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                etStoreSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.newstore_icon_search, 0, R.drawable.clear_button, 0);
                            }
                        });
                    }

                    // One character clears the results, and two or more start a new search on
                    // every change: typing "ab" then "abc" starts two searches, the second with
                    // the longer text.
                    if(s.length() < 2)
                    {
                        Log.d("search","clear");
                        tabletClearSearch();
                    }
                    else
                    {
                        Log.d("search","init");
                        tabletInitSearch();
                    }

                }
            });

            CheckSetSongOfDayPreviewText();

        }



        // Set only after every listener exists, so FillView never works on a half-built view.
        Initialized = true;


        // A deep link to a store tab is applied once: the immediate flag is cleared first, and on
        // the phone the pager jumps to the requested page unless the link asked for the songbook.
        // myPager is null on the tablet, so nothing moves there.
        if( TeltaLin_App.isCameFromDeepLinkingTutorials() && TeltaLin_App.deepLinkStoreImmidiatly){
            TeltaLin_App.deepLinkStoreImmidiatly = false;
            if(!TeltaLin_App.isCameFromDeepLinkingTutorialsLoadSongBook()){
                if( myPager != null ) {
                    myPager.setCurrentItem(TeltaLin_App.getCameFromDeepLinkingTutorialsTag());
                }
            }
        }
    }

    /**
     * Phone pager with one page per entry of TeltaLin_App.CategoryMap(). A position maps to a
     * category number, and that number is the page's tag, the switch value in setStoreItem and the
     * index into both arrays below.
     */
    public class ShowStorePageAdapter extends PagerAdapter{

        /**
         * Fragment whose setStoreItem fills each page; it must be set before the pager asks for
         * pages.
         */
        private StoreFragment storeFragment;

        /**
         * Indexed by category number, not by pager position; 13 and 14 share a label. This array
         * and storeDrawables must keep the order of the category numbers used in setStoreItem.
         */
        private final int storeNames[] = {R.string.newstore_mobile_new,
                R.string.newstore_mobile_popular,
                R.string.newstore_mobile_free,
                R.string.newstore_mobile_hits,
                R.string.newstore_mobile_oldies,
                R.string.newstore_mobile_rap,
                R.string.newstore_mobile_classic,
                R.string.newstore_mobile_jazz,
                R.string.newstore_mobile_new_age,
                R.string.newstore_mobile_tv,
                R.string.newstore_mobile_traditional,
                R.string.newstore_mobile_chrismas,
                R.string.newstore_mobile_games,
                R.string.newstore_mobile_all,
                R.string.newstore_mobile_all,
                R.string.newstore_mobile_accompaniment,
                R.string.newstore_mobile_anime,};

        /**
         * Icons by category number, parallel to storeNames.
         */
        private final int storeDrawables[] = new int[]{ R.drawable.new_sidebar,
                R.drawable.popular_sidebar,
                R.drawable.free_sidebar,
                R.drawable.pop_sidebar,
                R.drawable.rock_sidebar,
                R.drawable.rap_sidebar,
                R.drawable.classic_sidebar,
                R.drawable.jazz_sidebar,
                R.drawable.new_age_sidebar,
                R.drawable.tv_sidebar,
                R.drawable.religion_sidebar,
                R.drawable.christmas_sidebar,
                R.drawable.games_sidebar,
                R.drawable.all_sidebar,
                R.drawable.all_sidebar,
                R.drawable.accompaniment_icon,
                R.drawable.anime_icon};

        /**
         * The page the pager last made primary. It is null until the first setPrimaryItem, which
         * is why changeSearchListView retries until it is set.
         */
        public View customCurrentView;


        public void setFragment(StoreFragment fragment){ this.storeFragment = fragment; }

        @Override
        public int getCount() {
            return TeltaLin_App.CategoryMap().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the test.
            return view == object;
        }

        /**
         * The page's tag is its category number as a string, for example "7" for the position that
         * CategoryMap maps to 7. setStoreItem, addMoreSongs and resultFromAddMoreSongsStore
         * identify or find pages by that tag.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View newView = inflater.inflate(R.layout.fragment_store_item, null);
            // Adding at index 0 puts the new page first among the pager's children, so a
            // depth-first findViewById from rootView, as in setStoreItem, meets this page's list
            // before those of the other pages.
            container.addView(newView,0);
            newView.setTag(String.valueOf(TeltaLin_App.CategoryMap()[position]));
            storeFragment.setStoreItem(newView);
            return newView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Builds a title whose first character is drawn as the category icon. For "Jazz" the text
         * is ".  Jazz": span 0 to 1 holds the icon and a transparent color that hides the dot, and
         * span 1 to 7 is black.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            int categoryItemIndex = TeltaLin_App.CategoryMap()[position];
            String categoryName = getActivity().getResources().getString(storeNames[categoryItemIndex]);

            // the leading dot is replaced by the category icon
            SpannableStringBuilder sb = new SpannableStringBuilder( ".  " + categoryName);
            Drawable d = getActivity().getResources().getDrawable(storeDrawables[categoryItemIndex]);
            // Bounds at the icon's intrinsic size, which ImageSpan needs in order to draw it.
            d.setBounds(0, 0, 1 * d.getIntrinsicWidth(), 1 * d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.transparent)), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), 1, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return sb;
        }

        /**
         * Records the page that changeSearchListView, resultFromSearchSongsStore and
         * resultFromAddSong look into.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            customCurrentView = (View)object;
        }

    }

    /**
     * Callback for sub-menu taps; ShowSubMenu calls it only after the tapped button has become the
     * checked one.
     */
    interface SubMenuHandler
    {
        void run(StoreLinearMenuItem item);
    }
    void HideSubMenu()
    {
        rootView.findViewById(R.id.layout_sub_menu).setVisibility(View.GONE);
    }
    /**
     * Loads the first genre without changing any button state.
     */
    void TabletSelectFirstGenreList()
    {
        List<StoreLinearMenuItem> list = GetGenreList();

        if(list.size() > 0)
            genreSelected(list.get(0));
    }

    String GetResourceString(int id)
    {
        return getResources().getString(id);
    }
    /**
     * Built on the first call and cached, so the labels are read from resources only once. Each
     * genre uses the same category number for ActionInt and LoadMoreIndex. Jazz is 7, so
     * genreSelected shows the jazz array and its load-more calls addMoreSongs(7).
     */
    List<StoreLinearMenuItem> GetGenreList()
    {
        if(SubMenuGenre != null)
            return SubMenuGenre;

        SubMenuGenre = new ArrayList<StoreLinearMenuItem>();

        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_hits), 3, 3));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_oldies), 4, 4));
        SubMenuGenre.add(new StoreLinearMenuItem(  GetResourceString(R.string.newstore_mobile_tv), 9, 9));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_classic), 6, 6));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_jazz), 7, 7));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_traditional), 10, 10));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_chrismas), 11, 11));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_anime), 16, 16));
        SubMenuGenre.add(new StoreLinearMenuItem(GetResourceString(R.string.newstore_mobile_accompaniment), 15, 15));

        return SubMenuGenre;
    }
    List<StoreLinearMenuItem> GetAtoZList()
    {
        if(SubMenuAToZ != null)
            return SubMenuAToZ;

        SubMenuAToZ = new ArrayList<StoreLinearMenuItem>();
        // 27 entries for i from -1 to 25: 0 gives A and 25 gives Z, and the entry for -1 is
        // renamed 123 with action "1". All share LoadMoreIndex 14, so every letter pages through
        // addMoreSongs case 14.
        for(int i = -1; i < 26; i++)
        {
            String name = Character.toString((char) ('A' + i));
            String action = name;
            if(i == -1)
            {
                name = "123";
                action = "1";
            }

            SubMenuAToZ.add(new StoreLinearMenuItem(name, 0, 14, action));
        }


        // link neighbours for fling navigation
        for(int i = 0; i < SubMenuAToZ.size(); i++)
        {
            StoreLinearMenuItem item = SubMenuAToZ.get(i);

            // The 123 entry gets no prev and Z no next, so flings stop at both ends.
            if(i > 0)
                item.prev = SubMenuAToZ.get(i -1);
            if(i < SubMenuAToZ.size() -1)
                item.next = SubMenuAToZ.get(i + 1);

        }

        return SubMenuAToZ;
    }
    /**
     * Rebuilds the sub-menu bar from items. Exactly one button stays checked, and the first one
     * starts checked without calling handler. handler runs only for user taps, since programmatic
     * changes go through the *WithCheck methods with mIgnoreChecked set.
     */
    void ShowSubMenu(final List<StoreLinearMenuItem> items,final SubMenuHandler handler)
    {
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_sub_menu);

        layout.setVisibility(View.VISIBLE);

        layout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < items.size(); i++) {

            final StoreLinearMenuItem item = items.get(i);

            final ToggleButton toggleButton = (ToggleButton) inflater.inflate(R.layout.store_linear_submenu_button, null, false);

            // The first button is checked before its listener is attached, so this does not fire a
            // selection.
            if (i == 0) {
                toggleButton.setChecked(true);
            }

            Log.i("button",item.Name);
            toggleButton.setText(item.Name);
            toggleButton.setTextOn(item.Name);
            toggleButton.setTextOff(item.Name);
            toggleButton.setTag(item);

            float weight = 1.0f;
            // 123 gets weight 2: with 27 buttons the weights sum to 28, so it takes 2/28 of the
            // bar and each letter 1/28.
            if (item.Name.equals("123")) {
                weight = 2.0f;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
            toggleButton.setLayoutParams(params);

            layout.addView(toggleButton);

            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mIgnoreChecked)
                        return;

                    mIgnoreChecked = true;
                    // Same radio-group rule as the main menu: an uncheck is undone, and a check
                    // unchecks the others under mIgnoreChecked.
                    if (!isChecked) {
                        // Don't uncheck another button!
                        buttonView.setChecked(true);
                    } else {
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            View view = layout.getChildAt(i);
                            if (view == toggleButton)
                                continue;
                            ToggleButton btn = (ToggleButton) view;
                            btn.setChecked(false);
                        }

                         final StoreLinearMenuItem item = (StoreLinearMenuItem) buttonView.getTag();

                        // handler runs inside the check-change callback. The handlers passed from
                        // SelectMainMenuItemTablet post their work, so it runs after
                        // mIgnoreChecked is cleared.
                        handler.run(item);
                    }
                    mIgnoreChecked = false;

                }
            });
        }
    }
    /**
     * Checks the button whose tag is the same object as item, by reference, and unchecks the rest
     * with mIgnoreChecked set so none of them reselects. It then performs the selection directly.
     */
    void SelectmainMenuItemCheck(StoreLinearMenuItem item)
    {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_main_menu);

        mIgnoreChecked = true;
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View view = layout.getChildAt(i);
            if(!(view instanceof ToggleButton))
                continue;

            ToggleButton btn =(ToggleButton) view;

            if(btn.getTag() == null || !(btn.getTag() instanceof StoreLinearMenuItem))
                continue;

            StoreLinearMenuItem btnItem = (StoreLinearMenuItem) btn.getTag();

            if(btnItem == item)
                btn.setChecked(true);
            else
                btn.setChecked(false);

        }
        mIgnoreChecked = false;
        SelectMainMenuItemTablet(item);
    }
    /**
     * Same as SelectmainMenuItemCheck but for the sub-menu bar; flings and tabletSelectItem use it
     * so the highlighted letter follows the selection.
     */
    void SelectSubMenuAtoZWithCheck(StoreLinearMenuItem item)
    {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_sub_menu);

        mIgnoreChecked = true;
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View view = layout.getChildAt(i);
            if(!(view instanceof ToggleButton))
                continue;

            ToggleButton btn =(ToggleButton) view;

            if(btn.getTag() == null || !(btn.getTag() instanceof StoreLinearMenuItem))
                continue;

            StoreLinearMenuItem btnItem = (StoreLinearMenuItem) btn.getTag();

            if(btnItem == item)
                btn.setChecked(true);
            else
                btn.setChecked(false);

        }
        mIgnoreChecked = false;
        SelectSubMenuAtoZ(item);
    }

    /**
     * Starts a fresh letter. Earlier letter requests still in flight are marked Discard so their
     * replies are dropped, the paging offset restarts at 0, the grid shows the loading row, and
     * the first 40 songs of the letter are requested.
     */
    void SelectSubMenuAtoZ(StoreLinearMenuItem item)
    {
        currentSubMenuItem = item;
        currentSearchLetter = item.ActionString;

        // lvLoadingABC is cleared here so the new letter can ask for its own next page.
        if (lvLoadingABC) {
            reqGetMoreSongs.Discard = true;
            lvLoadingABC = false;
        }

        if(reqGetABCSearch != null)
            reqGetABCSearch.Discard = true;

        numOfSongsABCSearch = 0;

        ClearTabletStoreAdapter();

        tabletGetLetterSongs(currentSearchLetter, 0, 40);
    }

    void SelectSubMenuGenreWithCheck(StoreLinearMenuItem item)
    {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_sub_menu);

        mIgnoreChecked = true;
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View view = layout.getChildAt(i);
            if(!(view instanceof ToggleButton))
                continue;

            ToggleButton btn =(ToggleButton) view;

            if(btn.getTag() == null || !(btn.getTag() instanceof StoreLinearMenuItem))
                continue;

            StoreLinearMenuItem btnItem = (StoreLinearMenuItem) btn.getTag();

            if(btnItem == item)
                btn.setChecked(true);
            else
                btn.setChecked(false);

        }
        mIgnoreChecked = false;
        SelectSubMenuGenre(item);
    }
    /**
     * Clears currentSubMenuItem so flings do nothing on genres. The loading row is replaced at
     * once by genreSelected, which reads a cached array.
     */
    void SelectSubMenuGenre(StoreLinearMenuItem item)
    {
        currentSubMenuItem = null;

        ClearTabletStoreAdapter();

        genreSelected(item);
    }
    /**
     * Selects a main tab. New and Popular use the tablet cache when it has entries and fetch
     * otherwise, and Free always fetches. Genres and A-Z show their sub-menu and select its first
     * entry directly, leaving that entry's button checked by ShowSubMenu. The search field is
     * emptied for every tab except A-Z.
     */
    void SelectMainMenuItemTablet(StoreLinearMenuItem item)
    {

        currentSubMenuItem = null;
        ClearTabletStoreAdapter();
        tabletCurrentTab = item.ActionInt;
        // For Genres this is -1 until genreSelected sets the genre's own number, 3 for the first
        // entry.
        tabletCurrentAddMoreIndex = item.LoadMoreIndex;

        Log.e("selected index", "val "+tabletCurrentAddMoreIndex);

        // An ActionInt with no case leaves the loading row from ClearTabletStoreAdapter in place.
        switch (item.ActionInt)
        {
            case TAB_NEW:
                HideSubMenu();
                if (mainApp.getJsArrTabletStoreNew() != null && mainApp.getJsArrTabletStoreNew().length() > 0) {
                    addItemsToListViewTablet(mainApp.getJsArrTabletStoreNew());
                } else {
                    tabletGetNewTabSongs();
                }
                ((EditText)rootView.findViewById(R.id.etStoreSearch)).setText("");
                break;
            case TAB_POPULAR:
                HideSubMenu();
                if (mainApp.getJsArrTabletStorePopular() != null && mainApp.getJsArrTabletStorePopular().length() > 0) {
                    addItemsToListViewTablet(mainApp.getJsArrTabletStorePopular());
                } else {
                    tabletGetPopularTabSongs();
                }
                ((EditText)rootView.findViewById(R.id.etStoreSearch)).setText("");
                break;
            case TAB_GENRE:

                final List<StoreLinearMenuItem> list = GetGenreList();

                ShowSubMenu(list, new SubMenuHandler() {
                    @Override
                    public void run(final StoreLinearMenuItem item) {
                        // Posted so the selection runs after ShowSubMenu's listener has cleared
                        // mIgnoreChecked.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                SelectSubMenuGenre(item);
                            }
                        });

                    }
                });

                // Calls genreSelected directly rather than SelectSubMenuGenre, since the grid was
                // already cleared above and currentSubMenuItem is already null.
                if(list.size() > 0)
                    genreSelected(list.get(0));

                ((EditText)rootView.findViewById(R.id.etStoreSearch)).setText("");

                break;
            case TAB_A_TO_Z:

                final List<StoreLinearMenuItem> aToz = GetAtoZList();

                ShowSubMenu(aToz, new SubMenuHandler() {
                    @Override
                    public void run(final StoreLinearMenuItem item) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                SelectSubMenuAtoZ(item);
                            }
                        });

                    }
                });

                // The 123 entry is selected first.
                if(aToz.size() > 0)
                    SelectSubMenuAtoZ(aToz.get(0));


                break;
            case TAB_FREE:
                HideSubMenu();
                tabletGetFreeTabSongs();
                ((EditText)rootView.findViewById(R.id.etStoreSearch)).setText("");
                break;
        }
    }

    SearchResultsLoader mSearchLoader;

    void SetSearchToMessage(int mid)
    {
        String text = getResources().getString(mid);
        if(text == null)
            return;
        SetSearchToMessage(text);
    }
    /**
     * Replaces the search list with a one-row adapter showing the given text; an empty string is
     * how tabletClearSearch blanks the list.
     */
    void SetSearchToMessage(String search)
    {
        List<Object> items = new ArrayList<Object>();

        items.add(search);

        NewStoreSearchAdapter newStoreSearchAdapter = new NewStoreSearchAdapter(items);
        mTabletSearchList.setAdapter(newStoreSearchAdapter);
    }

    void tabletClearSearch()
    {
        if(reqSearchFreeTextSong != null)
            reqSearchFreeTextSong.Discard = true;

        SetSearchToMessage("");
    }

    /**
     * Shows a loading row; the loader's listener from initFragment replaces it with headed
     * results.
     */
    void tabletInitSearch()
    {
        SetSearchToMessage(R.string.loading);
        mSearchLoader.StartSearch(etStoreSearch.getText().toString());
    }

    /**
     * First page of a letter, from offset 0.
     */
    private void tabletGetLetterSongs(String letter, int offset, int maxItems) {
        tabletGetLetterSongs(letter, offset,maxItems, DBHandler.GET_SONGS_STORE_TABLET_ABC);

    }
    /**
     * GET_SONGS_STORE_TABLET_ABC is used for a letter's first page and ADD_MORE_SONGS_STORE for
     * pages requested by addMoreSongs. The arguments are the page size, the letter, and the offset
     * as the last one. Tag keeps the letter for the stale-result check.
     */
    private void tabletGetLetterSongs(String letter, int offset, int maxItems, int reqType) {
        reqGetABCSearch = new DBHandler(this);

        reqGetABCSearch.Tag = letter;

        reqGetABCSearch.reqType = reqType;

        reqGetABCSearch.execute("recently", "browse-by-letter" , String.valueOf(maxItems), letter, String.valueOf(0), String.valueOf(offset));
    }

    /**
     * The 40 newest songs. The reply is read through reqSearchSong by
     * resultFromGetNewSongsStoreTablet, which also caches them for later visits.
     */
    private void tabletGetNewTabSongs() {
        Log.i("getNew","called");

        reqSearchSong = new DBHandler(this);
        reqSearchSong.reqType = DBHandler.GET_SONGS_STORE_TABLET_NEW;
        reqSearchSong.execute("artist", "new", String.valueOf(40), "", String.valueOf(0), "" );
    }

    /**
     * Same request for popular songs, handled by resultFromGetPopularSongsStoreTablet.
     */
    private void tabletGetPopularTabSongs() {
        reqSearchSong = new DBHandler(this);
        reqSearchSong.reqType = DBHandler.GET_SONGS_STORE_TABLET_POPULAR;
        reqSearchSong.execute("artist", "popular", String.valueOf(40), "", String.valueOf(0), "" );
    }

    /**
     * Free songs are fetched every time the tab is chosen; resultFromGetNewFreeSongsStoreTablet
     * reorders them and does not cache them.
     */
    private void tabletGetFreeTabSongs() {
        reqSearchSong = new DBHandler(this);
        reqSearchSong.reqType = DBHandler.GET_SONGS_STORE_TABLET_NEW_POPULAR_FREE;
        reqSearchSong.execute("artist", "free", String.valueOf(40), "", String.valueOf(0), "" );
    }

    /**
     * Shows a genre from the app's cached arrays without any request. A null array gives an empty
     * grid with no load-more, since addToListTablet returns at once. tabletCurrentGenre takes
     * ActionString, which is null for genre entries.
     */
    private void genreSelected(StoreLinearMenuItem item)
    {
        tabletCurrentAddMoreIndex =  item.LoadMoreIndex;
    	
    	Log.e("selected index", "val "+tabletCurrentAddMoreIndex);
    	
        tabletCurrentGenre = item.ActionString;
        tabletCurrentGenreInt = item.ActionInt;
        // Cases follow the category numbers of GetGenreList and setStoreItem; a number with no
        // case leaves the grid as it was.
        switch (item.ActionInt)
        {
            case 8:
                addItemsToListViewTablet(mainApp.getJsArrStoreNewAge());
                break;
            case 7:
                addItemsToListViewTablet(mainApp.getJsArrStoreJazz());
                break;
            case 5:
                addItemsToListViewTablet(mainApp.getJsArrStoreHiphop());
                break;
            case 6:
                addItemsToListViewTablet(mainApp.getJsArrStoreClassic());
                break;
            case 4:
                addItemsToListViewTablet(mainApp.getJsArrStoreRock());
                break;
            case 3:
                addItemsToListViewTablet(mainApp.getJsArrStorePop());
                break;
            case 9:
                addItemsToListViewTablet(mainApp.getJsArrStoreTV());
                break;
            case 10:
                addItemsToListViewTablet(mainApp.getJsArrStoreTraditional());
                break;
            case 11:
                addItemsToListViewTablet(mainApp.getJsArrStoreChristmas());
                break;
            case 12:
                addItemsToListViewTablet(mainApp.getJsArrStoreGames());
                break;
            case 13:
                addItemsToListViewTablet(mainApp.getJsArrStoreABCAllSongs());
                break;
            case 16:
                addItemsToListViewTablet(mainApp.getJsArrStoreAnime());
                break;
            case 15:
                addItemsToListViewTablet(mainApp.getJsArrStoreAccompatiment());
                break;
        }
    }

    /**
     * set true swaps the current page to its search list and requests up to 20 free-text results
     * with SEARCH_SONGS_STORE. set false restores the tabs and the normal list and hides the no-results
     * label.
     */
    public void changeSearchListView(boolean set, String searchString) {

        // The pager's tab strip is hidden while results are shown.
        if (set) {
            rootView.findViewById(R.id.ptsShowStore).setVisibility(View.GONE);

            try {

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        // The pager makes a page primary in its layout on this thread, so wait for it
                        // by posting again rather than by sleeping.
                        if(showStorePageAdapter.customCurrentView == null)
                        {
                            new Handler().postDelayed(this, 50);
                            return;
                        }

                        showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItem).setVisibility(View.GONE);
                        showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItemSearch).setVisibility(View.VISIBLE);

                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }


            // The progress bar stays up until resultFromSearchSongsStore hides it.
            if(includeProgressBar != null)
                includeProgressBar.setVisibility(View.VISIBLE);


            reqSearchSong = new DBHandler(this);
            reqSearchSong.reqType = DBHandler.SEARCH_SONGS_STORE;
            // At most 20 results, from offset 0.
            reqSearchSong.execute("recently", "free-text", "20", searchString, String.valueOf(0), "");
        } else {
            rootView.findViewById(R.id.tvStoreNoResults).setVisibility(View.GONE);
            rootView.findViewById(R.id.ptsShowStore).setVisibility(View.VISIBLE);
            // customCurrentView must already be set here, unlike in the set branch, which waits
            // for it.
            showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItem).setVisibility(View.VISIBLE);
            showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItemSearch).setVisibility(View.GONE);

        }

    }

    /**
     * Maps an outside tab index to a menu entry: 0 New, 1 Popular, 2 Free, 3 Genres with its first
     * genre, 13 A-Z with 123; other values do nothing. Free has no button, so selecting it
     * unchecks every visible main button. SelectmainMenuItemCheck runs SelectMainMenuItemTablet
     * synchronously, and that builds SubMenuGenre or SubMenuAToZ before get(0) reads it.
     */
    public void tabletSelectItem(int tabIndex)
    {
        switch (tabIndex)
        {
            case 0:
                SelectmainMenuItemCheck(MainMenuItems[0]);
                break;
            case 1:
                SelectmainMenuItemCheck(MainMenuItems[1]);
                break;
            case 2:
                SelectmainMenuItemCheck(MainMenuItems[4]);
                break;
            case 3:
                SelectmainMenuItemCheck(MainMenuItems[2]);
                // The first genre is loaded a second time here, through the path that also updates
                // the sub-menu buttons.
                SelectSubMenuGenreWithCheck(SubMenuGenre.get(0));
                break;
            case 13:
                SelectmainMenuItemCheck(MainMenuItems[3]);
                SelectSubMenuAtoZWithCheck(SubMenuAToZ.get(0));
                break;
        }
    }


    /**
     * Fills one phone page from the cached array of its category, given by the page tag. Songs in
     * mBoughtItems are skipped, and a song missing a required key or with an empty complexity
     * array is skipped alone, since its exception is caught per song. Tapping a row plays it
     * through songClicked. The deep-link tag is reset to -2 each time a page is built.
     */
    public void setStoreItem(View view) {
        List<SongItem> ssListInsideStoreItem = new ArrayList<SongItem>();

        TeltaLin_App.setCameFromDeepLinkingTutorialsTag(-2);
        Log.d("store","set store item");

        switch (Integer.parseInt(view.getTag().toString())) {
            case 0:
                jsArrSongs = mainApp.getJsArrStoreNew();
                break;
            case 1:
                jsArrSongs = mainApp.getJsArrStorePopular();
                break;
            case 2:
                jsArrSongs = mainApp.getJsArrStoreFree();
                break;
            case 3:
                jsArrSongs = mainApp.getJsArrStorePop();
                break;
            case 4:
                jsArrSongs = mainApp.getJsArrStoreRock();
                break;
            case 5:
                jsArrSongs = mainApp.getJsArrStoreHiphop();
                break;
            case 6:
                jsArrSongs = mainApp.getJsArrStoreClassic();
                break;
            case 7:
                jsArrSongs = mainApp.getJsArrStoreJazz();
                break;
            case 8:
                jsArrSongs = mainApp.getJsArrStoreNewAge();
                break;
            case 9:
                jsArrSongs = mainApp.getJsArrStoreTV();
                break;
            case 10:
                jsArrSongs = mainApp.getJsArrStoreTraditional();
                break;
            case 11:
                jsArrSongs = mainApp.getJsArrStoreChristmas();
                break;
            case 12:
                jsArrSongs = mainApp.getJsArrStoreGames();
                break;
            case 13:
                jsArrSongs = mainApp.getJsArrStoreABCAllSongs();
                break;
            case 16:
                jsArrSongs = mainApp.getJsArrStoreAnime();
                break;
            case 15:
                jsArrSongs = mainApp.getJsArrStoreAccompatiment();
                break;
        }

        // A category with no cached array yet becomes an empty page instead of failing.
        if(jsArrSongs == null)
        {
            Log.d("null arrsongs",view.getTag().toString());
            jsArrSongs = new JSONArray();
        }

        // Add songs that were not bought yet
        for (int i = 0; i < jsArrSongs.length(); i++) {
            try {
                final JSONObject jsObjCurrentSong = jsArrSongs.getJSONObject(i);

                int currentSongId = jsObjCurrentSong.getInt("id");
                Log.i("id of song is", Integer.toString(currentSongId));
                Boolean contains = mBoughtItems.contains(currentSongId);
                if(contains)
                {
                    Log.i("filtered",Integer.toString(currentSongId));
                    continue;
                }
                ssListInsideStoreItem.add(new SongItem() {{
                    this.id_int = jsObjCurrentSong.getInt("id");
                    this.complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
                    this.name_string = jsObjCurrentSong.getString("Name");
                    this.songUrl = jsObjCurrentSong.optString("url", "");
                    this.artist_string = jsObjCurrentSong.getString("Artist");
                    this.songLength_string = jsObjCurrentSong.getString("songLength");
                    this.pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
                    this.purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
                    this.songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
                    this.songPrice_double = jsObjCurrentSong.getDouble("songPrice");
                    this.songNotif_string = jsObjCurrentSong.getString("songNotif");
                    this.key_string = jsObjCurrentSong.getString("key");
                    // The default complexity is the first level, for example "1" for [1,2,3]; an
                    // empty array throws here and drops the song.
                    this.complexityDefault_string = String.valueOf(this.complexity_jsarr.getInt(0));
                    this.songReward = jsObjCurrentSong.optInt("rewarded", 0);
                    this.isStore = true;
                }});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final RecyclerView lvStoreItem = (RecyclerView) rootView.findViewById(R.id.lvStoreItem);
        lvStoreItem.setTag(view.getTag().toString());
        lvStoreItem.setHasFixedSize(true); // all items are fixed size

        final StoreAdapter stAdapter = new StoreAdapter(ssListInsideStoreItem, getActivity(), Integer.parseInt(view.getTag()
                .toString()));
        stAdapter.setOnItemClickListener(new StoreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                songClicked(view);
            }
        });

        lvStoreItem.setAdapter(stAdapter);
        lvStoreItem.setLayoutManager(new LinearLayoutManager(getActivity()));

        stAdapter.notifyDataSetChanged();
        lvStoreItem.invalidate();
        lvStoreItem.setTag(view.getTag().toString());
    }

    /**
     * Requests the next 40 songs of one category. While that category's request is still pending,
     * a call does nothing except, on the phone, remove that page's footer 1.2 s later. Otherwise
     * the offset grows by 40 first, so the first call asks from 40 and the second from 80. Indexes
     * with no case send nothing, though reqGetMoreSongs and updateSongTab are still changed.
     */
    private void addMoreSongs(final int index) {

        boolean stopProcess = false;

        this.reqGetMoreSongs = new DBHandler(this, index);
        reqGetMoreSongs.reqType = DBHandler.ADD_MORE_SONGS_STORE;
        // a next page is merged into the category's cached list
        updateSongTab = false;

        Log.e("add more index", "val "+index);

        switch (index) {
            case 0:
                if (!lvMoreLoadingNewStar) {
                    lvMoreLoadingNewStar = true;
                    numOfSongsNewStar += 40;
                    this.reqGetMoreSongs.execute( "recently", "new", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsNewStar));
                } else {
                    stopProcess = true;
                }
                break;
            case 1:
                if (!lvMoreLoadingPopular) {
                    lvMoreLoadingPopular = true;
                    numOfSongsPopular += 40;
                    this.reqGetMoreSongs.execute( "recently", "popular", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsPopular));
                } else {
                    stopProcess = true;
                }
                break;
            case 2:
                if (!lvMoreLoadingFree) {
                    lvMoreLoadingFree = true;
                    numOfSongsFree += 40;
                    this.reqGetMoreSongs.execute( "recently", "free", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsFree));
                } else {
                    stopProcess = true;
                }
                break;
            case 3:
                if (!lvMoreLoadingPop) {
                    lvMoreLoadingPop = true;
                    numOfSongsPop += 40;
                    this.reqGetMoreSongs.execute( "recently", "Hits", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsPop));
                } else {
                    stopProcess = true;
                }
                break;
            case 4:
                if (!lvMoreLoadingRock) {
                    lvMoreLoadingRock = true;
                    numOfSongsRock += 40;
                    this.reqGetMoreSongs.execute( "recently", "Oldies", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsRock));
                } else {
                    stopProcess = true;
                }
                break;
            case 5:
                if (!lvMoreLoadingRap) {
                    lvMoreLoadingRap = true;
                    numOfSongsRap += 40;
                    this.reqGetMoreSongs.execute( "recently", "R_B_HipHop", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsRap));
                } else {
                    stopProcess = true;
                }
                break;

            case 6:
                if (!lvMoreLoadingClassic) {
                    lvMoreLoadingClassic = true;
                    numOfSongsClassic += 40;
                    this.reqGetMoreSongs.execute( "", "Classical & New Age", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsClassic));
                } else {
                    stopProcess = true;
                }
                break;
            case 7:
                if (!lvMoreLoadingJazz) {
                    lvMoreLoadingJazz = true;
                    numOfSongsJazz += 40;
                    this.reqGetMoreSongs.execute( "recently", "Jazz & Blues", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsJazz));
                } else {
                    stopProcess = true;
                }
                break;
            case 8:
                if (!lvMoreLoadingNewAge) {
                    lvMoreLoadingNewAge = true;
                    numOfSongsNewAge += 40;
                    this.reqGetMoreSongs.execute( "recently", "New Age", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsNewAge));
                } else {
                    stopProcess = true;
                }
                break;
            case 9:
                if (!lvMoreLoadingTv) {
                    lvMoreLoadingTv = true;
                    numOfSongsTv += 40;
                    this.reqGetMoreSongs.execute( "recently", "Entertainment", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsTv));
                } else {
                    stopProcess = true;
                }
                break;
            case 10:
                if (!lvMoreLoadingReligion) {
                    lvMoreLoadingReligion = true;
                    numOfSongsReligion += 40;
                    this.reqGetMoreSongs.execute( "recently", "Kids", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsReligion));
                } else {
                    stopProcess = true;
                }
                break;
            case 11:
                if (!lvMoreLoadingChristmas) {
                    lvMoreLoadingChristmas = true;
                    numOfSongsChristmas += 40;
                    this.reqGetMoreSongs.execute( "recently", "Holidays", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsChristmas));
                } else {
                    stopProcess = true;
                }
                break;
            case 12:
                if (!lvMoreLoadingGames) {
                    lvMoreLoadingGames = true;
                    numOfSongsGames += 40;
                    this.reqGetMoreSongs.execute( "recently", "Games", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsGames));
                } else {
                    stopProcess = true;
                }
                break;
            case 13:
                if (!lvMoreLoadingAllSongs) {
                    lvMoreLoadingAllSongs = true;
                    numOfSongsAllSongs += 40;
                    this.reqGetMoreSongs.execute( "artist", "abc", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsAllSongs));
                } else {
                    stopProcess = true;
                }
                break;
            // Letter paging goes through tabletGetLetterSongs with ADD_MORE_SONGS_STORE instead of
            // reqGetMoreSongs, so the letter request is tracked in reqGetABCSearch. lvLoadingABC
            // is cleared in resultFromAddMoreSongsStore.
            case 14:
                if (!lvLoadingABC) {
                    lvLoadingABC = true;

                    numOfSongsABCSearch += 40;

                    // The offset is raised before the call, so page two of a letter starts at 40.
                    // Unlike the other cases, a call while a page is pending does not set
                    // stopProcess, so no footer is removed.
                    tabletGetLetterSongs(currentSearchLetter,numOfSongsABCSearch, 40, DBHandler.ADD_MORE_SONGS_STORE);
                }
                break;
            case 15:
                if (!lvMoreLoadingAccompaniment) {
                    lvMoreLoadingAccompaniment = true;
                    numOfSongsAccompaniment += 40;
                    this.reqGetMoreSongs.execute( "recently", "Accompaniment", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsAccompaniment));
                } else {
                    stopProcess = true;
                }
                break;
            case 16:
                if (!lvMoreLoadingAnime) {
                    lvMoreLoadingAnime = true;
                    numOfSongsAnime += 40;
                    this.reqGetMoreSongs.execute( "recently", "Anime", String.valueOf(40), "", String.valueOf(0), String.valueOf(numOfSongsAnime));
                } else {
                    stopProcess = true;
                }
                break;
        }
        // The footer is found through the page tag, the index as a string. Failures, such as the
        // page having been destroyed, are ignored.
        if (stopProcess && !TeltaLin_App.isTablet(getContext())) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        RelativeLayout currentRelativeLayout = (RelativeLayout) myPager.findViewWithTag(String.valueOf(index));
                        RecyclerView currentRecyclerView = (RecyclerView) currentRelativeLayout.getChildAt(0);
                        StoreAdapter currentAdapter = (StoreAdapter) currentRecyclerView.getAdapter();

                        currentAdapter.removeFooter();
                    } catch (Exception e) {

                    }
                }
            }, 1200);

        }
    }

    /**
     * Reloads a phone category from offset 0; its cached array is replaced when the reply comes
     * back. The category's offset counter is reset after the request is sent.
     */
    private void refreshTabSongs(View view){
        this.reqGetMoreSongs = new DBHandler(this, view);
        reqGetMoreSongs.reqType = DBHandler.ADD_MORE_SONGS_STORE;
        // the first page replaces the category's cached list
        updateSongTab = true;

        switch (Integer.parseInt(view.getTag().toString())) {
            case 0:
                this.reqGetMoreSongs.execute( "recently", "new", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsNewStar = 0;
                break;
            case 1:
                this.reqGetMoreSongs.execute( "recently", "popular", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsPopular = 0;
                break;
            case 2:
                this.reqGetMoreSongs.execute( "recently", "free", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsFree = 0;
                break;
            case 3:
                this.reqGetMoreSongs.execute("recently", "Hits", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsPop = 0;
                break;
            case 4:
                this.reqGetMoreSongs.execute( "recently", "Oldies", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsRock = 0;
                break;
            case 5:
                this.reqGetMoreSongs.execute("recently", "R_B_HipHop", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsRap = 0;
                break;
            case 6:
                this.reqGetMoreSongs.execute("", "Classical & New Age", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsClassic = 0;
                break;
            case 7:
                this.reqGetMoreSongs.execute( "recently", "Jazz & Blues", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsJazz = 0;
                break;
            case 8:
                this.reqGetMoreSongs.execute( "recently", "New Age", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsNewAge = 0;
                break;
            case 9:
                this.reqGetMoreSongs.execute( "recently", "Entertainment", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsTv = 0;
                break;
            case 10:
                this.reqGetMoreSongs.execute( "recently", "Kids", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsReligion = 0;
                break;
            case 11:
                this.reqGetMoreSongs.execute( "recently", "Holidays", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsChristmas = 0;
                break;
            case 12:
                this.reqGetMoreSongs.execute( "recently", "Games", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsGames = 0;
                break;
            case 13:
                this.reqGetMoreSongs.execute( "artist", "abc", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsAllSongs = 0;
                break;
            case 15:
                this.reqGetMoreSongs.execute( "recently", "Accompaniment", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsAccompaniment = 0;
                break;
            case 16:
                this.reqGetMoreSongs.execute( "recently", "Anime", String.valueOf(40), "", String.valueOf(0), String.valueOf(0));
                numOfSongsAnime = 0;
                break;
        }
    }

    // refresh tab with current results

    public void refreshTabView(View view) {
        List<SongItem> ssListInsideStoreItem = new ArrayList<SongItem>();

        switch (Integer.parseInt(view.getTag().toString())) {
            case 0:
                jsArrSongs = mainApp.getJsArrStoreNew();
                break;
            case 1:
                jsArrSongs = mainApp.getJsArrStorePopular();
                break;
            case 2:
                jsArrSongs = mainApp.getJsArrStoreFree();
                break;
            case 3:
                jsArrSongs = mainApp.getJsArrStorePop();
                break;
            case 4:
                jsArrSongs = mainApp.getJsArrStoreRock();
                break;
            case 5:

                jsArrSongs = mainApp.getJsArrStoreHiphop();
                break;
            case 6:
                jsArrSongs = mainApp.getJsArrStoreClassic();
                break;
            case 7:
                jsArrSongs = mainApp.getJsArrStoreJazz();
                break;
            case 8:
                jsArrSongs = mainApp.getJsArrStoreNewAge();
                break;
            case 9:
                jsArrSongs = mainApp.getJsArrStoreTV();
                break;
            case 10:
                jsArrSongs = mainApp.getJsArrStoreTraditional();
                break;
            case 11:
                jsArrSongs = mainApp.getJsArrStoreChristmas();
                break;
            case 12:
                jsArrSongs = mainApp.getJsArrStoreGames();
                break;
            case 13:
                jsArrSongs = mainApp.getJsArrStoreABCAllSongs();
                break;
            case 16:
                jsArrSongs = mainApp.getJsArrStoreAnime();
                break;
            case 15:
                jsArrSongs = mainApp.getJsArrStoreAccompatiment();
                break;
        }

        // Add songs that were not bought yet
        for (int i = 0; i < jsArrSongs.length(); i++) {
            try {
                final JSONObject jsObjCurrentSong = jsArrSongs.getJSONObject(i);

                int currentSongId = jsObjCurrentSong.getInt("id");
                Log.i("id of song is",Integer.toString(currentSongId));
                Boolean contains = mBoughtItems.contains(currentSongId);
                if(contains)
                {
                    Log.i("filtered",Integer.toString(currentSongId));
                    continue;
                }

                ssListInsideStoreItem.add(new SongItem() {{
                    this.id_int = jsObjCurrentSong.getInt("id");
                    this.complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
                    this.name_string = jsObjCurrentSong.getString("Name");
                    this.songUrl = jsObjCurrentSong.optString("url", "");
                    this.artist_string = jsObjCurrentSong.getString("Artist");
                    this.songLength_string = jsObjCurrentSong.getString("songLength");
                    this.pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
                    this.purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
                    this.songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
                    this.songPrice_double = jsObjCurrentSong.getDouble("songPrice");
                    this.songNotif_string = jsObjCurrentSong.getString("songNotif");
                    this.key_string = jsObjCurrentSong.getString("key");
                    this.complexityDefault_string = String.valueOf(this.complexity_jsarr.getInt(0));
                    this.songReward = jsObjCurrentSong.optInt("rewarded", 0);
                    this.isStore = true;
                }});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final RecyclerView lvStoreItem = (RecyclerView) rootView.findViewById(R.id.lvStoreItem);
        lvStoreItem.setTag(view.getTag().toString());
        lvStoreItem.setHasFixedSize(true); // all items are fixed size

        // Detaching the adapter and removing its views empties the list before the pager is told
        // its data changed.
        lvStoreItem.setAdapter(null);

        lvStoreItem.removeAllViewsInLayout();

        lvStoreItem.removeAllViews();

        lvStoreItem.invalidate();

        showStorePageAdapter.notifyDataSetChanged();

        myPager.invalidate();


    }

    /**
     * Tablet counterpart of removeFooter, for a next-page reply with no songs.
     */
    void RemoveFooterTablet()
    {
        if(mTabletStoreAdapter != null)
        {
            mTabletStoreAdapter.TryRemoveFooter();
        }
    }

    /**
     * Handles a next page, or a phone refresh, for category tabIndex; discarded requests return at
     * once. A reply without a songs array only removes the loading footer. Otherwise the cache is
     * updated and the unbought songs of this page become rows. On the tablet a short page ends
     * paging: 25 songs is fewer than 40, so NoMoreLoad removes the load-more listener. A failed
     * request changes only lvLoadingABC and, on the phone, the genre fields.
     */
    public void resultFromAddMoreSongsStore(DBHandler dbHandler,
                                            DBHandler.DBHandler_RequestResult result,
                                            int tabIndex) {

        if(dbHandler.Discard)
            return;

        // Cleared by every reply that gets this far, not only letter pages, so a category reply
        // also allows a new letter page.
        lvLoadingABC = false;

        boolean isTablet = TeltaLin_App.isTablet(getContext());

        // update main's list of songs
        if (result.result == DBHandler.DONE) {
            JSONArray jsArrMoreSongs = result.resultJsonObject.optJSONArray("songs");
            if (jsArrMoreSongs != null) {
                Log.d("Store Add Songs", jsArrMoreSongs.toString());
            } else {
                Log.d("Store Add Songs", "null");
                if(isTablet)
                    RemoveFooterTablet();
                else {
                    RelativeLayout currentRelativeLayout = (RelativeLayout) myPager.findViewWithTag(String.valueOf(tabIndex));
                    RecyclerView currentRecyclerView = (RecyclerView) currentRelativeLayout.getChildAt(0);
                    StoreAdapter currentAdapter = (StoreAdapter) currentRecyclerView.getAdapter();

                    currentAdapter.removeFooter();
                }
                return;
            }

            // The song cache in the app object is updated first, and the loading flag for that
            // category is cleared there. The rows below are built from this page alone; a first
            // page (updateSongTab) starts a new list.
            updateJsArr(tabIndex, jsArrMoreSongs);

            boolean first = updateSongTab;

            List<SongItem> ssListInsideStoreItem = new ArrayList<SongItem>();
            for (int i = 0; i < jsArrMoreSongs.length(); i++) {
                try {
                    final JSONObject jsObjCurrentSong = jsArrMoreSongs.getJSONObject(i);
                    int currentSongId = jsObjCurrentSong.getInt("id");
                    Log.i("id of song is",Integer.toString(currentSongId));
                    Boolean contains = mBoughtItems.contains(currentSongId);
                    if(contains)
                    {
                        Log.i("filtered",Integer.toString(currentSongId));
                        continue;
                    }
                    ssListInsideStoreItem.add(new SongItem() {{
                        this.id_int = jsObjCurrentSong.getInt("id");
                        this.complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
                        this.name_string = jsObjCurrentSong.getString("Name");
                        this.songUrl = jsObjCurrentSong.optString("url", "");
                        this.artist_string = jsObjCurrentSong.getString("Artist");
                        this.songLength_string = jsObjCurrentSong.getString("songLength");
                        this.pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
                        this.purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
                        this.songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
                        this.songPrice_double = jsObjCurrentSong.getDouble("songPrice");
                        this.songNotif_string = jsObjCurrentSong.getString("songNotif");
                        this.key_string = jsObjCurrentSong.getString("key");
                        this.complexityDefault_string = String.valueOf(this.complexity_jsarr.getInt(0));
                        this.isStore = true;
                        this.songReward = jsObjCurrentSong.optInt("rewarded", 0);
                    }});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {

                if(isTablet)
                {
                    // A full page of 40 means more may follow; anything shorter is the last page.
                    boolean last = jsArrMoreSongs.length() < 40;
                    // A first page from a refresh, or a grid with no adapter yet, gets a new
                    // adapter instead of appended rows.
                    if(mTabletStoreAdapter != null && !first)
                    {
                        // On a full page mFlingBottom is reset, so a fling down needs the new
                        // bottom reached again before it changes the letter.
                        if(last)
                            NoMoreLoad();
                        else
                            mFlingBottom = false;

                        mTabletStoreAdapter.TryRemoveFooter();
                        mTabletStoreAdapter.addItems(ssListInsideStoreItem);
                        mTabletStoreAdapter.DoneLoading();
                        Log.d("storeadapter","load more");
                    }
                    else
                    {
                        CreateTabletStoreAdapter(ssListInsideStoreItem);
                    }
                }
                else
                {
                    RelativeLayout currentRelativeLayout = (RelativeLayout) myPager.findViewWithTag(String.valueOf(tabIndex));
                    RecyclerView currentRecyclerView = (RecyclerView) currentRelativeLayout.getChildAt(0);
                    StoreAdapter currentAdapter = (StoreAdapter) currentRecyclerView.getAdapter();

                    currentAdapter.addItems(ssListInsideStoreItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // On the phone the tablet genre fields are reset after every reply that was not discarded.
        if(!isTablet) {
            tabletCurrentGenre = "";
            tabletCurrentGenreInt = -1;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    /**
     * The listener that calls addMoreSongs is dropped, so the grid's load-more no longer requests
     * pages.
     */
    void NoMoreLoad() {
        Log.i("loadMoreListneer","noMoreLoad");
        mTabletStoreAdapter.setOnLoadMoreListener(null);

    }

    /**
     * Empties the app's tablet new and popular caches and the genre caches, so the next New or
     * Popular selection fetches again. The phone's new and popular arrays are left alone.
     */
    private void ClearAllArrays()  {
        Log.d("store","clear arrays");

        mainApp.setJsArrTabletStoreNew(null);
        mainApp.setJsArrTabletStorePopular(null);
        mainApp.setJsArrStoreFree(null);
        mainApp.setJsArrStorePop(null);
        mainApp.setJsArrStoreRock(null);
        mainApp.setJsArrStoreHiphop(null);
        mainApp.setJsArrStoreClassic(null);
        mainApp.setJsArrStoreJazz(null);
        mainApp.setJsArrStoreNewAge(null);
        mainApp.setJsArrStoreTV(null);
        mainApp.setJsArrStoreTraditional(null);
        mainApp.setJsArrStoreChristmas(null);
        mainApp.setJsArrStoreGames(null);
        mainApp.setJsArrStoreAccompatiment(null);
        mainApp.setJsArrStoreAnime(null);
        mainApp.setJsArrStoreABCAllSongs(null);
    }

    /**
     * Stores a page in the app's cache for category tabIndex and clears that category's loading
     * flag. A first page replaces the array, while a next page is merged into it and the merged
     * array is returned. Case numbers match addMoreSongs; 14 and unknown indexes return the page
     * unchanged.
     */
    private JSONArray updateJsArr(int tabIndex, JSONArray jsArrMoreSongs) {

        switch (tabIndex) {
            case 0:

                lvMoreLoadingNewStar = false;

                if (updateSongTab){
                  mainApp.setJsArrStoreNew(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreNew(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreNew();
                }
                break;
            case 1:
                lvMoreLoadingPopular = false;

                if (updateSongTab){
                    mainApp.setJsArrStorePopular(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStorePopular(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStorePopular();
                }
                break;
            case 2:
                lvMoreLoadingFree = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreFree(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreFree(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreFree();
                }

                break;
            case 3:
                lvMoreLoadingPop = false;

                if (updateSongTab){
                    mainApp.setJsArrStorePop(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStorePop(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStorePop();
                }

                break;
            case 4:
                lvMoreLoadingRock = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreRock(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreRock(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreRock();
                }

                break;
            case 5:
                lvMoreLoadingRap = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreHiphop(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreHiphop(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreHiphop();
                }
                break;
            case 7:
                lvMoreLoadingJazz = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreJazz(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreJazz(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreJazz();
                }
                break;
            case 6:
                lvMoreLoadingClassic = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreClassic(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreClassic(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreClassic();
                }
                break;
            case 10:
                lvMoreLoadingReligion = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreTraditional(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreTraditional(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreTraditional();
                }
                break;
            case 8:
                lvMoreLoadingNewAge = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreNewAge(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreNewAge(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreNewAge();
                }
                break;
            case 9:
                lvMoreLoadingTv = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreTV(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreTV(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreTV();
                }

                break;
            case 11:
                lvMoreLoadingChristmas = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreChristmas(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreChristmas(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreChristmas();
                }
                break;
            case 12:
                lvMoreLoadingGames = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreGames(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreGames(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreGames();
                }
                break;
            case 13:
                lvMoreLoadingAllSongs = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreABCAllSongs(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreABCAllSongs(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreABCAllSongs();
                }
                break;

            case 15:
                lvMoreLoadingAccompaniment = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreAccompatiment(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreAccompatiment(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreAccompatiment();
                }
                break;

            case 16:
                lvMoreLoadingAnime = false;

                if (updateSongTab){
                    mainApp.setJsArrStoreAnime(jsArrMoreSongs);
                }
                else{
                    mainApp.mergeJsArrStoreAnime(jsArrMoreSongs);
                    jsArrMoreSongs = mainApp.getJsArrStoreAnime();
                }
                break;

            default:
                break;
        }
        return jsArrMoreSongs;
    }

    /**
     * Tablet only: clears the song caches and rechecks New. If New was not checked, its listener
     * reselects it and, with the cache cleared, fetches it again. Exceptions from a missing button
     * are ignored.
     */
    public void HandleAfterRemove(int removedId) {
        Log.i("handleafterremove", "handle "+mainApp.isUserPremium());

        if(TeltaLin_App.isTablet(getContext())) {

            ClearAllArrays();

            try {
                ((ToggleButton) ((LinearLayout) rootView.findViewById(R.id.layout_main_menu)).getChildAt(0)).setChecked(true);
            }catch (Exception e)
            {

            }

        }
    }

    /**
     * Redraws the tablet search list so its rows reflect the new purchase; the grid is handled by
     * BoughtSong.
     */
    public void HandleAfterBought() {

        Log.i("handleafterbought", "handle "+mainApp.isUserPremium());

        if(mTabletSearchList != null)
        {
            RecyclerView.Adapter adapter = mTabletSearchList.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();

            mTabletSearchList.invalidate();

        }
    }

    private void songClicked(View view) {
        playSongAfterClick(view);

    }

    /**
     * Adds the song described by the tags of view or of an ancestor. The price tag is truncated to
     * a whole number before the zero test, so 2.5 becomes 2. A paid song not unlocked by an ad
     * uses a free download credit after a confirmation dialog when the user has credits left.
     * Otherwise it is sent as premium or preview according to the account, and a zero price or a
     * watched ad sends free.
     */
    public void addSongToSongbook(View view) {

        // The tags may sit on the tapped view, its parent or its grandparent. The third case is
        // taken without a tag check, so the grandparent must carry them.
        if(view.getTag(R.id.ID) != null)
            parentView = view;
        else  if(((View) view.getParent()).getTag(R.id.ID) != null)
            parentView = (View) view.getParent();
        else
            parentView = (View) view.getParent().getParent();

        this.reqAddSong = new DBHandler(this);
        reqAddSong.reqType = DBHandler.ADD_SONG_FROM_STORE;

        String purchaseType;
        if (mainApp.isUserPremium())
            purchaseType = "premium";
        else
            purchaseType = "preview";

        if ((int) Float.parseFloat(parentView.getTag(R.id.SONG_PRICE).toString()) != 0 && !mainApp.castMainActivity().mWatchedAdSongs.contains(parentView.getTag(R.id.ID).toString())) {
            if(TeltaLin_App.getUserDownloadsLeft() > 0)
            {
                // offer to redeem a free song credit
                final String s = purchaseType;
                // a reply to an earlier add clears reqAddSong while the question is open
                final DBHandler req = reqAddSong;

                // The dialog path returns before the normal request below: choosing No sends
                // nothing, and a credit is only spent through the positive button.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.free_song_use)
                        .setMessage("Would like the free song to be '" + parentView.getTag(R.id.SONG_SONG_NAME).toString() + "' by '" + parentView.getTag(R.id.SONG_ARTIST_NAME).toString() + "'?")
                        .setPositiveButton(R.string.free_song_take,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {

                                        if(includeProgressBar != null)
                                            includeProgressBar.setVisibility(View.VISIBLE);

                                        req.Tag = s;
                                        // Tag2 marks a credit purchase; resultFromAddSong shows
                                        // the first-purchase popup when it is set.
                                        req.Tag2 = "CreditSong";

                                        // A credit purchase sends packageitem as the second
                                        // argument, while Tag keeps the account type.
                                        req.execute(
                                                parentView.getTag(R.id.ID).toString(), "packageitem", "",
                                                "");
                                        parentView = null;

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.No,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info)
                        .show();
                return;
            }
        }
        else {
            purchaseType = "free";
        }

        // add song service call
        if(includeProgressBar != null)
            includeProgressBar.setVisibility(View.VISIBLE);
        // With the play-after-add view cleared, goToSongbookAfterAddedSong shows a toast instead
        // of returning to the songbook, unless the view is set again before the reply.
        mainApp.setSongViewPlayAfterAddFromStore(null);

        reqAddSong.Tag = purchaseType;

        Log.d("make purchase", "id :"+parentView.getTag(R.id.ID).toString()+" "+purchaseType);

        reqAddSong.execute(
                parentView.getTag(R.id.ID).toString(), purchaseType, "",
                "");
        parentView = null;
    }

    public void EndHandleAfterRemove()
    {
    }

    void RemoveSongFromList()
    {
    }

    /**
     * Removes a bought song from view. The tablet redraws the banner and drops the song from the
     * grid. The phone asks every page the pager holds to remove it, ignoring pages that lack a
     * store list or adapter.
     */
    public void BoughtSong(int songId)
    {
        boolean isTablet = TeltaLin_App.isTablet(getContext());

        if(isTablet)
        {
            DisplaySongOfDay(false);

            if(mTabletStoreAdapter != null)
                mTabletStoreAdapter.RemoveItem(songId);

            return;
        }

        Log.d("boughtsong","removing from store");

        int childCount = myPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                View currentPage = myPager.getChildAt(i);

                RecyclerView currentRecyclerView = (RecyclerView) currentPage.findViewById(R.id.lvStoreItem);

                StoreAdapter currentAdapter = (StoreAdapter) currentRecyclerView
                        .getAdapter();

                currentAdapter.RemoveSongId(songId);

            } catch (Exception e) {

            }
        }
    }
    /**
     * Reapplies every recorded purchase to the tablet grid and banner; on the phone it does
     * nothing.
     */
    public void RefreshBoughtSongs()
    {
        boolean isTablet = TeltaLin_App.isTablet(getContext());

        if(isTablet)
        {
            for(Integer songId : mBoughtItems)
                BoughtSong(songId);
        }
    }


    /**
     * A preview add is not recorded as bought in the store, though the songbook's id set always
     * gets it.
     */
    public void resultFromAddSong(DBHandler dbHandler) {

        // A later add may have replaced reqAddSong: this reply is read through its own handler.
        reqAddSong = dbHandler;
        if(includeProgressBar != null)
            includeProgressBar.setVisibility(View.GONE);

        // Only the credit path in addSongToSongbook sets Tag2.
        if (dbHandler.Tag2 != null)
        {
            mainApp.castMainActivity().displayFirstPurchasePopup();
        }

        // A reply without a songs array throws inside the try and leaves addedSongId at -1, so the
        // phone skips RemoveSong.
        if (reqAddSong.requestResult.result == DBHandler.DONE) {
            int addedSongId = -1;
            try {
                final JSONObject jsObjNewSong = reqAddSong.requestResult.resultJsonObject
                        .getJSONArray("songs").getJSONObject(0);
                addedSongId = jsObjNewSong.getInt("id");

                if( this.reqAddSong.Tag == null || !this.reqAddSong.Tag.equalsIgnoreCase("preview") ) {
                    mBoughtItems.add(addedSongId);
                }
                mainApp.getSongbookFragment().mBoughtSongsIds.add(addedSongId);

                Log.i("added to bought items", Integer.toString(addedSongId));

                if(TeltaLin_App.isTablet(getContext()))
                {
                    DisplaySongOfDay(false);
                    if(mTabletStoreAdapter != null)
                        mTabletStoreAdapter.RemoveItem(addedSongId);
                }

            } catch (Exception e) {

            }

            // The phone removes the song only from the page currently shown; other pages drop it
            // when rebuilt by setStoreItem, provided the id reached mBoughtItems.
            if(!TeltaLin_App.isTablet(getContext()))
            {
                StoreAdapter currentAdapter = (StoreAdapter) ((RecyclerView) showStorePageAdapter.customCurrentView
                        .findViewById(R.id.lvStoreItem)).getAdapter();

                if (addedSongId >= 0)
                    currentAdapter.RemoveSong(addedSongId);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 20);
            }

            // Must run before reqAddSong is cleared at the end, because it reads the reply from
            // that field.
            goToSongbookAfterAddedSong(false);



        } else {
            if(includeProgressBar != null)
                includeProgressBar.setVisibility(View.GONE);
            TeltaLin_App.InternetError(getActivity());
            Log.i("resultFromAddSong",
                    "Store - reqAddSong.requestResult.resultJsonObject.toString() = "
                            + reqAddSong.requestResult.resultJsonObject
                            .toString());
        }

        // Cleared once the reply is handled; the credit dialog keeps its own reference to the
        // request it will send.
        reqAddSong = null;
    }

    /**
     * Makes SetToStart fetch the tablet's new songs only once per fragment instance.
     */
    boolean started = false;
    /**
     * Ids hidden from the category lists and skipped by the banner; as a set, adding an id twice
     * has no effect.
     */
    public HashSet<Integer> mBoughtItems = new HashSet<>();
    public void SetToStart()
    {
        if(TeltaLin_App.isTablet(getContext())) {
            if(!started){
                tabletGetNewTabSongs();
                started = true;
            }
        }
    }



    private ToggleButton mFirstMainButton;

    private void playSongAfterClick(View view) {

        mainApp.getSongbookFragment().songItemClicked(view);

    }

    /**
     * Repeats the current search, using the same two-character threshold as the text watcher;
     * shorter text is left as it is.
     */
    public void RefreshSearch() {
        if(etStoreSearch.length() >= 2)
            tabletInitSearch();
    }

    /**
     * The complexity handed to the songbook is the last entry of the array, for example 3 for
     * [1,2,3]. The songbook reloads either way. Only a pending play-after-add view sends the user
     * back to it; otherwise a long toast appears.
     */
    private void goToSongbookAfterAddedSong(boolean viewFromServerPlayIntent) {

        // Example: complexity [1,2,3] gives "3". With an empty array, length minus 1 is -1, getInt
        // throws, and neither complexity nor songId is assigned; the songbook still reloads.
        try {
            final JSONObject jsObjNewSong = reqAddSong.requestResult.resultJsonObject
                    .getJSONArray("songs").getJSONObject(0);
            JSONArray complexity_jsarr = new JSONArray(jsObjNewSong.optString("complexity", new JSONArray().toString()));
            mainApp.getSongbookFragment().complexity = String.valueOf(complexity_jsarr.getInt(complexity_jsarr.length()-1));
            mainApp.getSongbookFragment().songId = jsObjNewSong.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mainApp.getSongViewPlayAfterAddFromStore() != null) {
            mainApp.getSongbookFragment().requestSongbookListFromServer(true);
            viewFromServerPlayIntent = true;
        } else  {
            mainApp.getSongbookFragment().requestSongbookListFromServer(false);
        }

        ((MainActivity)getActivity()).songbookFragment.updateDeviceAfterAddSongUpdateUserProfile();

        if(viewFromServerPlayIntent)
        {
            Log.e("store","closing");
            ((MainActivity)getActivity()).GoBackToSongbook();
        }
        else
            Toast.makeText(getActivity(), getString(R.string.added_to_songbook), Toast.LENGTH_LONG).show();
    }

    /**
     * Empties the field, which on the tablet fires the watcher that clears results; the phone also
     * restores the normal list. With a play-after-add view pending, the store is left by a back
     * press.
     */
    public void clearSearch() {

        etStoreSearch.setText("");

        if(!TeltaLin_App.isTablet(getContext())) {

            changeSearchListView(false, "");
        }

        if (mainApp.getSongViewPlayAfterAddFromStore() != null)
        {
            getActivity().onBackPressed();
        }
    }

    /**
     * Builds the phone search results into the current page's search list. An empty result shows
     * the no-results label, and so does any exception, such as a reply without songs. A failed
     * request only hides the progress bar.
     */
    public void resultFromSearchSongsStore() {

        if(includeProgressBar != null)
            includeProgressBar.setVisibility(View.GONE);

        if (reqSearchSong.requestResult.result == DBHandler.DONE) {

            try {
                JSONArray jsArrSearchSongs = reqSearchSong.requestResult.resultJsonObject.optJSONArray("songs");
                Log.d("Store Search Songs", jsArrSearchSongs.toString());
                List<SongItem> ssListInsideStoreItem = new ArrayList<SongItem>();
                for (int i = 0; i < jsArrSearchSongs.length(); i++) {
                    try {
                        final JSONObject jsObjCurrentSong = jsArrSearchSongs.getJSONObject(i);
                        ssListInsideStoreItem.add(new SongItem() {{
                            this.id_int = jsObjCurrentSong.getInt("id");
                            this.complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
                            this.name_string = jsObjCurrentSong.getString("Name");
                            this.songUrl = jsObjCurrentSong.optString("url", "");
                            this.artist_string = jsObjCurrentSong.getString("Artist");
                            this.songLength_string = jsObjCurrentSong.getString("songLength");
                            this.pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
                            this.purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
                            this.songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
                            this.songPrice_double = jsObjCurrentSong.getDouble("songPrice");
                            this.songNotif_string = jsObjCurrentSong.getString("songNotif");
                            this.key_string = jsObjCurrentSong.getString("key");
                            this.complexityDefault_string = String.valueOf(this.complexity_jsarr.getInt(0));
                            this.songReward = jsObjCurrentSong.optInt("rewarded", 0);
                            this.isStore = true;
                        }});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                CLV_UserSongbook clvStoreSearchResults= new CLV_UserSongbook(getActivity(), ssListInsideStoreItem, true);

                ListView lvStoreItemSearch = (ListView)showStorePageAdapter.customCurrentView.findViewById(R.id.lvStoreItemSearch);
                lvStoreItemSearch.setDivider(null);
                lvStoreItemSearch.setAdapter(clvStoreSearchResults);

                lvStoreItemSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        songClicked(view);
                    }
                });

                // Displays message if no items were retrieved with search
                if (jsArrSearchSongs.length() == 0) {
                    rootView.findViewById(R.id.tvStoreNoResults).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.tvStoreNoResults).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // display message if anything goes wrong
                rootView.findViewById(R.id.tvStoreNoResults).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stale free-text results are dropped through Discard, which tabletClearSearch sets.
     */
    public void resultFromSearchSongsStoreTablet(DBHandler dbHandler) {

        if (dbHandler.Discard)
            return;

        if (dbHandler.requestResult.result == DBHandler.DONE) {
            JSONArray jsArrSearchSongs = dbHandler.requestResult.resultJsonObject.optJSONArray("songs");
            AddItemsToSearchViewTablet(jsArrSearchSongs);
        }
    }

    /**
     * Shows a letter's first page. A stale letter is dropped through Discard or through Tag, which
     * leaves the loading row until the current letter's reply arrives. A failed request replaces
     * the loading row with an empty grid.
     */
    public void resultFromGetSongsByLetter(DBHandler db) {


        if (db.Discard)
            return;

        if (db.requestResult.result == DBHandler.DONE) {

            // ignore results of a letter that is no longer selected
            if(db.Tag != null && currentSearchLetter != null && !db.Tag.equals(currentSearchLetter))
                return;

            JSONArray jsArrABCSongs = db.requestResult.resultJsonObject.optJSONArray("songs");
            addItemsToListViewTablet(jsArrABCSongs);
        }
        else
            CreateTabletStoreAdapter(new ArrayList<SongItem>());

    }

    /**
     * Reads reqSearchSong rather than its argument. The songs are cached on the app and shown in
     * the grid, and when there are none the banner is redrawn.
     */
    public void resultFromGetNewSongsStoreTablet(DBHandler dbHandler) {
        Log.i("getNew","result");


        if (reqSearchSong.requestResult.result == DBHandler.DONE) {
            mainApp.setJsArrTabletStoreNew(reqSearchSong.requestResult.resultJsonObject.optJSONArray("songs"));
            Log.d("getNew", String.valueOf(mainApp.getJsArrTabletStoreNew()));
            addItemsToListViewTablet(mainApp.getJsArrTabletStoreNew());

            if(mainApp.getJsArrTabletStoreNew() == null || mainApp.getJsArrTabletStoreNew().length() <= 0) {
                DisplaySongOfDay(false);
            }
        }
        else {
            Log.i("getNew", "failed");
        }

    }

    public void resultFromGetPopularSongsStoreTablet() {
        if (reqSearchSong.requestResult.result == DBHandler.DONE) {

            mainApp.setJsArrTabletStorePopular(reqSearchSong.requestResult.resultJsonObject.optJSONArray("songs"));
            Log.d("Store Search Songs-tab", String.valueOf(mainApp.getJsArrTabletStorePopular()));
            addItemsToListViewTablet(mainApp.getJsArrTabletStorePopular());

        }
    }

    /**
     * Puts every song whose songNotif is not Popular first, in their original order, and the
     * Popular ones after: [A new, B popular, C new] becomes [A, C, B]. A song without songNotif
     * throws and is left out of both lists.
     */
    public void resultFromGetNewFreeSongsStoreTablet() {
        if (reqSearchSong.requestResult.result == DBHandler.DONE) {

            jsArrTabletNewPopularFree = reqSearchSong.requestResult.resultJsonObject.optJSONArray("songs");
            Log.d("StSchSngtbltfreenewpplr", String.valueOf(jsArrTabletNewPopularFree));

            // popular songs are added after all the free and new songs

            JSONArray newElements = new JSONArray();
            JSONArray popularElements = new JSONArray();

            for (int idx = 0; jsArrTabletNewPopularFree != null && idx < jsArrTabletNewPopularFree.length(); idx++)
            {
                try {
                    if(jsArrTabletNewPopularFree.getJSONObject(idx).getString("songNotif").equals("Popular"))
                        popularElements.put(jsArrTabletNewPopularFree.getJSONObject(idx));
                    else
                        newElements.put(jsArrTabletNewPopularFree.getJSONObject(idx));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for(int ix = 0; ix < popularElements.length(); ix++)
            {
                try {
                    newElements.put(popularElements.getJSONObject(ix));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            addItemsToListViewTablet(newElements);

        }
    }


    private void AddItemsToSearchViewTablet(JSONArray jsArrSearchSongs) {
    }

    /**
     * Points jsArrSongs at the array, converts it with addToListTablet and replaces the grid
     * adapter. Paging is enabled only when at least 40 rows survive filtering: 40 fetched with 2
     * already bought gives 38 rows and no load-more listener.
     */
    private void addItemsToListViewTablet(JSONArray jsArrNew) {

        List<SongItem> ssListNew = new ArrayList<SongItem>();

        jsArrSongs = jsArrNew;
        addToListTablet(ssListNew);

        CreateTabletStoreAdapter(ssListNew);

    }

    void ClearTabletStoreAdapter()
    {
        // a single null item shows the loading row
        List<SongItem> array = new ArrayList<SongItem>();
        array.add(null);
        CreateTabletStoreAdapter(array);
    }
    /**
     * Each call builds a new adapter, so rows, footer and load-more state start over. If anything
     * here throws, the grid keeps the adapter it had.
     */
    void CreateTabletStoreAdapter(List<SongItem> ssList)
    {
        try {

            Log.d("storeadapter","create new");
            mTabletStoreAdapter = new TabletStoreAdapter(ssList, mTabletGridView,false);

            mTabletStoreAdapter.setOnAddSongListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addSongToSongbook(view);
                }
            });

            mTabletStoreAdapter.setOnPreviewSongListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    songClicked(view);
                }
            });

            // Reaching the last item only arms FlingDown and records the time for its 500 ms wait.
            mTabletStoreAdapter.setOnLastItemVisible(new TabletStoreAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    mFlingBottom = true;
                    gridViewScrollBottomTime = SystemClock.uptimeMillis();
                }
            });

            // The loading-row list has one entry, so it never gets a load-more listener.
            if(ssList.size() >= 40)
            {
                mTabletStoreAdapter.setOnLoadMoreListener(new TabletStoreAdapter.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        Log.i("loadMoreListneer", "called");
                        addMoreSongs(tabletCurrentAddMoreIndex);
                    }
                });

            }

            mTabletGridView.setAdapter(mTabletStoreAdapter);


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The cast holds because every adapter put on the search list in this class is a
     * NewStoreSearchAdapter.
     */
    private void OnSearchAddMore(List<SongItem> ssList)
    {
        NewStoreSearchAdapter adapter = (NewStoreSearchAdapter)mTabletSearchList.getAdapter();
        adapter.addItems(ssList);
    }
    /**
     * Combines songbook matches and store results. Header rows are strings of the form
     * "Header|label|count", and the store count shows "20+" from 20 results up. Example: 3
     * songbook and 25 store songs give "Header|In Songbook|3", three songs, "Header|In Store|20+",
     * then 25 songs. With nothing in either, one no-results message replaces the list.
     */
    private void AddItemsToSearchOnFirstTime(List<SongItem> searchStoreSongs)
    {
        List<SongItem> songbookSongs = this.mainApp.castMainActivity().SearchSongbook(mSearchLoader.getSearchText());

        if(songbookSongs.size() == 0 && searchStoreSongs.size() == 0){
            SetSearchToMessage(R.string.no_results_found);
            return;
        }


        List<Object> objects = new ArrayList<Object>();
        objects.add("Header|In Songbook|"+songbookSongs.size());

        for(int i = 0; i < songbookSongs.size(); i++)
        {
            objects.add(songbookSongs.get(i));
        }

        String storeSizeText;

        int storeSize = searchStoreSongs.size();
        if(storeSize < 20)
            storeSizeText = String.valueOf(storeSize);
        else
            storeSizeText = "20+";


        objects.add("Header|In Store|"+storeSizeText);

        for(int i = 0; i < storeSize; i++)
        {
            objects.add(searchStoreSongs.get(i));
        }
        final NewStoreSearchAdapter newStoreSearchAdapter = new NewStoreSearchAdapter(objects);

        newStoreSearchAdapter.setOnAddSongListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSongToSongbook(view);
            }
        });

        newStoreSearchAdapter.setOnPreviewSongListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songClicked(view);
            }
        });

        mTabletSearchList.setAdapter(newStoreSearchAdapter);
    }

    /**
     * Splits the current jsArrSongs into rows for songs marked Popular and rows for all others,
     * skipping bought ids. Every required key must be present, Rating included; a song missing one
     * is skipped.
     */
    private void addToListInNewPopularOrder( List<SongItem> ssListNew, List<SongItem> ssListPopular )
    {
        for (int i = 0; i < jsArrSongs.length(); i++) {
            try {
                final JSONObject jsObjCurrentSong = jsArrSongs.getJSONObject(i);

                String typeString = jsObjCurrentSong.getString("songNotif");

                List<SongItem> listToAdd = null;
                if(typeString.equals("Popular"))
                    listToAdd = ssListPopular;
                else
                    listToAdd = ssListNew;

                int currentSongId = jsObjCurrentSong.getInt("id");
                Log.d("id of song is",Integer.toString(currentSongId));
                Boolean contains = mBoughtItems.contains(currentSongId);
                if(contains)
                {
                    Log.i("filtered",Integer.toString(currentSongId));
                    continue;
                }

                listToAdd.add(new SongItem() {{
                    this.id_int = jsObjCurrentSong.getInt("id");
                    this.complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
                    this.name_string = jsObjCurrentSong.getString("Name");
                    this.songUrl = jsObjCurrentSong.optString("url", "");
                    this.artist_string = jsObjCurrentSong.getString("Artist");
                    this.songLength_string = jsObjCurrentSong.getString("songLength");
                    this.pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
                    this.rating_double = jsObjCurrentSong.getDouble("Rating");
                    this.purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
                    this.userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress",new JSONArray().toString()));
                    this.songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
                    this.songPrice_double = jsObjCurrentSong.getDouble("songPrice");
                    this.songNotif_string = jsObjCurrentSong.getString("songNotif");
                    this.key_string = jsObjCurrentSong.getString("key");
                    this.complexityDefault_string = String.valueOf(this.complexity_jsarr.getInt(0));
                    this.songReward = jsObjCurrentSong.optInt("rewarded", 0);
                    this.isStore = true;
                }});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts jsArrSongs into grid rows, skipping bought ids; a null array leaves the list empty.
     * Rating is required here, though setStoreItem does not read it, so a song without Rating can
     * show on a phone page but not in the tablet grid.
     */
    private void addToListTablet(List<SongItem> ssList) {

        JSONArray array = jsArrSongs;
        if(array == null)
            return;

        for (int i = 0, sz = array.length(); i < sz; i++) {
            try {
                final JSONObject jsObjCurrentSong = array.getJSONObject(i);

                int currentSongId = jsObjCurrentSong.getInt("id");
                Log.i("id of song is",Integer.toString(currentSongId));
                Boolean contains = mBoughtItems.contains(currentSongId);
                if(contains)
                {
                    Log.i("filtered",Integer.toString(currentSongId));
                    continue;
                }

                ssList.add(new SongItem() {{
                    this.id_int = jsObjCurrentSong.getInt("id");
                    this.complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));

                    this.name_string = jsObjCurrentSong.getString("Name");
                    this.songUrl = jsObjCurrentSong.optString("url", "");
                    this.artist_string = jsObjCurrentSong.getString("Artist");
                    this.songLength_string = jsObjCurrentSong.getString("songLength");
                    this.pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
                    this.rating_double = jsObjCurrentSong.getDouble("Rating");
                    this.purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
                    this.userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress",new JSONArray().toString()));
                    this.songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
                    this.songPrice_double = jsObjCurrentSong.getDouble("songPrice");
                    this.songNotif_string = jsObjCurrentSong.getString("songNotif");
                    this.key_string = jsObjCurrentSong.getString("key");
                    this.complexityDefault_string = String.valueOf(this.complexity_jsarr.getInt(0));
                    this.songReward = jsObjCurrentSong.optInt("rewarded", 0);
                    this.isStore = true;
                }});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
