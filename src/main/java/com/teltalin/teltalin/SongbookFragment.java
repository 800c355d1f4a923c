/*
 * Shows the user's songbook list, plus a horizontal ministore strip and an inline store search on
 * tablets, and drives the app's startup requests while a splash image covers the screen.
 * onCreateView inflates a phone or tablet layout and posts initFragment 1.5 s later. initFragment
 * wires the listeners, reads the device id and starts a register or update-activity request
 * through a DBHandler. DBHandler replies come back through the resultFrom methods, and startup
 * ends in afterFirstLoadApp once the register/update, songbook, initial store and welcome-popup
 * flags are all set. Shared state lives in TeltaLin_App and its SharedPreferences, including the
 * song arrays, the user values and queues of pending removals and unsent purchases. Song files are
 * fetched one at a time: downloadMultipleSongs, getSongAndFingers, resultFromGetSong,
 * resultFromGetFingers, then back to downloadMultipleSongs.
 */
package com.teltalin.teltalin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltalin.teltalin.Common.CommonMethods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One set of chosen-song fields is filled by songItemClicked and read by goToPlayerActivity. The
 * request fields are replaced each time a request starts, and several are set back to null when
 * their reply has been handled.
 */
public class SongbookFragment extends Fragment {
	
	public static final String debugTag = "debug";

	public View rootView;
	/**
	 * Id and default complexity of the song the download chain is working on.
	 * downloadMultipleSongs and resultFromAddSong set them, and getSongAndFingers and the reply
	 * handlers read them to build file names and finger-cache keys.
	 */
	public String songId;
	public String complexity;

	/**
	 * Assigned in onCreateView, so methods that call into it, such as onResume, expect the view to
	 * have been created first.
	 */
	private TeltaLin_App mainApp;

	private EditText etStartSearch;
	private CLV_UserSongbook clv_UserSongbook;
	private ImageView imgSplashScreen;
	private TextView tvVersionCode;
	private View includeProgressBar;
	private RelativeLayout rlStartListView;
	private ListView lvStartSongbook;
	ListView lvStartSongbookSearchFound;
	private Button btnSongbookAllSongsStore;
	private Button imgStartEdit;
	private Button imgStartSort;

	private RecyclerView mMiniStoreRecyclerView;
	private TabletStoreAdapter mMinStoreAdapter;

	public AlertDialog offlineAlert;
	/**
	 * Holds the device's Settings.Secure.ANDROID_ID once initFragment reads it. When it is empty
	 * at startup, initFragment's CountDownTimer checks it before registering.
	 */
	private String regid = "";
	/**
	 * True until the first refreshSongbookListView call made with a connection. That call queues
	 * every listed song for download and then clears the flag. A call made while offline leaves it
	 * true, so the next refresh tries again.
	 */
	private boolean isRefreshSongBookFromStartup = true;
	private boolean isCameBackFromRegID = false;

	private View rlSongbookTabletSortBy;
	private TextView tvSongbookSortBy;
	private View imgSongbookTabletSortBy;
	private View imgSongbookTabletSearchResultsBG;
	private ListView lvSongbookTabletSearchResults;
	private EditText etSongbookTabletSearch;

	private String currentSortingType = "recently";

	/**
	 * Set by addBuySongFromSongbookMinistore. On tablets, resultFromAddSong then requests a fresh
	 * copy of the ministore tab and clears the flag.
	 */
	private boolean isShouldRefreshMinistoreAfterAddedSong = false;

	/**
	 * Filled by askForServer from the first server notification and shown as the title and
	 * subtitle of the welcome song picker.
	 */
	private String notificationReason = "";
	private String notificationTitle = "";

	/**
	 * Id at the head of the pending-removal queue in SharedPreferences. resultFromRemoveSong drops
	 * the queue entries equal to it, and the single-song removal request sends it.
	 */
	private String removeSongFromSP_ID = "-1";

	/**
	 * The tab name sent in the refresh request after a song is added. Its partner below is the
	 * localized label that resultFromRefresSongsTabAfterAddSong matches to pick the array to
	 * replace.
	 */
	private String ministoreTabNameForSendToServerRequest = "new";
	private String ministoreTabNameRefreshAfterAddedSong = "New";

	/**
	 * Chosen-song fields are written together by songItemClicked from a row view's tags and passed
	 * as Intent extras by goToPlayerActivity.
	 */
	private String choosenSongName;
	private String choosenSongUrl;
	private String chossenSongPrice;
	private JSONArray choosenSongComplexityJsArr;
	private String choosenSongComplexity;
	private String choosenSongId;
	private String choosenSongPurchaseStatus;
	/**
	 * Starts at "0". A click whose view has no reward tag keeps the previous value unless the song
	 * id is in the activity's watched-ad list, which forces "1".
	 */
	private String choosenSongRewarded = "0";
	private String choosenSongSongName;
	private String choosenSongArtistName;
	private String choosenSongImage;
	private String choosenSongNotif;
	private String choosenSongKey;
	private String choosenSongLength;

	/**
	 * One-retry flag shared by the register, update-activity and songbook-list handlers. The first
	 * failure sets it and retries, a second failure goes to offline handling, and any success
	 * resets it. Swipe-refresh sets it beforehand, so a failed manual refresh does not retry.
	 */
	private boolean firstTimeError = false;

	private boolean choosenSongIsSongMastered = false;
	/**
	 * Stays true until the first successful add-song reply. Until then resultFromUpdateActivity
	 * re-runs askForServer instead of only reloading the songbook list.
	 */
	private boolean firstTimeAppLoading = true;
	/**
	 * True while the download chain runs. The fingers and song handlers check it to decide whether
	 * to hide the progress bar and fetch the next queued song.
	 */
	private boolean downloadingMultipleSongs = false;
	/**
	 * FIFO queue of songs whose files and finger data are still to be fetched.
	 * downloadMultipleSongs removes the head, and an exception in getSongAndFingers replaces it
	 * with an empty list, which ends the chain.
	 */
	private List<SongItem> songItemsToDownload;

	/**
	 * Startup gate flags. Each is set by the handler of one startup reply, whatever its result,
	 * and afterFirstLoadApp proceeds only when all four and isFirstTimeAskServer are true.
	 */
	private boolean isCameFromRegUpdate = false;
	private boolean isCameFromGetSongbook = false;
	private boolean isCameFromGetInitailStore = false;
	private boolean isCameFromWelcomePopup = false;

	/**
	 * True until afterFirstLoadApp completes once. askForServer reads it to choose between the
	 * full startup requests and a plain songbook reload, and the songbook reply handler reads it
	 * to leave the list refresh to afterFirstLoadApp.
	 */
	private boolean isFirstTimeAskServer = true;
	private boolean isMembershipIsNowExpired = false;

	/**
	 * Static, so it applies to every instance. onResume sets it and onPause clears it, which
	 * pauses the download chain while the fragment is in the background; onResume then restarts
	 * the chain.
	 */
	private static boolean mAllowDownloadSongs = true;

	/**
	 * Count sent with every songbook list request.
	 */
	private int numOfSongsToDisplay = 40;
	/**
	 * Free songs offered by the welcome notification. A value of -1 or below means none, 0 means
	 * the user already picked them, and a positive value makes displayNewWelcomePopup open the
	 * song picker.
	 */
	public int numOfFreeSongsAvailable = -1;

	private boolean refreshAfterRemove = false;

	public boolean clearConsVisits = false;
	/**
	 * Time in ms when the offline search popup was last shown, or 0 if never. It throttles the
	 * popup to at most one per 2 s.
	 */
	private long offlineEdittextPopupShowed = 0;

	private View llSongbookTabletLoginInARow;
	private static final int SIX_TABS_HORIZONTAL_MINISTORE = 6;
	private static final int FIVE_TABS_HORIZONTAL_MINISTORE = 5;
	/**
	 * Static count of ministore tabs, lowered to five on tablets by setValuesFromRegisterOrUpdate.
	 */
	private static int MINISTORE_TAB_COUNT = SIX_TABS_HORIZONTAL_MINISTORE;

	/**
	 * Taps on the splash image. The fourth tap resets it to 0 and sends logs through the main
	 * activity.
	 */
	int mSplashClickCount = 0;

	/**
	 * ClearSplashScreen may be called before onCreateView has found the views. In that case it
	 * only sets mClear, and onCreateView runs the clear once mCreated is true.
	 */
	private boolean mClear = false;
	private boolean mCreated = false;

	public SongbookFragment() {
		// Required empty public constructor
	}

	/**
	 * One DBHandler per request kind. A new request replaces the field, so the reply handlers read
	 * the latest instance; some handlers set the field back to null, and other code treats that as
	 * "nothing in flight".
	 */
	private DBHandler reqGetSongbookSongs;
	private DBHandler reqSearchSong;
	private DBHandler reqRemoveSong;
	private DBHandler reqRegister;
	private DBHandler reqUpdateActivity;
	private DBHandler reqAddSong;
	private DBHandler reqGetSongData;
	private DBHandler reqGetFingersData;
	private DBHandler reqGetInitialStoreData;
	private DBHandler reqSendUnsentPurchase;
	private DBHandler reqWelcomePopupSongs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These views exist only in the tablet layout, so they are looked up in this branch and
		// stay null on phones.
		if (TeltaLin_App.isTablet(getContext())) {
			rootView = inflater.inflate(R.layout.fragment_songbook, container, false);
			tvSongbookSortBy = (TextView) rootView.findViewById(R.id.tvSongbookSortBy);
			rlSongbookTabletSortBy = rootView.findViewById(R.id.rlSongbookTabletSortBy);
			imgSongbookTabletSortBy = rootView.findViewById(R.id.imgSongbookTabletSortBy);
			lvSongbookTabletSearchResults = (ListView) rootView.findViewById(R.id.lvSongbookTabletSearchResults);
			imgSongbookTabletSearchResultsBG = rootView.findViewById(R.id.imgSongbookTabletSearchResultsBG);
			etSongbookTabletSearch = (EditText) rootView.findViewById(R.id.etSongbookTabletSearch);
			llSongbookTabletLoginInARow = rootView.findViewById(R.id.llSongbookTabletLoginInARow);
		} else {
			rootView = inflater.inflate(R.layout.fragment_songbook_new, container, false);
			Log.d("initfragment", "ripple");
			RippleView rp =  (RippleView)rootView.findViewById(R.id.rplBtnSongbookAllSongsStore);
			// On phones, the store opens when the ripple animation completes rather than on click.
			// The placeholder view tagged "-1" is what goToStore receives.
			rp.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				@Override
				public void onComplete(RippleView rippleView) {
					View v = new View(getActivity());
					v.setTag("-1");
					Log.d("Songbook", "allsongs");
					((MainActivity)getActivity()).goToStore(v);
				}
			});
		}
		includeProgressBar = rootView.findViewById(R.id.includeProgressBar);
		imgSplashScreen = (ImageView) rootView.findViewById(R.id.imgStartSplash);
		// Every fourth tap sends logs and resets the count. Taps one to three do nothing visible;
		// the fifth tap starts a new count.
		imgSplashScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSplashClickCount++;
				if (mSplashClickCount >= 4) {
					mSplashClickCount = 0;
					mainApp.castMainActivity().SendLogs();
				}
			}
		});
		// Registers this instance with the application object so other parts of the app can reach
		// the fragment through it.
		mainApp = (TeltaLin_App) getActivity().getApplication();
		mainApp.setSongbookFragment(this);

		// The tab label is read from resources here, since getString needs the fragment attached.
		ministoreTabNameRefreshAfterAddedSong = getString(R.string.New);

		tvVersionCode = (TextView) rootView.findViewById(R.id.tvVersionCode);
		// Shows the version name on the splash. If the package lookup fails, the trace is printed
		// and the text stays as in the layout.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			tvVersionCode.setText(pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The Handler is created on the main thread, so initFragment also runs there, 1500 ms
		// later.
		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				initFragment();
			}
		}, 1500);
		// Marks the views as ready, then runs any ClearSplashScreen call that arrived earlier and
		// was deferred.
		mCreated = true;
		if (mClear) {
			mClear = false;
			ClearSplashScreen();
		}
		return rootView;
	}

	public void SetShow3DayFeature(boolean val) {
		// Looks both views up on each call. INVISIBLE keeps their layout space. If either view is
		// missing, the resulting exception is caught and only printed.
		try {
			View llSongbookTabletLoginInARow = rootView.findViewById(R.id.llSongbookTabletLoginInARow);
			View tvSongbookTabletLoginInARow = rootView.findViewById(R.id.tvSongbookTabletLoginInARow);

			Log.d("3day", "view has value "+ (llSongbookTabletLoginInARow !=null ));
			Log.d("3day", "val is "+val);
			if (val) {
				llSongbookTabletLoginInARow.setVisibility(View.VISIBLE);
				tvSongbookTabletLoginInARow.setVisibility(View.VISIBLE);
			} else  {
				llSongbookTabletLoginInARow.setVisibility(View.INVISIBLE);
				tvSongbookTabletLoginInARow.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("songbook fragment", "resume");
		mAllowDownloadSongs = true;
		mainApp.init();

		// If the device is connected but the app still thinks it is offline, it switches to online
		// mode. In the reverse case it runs offline handling, which also loads the cached
		// songbook.
		if (TeltaLin_App.isInternetConnected(getActivity().getApplicationContext())) {
			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
		}
		else {
			if (TeltaLin_App.isHaveInternetConnection() == true)
				noInternetConnectionOrErrorResult();
		}

		try {
			// Runs a pending update-activity request flagged on the application object;
			// updateActivity clears the flag first.
			if (mainApp.isUpdateActivity())
				updateActivity();
			// A non-null user-song array means a list has already arrived, so the views are
			// rebuilt from it. Otherwise a flagged refresh asks the server and clears the flag.
			if (mainApp.getJsArrUserSongs() != null) {
				refreshSongbookAndMinistoreIfTablet();
			} else if (mainApp.isShouldRefreshSongbook()) {
				mainApp.setShouldRefreshSongbook(false);
				requestSongbookListFromServer(false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Picks up the download chain that onPause stopped, using whatever is still queued.
			downloadMultipleSongs();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("songbook fragment", "pause");
		// Stops downloadMultipleSongs from starting the next song; a download already in flight
		// still completes.
		mAllowDownloadSongs = false;
	}

	public void refreshSongbookAndMinistoreIfTablet() {
		// Rebuilds the songbook list from the app's cached array and, on tablets, the ministore
		// strip as well.
		refreshSongbookListView();
		if (TeltaLin_App.isTablet(getContext())) {
			showMinistoreSongs();
		}
	}

	private void updateActivity() {
		// The flag is cleared before the request so that a later onResume does not send it again.
		mainApp.setUpdateActivity(false);
		checkIfNeedRegisterOrUpdateActivity();
	}

	protected void initFragment() {
		// Second-stage setup, run from the delayed post in onCreateView. It wires the phone or
		// tablet controls, reads the device id and starts registration or an update-activity
		// request.
		Log.d("SongbookFragment", "initFragment");
		if (!TeltaLin_App.isTablet(getContext())) {

			View imgUpperSearchIcon = rootView.findViewById(R.id.imgUpperSearchIcon);
			imgUpperSearchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TeltaLin_App.isSongbookEditMode()) {
						exitEditMode();
					}
					// Opening search from here tells the search fragment it was not opened from
					// the store, and leaves edit mode first.
					mainApp.castMainActivity().searchFragment.SetFromStore(false);
					mainApp.castMainActivity().DisplayFragment(mainApp.castMainActivity().searchFragment);
				}
			});

			btnSongbookAllSongsStore = (Button) rootView.findViewById(R.id.btnSongbookAllSongsStore);
			// Removing the transformation method stops the button from applying its default text
			// transformation, so the label shows as written.
			btnSongbookAllSongsStore.setTransformationMethod(null);
			imgStartEdit = (Button) rootView.findViewById(R.id.imgStartEdit);
			imgStartSort = (Button) rootView.findViewById(R.id.imgStartSort);
			etStartSearch = (EditText) rootView.findViewById(R.id.etStartSearch);
			lvStartSongbookSearchFound = (ListView) rootView.findViewById(R.id.lvStartSongbookSearchFound);
		}
		else {
			mMiniStoreRecyclerView = (RecyclerView) rootView.findViewById(R.id.lv_mini_store);
			// Horizontal layout manager, so the ministore songs scroll sideways in a single row.
			LinearLayoutManager layoutManager
					= new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			mMiniStoreRecyclerView.setLayoutManager(layoutManager);

			// Tapping the tablet background closes any open search overlay and clears its text.
			rootView.findViewById(R.id.rlSongbookTablet).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearAndHideTabletSearch();
				}
			});
			// Wrapped in a try so that a missing login-streak view leaves it without a listener
			// instead of stopping the setup.
			try {
				llSongbookTabletLoginInARow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayNewWelcomePopup();
					}
				});
			}
			catch (Exception ex) {}

			etSongbookTabletSearch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// While offline, a touch shows the popup and is consumed, so the field does
					// not take focus. For example, taps at 0 ms and 1500 ms give one popup, and a
					// tap at 2600 ms gives another. Touches inside the 2 s window, and all touches
					// when online, pass through.
					if (TeltaLin_App.isHaveInternetConnection() == false
							&& (offlineEdittextPopupShowed == 0 || System.currentTimeMillis() - offlineEdittextPopupShowed > 2000)) {
						offlineEdittextPopupShowed = System.currentTimeMillis();
						TeltaLin_App.showPopupBoxOK(
								getActivity(),
								"Offline Mode",
								"Search is unavailable in offline mode.",
								android.R.drawable.ic_dialog_alert
						);
						return true;
					}
					return false;
				}
			});

			etSongbookTabletSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every change that leaves text in the field starts a fresh store search,
					// which discards the previous one. Clearing the field hides the results
					// overlay and its background.
					if (s.length() > 0) {
						RefreshSearchTablet(s);
					} else {
						imgSongbookTabletSearchResultsBG.setVisibility(View.GONE);
						lvSongbookTabletSearchResults.setVisibility(View.GONE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			etSongbookTabletSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard's search key hides the keyboard and searches again if there is
					// text, returning true to consume the action.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						hideKeyboardFromSearch(etSongbookTabletSearch);
						if (v.getText().length() > 0) {
							RefreshSearchTablet(v.getText());
						}
						return true;
					}
					return false;
				}
			});

			imgSongbookTabletSortBy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TeltaLin_App.isHaveInternetConnection()) {
						// The view tag "0" or "1" records whether the sort panel is open, and each
						// tap flips both the tag and the panel's visibility.
						if (v.getTag().toString().equals("0")) {
							v.setTag("1");
							rlSongbookTabletSortBy.setVisibility(View.VISIBLE);
						} else {
							v.setTag("0");
							rlSongbookTabletSortBy.setVisibility(View.GONE);
						}
					}
					else
						TeltaLin_App.showPopupBoxOK(getActivity(), "Cannot Sort", "Sort is not available while in offline mode.", android.R.drawable.ic_dialog_alert);
				}
			});

			rootView.findViewById(R.id.tvSongbookTabletSortByRecently).setOnClickListener(new View.OnClickListener() {
				// Each sort option stores the sort key on the application object, reloads the list
				// with the progress bar, closes the panel and updates the label. The three
				// handlers differ only in key and label.
				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSort");
					mainApp.setCurrentSorting("recently");
					requestSongbookListFromServer(true);
					imgSongbookTabletSortBy.setTag("0");
					rlSongbookTabletSortBy.setVisibility(View.GONE);
					tvSongbookSortBy.setText(getString(R.string.Recently_Added));
				}
			});

			rootView.findViewById(R.id.tvSongbookTabletSortByArtist).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSort");
					mainApp.setCurrentSorting("artist");
					requestSongbookListFromServer(true);
					imgSongbookTabletSortBy.setTag("0");
					rlSongbookTabletSortBy.setVisibility(View.GONE);
					tvSongbookSortBy.setText(getString(R.string.Artist));
				}
			});

			rootView.findViewById(R.id.tvSongbookTabletSortByPlayed).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSort");
					mainApp.setCurrentSorting("played");
					requestSongbookListFromServer(true);
					imgSongbookTabletSortBy.setTag("0");
					rlSongbookTabletSortBy.setVisibility(View.GONE);
					tvSongbookSortBy.setText(getString(R.string.Recently_Played));
				}
			});

			rootView.findViewById(R.id.imgSongbookTabletHelp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookHelp");
					((MainActivity) mainApp.getMainActivity()).DisplayFragment(((MainActivity) mainApp.getMainActivity()).helpDeskFragment);
				}
			});

			rootView.findViewById(R.id.imgSongbookEdit).setOnClickListener(new View.OnClickListener() {
				// The tag "0" or "1" tracks edit mode on tablets. Leaving edit mode through
				// exitEditMode also sends any removals queued during editing. The list is rebuilt
				// so the rows show or hide their edit controls.
				@Override
				public void onClick(View v) {
					if (TeltaLin_App.isHaveInternetConnection()) {
						TeltaLin_App.sendTrackerEvent("Songbook", "SongbookEdit");
						if (v.getTag().toString().equals("0")) {
							v.setTag("1");
							((TextView) rootView.findViewById(R.id.txtSongbookEdit)).setText(R.string.stop_edit);
							TeltaLin_App.setSongbookEditMode(true);
						} else {
							v.setTag("0");
							((TextView) rootView.findViewById(R.id.txtSongbookEdit)).setText(R.string.edit_list);
							exitEditMode();
						}
						refreshSongbookListView();
					} else {
						TeltaLin_App.showPopupBoxOK(getActivity(), "Cannot Edit", "Edit is not available while in offline mode.", android.R.drawable.ic_dialog_alert);
					}
				}
			});

			rootView.findViewById(R.id.btn_open_store).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainApp.castMainActivity().ShowStore();
				}
			});

		}
		rlStartListView = (RelativeLayout) rootView.findViewById(R.id.rlStartListView);
		// The device id is stored on the application object and given to crash reporting as the
		// user id.
		regid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

		TeltaLin_App.setDeviceID(regid);
		FirebaseCrashlytics.getInstance().setUserId(TeltaLin_App.getDeviceID());
		Log.d("ANDROID_ID", TeltaLin_App.getDeviceID());

		// With no ANDROID_ID yet, the timer checks once a second for up to 10 s. It registers as
		// soon as an id exists and no registration is in flight. At the end, the drawer is
		// unlocked if no registration was started.
		if (regid.isEmpty() && !isCameBackFromRegID) {
			new CountDownTimer(10000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// A registration starts only once an id exists and reqRegister is null, which
					// resultFromRegisterDevice restores after each reply.
					if (!regid.isEmpty() && reqRegister == null) {
						checkIfNeedRegisterOrUpdateActivity();
						try {
							// Cancelling also prevents onFinish, so in that case the drawer is
							// unlocked by ClearSplashScreen instead.
							cancel();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFinish() {
					try {
						if (reqRegister == null)
							((MainActivity) getActivity()).mNavigationDrawerFragment.SetLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			// With an id already present, registration or update starts at once.
			checkIfNeedRegisterOrUpdateActivity();
		}

		lvStartSongbook = (ListView) rootView.findViewById(R.id.lvStartSongbook);

		lvStartSongbook.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPlay");
				if (view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("1") || view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("0")) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPreview");
				}
				songItemClicked(view);
			}
		});

		SwipeRefreshLayout splStartListView = (SwipeRefreshLayout) rootView.findViewById(R.id.splStartListView);
		// Pull-to-refresh is disabled, though its listener is set. When triggered, the listener
		// marks the error flag first, so a failed reload goes straight to offline handling.
		splStartListView.setEnabled(false);
		splStartListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				firstTimeError = true;
				requestSongbookListFromServer(false);
			}
		});

		if (!TeltaLin_App.isTablet(getContext())) {
			// This click listener only logs the event and leaves edit mode. The store itself opens
			// from the ripple-complete listener below.
			btnSongbookAllSongsStore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookAllSongs");
					if (TeltaLin_App.isSongbookEditMode()) {
						exitEditMode();
					}
				}
			});

			Log.d("initfragment", "ripple");
			RippleView rp =  (RippleView)rootView.findViewById(R.id.rplBtnSongbookAllSongsStore);
			rp.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				@Override
				public void onComplete(RippleView rippleView) {
					View v = new View(getActivity());
					v.setTag("-1");
					Log.d("Songbook", "allsongs");
					((MainActivity)getActivity()).goToStore(v);
				}
			});

			imgStartEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Online, a tap toggles edit mode and restyles the button. Offline, edit mode
					// is left if active and a popup explains why editing is unavailable.
					if (TeltaLin_App.isHaveInternetConnection()) {
						TeltaLin_App.sendTrackerEvent("Songbook", "SongbookEdit");
						if (TeltaLin_App.isSongbookEditMode() == false) {
							TeltaLin_App.setSongbookEditMode(true);
							imgStartEdit.setBackgroundResource(R.drawable.flat_button_pressed);
							imgStartEdit.setText(R.string.edit_btn_editing);
							imgStartEdit.setTextColor(getResources().getColor(R.color.White));
							clv_UserSongbook.notifyDataSetChanged();
						} else {
							exitEditMode();
						}
					} else {
						if (TeltaLin_App.isSongbookEditMode()) {
							exitEditMode();
						}
						TeltaLin_App.showPopupBoxOK(getActivity(), "Cannot Edit", "Edit is not available while in offline mode.", android.R.drawable.ic_dialog_alert);
					}
				}
			});

			etStartSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// On phones the search key only hides the keyboard and does not start a
					// search.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						hideKeyboardFromSearch(etStartSearch);
						return true;
					} else return false;
				}
			});

			rootView.findViewById(R.id.imgSongbookSearchX).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the phone search field and hides the clear button.
					etStartSearch.setText("");
					rootView.findViewById(R.id.imgSongbookSearchX).setVisibility(View.GONE);
				}
			});

			imgStartSort.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TeltaLin_App.isHaveInternetConnection()) {
						String currentSorting = mainApp.getCurrentSorting();
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
						int selected = 0;
						// Maps the stored sort key to the preselected item: "recently" to 0,
						// "artist" to 1, "played" to 2. Any other key leaves 0.
						switch (currentSorting) {
						case "recently":
							selected = 0;
							break;
						case "artist":
							selected = 1;
							break;
						case "played":
							selected = 2;
							break;
						}
						CharSequence[] items = new CharSequence[]{getResources().getString(R.string.Recently_Added), getResources().getString(R.string.Artist), getResources().getString(R.string.Recently_Played)};
						builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Maps the choice back to a key; any index other than 0 or 1 gives
								// "played". The list is reloaded with the progress bar and the
								// dialog closed.
								switch (which) {
								case 0:
									mainApp.setCurrentSorting("recently");
									break;
								case 1:
									mainApp.setCurrentSorting("artist");
									break;
								default:
									mainApp.setCurrentSorting("played");
									break;
								}
								requestSongbookListFromServerSort(true);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.Cancel, null);
						builder.setTitle(R.string.sort_by);
						builder.show();
					}
					else
						TeltaLin_App.showPopupBoxOK(getActivity(), "Cannot Sort", "Sort is not available while in offline mode.", android.R.drawable.ic_dialog_alert);
				}
			});

			rootView.findViewById(R.id.btnSongbookSortingRecentlyAdded).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSort");
					mainApp.setCurrentSorting("recently");
					requestSongbookListFromServer(true);
					exitSortMode();
				}
			});

			rootView.findViewById(R.id.btnSongbookSortingArtist).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSort");
					mainApp.setCurrentSorting("artist");
					requestSongbookListFromServer(true);
					exitSortMode();
				}
			});

			rootView.findViewById(R.id.btnSongbookSortingPlayed).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSort");
					mainApp.setCurrentSorting("played");
					requestSongbookListFromServer(true);
					exitSortMode();
				}
			});
		}
	}

	void RefreshSearchTablet(CharSequence searchText) {
		// A from value of -1 means the results list keeps its default scroll position.
		RefreshSearchTablet(searchText, -1);
	}

	void RefreshSearchTablet(CharSequence searchText, int from) {
		// Shows the results overlay and raises it above the other views. Any earlier search is
		// marked Discard, so its late reply is ignored by resultFromSearchSongsStore. The scroll
		// position to restore travels in Tag, and the remaining request arguments are fixed.
		imgSongbookTabletSearchResultsBG.setVisibility(View.VISIBLE);
		imgSongbookTabletSearchResultsBG.bringToFront();
		lvSongbookTabletSearchResults.setVisibility(View.VISIBLE);
		lvSongbookTabletSearchResults.bringToFront();

		TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSearch");
		if (reqSearchSong != null) {
			reqSearchSong.Discard = true;
		}
		reqSearchSong = new DBHandler(this);
		reqSearchSong.reqType = DBHandler.SEARCH_SONGS_STORE_SONGBOOK;
		reqSearchSong.Tag = String.valueOf(from);
		reqSearchSong.execute("recently", "free-text", "20", searchText.toString(), "0", "" );
	}

	void endRefreshAfterRemove() {
		// On phones, tells the store fragment that the post-removal store reload has finished.
		if (!TeltaLin_App.isTablet(getContext())) {
			StoreFragment sft = ((MainActivity) mainApp.getMainActivity()).storeFragment;
			if (sft != null) {
				sft.EndHandleAfterRemove();
			}
		}
	}

	void refreshStoreAfterRemove(int remId) {
		// Tells the store fragment a song was removed. Phones reload the initial store data with
		// refreshAfterRemove set, so that reply ends in endRefreshAfterRemove instead of
		// afterFirstLoadApp. Tablets ask the store fragment to refresh its views directly.
		final StoreFragment sft = ((MainActivity) mainApp.getMainActivity()).storeFragment;
		if (sft != null) {
			sft.HandleAfterRemove(remId);
		}
		if (!TeltaLin_App.isTablet(getContext())) {
			refreshAfterRemove = true;
			reqInitialStoreData();
		} else {
			sft.RefreshViewComplete();
		}
	}

	private void tabletMinistoreTabResetButton(Button btn) {
		// Tag "0" marks an unselected ministore tab button and "1" a selected one, each with its
		// own colors.
		btn.setBackgroundResource(R.color.transDarkBlack);
		btn.setTag("0");
		btn.setTextColor(getResources().getColor(R.color.White));
	}

	private void tabletMinistoreTabSelectButton(Button btn) {
		btn.setBackgroundResource(R.color.tabGray);
		btn.setTag("1");
		btn.setTextColor(getResources().getColor(R.color.Black));
	}

	public void showMinistoreSongs() {
		// Rebuilds the ministore strip from the app's "new" store array, leaving out songs in
		// mBoughtSongsIds and rows that fail conversion. For example, ids [5, 7, 9] with {7}
		// bought give items 5 and 9. A new adapter is made on each call, and the list is built but
		// not shown while the RecyclerView is null.
		Log.i("ministore", "refesh initiated");
		currentTabName = getString(R.string.New);
		JSONArray jsArrToDisplay = new JSONArray();
		ministoreTabNameForSendToServerRequest =  "new";
		jsArrToDisplay = mainApp.getJsArrStoreNew();
		List<SongItem> songitems = new ArrayList<>();
		if (jsArrToDisplay != null) {
			for (int j = 0; j < jsArrToDisplay.length(); j++) {
				try {
					int songid = jsArrToDisplay.getJSONObject(j).getInt("id");
					Log.d("ministore", "id " + songid);
					if (mBoughtSongsIds.contains(songid)) {
						Log.d("id", "filtered" + songid);
					} else {
						SongItem el = SongItemFromJsonObject(jsArrToDisplay.getJSONObject(j));
						if (el != null) {
							songitems.add(el);
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (mMiniStoreRecyclerView != null) {
			mMinStoreAdapter = new TabletStoreAdapter(songitems, mMiniStoreRecyclerView, true);
			// A preview tap goes through songSongbookMinistoreClicked to the player, and an add
			// tap goes to addBuySongFromSongbookMinistore; both receive the tapped view.
			mMinStoreAdapter.setOnPreviewSongListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("ministore", "onpreview");
					songSongbookMinistoreClicked(v, false);
				}
			});

			mMinStoreAdapter.setOnAddSongListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("ministore", "onadd");
					addBuySongFromSongbookMinistore(v, false);
				}
			});
			mMiniStoreRecyclerView.setAdapter(mMinStoreAdapter);
		}
	}

	private SongItem SongItemFromJsonObject(final JSONObject jsObjCurrentSong) {
		// Builds a store SongItem with a double-brace subclass. Any required key that is missing
		// makes a get call throw, the catch returns null and the caller skips that song. Absent
		// arrays default to "[]" before parsing.
		try {
			return new SongItem() {{
				id_int = jsObjCurrentSong.getInt("id");
				complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
				name_string = jsObjCurrentSong.getString("Name");
				songUrl = jsObjCurrentSong.optString("url", "");
				artist_string = jsObjCurrentSong.getString("Artist");
				songLength_string = jsObjCurrentSong.getString("songLength");
				pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
				rating_double = jsObjCurrentSong.getDouble("Rating");
				purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
				userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress", new JSONArray().toString()));
				songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
				songPrice_double = jsObjCurrentSong.getDouble("songPrice");
				songNotif_string = jsObjCurrentSong.getString("songNotif");
				key_string = jsObjCurrentSong.getString("key");
				// The default complexity is taken from the first element of the complexity array
				// here. Other paths (the ministore row view, songItemClicked's fallback and a single
				// song added in resultFromAddSong) take the last element instead. For [1,2,3]
				// this gives "1", while those give "3". An empty or missing array makes getInt(0)
				// throw, so the song is dropped and the method returns null.
				complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
				songReward = jsObjCurrentSong.optInt("rewarded", 0);
				isStore = true;
			}};
		}
		catch (Exception e) {
			return null;
		}
	}
	/**
	 * Snapshot of the last songbook list shown, replaced by refreshSongbookListView. GetSongs and
	 * IsInSongBook read it.
	 */
	List<SongItem> songItemsInSongBook = new ArrayList<>();
	/**
	 * Ids left out of the ministore. Add handlers add to it, and the removal paths remove from it
	 * through the activity's songbookFragment reference.
	 */
	HashSet<Integer> mBoughtSongsIds = new HashSet<>();

	String currentTabName = "New";
	/**
	 * A field rather than a local so that the double-brace SongItem initializer in
	 * resultFromAddSong can read the loop counter, which a changing local variable could not
	 * supply.
	 */
	int index = 0;
	private View createSongViewForSongbookMinistoreListView(JSONObject jsObjCurrentSong, boolean isInSelectedTabColor) {
		// Inflate the ministore song item view from its xml layout
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View storeSongItem = inflater.inflate(R.layout.item_list_song_songbook_ministore, null);

		TextView tvStoreItemSongArtis = ((TextView) storeSongItem.findViewById(R.id.tvItemSongSongbookMinistoreArtist));
		// Copies every song field the player needs into view tags, so songItemClicked can read
		// them from the row later.
		tvStoreItemSongArtis.setText(jsObjCurrentSong.optString("Artist", ""));
		TextView tvStoreItemSongName = ((TextView) storeSongItem.findViewById(R.id.tvItemSongSongbookMinistoreSongName));
		tvStoreItemSongName.setText(jsObjCurrentSong.optString("Name", ""));
		if (isInSelectedTabColor) {
			tvStoreItemSongArtis.setTextColor(getResources().getColor(R.color.White));
			tvStoreItemSongName.setTextColor(getResources().getColor(R.color.White));
		} else {
			tvStoreItemSongArtis.setTextColor(getResources().getColor(R.color.Black));
			tvStoreItemSongName.setTextColor(getResources().getColor(R.color.Black));
		}
		ImageView imgStoreItemSongArtist = ((ImageView) storeSongItem.findViewById(R.id.imgItemSongSongbookMinistoreArtist));
		storeSongItem.setTag(R.id.ID, jsObjCurrentSong.optString("id", ""));
		storeSongItem.setTag(R.id.SONG_PRICE, jsObjCurrentSong.optString("songPrice", ""));
		storeSongItem.setTag(R.id.SONG_PURCHASE_STATUS, jsObjCurrentSong.optString("purchaseStatus", ""));
		storeSongItem.setTag(R.id.SONG_COMPLEXITY_JS_ARR, jsObjCurrentSong.optString("complexity", ""));
		try {
			// The default complexity is the last array element, for example "[1,2,4]" gives "4". A
			// value that does not parse, or an empty array where index -1 throws, falls back to
			// "3".
			JSONArray jsArrComplexity = new JSONArray(jsObjCurrentSong.optString("complexity", ""));
			storeSongItem.setTag(R.id.SONG_COMPLEXITY_DEFAULT, String.valueOf(jsArrComplexity.get(jsArrComplexity.length() - 1)));
		}
		catch (JSONException e1) {
			e1.printStackTrace();
			storeSongItem.setTag(R.id.SONG_COMPLEXITY_DEFAULT, "3");
		}
		storeSongItem.setTag(R.id.SONG_ARTIST_NAME, jsObjCurrentSong.optString("Artist", ""));
		storeSongItem.setTag(R.id.SONG_SONG_NAME, jsObjCurrentSong.optString("Name", ""));
		storeSongItem.setTag(R.id.SONG_NAME, jsObjCurrentSong.optString("Name", ""));
		storeSongItem.setTag(R.id.SONG_URL, jsObjCurrentSong.optString("url", ""));
		storeSongItem.setTag(R.id.SONG_USER_PROGRESS, jsObjCurrentSong.optString("userProgress", ""));
		storeSongItem.setTag(R.id.SONG_KEY, jsObjCurrentSong.optString("key", ""));
		storeSongItem.setTag(R.id.SONG_IMAGE, jsObjCurrentSong.optString("Picture URL", ""));
		storeSongItem.setTag(R.id.SONG_NOTIF, jsObjCurrentSong.optString("songNotif", ""));
		storeSongItem.setTag(R.id.IS_STORE, false);
		storeSongItem.setTag(R.id.SONG_LENGTH, jsObjCurrentSong.optString("songLength", ""));
		String imageUrl = jsObjCurrentSong.optString("Picture URL", "");
		Picasso.with(getActivity()).load(imageUrl).into(imgStoreItemSongArtist);
		
		// The add button reads "Credit" while the user has downloads left, otherwise "ADD".
		if (TeltaLin_App.getUserDownloadsLeft() > 0) {
			Button btnAdd = ((Button) storeSongItem.findViewById(R.id.btnItemSongSongbookMinistoreAdd));
			btnAdd.setText(R.string.Credit);
		}
		else {
			Button btnAdd = ((Button) storeSongItem.findViewById(R.id.btnItemSongSongbookMinistoreAdd));
			btnAdd.setText(R.string.ADD);
		}
		return storeSongItem;
	}

	public void addBuySongFromSongbookMinistore(View v, boolean isFromChildButton) {
		Log.i("ministore", "called");
		// Set before the request so resultFromAddSong refreshes the ministore tab afterwards.
		isShouldRefreshMinistoreAfterAddedSong = true;
		// Taps on a child button are redirected to the parent row, which holds the song tags.
		if (isFromChildButton)
			v = (ConstraintLayout) v.getParent();

		reqAddSong = new DBHandler(this);
		reqAddSong.reqType = 9;
		String itemBundleName = v.getTag(R.id.SONG_SONG_NAME).toString();
		String itemBundleArtiste = v.getTag(R.id.SONG_ARTIST_NAME).toString();
		boolean isSongForSubscribers = false;
		if (TeltaLin_App.getUserStatus().equals("2")) {
			isSongForSubscribers = true;
		}
		String itemBundleType;
		// The price is truncated to an int, so "0.99" becomes 0 and counts as free. A free song is
		// added straight away. With credits left, the user confirms first. Otherwise the song is
		// added as "preview".
		if ((int) (Float.parseFloat(v.getTag(R.id.SONG_PRICE).toString())) == 0) {
			itemBundleType = "free";
		} else if (TeltaLin_App.getUserDownloadsLeft() > 0) {
			final View parentView = v;
			// The confirm path sends its own request tagged "CreditSong" and returns, so the
			// request created above is not sent. The Tag2 value later makes resultFromAddSong show
			// the first-purchase popup.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.free_song_use)
					.setMessage("Would like the free song to be '" + v.getTag(R.id.SONG_SONG_NAME).toString() + "' by '" + v.getTag(R.id.SONG_ARTIST_NAME).toString() + "'?")
					.setPositiveButton(R.string.free_song_take, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TeltaLin_App.sendTrackerPlayerEvent("Preview Mode", "TapToUnlock");
							includeProgressBar.setVisibility(View.VISIBLE);
							reqAddSong = new DBHandler(SongbookFragment.this);
							reqAddSong.reqType = 9;
							reqAddSong.Tag2 = "CreditSong";
							reqAddSong.execute(parentView.getTag(R.id.ID).toString(), "packageitem", "", "");
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
			return;
		} else {
			itemBundleType = "preview";
		}
		
		if (itemBundleType.equalsIgnoreCase("free") || itemBundleType.equalsIgnoreCase("packageitem") || itemBundleType.equalsIgnoreCase("preview")) {
			includeProgressBar.setVisibility(View.VISIBLE);

			// Sends the add request with the chosen type; the progress bar stays up until
			// resultFromAddSong hides it.
			reqAddSong.execute(v.getTag(R.id.ID).toString(), itemBundleType, "", "");
		} else {
			TeltaLin_App.sendTrackerEvent("Songbook", "MiniStorePP");
			mainApp.setSongIdToBuy(Integer.parseInt(v.getTag(R.id.ID).toString()));
			TeltaLin_App.setBoughtFrom(0);
			((MainActivity) mainApp.getMainActivity()).navigateToSubscriptionView(false,v.getTag(R.id.SONG_IMAGE).toString(),v.getTag(R.id.SONG_ARTIST_NAME).toString(),v.getTag(R.id.SONG_SONG_NAME).toString());
		}
	}

	public void songSongbookMinistoreClicked(View v, boolean isFromButton) {
		// Resolves the row view holding the song tags: the parent if it has an ID tag, otherwise
		// the grandparent. The tags are then copied onto the tapped view for songItemClicked. Tags
		// not copied, such as the default complexity, are read from the tapped view itself by
		// songItemClicked's fallbacks.
		Log.i("ministore", "called");
		View original = v;
		if (isFromButton) {
			if (((View) v.getParent()).getTag(R.id.ID) != null) {
				original = (View) v.getParent();
			} else
				original = (View) v.getParent().getParent();
		}
		// For user status "2" the row's purchase status is overwritten with 2 before it is read,
		// which also skips the preview event below.
		if (TeltaLin_App.getUserStatus().equals("2")) {
			original.setTag(R.id.SONG_PURCHASE_STATUS, Integer.valueOf(2));

		}
		if (original.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("1") || original.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("0"))
			TeltaLin_App.sendTrackerEvent("Songbook", "MiniStorePreview");

		v.setTag(R.id.ID, original.getTag(R.id.ID).toString());
		v.setTag(R.id.SONG_PRICE, original.getTag(R.id.SONG_PRICE).toString());
		v.setTag(R.id.SONG_PURCHASE_STATUS, original.getTag(R.id.SONG_PURCHASE_STATUS).toString());
		v.setTag(R.id.SONG_COMPLEXITY_JS_ARR, original.getTag(R.id.SONG_COMPLEXITY_JS_ARR).toString());
		v.setTag(R.id.SONG_ARTIST_NAME, original.getTag(R.id.SONG_ARTIST_NAME).toString());
		v.setTag(R.id.SONG_SONG_NAME, original.getTag(R.id.SONG_SONG_NAME).toString());
		v.setTag(R.id.SONG_NAME, original.getTag(R.id.SONG_NAME).toString());
		v.setTag(R.id.SONG_URL, CommonMethods.SafeToString(original.getTag(R.id.SONG_URL)));
		v.setTag(R.id.SONG_IMAGE, original.getTag(R.id.SONG_IMAGE).toString());
		v.setTag(R.id.SONG_NOTIF, original.getTag(R.id.SONG_NOTIF).toString());
		v.setTag(R.id.SONG_USER_PROGRESS, original.getTag(R.id.SONG_USER_PROGRESS).toString());
		v.setTag(R.id.SONG_KEY, original.getTag(R.id.SONG_KEY).toString());
		v.setTag(R.id.IS_STORE, false);
		v.setTag(R.id.SONG_LENGTH, original.getTag(R.id.SONG_LENGTH).toString());
		Log.i("ministore", "before set");
		double chossenSongPrice = Float.parseFloat(v.getTag(R.id.SONG_PRICE).toString());
		songItemClicked(v);
	}

	//Method that links with the reqRegister.execute() in case we don't have user-id & loging-token
	public void checkIfNeedRegisterOrUpdateActivity() {
		// Three cases: an in-memory user id or login token gives an update-activity request with
		// those values; empty stored preference values for both give a device registration;
		// otherwise the stored values are used. For example, empty in-memory values with a stored
		// id give the third case. Requests run on THREAD_POOL_EXECUTOR, so they do not wait behind
		// serially executed tasks.
		if ((TeltaLin_App.getUserID() != null && !TeltaLin_App.getUserID().equals("")) || (TeltaLin_App.getLoginToken() != null && !TeltaLin_App.getLoginToken().equals(""))) {
			Log.i("chkIfNeedRegOrUpdActi", "reqUpdateActivity - from mainApp VARs");
			reqUpdateActivity = new DBHandler(this);
			reqUpdateActivity.reqType = DBHandler.UPDATE_ACTIVITY;
			reqUpdateActivity.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TeltaLin_App.getUserID(), TeltaLin_App.getLoginToken());
		}
		else if (TeltaLin_App.getSp().getString("SP_USER_ID", "").equals("") && TeltaLin_App.getSp().getString("SP_LOGIN_TOKEN", "").equals("")) {
			Log.i("chkIfNeedRegOrUpdActi", "reqRegister");
			reqRegister = new DBHandler(this);
			reqRegister.reqType = DBHandler.REGISTER_DEVICE;
			reqRegister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			Log.i("chkIfNeedRegOrUpdActi", "reqUpdateActivity - from mainApp SP - userId = " + TeltaLin_App.getSp().getString("SP_USER_ID", ""));
			reqUpdateActivity = new DBHandler(this);
			reqUpdateActivity.reqType = DBHandler.UPDATE_ACTIVITY;
			reqUpdateActivity.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TeltaLin_App.getSp().getString("SP_USER_ID", ""), TeltaLin_App.getSp().getString("SP_LOGIN_TOKEN", ""));
		}
	}

	private void hideKeyboardFromSearch(EditText et) {
		// Hides the soft keyboard for the given field and drops its focus and selection.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		et.setSelected(false);
		et.clearFocus();
	}

	public void songItemClicked(View view) {
		songItemClicked(view, false);
	}
	protected void songItemClicked(View view, boolean afterPurchase) {
		// Returns silently for a null view or a view with no ID tag, so placeholder views cannot
		// start the player.
		if (view == null || view.getTag(R.id.ID) == null)
			return;
		// The first-launch event is logged while the tutorial preference is still at its default.
		if (TeltaLin_App.getSp().getBoolean("SP_FIRST_TIME_SHOW_HELP_TUTORIAL", true)) {
			TeltaLin_App.sendTrackerEvent("Songbook", "Songbook1stLaunch");
		}
		choosenSongId = view.getTag(R.id.ID).toString();
		try {
			// A missing price tag makes toString throw, and the price falls back to "3.99".
			chossenSongPrice = view.getTag(R.id.SONG_PRICE).toString();
		}
		catch (Exception ex) {
			chossenSongPrice = "3.99";
		}
		try {
			choosenSongComplexityJsArr = new JSONArray(view.getTag(R.id.SONG_COMPLEXITY_JS_ARR).toString());
		}
		catch (JSONException e) {
			choosenSongComplexityJsArr = new JSONArray();
			e.printStackTrace();
		}
		try {
			choosenSongRewarded = view.getTag(R.id.SONG_REWARD).toString();
		}
		catch (Exception ex) {
		}
		if (mainApp.castMainActivity().mWatchedAdSongs.contains(choosenSongId))
			choosenSongRewarded = "1";
		try {
			// Complexity fallback order: the PASS_COMPLEXITY tag, then the SONG_COMPLEXITY_DEFAULT
			// tag, then the last element of the complexity array, then "3". A missing tag throws
			// NullPointerException on toString, which moves to the next source.
			choosenSongComplexity = view.getTag(R.id.PASS_COMPLEXITY).toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				choosenSongComplexity = view.getTag(R.id.SONG_COMPLEXITY_DEFAULT).toString();
			}
			catch (Exception e1) {
				e1.printStackTrace();
				try {
					choosenSongComplexity = String.valueOf(choosenSongComplexityJsArr.getInt(choosenSongComplexityJsArr.length() - 1));
				}
				catch (JSONException e2) {
					e2.printStackTrace();
					choosenSongComplexity = "3";
				}
			}
		}
		// These tags must be present; a missing one throws NullPointerException out of this
		// method.
		choosenSongName = view.getTag(R.id.SONG_NAME).toString();
		choosenSongUrl = CommonMethods.SafeToString(view.getTag(R.id.SONG_URL));
		choosenSongSongName = view.getTag(R.id.SONG_SONG_NAME).toString();
		choosenSongArtistName = view.getTag(R.id.SONG_ARTIST_NAME).toString();
		choosenSongImage = view.getTag(R.id.SONG_IMAGE).toString();
		choosenSongNotif = view.getTag(R.id.SONG_NOTIF).toString();
		choosenSongPurchaseStatus = view.getTag(R.id.SONG_PURCHASE_STATUS).toString();
		choosenSongKey = view.getTag(R.id.SONG_KEY).toString();
		choosenSongLength = view.getTag(R.id.SONG_LENGTH).toString();

		try {
			// Reset first so that a malformed progress array leaves false. Any progress entry
			// equal to 5 marks the song as mastered, for example [1, 3, 5] gives true.
			choosenSongIsSongMastered = false;
			JSONArray jsArrUserProgressOfSong = new JSONArray(view.getTag(R.id.SONG_USER_PROGRESS).toString());
			Log.i("view.getTag", "view.getTag(R.id.SONG_USER_PROGRESS).toString() = " + view.getTag(R.id.SONG_USER_PROGRESS).toString());
			for (int j = 0; j < jsArrUserProgressOfSong.length(); j++) {
				if (jsArrUserProgressOfSong.optInt(j) == 5) {
					choosenSongIsSongMastered = true;
					break;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		includeProgressBar.setVisibility(View.GONE);
		// The progress bar is hidden before the player opens; afterPurchase is passed on to decide
		// the purchase status extra.
		goToPlayerActivity(afterPurchase);
	}

	private void changeSearchListsView(boolean isSearchActive) {
		// Swaps between the full songbook list and the search-results list, and re-anchors the
		// list container with RelativeLayout rules: below the try-the-store button while
		// searching, below the search field otherwise.
		if (isSearchActive == true) {
			lvStartSongbookSearchFound.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.imgSongbookSearchX).setVisibility(View.VISIBLE);
			if (TeltaLin_App.isHaveInternetConnection()) {
				rootView.findViewById(R.id.btnSongbookTryTheStore).setVisibility(View.VISIBLE);
			}
			else {
				rootView.findViewById(R.id.btnSongbookTryTheStore).setVisibility(View.GONE);
			}
			rootView.findViewById(R.id.lvStartSongbook).setVisibility(View.GONE);
			rootView.findViewById(R.id.imgSongbookSearchX).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) rlStartListView.getLayoutParams();
			relativeParams.addRule(RelativeLayout.BELOW, R.id.btnSongbookTryTheStore);
			relativeParams.addRule(RelativeLayout.ABOVE, R.id.btnSongbookAllSongsStore);
			rlStartListView.setLayoutParams(relativeParams);
			rootView.findViewById(R.id.btnSongbookTryTheStore).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hands the search text to the store, hides the keyboard, clears the field
					// through the clear button, then opens the store.
					if (TeltaLin_App.isHaveInternetConnection()) {
						TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSearchToStore");
						mainApp.setStoreSearchFromSongbook(etStartSearch.getText().toString());
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etStartSearch.getWindowToken(), 0);
						rootView.findViewById(R.id.imgSongbookSearchX).performClick();
						mainApp.castMainActivity().ShowStore();
					}
				}
			});
		}
		else {
			lvStartSongbookSearchFound.setVisibility(View.GONE);
			rootView.findViewById(R.id.imgSongbookSearchX).setVisibility(View.GONE);
			rootView.findViewById(R.id.btnSongbookTryTheStore).setVisibility(View.GONE);
			rootView.findViewById(R.id.lvStartSongbook).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) rlStartListView.getLayoutParams();
			relativeParams.addRule(RelativeLayout.BELOW, R.id.etStartSearch);
			relativeParams.addRule(RelativeLayout.ABOVE, R.id.btnSongbookAllSongsStore);
			rlStartListView.setLayoutParams(relativeParams);
		}
	}

	private void FinishRemoveSongs() {
		// Starts sending queued removals. The head id becomes removeSongFromSP_ID, leaves both
		// bought sets and triggers a store refresh. The request is sent even if the id is not
		// numeric, since that failure is caught before removeAllDeletedSongsFromSP.
		try {
			JSONArray removeSongsJsArr = new JSONArray(TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", new JSONArray().toString()));
			if (removeSongsJsArr.length() > 0) {
				removeSongFromSP_ID = removeSongsJsArr.getString(0);
				try {
					int id = Integer.parseInt(removeSongFromSP_ID);
					((MainActivity) mainApp.getMainActivity()).songbookFragment.mBoughtSongsIds.remove((Object) id);
					((MainActivity) mainApp.getMainActivity()).storeFragment.mBoughtItems.remove((Object) id);
					refreshStoreAfterRemove(id);
				}
				catch (Exception ex) {}
				removeAllDeletedSongsFromSP();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void exitEditMode() {
		// Ends edit mode, restyles the phone edit button or hides the tablet keyboard, then sends
		// any removals queued while editing.
		TeltaLin_App.setSongbookEditMode(false);
		if (!TeltaLin_App.isTablet(getContext())) {
			hideKeyboardFromSearch(etStartSearch);
			imgStartEdit.setBackgroundResource(R.drawable.flat_button);
			imgStartEdit.setText(R.string.edit_btn);
			imgStartEdit.setTextColor(getResources().getColor(R.color.Black));
			clv_UserSongbook.notifyDataSetChanged();
		}
		else {
			hideKeyboardFromSearch(etSongbookTabletSearch);
		}
		FinishRemoveSongs();
	}

	private void exitSortMode() {
		imgStartSort.setTag("0");
		rootView.findViewById(R.id.rlSongbookSorting).setVisibility(View.GONE);
		imgStartEdit.setVisibility(View.VISIBLE);
		btnSongbookAllSongsStore.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.imgSongbookSearchX).setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgStartSort.getLayoutParams();
		// Passing 0 as the anchor clears the ALIGN_LEFT rule, so the sort button aligns right
		// again with a 10 px right margin.
		params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imgStartBookBG);
		params.addRule(RelativeLayout.ALIGN_LEFT, 0);
		params.leftMargin = 0;
		params.rightMargin = 10;
		imgStartSort.setLayoutParams(params);
	}

	public void updateDeviceAfterAddSongUpdateUserProfile() {
		// After an add, shows the progress bar, redraws the ministore on tablets and refreshes the
		// user profile through register or update-activity.
		includeProgressBar.setVisibility(View.VISIBLE);
		if (TeltaLin_App.isTablet(getContext())) {
			showMinistoreSongs();
		}
		checkIfNeedRegisterOrUpdateActivity();
	}

	public void requestSongbookListFromServerSort(boolean viewProgressBar) {
		if (viewProgressBar)
			includeProgressBar.setVisibility(View.VISIBLE);
		// Reloads the songbook with the stored sort key, without the deferred-play step of
		// requestSongbookListFromServer.
		reqGetSongbookSongs = new DBHandler(this);
		reqGetSongbookSongs.reqType = DBHandler.SEARCH_SONGS_SONGBOOK;
		reqGetSongbookSongs.execute(mainApp.getCurrentSorting(), "purchased", String.valueOf(numOfSongsToDisplay), "", "", "");
	}

	public void requestSongbookListFromServer(boolean viewProgressBar) {
		if (viewProgressBar) {
			includeProgressBar.setVisibility(View.VISIBLE);
		}

		reqGetSongbookSongs = new DBHandler(this);
		reqGetSongbookSongs.reqType = DBHandler.SEARCH_SONGS_SONGBOOK;
		// Sent with execute, so it queues behind other tasks started the same way, unlike the
		// executeOnExecutor calls in askForServer.
		reqGetSongbookSongs.execute(mainApp.getCurrentSorting(), "purchased", String.valueOf(numOfSongsToDisplay), "", "", "");
		// A song queued to play after being added from the store is played now, and the queue slot
		// is cleared so it plays once.
		if (mainApp.getSongViewPlayAfterAddFromStore() != null) {
			songItemClicked(mainApp.getSongViewPlayAfterAddFromStore());
			mainApp.setSongViewPlayAfterAddFromStore(null);
			includeProgressBar.setVisibility(View.GONE);
		}
	}

	public HashSet<Integer> GetSongs() {
		// Returns the ids from the last shown list, not from the app's song array.
		HashSet<Integer> songs = new HashSet<>();
		for (int i = 0; i < songItemsInSongBook.size(); i++) {
			songs.add(songItemsInSongBook.get(i).id_int);
		}
		return songs;
	}

	public boolean IsInSongBook(String id) {
		if (songItemsInSongBook == null) {
			return false;
		}
		int songId;
		// A null or non-numeric id gives false instead of an exception.
		try {
			songId = Integer.valueOf(id);
		}
		catch (Exception ex) {
			return false;
		}
		for (int i = 0; i < songItemsInSongBook.size(); i++) {
			if (songItemsInSongBook.get(i).id_int == songId) {
				return true;
			}
		}
		return false;
	}

	private void refreshSongbookListView() {
		// Rebuilds the songbook adapter from the app's user-song array, keeping the scroll
		// position. Rows with missing keys or an empty complexity array throw inside the
		// initializer and are skipped.
		lvStartSongbook = (ListView) rootView.findViewById(R.id.lvStartSongbook);
		List<SongItem> songItems = new ArrayList<>();

		for (int i = 0; i < mainApp.getJsArrUserSongs().length(); i++) {
			try {
				final JSONObject jsObjCurrentSong = mainApp.getJsArrUserSongs().getJSONObject(i);
				songItems.add(
					new SongItem() {{
						id_int = jsObjCurrentSong.getInt("id");
						complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
						name_string = jsObjCurrentSong.getString("Name");
						songUrl = jsObjCurrentSong.optString("url", "");
						artist_string = jsObjCurrentSong.getString("Artist");
						songLength_string = jsObjCurrentSong.getString("songLength");
						pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
						purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
						userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress", new JSONArray().toString()));
						songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
						songPrice_double = jsObjCurrentSong.getDouble("songPrice");
						songNotif_string = jsObjCurrentSong.getString("songNotif");
						key_string = jsObjCurrentSong.getString("key");
						complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
						songReward = jsObjCurrentSong.optInt("rewarded", 0);
						isStore = false;
					}}
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Saves the first visible row and its pixel offset, which setSelectionFromTop restores
		// after the new adapter. For example, row 12 at -30 px stays at row 12, -30 px.
		int index = lvStartSongbook.getFirstVisiblePosition();
		View v = lvStartSongbook.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop());

		songItemsInSongBook = new ArrayList<>(songItems);
		Log.i("songitems", "count " + songItems.size());

		clv_UserSongbook = new CLV_UserSongbook(getActivity(), songItems, false);
		lvStartSongbook.setAdapter(clv_UserSongbook);

		lvStartSongbook.setSelectionFromTop(index, top);
		// On the first refresh after startup with a connection, every listed song is queued for
		// download. Offline, every store array is replaced by an empty one.
		if (isRefreshSongBookFromStartup) {
			if (TeltaLin_App.isHaveInternetConnection()) {
				if (TeltaLin_App.isTablet(getContext())) {
					showMinistoreSongs();
				}
				isRefreshSongBookFromStartup = false;
				songItemsToDownload = new ArrayList<SongItem>(songItems);

				downloadMultipleSongs();
			}
			else {

				mainApp.setJsArrStoreNew(new JSONArray());
				mainApp.setJsArrStorePopular(new JSONArray());
				mainApp.setJsArrStoreFree(new JSONArray());

				mainApp.setJsArrStoreRock(new JSONArray());
				mainApp.setJsArrStorePop(new JSONArray());
				mainApp.setJsArrStoreHiphop(new JSONArray());

				mainApp.setJsArrStoreClassic(new JSONArray());
				mainApp.setJsArrStoreChristmas(new JSONArray());

				mainApp.setJsArrStoreAccompatiment(new JSONArray());
				mainApp.setJsArrStoreAnime(new JSONArray());
				mainApp.setJsArrStoreJazz(new JSONArray());
				mainApp.setJsArrStoreNewAge(new JSONArray());
				mainApp.setJsArrStoreTV(new JSONArray());
				mainApp.setJsArrStoreTraditional(new JSONArray());
				mainApp.setJsArrStoreGames(new JSONArray());

				mainApp.setJsArrStoreABCAllSongs(new JSONArray());
				mainApp.setJsArrStoreTopInCategory(new JSONArray());
			}
		}
		else {
			includeProgressBar.setVisibility(View.GONE);
			if (TeltaLin_App.isTablet(getContext())) {
				showMinistoreSongs();
			}
		}
		// The header shows the user's name followed by the localized songbook suffix, when a name
		// is known.
		if (TeltaLin_App.getUserFullName() != null && !TeltaLin_App.getUserFullName().equals(""))
			((TextView) rootView.findViewById(R.id.tvSongbookUpperUserName)).setText((TeltaLin_App.getUserFullName() + getString(R.string.songbook_upper_complete_text_s_songbook)));

		// When started from a tutorial deep link, the store opens with the link's tag unless the
		// songbook itself is to load, and the splash fades over 1500 ms before being cleared.
		if (TeltaLin_App.isCameFromDeepLinkingTutorials()) {
			if (!TeltaLin_App.isCameFromDeepLinkingTutorialsLoadSongBook()) {
				View v1 = new View(getActivity());
				v1.setTag(TeltaLin_App.getCameFromDeepLinkingTutorialsTag());
				((MainActivity) getActivity()).goToStore(v1);
			}
			AlphaAnimation fadeOutSplashScreenAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutSplashScreenAnimation.setInterpolator(new AccelerateInterpolator());
			fadeOutSplashScreenAnimation.setDuration(1500);

			imgSplashScreen.setAnimation(fadeOutSplashScreenAnimation);
			tvVersionCode.setAnimation(fadeOutSplashScreenAnimation);
			includeProgressBar.setVisibility(View.GONE);
			ClearSplashScreenDelayed(1500);


		}
	}

	private void downloadMultipleSongs() {

		downloadingMultipleSongs = true;
		if (songItemsToDownload != null && songItemsToDownload.size() > 0 && mAllowDownloadSongs) {
			// Takes the head song's id and default complexity (the first complexity element),
			// removes it from the queue and fetches its file and fingers.
			songId = String.valueOf(songItemsToDownload.get(0).id_int);
			complexity = songItemsToDownload.get(0).complexityDefault_string;

			songItemsToDownload.remove(0);
			getSongAndFingers();
		} else {
			downloadingMultipleSongs = false;
		}
	}

	private boolean searchSongbookListView(final String constraint) {
		TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSearch");
		List<SongItem> songItems = new ArrayList<SongItem>();
		boolean isItemMatchsSearch;
		for (int i = 0; i < mainApp.getJsArrUserSongs().length(); i++) {
			try {
				final JSONObject jsObjCurrentSong = mainApp.getJsArrUserSongs().getJSONObject(i);
				isItemMatchsSearch = false;
				// Matches case-insensitively with Locale.US on name, then on artist. For example
				// "bea" matches the name "Beat It".
				if (jsObjCurrentSong.getString("Name").toLowerCase(Locale.US).contains(constraint.toLowerCase(Locale.US))) {
					isItemMatchsSearch = true;
				}
				else if (jsObjCurrentSong.getString("Artist").toLowerCase(Locale.US).contains(constraint.toLowerCase(Locale.US))) {
					isItemMatchsSearch = true;
				}
				if (isItemMatchsSearch == true) {
					songItems.add(
						new SongItem() {{
							id_int = jsObjCurrentSong.getInt("id");
							complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
							name_string = jsObjCurrentSong.getString("Name");
							songUrl = jsObjCurrentSong.optString("url", "");
							artist_string = jsObjCurrentSong.getString("Artist");
							songLength_string = jsObjCurrentSong.getString("songLength");
							pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
							purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
							userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress", new JSONArray().toString()));
							songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
							songPrice_double = jsObjCurrentSong.getDouble("songPrice");
							songNotif_string = jsObjCurrentSong.getString("songNotif");
							key_string = jsObjCurrentSong.getString("key");
							complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
							songReward = jsObjCurrentSong.optInt("rewarded", 0);
							isStore = false;
						}}
					);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		includeProgressBar.setVisibility(View.GONE);
		CLV_UserSongbook clv_UserSongbook = new CLV_UserSongbook(getActivity(), songItems, false);
		lvStartSongbookSearchFound.setDivider(null);
		lvStartSongbookSearchFound.setAdapter(clv_UserSongbook);
		lvStartSongbookSearchFound.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPlay");
				if (view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("1") || view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("0")) {
					TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPreview");
				}
				songItemClicked(view);
			}
		});
		// True when at least one song matched, so the caller can show an empty state.
		return (songItems.size() > 0) ? true : false;
	}

	public void resultFromRegisterDevice() {
		// Set whatever the result, since afterFirstLoadApp waits on it.
		isCameFromRegUpdate = true;
		// Clearing reqRegister marks that no registration is in flight. The startup CountDownTimer
		// relies on that null before it starts another one; the retry below sets it again.
		DBHandler finished = reqRegister;
		reqRegister = null;
		// DONE is success. Any other result retries once through
		// checkIfNeedRegisterOrUpdateActivity; a second failure, with firstTimeError already set,
		// falls through to offline handling.
		if (finished.requestResult.result == DBHandler.DONE) {
			firstTimeError = false;


			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();

			JSONObject resultJSObj = finished.requestResult.resultJsonObject;
			Log.d("Register Device", resultJSObj.toString());

			// Stores the profile, notifications and credentials from the reply, then starts the
			// songbook, store and welcome requests.
			setValuesFromRegisterOrUpdate(resultJSObj);

			askForServer();
		}
		else if (firstTimeError == false) {
			Log.e("resultFromRegisterDev", "firstTimeError - retrying one more time...");
			firstTimeError = true;
			checkIfNeedRegisterOrUpdateActivity();
		}
		else {

			// During startup this loads the cached songbook and switches to offline mode. After
			// startup, with the device still connected, it only hides the progress bar and the
			// splash.
			noInternetConnectionOrErrorResult(isFirstTimeAskServer, isFirstTimeAskServer == false);
		}
	}

	public void resultFromUpdateActivity() {
		// Counts toward the startup gate only while startup is running.
		if (isFirstTimeAskServer)
			isCameFromRegUpdate = true;
		if (reqUpdateActivity.requestResult.result == DBHandler.DONE) {
			firstTimeError = false;


			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();

			JSONObject resultJSObj = reqUpdateActivity.requestResult.resultJsonObject;
			Log.d("Update Activity", resultJSObj.toString());

			setValuesFromRegisterOrUpdate(resultJSObj);

			// firstTimeAppLoading stays true until the first successful add-song reply, in
			// resultFromAddSong.
			// Until then, an update reply re-runs the full startup requests instead of just the
			// songbook list.
			if (firstTimeAppLoading) {
				askForServer();
			}
			else {
				requestSongbookListFromServer(true);
			}

			// Sends the DB requests queued in preferences, unless the app is already sending them.
			if (mainApp.isSendingDbhandlerRequests() == false) {
				mainApp.sendAllDBHandlerRequestsFromSP();
			}
		}
		else if (reqUpdateActivity.requestResult.result == DBHandler.TOKEN_INVALID) {
			firstTimeError = false;
			// Here create new id
			mainApp.setUserID("");
			TeltaLin_App.setLoginToken("");

			checkIfNeedRegisterOrUpdateActivity();
		}
		else if (firstTimeError == false) {
			Log.e("resultFromUpdateActiv", "firstTimeError - retrying one more time...");
			firstTimeError = true;
			checkIfNeedRegisterOrUpdateActivity();
		}
		else {
			try {
				// The second failure shows the songbook cached in preferences, or an empty list if
				// none is stored or it does not parse, before switching to offline mode.
				mainApp.setJsArrUserSongs(new JSONArray(TeltaLin_App.getSp().getString("SP_JS_ARR_USER_SONGBOOK", new JSONArray().toString())));
			}
			catch (Exception e) {
				mainApp.setJsArrUserSongs(new JSONArray());
				e.printStackTrace();
			}
			refreshSongbookListView();

			noInternetConnectionOrErrorResult(isFirstTimeAskServer, isFirstTimeAskServer == false);
		}
	}

	private void askForServer() {
		// On the first call, reads the welcome notification and starts the songbook and initial
		// store requests in parallel. Later calls only reload the songbook.
		if (isFirstTimeAskServer) {
			// Only a first notification of type "1" can offer free welcome songs. For example,
			// "numberOfSongAvailable" of "3" sets 3 and fetches the popup songs, while "-1" or a
			// missing value marks the welcome step as done.
			if (mainApp.getJsArrNotifications().optJSONObject(0) != null && mainApp.getJsArrNotifications().optJSONObject(0).optString("notificationType", "-1").equals("1")) {
				try {
					// Each opt call returns null or the given default instead of throwing. A
					// missing level still makes the next call throw, and the surrounding catch
					// skips the welcome request. Without a count the welcome step is done at once.
					numOfFreeSongsAvailable = Integer.parseInt(mainApp.getJsArrNotifications().optJSONObject(0).optJSONArray("notificationData").optJSONObject(0).optString("numberOfSongAvailable", "-1"));
					notificationReason = mainApp.getJsArrNotifications().optJSONObject(0).optString("notificationReason", "");
					notificationTitle = mainApp.getJsArrNotifications().optJSONObject(0).optString("notificationTitle", "");
					if (numOfFreeSongsAvailable <= -1) {
						isCameFromWelcomePopup = true;
					}
					else {
						reqWelcomePopupSongs = new DBHandler(this);
						reqWelcomePopupSongs.reqType = DBHandler.SEARCH_SONGS_WELCOME_POPUP;
						reqWelcomePopupSongs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "popup", "9", "", "0", "");
					}
				}
				catch (Exception e) {
					isCameFromWelcomePopup = true;
					e.printStackTrace();
				}
			}
			else {
				isCameFromWelcomePopup = true;
				// A first notification with ID "5" sets the membership-expired flag, which
				// afterFirstLoadApp turns into a popup and a notification update.
				if (mainApp.getJsArrNotifications().optJSONObject(0) != null && mainApp.getJsArrNotifications().optJSONObject(0).optString("notificationID", "-1").equals("5")) {
					isMembershipIsNowExpired = true;
				}
			}
			reqGetSongbookSongs = new DBHandler(this);
			reqGetSongbookSongs.reqType = DBHandler.SEARCH_SONGS_SONGBOOK;
			reqGetSongbookSongs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mainApp.getCurrentSorting(), "purchased", String.valueOf(numOfSongsToDisplay), "", "", "");
			reqInitialStoreData();
		}
		else {
			reqGetSongbookSongs = new DBHandler(this);
			reqGetSongbookSongs.reqType = DBHandler.SEARCH_SONGS_SONGBOOK;
			reqGetSongbookSongs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mainApp.getCurrentSorting(), "purchased", String.valueOf(numOfSongsToDisplay), "", "", "");
		}
	}

	private void reqInitialStoreData() {
		reqGetInitialStoreData = new DBHandler(this);
		reqGetInitialStoreData.reqType = DBHandler.GET_INITIAL_STORE_DATA;
		reqGetInitialStoreData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setValuesFromRegisterOrUpdate(JSONObject resultJSObj) {
		// This is the data received from the server in case of successfully getting the user data
		mainApp.setJsArrUserProfile(resultJSObj.optJSONArray("UserProfile"), resultJSObj);
		mainApp.setJsArrNotifications(resultJSObj.optJSONArray("notifications"));


		try {
			// The experiment payment URL is reset on each reply and set only for type "b" (any
			// case) with a non-blank URL. Any missing level leaves it null.
			String type = resultJSObj.getJSONArray("experiment").getJSONObject(0).getString("type");
			Log.d("experiment", "type " + type);
			TeltaLin_App.ExperimentUrl = null;
			if ("b".equalsIgnoreCase(type)) {
				String url = resultJSObj.getJSONArray("experiment").getJSONObject(0).getString("exp_payment_url");
				Log.d("experiment", "url " + url);
				if (url != null && !url.trim().isEmpty()) {
					TeltaLin_App.ExperimentUrl = url;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			TeltaLin_App.ExperimentUrl = null;
		}

		try {
			// A missing downloadsLeft gives "0", and a non-numeric value is caught and also gives
			// 0.
			TeltaLin_App.setUserDownloadsLeft(Integer.parseInt(resultJSObj.optString("downloadsLeft", "0")));
		}
		catch(Exception ex) {
			TeltaLin_App.setUserDownloadsLeft(0);
			ex.printStackTrace();
		}

		try {
			((MainActivity) getActivity()).setMenuValues();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		((MainActivity) mainApp.getMainActivity()).UpdateShow3DaysFeature(resultJSObj.optJSONArray("UserProfile").optJSONObject(0).optInt("day3Popup", 1));
		// Missing id or token values store "-1". That is non-empty, so a later
		// checkIfNeedRegisterOrUpdateActivity takes an update-activity branch.
		mainApp.setUserID(resultJSObj.optJSONArray("UserProfile").optJSONObject(0).optString("id", "-1"));
		TeltaLin_App.setLoginToken(resultJSObj.optString("loginToken", "-1"));

		try {
			// Tablets switch the static ministore tab count to five.
			if (TeltaLin_App.isTablet(getContext())) {
				MINISTORE_TAB_COUNT = FIVE_TABS_HORIZONTAL_MINISTORE;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// A one-shot flag: it is cleared before the subscribe screen opens, so that deep link is
		// handled once.
		if (TeltaLin_App.checkShowPremiumOnUserStatus) {
			TeltaLin_App.checkShowPremiumOnUserStatus = false;
			((MainActivity) getActivity()).LoadSubscribeFragmentOnDeepLink();
		}

		((MainActivity) mainApp.getMainActivity()).CheckDeepLinkRunnable();
	}

	public void resultFromSearchSongsSongbook(DBHandler dbHandler) {

		// Hides the progress bar and marks the songbook step of the startup gate, whatever the
		// result.
		if (includeProgressBar != null)
			includeProgressBar.setVisibility(View.GONE);
		isCameFromGetSongbook = true;
		if (dbHandler != null && dbHandler.requestResult != null && dbHandler.requestResult.result == DBHandler.DONE) {
			firstTimeError = false;

			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			try {
				((MainActivity) getActivity()).showHideNavList(true);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject resultJSObj = dbHandler.requestResult.resultJsonObject;
			Log.d("Songbook Refresh", resultJSObj.toString());

			mainApp.setJsArrUserSongs(resultJSObj.optJSONArray("songs"));
			// During startup the list is not refreshed here, since afterFirstLoadApp does it once
			// every reply has arrived.
			if (isFirstTimeAskServer == false)
				refreshSongbookListView();
			if (TeltaLin_App.isTablet(getContext())) {
				mainApp.castMainActivity().storeFragment.RefreshSearch();
			}

			afterFirstLoadApp();
		}
		else if (dbHandler != null && dbHandler.requestResult != null && dbHandler.requestResult.resultJsonObject != null && dbHandler.requestResult.resultJsonObject.optJSONObject("error") != null && dbHandler.requestResult.resultJsonObject.optJSONObject("error").optString("debug error reason").equals("no userID")) {
			Log.e("SearchSongsSongbook", "check if need register or update activity");
			firstTimeError = false;
			checkIfNeedRegisterOrUpdateActivity();
		}
		else if (firstTimeError == false) {
			Log.e("SearchSongsSongbook", "firstTimeError - retrying one more time...");
			firstTimeError = true;
			requestSongbookListFromServer(false);
		}
		else {

			noInternetConnectionOrErrorResult(true, false);
		}
		// Set to null after handling, even on the retry path, where the retry has already put a
		// new request in this field.
		reqGetSongbookSongs = null;
	}
	private void afterFirstLoadApp() {
		// Each startup reply handler calls this, and only the last one to arrive passes the gate.
		// Clearing isFirstTimeAskServer makes the body run once. It fades the splash unless a
		// tutorial deep link is active, then refreshes the list and shows the startup popups when
		// online.
		FileLog.i("splashScreen", "enter");
		FileLog.i("splashScreen", "isCameFromRegUpdate " + isCameFromRegUpdate);
		FileLog.i("splashScreen", "isCameFromGetSongbook " + isCameFromGetSongbook);
		FileLog.i("splashScreen", "isCameFromGetInitailStore " + isCameFromGetInitailStore);
		FileLog.i("splashScreen", "isCameFromWelcomePopup " + isCameFromWelcomePopup);
		FileLog.i("splashScreen", "isFirstTimeAskServer " + isFirstTimeAskServer);
		if (isCameFromRegUpdate == true && isCameFromGetSongbook == true && isCameFromGetInitailStore == true && isCameFromWelcomePopup == true && isFirstTimeAskServer == true) {
			mainApp.castMainActivity().UpdateTime();
			FileLog.i("splashScreen", "pass");
			includeProgressBar.setVisibility(View.GONE);
			isFirstTimeAskServer = false;
			AlphaAnimation fadeOutSplashScreenAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutSplashScreenAnimation.setInterpolator(new AccelerateInterpolator());
			fadeOutSplashScreenAnimation.setDuration(1000);
			if (!TeltaLin_App.isCameFromDeepLinkingTutorials()) {
				imgSplashScreen.setAnimation(fadeOutSplashScreenAnimation);
				tvVersionCode.setAnimation(fadeOutSplashScreenAnimation);
				ClearSplashScreenDelayed(1000);
			}
			if (TeltaLin_App.isHaveInternetConnection()) {
				refreshSongbookListView();
				if (!TeltaLin_App.isCameFromDeepLinkingTutorials()) {
					try {

						// An expired membership sends notification update request 47 with "5" and
						// shows the expiry popup. Otherwise a user whose status is not "2", with 2
						// consecutive visits and the 3-day flag on, is told to log in tomorrow.
						if (isMembershipIsNowExpired) {
							Log.i("reqUpdateNotification", "reqUpdateNotification");
							DBHandler reqUpdateNotification = new DBHandler(this);
							reqUpdateNotification.reqType = 47;
							reqUpdateNotification.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "5");
							TeltaLin_App.showPopupBoxOK(getActivity(), "", getActivity().getString(R.string.your_subscription_expired), android.R.drawable.ic_dialog_info);
						}
						else if (!TeltaLin_App.getUserStatus().equals("2") && Integer.parseInt(mainApp.getJsArrUserProfile().getJSONObject(0).getJSONObject("userStats").optString("consecutiveVisits", "0")) == 2 && TeltaLin_App.getShow3daypopup()) {
							TeltaLin_App.showPopupBoxOK(
							  getActivity(),
							  "",
							  getActivity().getString(R.string.Login_tomorrow_to_get_a_Free_song_),
							  android.R.drawable.ic_dialog_info);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Non-premium users see the promotion for discount 2 or 3 until its "got it"
					// preference is set.
					if (!mainApp.isUserPremium()) {
						switch (TeltaLin_App.currentDiscount) {
						case 2:
							if (TeltaLin_App.getSp().getInt("got_it_chris", 0) == 0) {
								displayPromotionExpireDate();
							}
							break;
						case 3:
							if (TeltaLin_App.getSp().getInt("got_it_black", 0) == 0) {
								displayPromotionExpireDate();
							}
							break;
						}
					}
					displayNewWelcomePopup();
				}
				// Online startup ends by sending queued removals and unsent purchases.
				checkForNeedToSendOfflineData();
			}
			else
				noInternetConnectionOrErrorResult();
		}
	}

	private void noInternetConnectionOrErrorResult() {
		// Runs offline handling outside the startup case; it takes effect when the device really
		// has no connection.
		noInternetConnectionOrErrorResult(false, true);
	}

	private void noInternetConnectionOrErrorResult(boolean isFirstTimeAskServer, boolean isNeedDisplayPopUp) {
		// The body runs when the device has no connection, or during startup. It loads the cached
		// songbook, shows a popup if the app still thought it was online, then sets the offline
		// flag and hides the store parts.
		includeProgressBar.setVisibility(View.GONE);

		ClearSplashScreen();

		if (TeltaLin_App.isInternetConnected(getActivity().getApplicationContext()) == false || isFirstTimeAskServer) {
			try {
				mainApp.setJsArrUserSongs(new JSONArray(TeltaLin_App.getSp().getString("SP_JS_ARR_USER_SONGBOOK", new JSONArray().toString())));
			}
			catch (Exception e) {
				mainApp.setJsArrUserSongs(new JSONArray());
				e.printStackTrace();
			}
			refreshSongbookListView();

			// Checked before the flag is set to false, so a popup appears once per switch to
			// offline. Premium users get an OK box; others get an exit box that replaces any
			// earlier one.
			if (TeltaLin_App.isHaveInternetConnection()) {
				if (mainApp.isUserPremium()) {
					TeltaLin_App.showPopupBoxOK(getActivity(), getString(R.string.offline_mode_title), getString(R.string.offline_mode_body), android.R.drawable.ic_dialog_alert);
				}
				else {
					if (offlineAlert != null)
						offlineAlert.dismiss();
					offlineAlert = TeltaLin_App.showPopupBoxExit(getActivity(), getString(R.string.offlinemodebasic), getString(R.string.offlinebasicdesc), android.R.drawable.ic_dialog_alert);
				}
			}
			FileLog.e("offlineMode", "enter");
			TeltaLin_App.setHaveInternetConnection(false);

			if (TeltaLin_App.isTablet(getContext())) {
				rootView.findViewById(R.id.new_ministore_layout).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.tvSongbookTabletLoginInARow).setVisibility(View.INVISIBLE);
				llSongbookTabletLoginInARow.setVisibility(View.INVISIBLE);
			}
			else {
				rootView.findViewById(R.id.btnSongbookAllSongsStore).setVisibility(View.GONE);
			}
			((MainActivity) getActivity()).showHideNavList(false);
			includeProgressBar.setVisibility(View.GONE);
			ClearSplashScreen();
		}
	}

	private void internetConnectionAvailavle() {
		Log.i("connectionMode", "online mode entered");
		// Sets the online flag. With credentials and a profile, it loads the store only if the
		// free-songs array was never set; without them it registers or updates first. Then it
		// shows the store controls again.
		TeltaLin_App.setHaveInternetConnection(true);
		if (TeltaLin_App.getUserID() != null && TeltaLin_App.getLoginToken() != null && mainApp.getJsArrUserProfile() != null) {
			if (mainApp.getJsArrStoreFree() == null) {
				includeProgressBar.setVisibility(View.VISIBLE);

				reqInitialStoreData();
			}
		}
		else {
			includeProgressBar.setVisibility(View.VISIBLE);

			checkIfNeedRegisterOrUpdateActivity();

		}
		if (TeltaLin_App.isTablet(getContext())) {
			rootView.findViewById(R.id.new_ministore_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tvSongbookTabletLoginInARow).setVisibility(View.VISIBLE);
			llSongbookTabletLoginInARow.setVisibility(View.VISIBLE);
		}
		else {
			rootView.findViewById(R.id.btnSongbookAllSongsStore).setVisibility(View.VISIBLE);
		}
		((MainActivity) getActivity()).showHideNavList(true);
	}

	private void goToPlayerActivity() {
		goToPlayerActivity(false);
	}

	private void goToPlayerActivity(boolean afterPurchase) {
		// Returns without launching if the fragment is detached. Edit mode is left first.
		if (getActivity() == null)
			return;
		if (TeltaLin_App.isSongbookEditMode()) {
			exitEditMode();
		}
		Intent i = new Intent(getActivity(), PlayerActivity.class);
		i.putExtra("songId", choosenSongId);
		i.putExtra("complexityJsArr", choosenSongComplexityJsArr.toString());
		i.putExtra("complexity", choosenSongComplexity);
		i.putExtra("songName", choosenSongName);
		i.putExtra("songURL", choosenSongUrl);
		i.putExtra("songSongName", choosenSongSongName);
		i.putExtra("songArtistName", choosenSongArtistName);
		i.putExtra("songImage", choosenSongImage);
		i.putExtra("songNotif", choosenSongNotif);
		i.putExtra("songPrice", chossenSongPrice);
		String songPurchaseStatus = choosenSongPurchaseStatus;
		// The effective purchase status becomes "2" after a purchase or for user status "2".
		if (afterPurchase || (TeltaLin_App.getUserStatus() != null && TeltaLin_App.getUserStatus().equalsIgnoreCase("2"))) {
			songPurchaseStatus = "2";
		}
		// For other statuses, a price that does not parse counts as 3.99. A positive price with a
		// negative remaining time limit shows the time-limit popup instead of launching. For
		// example, status "1" with price "0" skips the check.
		if (!"2".equals(songPurchaseStatus)) {
			double songPrice = 3.99;
			try {
				songPrice = Double.valueOf(chossenSongPrice);
			}
			catch (Exception e) {}
			if (songPrice > 0) {
				long res = mainApp.remainingLimitTimeUp();
				if (res < 0) {
					mainApp.castMainActivity().ShowTimeLimitPopup();
					return;
				}
			}
		}
		i.putExtra("songPurchaseStatus", songPurchaseStatus);
		i.putExtra("isSongMastered", choosenSongIsSongMastered);
		i.putExtra("songKey", choosenSongKey);
		i.putExtra("songInterstitial", choosenSongRewarded);
		i.putExtra("songLength", choosenSongLength);
		mainApp.castMainActivity().StartActivityWithAd(i);
		// After a purchase-triggered launch, the pending play-after-add view is cleared so
		// requestSongbookListFromServer does not play it again.
		Log.i("congrats", "gotoplayer");		if (afterPurchase)
		{
			mainApp.setSongViewPlayAfterAddFromStore(null);
		}
	}

	private void clearCache() {
		// Empties the current songbook adapter; failures, such as no adapter yet, are ignored.
		try {
			clv_UserSongbook.removeAllItems();
			clv_UserSongbook.notifyDataSetChanged();
		}
		catch (Exception ex) {}
	}

	public void resultFromGetInitialStoreData() {
		// On success, fills the app's store arrays from the keys of the "songs" object;
		// optJSONArray gives null for absent keys. On failure, every array is set to an empty one,
		// and offline handling and a splash fade follow.
		isCameFromGetInitailStore = true;
		Log.d("store", "result");
		if (reqGetInitialStoreData.requestResult.result == DBHandler.DONE) {

			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();

			JSONObject resultJSObj = reqGetInitialStoreData.requestResult.resultJsonObject.optJSONObject("songs");
			Log.d("store", "result succeded");
			mainApp.setJsArrStoreNew(resultJSObj.optJSONArray("new"));
			mainApp.setJsArrStorePopular(resultJSObj.optJSONArray("popular"));
			mainApp.setJsArrStoreFree(resultJSObj.optJSONArray("free"));

			mainApp.setJsArrStoreRock(resultJSObj.optJSONArray("Oldies"));
			mainApp.setJsArrStorePop(resultJSObj.optJSONArray("Hits"));
			mainApp.setJsArrStoreHiphop(resultJSObj.optJSONArray("R_B_HipHop"));

			mainApp.setJsArrStoreClassic(resultJSObj.optJSONArray("Classical & New Age"));
			mainApp.setJsArrStoreChristmas(resultJSObj.optJSONArray("Holidays"));

			mainApp.setJsArrStoreAccompatiment(resultJSObj.optJSONArray("Accompaniment"));
			mainApp.setJsArrStoreAnime(resultJSObj.optJSONArray("Anime"));
			mainApp.setJsArrStoreJazz(resultJSObj.optJSONArray("Jazz & Blues"));
			mainApp.setJsArrStoreNewAge(resultJSObj.optJSONArray("New Age"));
			mainApp.setJsArrStoreTV(resultJSObj.optJSONArray("Entertainment"));
			mainApp.setJsArrStoreTraditional(resultJSObj.optJSONArray("Kids"));
			mainApp.setJsArrStoreGames(resultJSObj.optJSONArray("Games"));

			mainApp.setJsArrStoreABCAllSongs(resultJSObj.optJSONArray("abc"));
			mainApp.setJsArrStoreTopInCategory(resultJSObj.optJSONArray("top"));

			// A post-removal reload ends with endRefreshAfterRemove instead of running the startup
			// gate again.
			if (refreshAfterRemove) {
				refreshAfterRemove = false;
				endRefreshAfterRemove();
			} else {
				afterFirstLoadApp();
			}
		}
		else {
			Log.d("store", "fill empty");
			mainApp.setJsArrStoreNew(new JSONArray());
			mainApp.setJsArrStorePopular(new JSONArray());
			mainApp.setJsArrStoreFree(new JSONArray());

			mainApp.setJsArrStoreRock(new JSONArray());
			mainApp.setJsArrStorePop(new JSONArray());
			mainApp.setJsArrStoreHiphop(new JSONArray());

			mainApp.setJsArrStoreClassic(new JSONArray());
			mainApp.setJsArrStoreChristmas(new JSONArray());

			mainApp.setJsArrStoreAccompatiment(new JSONArray());
			mainApp.setJsArrStoreAnime(new JSONArray());
			mainApp.setJsArrStoreJazz(new JSONArray());
			mainApp.setJsArrStoreNewAge(new JSONArray());
			mainApp.setJsArrStoreTV(new JSONArray());
			mainApp.setJsArrStoreTraditional(new JSONArray());
			mainApp.setJsArrStoreGames(new JSONArray());

			mainApp.setJsArrStoreABCAllSongs(new JSONArray());
			mainApp.setJsArrStoreTopInCategory(new JSONArray());

			noInternetConnectionOrErrorResult(true, false);
			includeProgressBar.setVisibility(View.GONE);
			AlphaAnimation fadeOutSplashScreenAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutSplashScreenAnimation.setInterpolator(new AccelerateInterpolator());
			fadeOutSplashScreenAnimation.setDuration(1000);
			imgSplashScreen.setAnimation(fadeOutSplashScreenAnimation);

			ClearSplashScreenDelayed(1000);
		}
		reqGetInitialStoreData = null;
	}

	public void ClearSplashScreen() {
		// Before onCreateView finishes, the clear is recorded and run later.
		if (!mCreated) {
			mClear = true;
			return;
		}
		if (tvVersionCode != null)
			tvVersionCode.setVisibility(View.GONE);
		try {
			// Drops the keep-screen-on window flag, which is no longer wanted once the splash is
			// gone.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		imgSplashScreen.setVisibility(View.GONE);
		// Replacing the image with a transparent color releases the splash drawable from the view.
		imgSplashScreen.setImageResource(android.R.color.transparent);
		try {

			// Unlocking the NavigationDrawer once the splash screen is cleared
			if (((MainActivity) getActivity()).mNavigationDrawerFragment != null)
				((MainActivity) getActivity()).mNavigationDrawerFragment.SetLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ClearSplashScreenDelayed(int milliSec) {
		// Posts ClearSplashScreen on the main thread, matching the fade animation's duration.
		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ClearSplashScreen();
			}
		}, milliSec);
	}

	private void checkForNeedToSendOfflineData() {
		// Starts sending the head of the removal queue the same way FinishRemoveSongs does, then
		// moves on to unsent purchases.
		try {
			JSONArray removeSongsJsArr = new JSONArray(TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", new JSONArray().toString()));
			if (removeSongsJsArr.length() > 0) {
				removeSongFromSP_ID = removeSongsJsArr.getString(0);
				try {
					int id = Integer.parseInt(removeSongFromSP_ID);
					((MainActivity) mainApp.getMainActivity()).songbookFragment.mBoughtSongsIds.remove((Object) id);
					((MainActivity) mainApp.getMainActivity()).storeFragment.mBoughtItems.remove((Object) id);
					refreshStoreAfterRemove(id);
				}
				catch (Exception ex) {}
				removeAllDeletedSongsFromSP();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		checkForUnSentPurchases();
	}

	private void removeAllDeletedSongsFromSP() {
		Log.d("remove all", "1");
		// Sends nothing while offline, leaving the queue in preferences. Two or more ids go out as
		// one comma-joined request, for example ["4","9"] becomes "4,9" after the trailing comma
		// is cut. A single id uses removeSongFromSP_ID, which callers set to the head first.
		if (TeltaLin_App.isHaveInternetConnection()) {
			Log.d("remove all", "2");
			try {
				Log.d("remove all", "3");
				JSONArray removeSongsJsArr = new JSONArray(TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", new JSONArray().toString()));
				if (removeSongsJsArr.length() > 0) {
					Log.d("remove all", "4");
					if (removeSongsJsArr.length() > 1) {
						Log.d("remove all", "5");
						StringBuilder ids = new StringBuilder();
						for (int i = 0; i < removeSongsJsArr.length(); i++) {
							ids.append(removeSongsJsArr.getString(i));
							ids.append(",");
						}
						reqRemoveSong = new DBHandler(this);
						reqRemoveSong.reqType = DBHandler.REMOVE_SONGS_SONGBOOK;
						reqRemoveSong.execute(ids.substring(0, ids.length() - 1));
					}
					else {
						reqRemoveSong = new DBHandler(this);
						reqRemoveSong.reqType = DBHandler.REMOVE_SONG_SONGBOOK;
						reqRemoveSong.execute(removeSongFromSP_ID);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void checkForUnSentPurchases() {
		// Sends the first saved purchase. An entry with a songId, meaning a value other than the
		// "-999" default, uses request type 38 with the id, receipt and signature; otherwise type
		// 39 with receipt and signature. resultFromSendUnSentPurchases drops the sent entry and
		// calls this again.
		try {
			JSONArray jsArrPurchases = new JSONArray(TeltaLin_App.getSp().getString("SP_BOUGHT_SAVED_ERROR_SENDING_JS_ARR", new JSONArray().toString()));
			if (jsArrPurchases.length() > 0) {
				reqSendUnsentPurchase = new DBHandler(this);

				if (!jsArrPurchases.optJSONObject(0).optString("songId", "-999").equals("-999")) {
					reqSendUnsentPurchase.reqType = 38;
					reqSendUnsentPurchase.execute(
					  jsArrPurchases.optJSONObject(0).optString("songId", "-999"),
					  jsArrPurchases.optJSONObject(0).optString("purchaseReceipt", "purchaseReceipt"),
					  jsArrPurchases.optJSONObject(0).optString("purchaseSignature", "purchaseSignature"));
				}
				else {
					reqSendUnsentPurchase.reqType = 39;
					reqSendUnsentPurchase.execute(
					  jsArrPurchases.optJSONObject(0).optString("purchaseReceipt", "purchaseReceipt"),
					  jsArrPurchases.optJSONObject(0).optString("purchaseSignature", "purchaseSignature"));
				}
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void buySongToSongbook(View v) {
		try {
			String itemBundleName;
			String itemBundleArtiste;
			String itemBundleType;
			View original = v;
			// Uses the parent row if it has an ID tag, otherwise the grandparent.
			if (((View) v.getParent()).getTag(R.id.ID) != null) {
				original = (View) v.getParent();
			}
			else
				original = (View) v.getParent().getParent();
			itemBundleName = original.getTag(R.id.SONG_SONG_NAME).toString();
			itemBundleArtiste = original.getTag(R.id.SONG_ARTIST_NAME).toString();
			// The truncated price, confirmed credit use, premium status or preview decides the add
			// type, in that order. The credit path returns after showing its dialog, and any
			// exception is printed and ignored.
			if ((int) (Float.parseFloat(original.getTag(R.id.SONG_PRICE).toString())) == 0) {
				itemBundleType = "free";
			} else if (TeltaLin_App.getUserDownloadsLeft() > 0) {
				final View v1 = original;
				new AlertDialog.Builder(getActivity()).setTitle(R.string.free_song_use).setMessage("Would like the free song to be '" + original.getTag(R.id.SONG_SONG_NAME).toString() + "' by '" + original.getTag(R.id.SONG_ARTIST_NAME).toString() + "'?").setPositiveButton(R.string.free_song_take, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TeltaLin_App.sendTrackerPlayerEvent("Preview Mode", "TapToUnlock");
						includeProgressBar.setVisibility(View.VISIBLE);
						reqAddSong = new DBHandler(SongbookFragment.this);
						reqAddSong.reqType = 9;
						reqAddSong.Tag2 = "CreditSong";
						reqAddSong.execute(v1.getTag(R.id.ID).toString(), "packageitem", "", "");
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setIcon(android.R.drawable.ic_dialog_info).show();
				return;
			} else if (mainApp.isUserPremium()) {
				itemBundleType = "premium";
			} else {
				itemBundleType = "preview";
			}
			includeProgressBar.setVisibility(View.VISIBLE);

			reqAddSong = new DBHandler(this);
			reqAddSong.reqType = 9;
			reqAddSong.execute(original.getTag(R.id.ID).toString(), itemBundleType, "", "");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void handleAfterBought(boolean alreadyOwned) {
		// A stored bought product id means a purchase just completed. The id is cleared and the
		// song to buy is added as "premium" with request type 15, tagged "Player";
		// resultFromAddSongAfterBought checks that tag before auto-playing.
		if (TeltaLin_App.GetBoughtProductId() != null) {
			if (((MainActivity) mainApp.getMainActivity()).storeFragment != null) {
				((MainActivity) mainApp.getMainActivity()).storeFragment.HandleAfterBought();
			}
			TeltaLin_App.SetBoughtProductId(null);
			includeProgressBar.setVisibility(View.VISIBLE);

			DBHandler reqAddAfterPurchase = new DBHandler(this);
			reqAddAfterPurchase.reqType = 15;
			reqAddAfterPurchase.Tag = "Player";
			reqAddAfterPurchase.execute(String.valueOf(mainApp.getSongIdToBuy()), "premium", "", "");
		}
		// The subscription screen is dismissed unless the purchase came from source 2.
		if (TeltaLin_App.getBoughtFrom() != 2) {
			try {
				((MainActivity) mainApp.getMainActivity()).buySubscriptionFragment.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TeltaLin_App.isTablet(getContext())) {
			if (((MainActivity) mainApp.getMainActivity()).storeFragment != null) {
				((MainActivity) mainApp.getMainActivity()).storeFragment.CheckSetSongOfDayPreviewText();
			}
			showMinistoreSongs();
		}
		includeProgressBar.setVisibility(View.VISIBLE);

		// Ends by refreshing the user profile through update-activity.
		updateActivity();
	}

	public void RemoveSong(String id) {

		TeltaLin_App.sendTrackerEvent("Songbook", "SongbookDelete");
		JSONArray removeSongsJsArr = null;
		try {
			removeSongsJsArr = new JSONArray(TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", new JSONArray().toString()));
			for (int i = 0; i < removeSongsJsArr.length(); i++) {
				if (removeSongsJsArr.getString(i).equals(id))
					return;
			}
			removeSongsJsArr.put(id);
			SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
			editor.putString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", removeSongsJsArr.toString());
			editor.apply();

			JSONArray jsArrUserSongs = new JSONArray();
			for (int i = 0; i < mainApp.getJsArrUserSongs().length(); i++) {
				if (!mainApp.getJsArrUserSongs().getJSONObject(i).optString("id").equals(id))
					jsArrUserSongs.put(mainApp.getJsArrUserSongs().getJSONObject(i));
			}
			mainApp.setJsArrUserSongs(jsArrUserSongs);
			FinishRemoveSongs();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void removeSongButton(View v) {
		// Queues the tapped row's song for removal and drops it from the list at once. Unlike
		// RemoveSong, the server request is sent when edit mode ends.
		TeltaLin_App.sendTrackerEvent("Songbook", "SongbookDelete");
		Log.d("removeSongbook", "click");
		View sItem = (View) v.getParent();
		JSONArray removeSongsJsArr = null;
		try {
			removeSongsJsArr = new JSONArray(TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", new JSONArray().toString()));
			for (int i = 0; i < removeSongsJsArr.length(); i++) {
				if (removeSongsJsArr.getString(i).equals(sItem.getTag(R.id.ID).toString()))
					return;
			}
			removeSongsJsArr.put(sItem.getTag(R.id.ID).toString());
			SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
			editor.putString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", removeSongsJsArr.toString());
			editor.apply();

			JSONArray jsArrUserSongs = new JSONArray();
			for (int i = 0; i < mainApp.getJsArrUserSongs().length(); i++) {
				if (!mainApp.getJsArrUserSongs().getJSONObject(i).optString("id").equals(sItem.getTag(R.id.ID).toString()))
					jsArrUserSongs.put(mainApp.getJsArrUserSongs().getJSONObject(i));
			}
			mainApp.setJsArrUserSongs(jsArrUserSongs);

			refreshSongbookListView();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	void AppendBoughtIds(DBHandler dbHandler) {
		// Marks the song to buy as owned in both bought sets and tells the store fragment; the
		// handler argument is not read.
		Log.i("append bought", "start");
		int id = mainApp.getSongIdToBuy();
		mBoughtSongsIds.add(id);
		((MainActivity) mainApp.getMainActivity()).storeFragment.mBoughtItems.add(id);
		((MainActivity) mainApp.getMainActivity()).storeFragment.BoughtSong(id);
	}

	public void resultFromAddSong(DBHandler dbHandler) {
		includeProgressBar.setVisibility(View.GONE);
		// A non-null Tag2 comes from a credit add and shows the first-purchase popup.
		if (dbHandler.Tag2 != null) {
			mainApp.castMainActivity().displayFirstPurchasePopup();
		}
		if (reqAddSong.requestResult.result == DBHandler.DONE) {
			// A welcome-popup add sets clearConsVisits. On success, the consecutive visit count in
			// the cached profile becomes "1" and the menu is refreshed.
			if (clearConsVisits) {
				clearConsVisits = false;
				try {
					mainApp.getJsArrUserProfile().getJSONObject(0).getJSONObject("userStats").put("consecutiveVisits", "1");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				((MainActivity) getActivity()).setMenuValues();
			}
			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			try {
				firstTimeAppLoading = false;
				JSONArray jsArrSongJsObj = reqAddSong.requestResult.resultJsonObject.getJSONArray("songs");
				// Several songs, as from the welcome popup, are each marked owned, reported to
				// search and store, and queued for download with their first complexity. A single
				// song sets songId and its last complexity, for example [2,4,6] gives "6", but
				// starts no download here.
				if (jsArrSongJsObj.length() > 1) {
					songItemsToDownload = new ArrayList<SongItem>();
					for (index = 0; index < jsArrSongJsObj.length(); index++) {
						int id = reqAddSong.requestResult.resultJsonObject.getJSONArray("songs").getJSONObject(index).getInt("id");
						mBoughtSongsIds.add(id);
						mainApp.castMainActivity().searchFragment.OnSongAdded(id);
						((MainActivity) mainApp.getMainActivity()).storeFragment.mBoughtItems.add(id);
						((MainActivity) mainApp.getMainActivity()).storeFragment.BoughtSong(id);
						Log.d("id", "added " + id);
						songItemsToDownload.add(
							new SongItem() {{
							id_int = reqAddSong.requestResult.resultJsonObject.getJSONArray("songs").getJSONObject(index).getInt("id");
							complexity_jsarr = new JSONArray(reqAddSong.requestResult.resultJsonObject.getJSONArray("songs").getJSONObject(index).optString("complexity", new JSONArray().toString()));
							complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
						}}
						);
					}
					downloadMultipleSongs();
				} else {
					JSONObject jsObjSong = jsArrSongJsObj.getJSONObject(0);
					JSONArray jsArrComplexity = new JSONArray(jsObjSong.optString("complexity", new JSONArray().toString()));
					complexity = String.valueOf(jsArrComplexity.getInt(jsArrComplexity.length() - 1));
					songId = jsObjSong.getString("id");

					int id = jsObjSong.getInt("id");
					mBoughtSongsIds.add(id);
					mainApp.castMainActivity().searchFragment.OnSongAdded(id);
					((MainActivity) mainApp.getMainActivity()).storeFragment.mBoughtItems.add(id);
					((MainActivity) mainApp.getMainActivity()).storeFragment.BoughtSong(id);
					Log.d("id", "added " + id);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// With two or more characters in the tablet search, it searches again and restores the
			// first visible row, so the added song's row updates in place.
			if (etSongbookTabletSearch != null && etSongbookTabletSearch.getText().length() >= 2) {
				int pos = lvSongbookTabletSearchResults.getFirstVisiblePosition();
				RefreshSearchTablet(etSongbookTabletSearch.getText(), pos);
			}
			updateDeviceAfterAddSongUpdateUserProfile();
			Log.i("ministore", "before condition");
			if (TeltaLin_App.isTablet(getActivity())) {
				// Refreshes the ministore's "new" tab from the server when the add came from the
				// ministore.
				if (isShouldRefreshMinistoreAfterAddedSong == true) {
					Log.i("ministore", "refresh after buy");
					View v = new View(getActivity());
					v.setTag(ministoreTabNameRefreshAfterAddedSong);
					DBHandler reqRefreshSongsTabAfterAddSong = new DBHandler(SongbookFragment.this, v);
					reqRefreshSongsTabAfterAddSong.reqType = DBHandler.REFRESH_SONGS_TAB_SONGBOOK;
					reqRefreshSongsTabAfterAddSong.execute("recently", ministoreTabNameForSendToServerRequest, "20", "", "0", "");
					isShouldRefreshMinistoreAfterAddedSong = false;
				}
			}
			showMinistoreSongs();
		} else {

			// A failed add shows the internet error and runs offline handling.
			TeltaLin_App.InternetError(getActivity());
			noInternetConnectionOrErrorResult();
		}
		reqAddSong = null;
	}

	public void HandleSongAddedAfterAd(String songId) {
		// After an ad-unlocked add, the profile is refreshed; the song id is not read.
		updateDeviceAfterAddSongUpdateUserProfile();
	}

	public void resultFromRemoveSong() {
		// Cleared first: the follow-up removal below sets it again.
		DBHandler finished = reqRemoveSong;
		reqRemoveSong = null;
		// Removes the sent id from the queue with commit, a synchronous write. If entries remain,
		// the next head is sent. For example, ["4","9"] sends "4,9", drops "4", then sends "9"
		// alone, then refreshes the store and list.
		if (finished.requestResult.result == DBHandler.DONE) {

			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			try {
				JSONArray removeSongsJsArr = new JSONArray(TeltaLin_App.getSp().getString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", new JSONArray().toString()));
				JSONArray tempjsArr = new JSONArray();
				for (int i = 0; i < removeSongsJsArr.length(); i++) {
					if (!removeSongsJsArr.getString(i).equals(removeSongFromSP_ID))
						tempjsArr.put(removeSongsJsArr.getString(i));
				}
				SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
				editor.putString("SP_REMOVE_SONGS_SONGBOOK_JS_ARR", tempjsArr.toString());
				editor.commit();

				if (tempjsArr.length() > 0) {
					removeSongFromSP_ID = tempjsArr.getString(0);
					try {
						int id = Integer.parseInt(removeSongFromSP_ID);
						((MainActivity) mainApp.getMainActivity()).songbookFragment.mBoughtSongsIds.remove((Object) id);
						((MainActivity) mainApp.getMainActivity()).storeFragment.mBoughtItems.remove((Object) id);
						refreshStoreAfterRemove(id);
					}
					catch (Exception ex) {}
					removeAllDeletedSongsFromSP();
				} else {
					refreshStoreAfterRemove(0);
					refreshSongbookListView();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		} else {

			noInternetConnectionOrErrorResult();
		}
	}

	public void resultFromSendUnSentPurchases() {
		// A result of 0 drops the first saved purchase, writes the rest back and sends the next;
		// any other result runs offline handling.
		if (reqSendUnsentPurchase.requestResult.result == 0) {
			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			try {
				JSONArray jsArrPurchases = new JSONArray(TeltaLin_App.getSp().getString("SP_BOUGHT_SAVED_ERROR_SENDING_JS_ARR", new JSONArray().toString()));
				JSONArray tempjsArr = new JSONArray();
				for (int i = 1; i < jsArrPurchases.length(); i++)
					tempjsArr.put(jsArrPurchases.getString(i));
				SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
				editor.putString("SP_BOUGHT_SAVED_ERROR_SENDING_JS_ARR", tempjsArr.toString());
				editor.apply();
				checkForUnSentPurchases();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		} else {

			noInternetConnectionOrErrorResult();
		}
	}

	private void displayPromotionExpireDate() {
		// Shows the promotion end countdown using elements 0, 1 and 2 of endPromotionDate as days,
		// hours and minutes.
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.popup_promotion_chris);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		((TextView) dialog.findViewById(R.id.daysId)).setText("" + TeltaLin_App.endPromotionDate[0]);
		((TextView) dialog.findViewById(R.id.hoursId)).setText("" + TeltaLin_App.endPromotionDate[1]);
		((TextView) dialog.findViewById(R.id.minutesId)).setText("" + TeltaLin_App.endPromotionDate[2]);

		dialog.findViewById(R.id.btn_upgrade).setOnClickListener(new OnClickListener() {
			// Upgrade opens the subscription view with purchase source 0; remind later only closes
			// the dialog.
			@Override
			public void onClick(View view) {
				TeltaLin_App.setBoughtFrom(0);
				((MainActivity) mainApp.getMainActivity()).navigateToSubscriptionView(false,"","","");
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.btn_remind).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.btn_got_it).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discounts 2 and 3 record "got it"; any other discount closes the dialog and the
				// promotion shows again.
				SharedPreferences.Editor edit = TeltaLin_App.getSp().edit();
				switch (TeltaLin_App.currentDiscount) {
				case 2:
					edit.putInt("got_it_chris", 1);
					break;
				case 3:
					edit.putInt("got_it_black", 1);
					break;
				}
				dialog.dismiss();
				edit.apply();
			}
		});

		// The close button is optional in the layout, so a missing view is ignored.
		try {
			dialog.findViewById(R.id.imgSubscribeSongsUpperX).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
		catch (Exception e) {}
		dialog.show();
	}

	public void displayNewWelcomePopup() {
		// A pending free-song count opens the picker. With no downloads left, nothing is shown.
		// Otherwise a simple popup offers the store.
		if (numOfFreeSongsAvailable > 0) {
			displayWelcomePopup();
			return;
		}
		if (TeltaLin_App.getUserDownloadsLeft() == 0) {
			return;
		}
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		dialog.setContentView(R.layout.popup_welcome_new);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		Button btnAllSongs = (Button) dialog.findViewById(R.id.btnAllSongs);
		btnAllSongs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				mainApp.castMainActivity().ShowStore();
			}
		});
		dialog.findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void displayWelcomePopup() {
		// Shows the welcome song picker; with a count of 0 nothing is shown.
		if (numOfFreeSongsAvailable == 0)
			return;
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		dialog.setContentView(R.layout.popup_welcome);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		((TextView) dialog.findViewById(R.id.tvPopupWelcomeTitle)).setText(notificationReason);
		((TextView) dialog.findViewById(R.id.tvPopupWelcomeChoose1Song)).setText(notificationTitle);

		ListView poupupWelcomeSongs = null;
		GridView poupupWelcomeSongsGrid = null;

		ImageView imgPopupWelcomeX = (ImageView) dialog.findViewById(R.id.imgPopupWelcomeX);

		if (!TeltaLin_App.isTablet(getContext())) {
			poupupWelcomeSongs = (ListView) dialog.findViewById(R.id.lvPoupupWelcomeSongs);
		}
		else {
			poupupWelcomeSongsGrid = (GridView) dialog.findViewById(R.id.gvPoupupWelcomeSongs);
		}

		Button btnPopupWelcomeDone = (Button) dialog.findViewById(R.id.btnPopupWelcomeDone);
		// The Done label shows how many songs are still to pick, for example "Done (3)".
		btnPopupWelcomeDone.setText(getString(R.string.Done) + " (" + numOfFreeSongsAvailable + ")");
		final TextView tvPopupWelcomeBottom = (TextView) dialog.findViewById(R.id.tvPopupWelcomeBottom);
		imgPopupWelcomeX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TeltaLin_App.sendTrackerEvent("WelcomePopUp", "WelcomeExit");
				dialog.dismiss();
			}
		});
		// The login hint appears only on phones, for logged-out users, when the notification
		// reason contains "Welcome".
		if (mainApp.isUserLoggedIn() == false && !TeltaLin_App.isTablet(getContext()) && notificationReason.contains("Welcome")) {
			tvPopupWelcomeBottom.setVisibility(View.VISIBLE);
			tvPopupWelcomeBottom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TeltaLin_App.sendTrackerEvent("WelcomePopUp", "WelcomeLogin");
					dialog.dismiss();
					((MainActivity) mainApp.getMainActivity()).DisplayFragment(((MainActivity) mainApp.getMainActivity()).loginFragment);
				}
			});
		} else {
			tvPopupWelcomeBottom.setVisibility(View.GONE);
		}
		btnPopupWelcomeDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TeltaLin_App.sendTrackerEvent("WelcomePopUp", "WelcomeComp");
				includeProgressBar.setVisibility(View.VISIBLE);
				// Joins the selected ids with commas, for example [12, 34] gives "12,34", marks
				// each for the rate-us prompt and adds them as "bonus". The count is set to 0 so
				// the picker is not offered again.
				String songsStr = "";
				for (int i = 0; i < mainApp.getListWelcomePopupSelectedSongs().size(); i++) {
					String id = String.valueOf(mainApp.getListWelcomePopupSelectedSongs().get(i));
					mainApp.ShowRateUsNextSongEnded(id);
					songsStr += id;
					if ((i + 1) < mainApp.getListWelcomePopupSelectedSongs().size()) {
						songsStr += ",";
					}
				}

				clearConsVisits = true;
				reqAddSong = new DBHandler(SongbookFragment.this);
				reqAddSong.reqType = DBHandler.ADD_SONG_FROM_SONGBOOK;
				reqAddSong.execute(songsStr, "bonus", "", "");
				numOfFreeSongsAvailable = 0;
				dialog.dismiss();
				checkDisplayLikeUsDialogBox();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(android.content.DialogInterface dialouge, int ketcode, KeyEvent mKeyEvent) {
				// Every key is consumed; a released back key closes the dialog.
				if (ketcode == KeyEvent.KEYCODE_BACK && mKeyEvent.getAction() == KeyEvent.ACTION_UP) {
					TeltaLin_App.sendTrackerEvent("WelcomePopUp", "WelcomeExit");
					dialog.dismiss();
				}
				return true;
			}
		});

		// Welcome songs are cached app-wide. The reply is read only when that cache is empty and
		// is then stored there. The request reference is cleared either way. With neither, no
		// popup shows.
		JSONArray jsArrayPopupWelcomeSongs = TeltaLin_App.getJsArrWelSongs();
		if (jsArrayPopupWelcomeSongs == null) {
			if (reqWelcomePopupSongs != null && reqWelcomePopupSongs.requestResult != null && reqWelcomePopupSongs.requestResult.resultJsonObject != null) {
				jsArrayPopupWelcomeSongs = reqWelcomePopupSongs.requestResult.resultJsonObject.optJSONArray("songs");
				TeltaLin_App.jsArrWelSongs = reqWelcomePopupSongs.requestResult.resultJsonObject.optJSONArray("songs");
			}
		}
		reqWelcomePopupSongs = null;
		if (jsArrayPopupWelcomeSongs == null)
			return;

		List<SongItem> songItems = new ArrayList<SongItem>();
		for (int i = 0; i < jsArrayPopupWelcomeSongs.length(); i++) {
			try {
				final JSONObject jsObjCurrentSong = jsArrayPopupWelcomeSongs.getJSONObject(i);
				songItems.add(
					new SongItem() {{
						id_int = jsObjCurrentSong.getInt("id");
						complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
						name_string = jsObjCurrentSong.getString("Name");
						songUrl = jsObjCurrentSong.optString("url", "");
						artist_string = jsObjCurrentSong.getString("Artist");
						songLength_string = jsObjCurrentSong.getString("songLength");
						pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
						purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
						userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress", new JSONArray().toString()));
						songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
						songPrice_double = jsObjCurrentSong.getDouble("songPrice");
						songNotif_string = jsObjCurrentSong.getString("songNotif");
						key_string = jsObjCurrentSong.getString("key");
						complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
						songReward = jsObjCurrentSong.optInt("rewarded", 0);
						isStore = false;
					}}
				);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!TeltaLin_App.isTablet(getContext())) {
			final CLV_UserWelcomePopup clv_UserWelcomePopup = new CLV_UserWelcomePopup(getActivity(), songItems);
			poupupWelcomeSongs.setDivider(null);

			poupupWelcomeSongs.setAdapter(clv_UserWelcomePopup);
			poupupWelcomeSongs.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int songId = Integer.parseInt(view.getTag(R.id.ID).toString());
					// Tapping a selected song deselects it, and tapping another adds it while
					// under the limit; otherwise a popup states the limit. The selection lives on
					// the application object. Done is enabled only when the selection equals the
					// count, for example 3 free songs with 1 selected shows "Done (2)" and stays
					// disabled.
					if (mainApp.getListWelcomePopupSelectedSongs().contains(songId)) {
						mainApp.getListWelcomePopupSelectedSongs().remove(mainApp.getListWelcomePopupSelectedSongs().indexOf(songId));
					} else {
						if (mainApp.getListWelcomePopupSelectedSongs().size() < numOfFreeSongsAvailable)
							mainApp.getListWelcomePopupSelectedSongs().add(songId);
						else {
							String upperSongsStr = "You can choose only " + String.valueOf(numOfFreeSongsAvailable);
							if (numOfFreeSongsAvailable > 1) {
								upperSongsStr += " songs";
							} else {
								upperSongsStr += " song";
							}
							TeltaLin_App.showPopupBoxOK(getActivity(), "Songs limit", upperSongsStr, android.R.drawable.ic_dialog_alert);
						}
					}
					if (mainApp.getListWelcomePopupSelectedSongs().size() == 0)
						((Button) dialog.findViewById(R.id.btnPopupWelcomeDone)).setText(getString(R.string.Done) + " (" + numOfFreeSongsAvailable + ")");
					else
						((Button) dialog.findViewById(R.id.btnPopupWelcomeDone)).setText(getString(R.string.Done) + " (" + String.valueOf(numOfFreeSongsAvailable - mainApp.getListWelcomePopupSelectedSongs().size()) + ")");
					clv_UserWelcomePopup.notifyDataSetChanged();
					if (mainApp.getListWelcomePopupSelectedSongs().size() == numOfFreeSongsAvailable) {
						dialog.findViewById(R.id.btnPopupWelcomeDone).setEnabled(true);
						dialog.findViewById(R.id.btnPopupWelcomeDone).getBackground().setColorFilter(getResources().getColor(R.color.azure), android.graphics.PorterDuff.Mode.MULTIPLY);
					}
					else {
						dialog.findViewById(R.id.btnPopupWelcomeDone).getBackground().setColorFilter(null);
						dialog.findViewById(R.id.btnPopupWelcomeDone).setEnabled(false);
						((Button) dialog.findViewById(R.id.btnPopupWelcomeDone)).setTextColor(parent.getResources().getColor(R.color.White));
					}
				}
			});

		}
		else {
			final CLV_UserWelcomePopup clv_UserWelcomePopup = new CLV_UserWelcomePopup(getActivity(), songItems);

			poupupWelcomeSongsGrid.setAdapter(clv_UserWelcomePopup);
			poupupWelcomeSongsGrid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int songId = Integer.parseInt(view.getTag(R.id.ID).toString());
					// Same selection rules as the phone list, applied to the tablet grid.
					if (mainApp.getListWelcomePopupSelectedSongs().contains(songId)) {
						mainApp.getListWelcomePopupSelectedSongs().remove(mainApp.getListWelcomePopupSelectedSongs().indexOf(songId));
					} else {
						if (mainApp.getListWelcomePopupSelectedSongs().size() < numOfFreeSongsAvailable)
							mainApp.getListWelcomePopupSelectedSongs().add(songId);
						else {
							String upperSongsStr = "You can choose only " + String.valueOf(numOfFreeSongsAvailable);
							if (numOfFreeSongsAvailable > 1) {
								upperSongsStr += " songs";
							} else {
								upperSongsStr += " song";
							}
							TeltaLin_App.showPopupBoxOK(getActivity(), "Songs limit", upperSongsStr, android.R.drawable.ic_dialog_alert);
						}
					}
					if (mainApp.getListWelcomePopupSelectedSongs().size() == 0)
						((Button) dialog.findViewById(R.id.btnPopupWelcomeDone)).setText(getString(R.string.Done) + " (" + numOfFreeSongsAvailable + ")");
					else
						((Button) dialog.findViewById(R.id.btnPopupWelcomeDone)).setText(getString(R.string.Done) + " (" + String.valueOf(numOfFreeSongsAvailable - mainApp.getListWelcomePopupSelectedSongs().size()) + ")");
					clv_UserWelcomePopup.notifyDataSetChanged();
					if (mainApp.getListWelcomePopupSelectedSongs().size() == numOfFreeSongsAvailable) {
						dialog.findViewById(R.id.btnPopupWelcomeDone).setEnabled(true);
						dialog.findViewById(R.id.btnPopupWelcomeDone).getBackground().setColorFilter(getResources().getColor(R.color.azure), android.graphics.PorterDuff.Mode.MULTIPLY);
					}
					else {
						dialog.findViewById(R.id.btnPopupWelcomeDone).getBackground().setColorFilter(null);
						dialog.findViewById(R.id.btnPopupWelcomeDone).setEnabled(false);
						((Button) dialog.findViewById(R.id.btnPopupWelcomeDone)).setTextColor(parent.getResources().getColor(R.color.White));
					}
				}
			});

		}
		dialog.show();
	}

	public void resultFromSearchSongsSongbookWelcome() {
		// Marks the welcome step of the startup gate. The reply stays in reqWelcomePopupSongs and
		// is read later by displayWelcomePopup.
		isCameFromWelcomePopup = true;
		if (reqWelcomePopupSongs.requestResult.result == DBHandler.DONE) {

			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();

			afterFirstLoadApp();
		} else {

			noInternetConnectionOrErrorResult();
		}
	}

	private void checkDisplayLikeUsDialogBox() {
		// Acts when exactly one free song remains: the count is reset to -1 and the like dialog is
		// shown unless the user opted out.
		if (numOfFreeSongsAvailable == 1) {
			numOfFreeSongsAvailable = -1;
			if (TeltaLin_App.getSp().getBoolean("SP_SHOW_LIKE_TELTALIN_DIALOG_BOX", true))
				showFirstDialogBoxLikeTeltaLin();
		}
	}

	private void showFirstDialogBoxLikeTeltaLin() {
		// Yes leads to the rating dialog; No stores the opt-out so the question is not asked
		// again.
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.Do_you_like_TeltaLin_message_box)).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDialogBoxLikeTeltaLin();
			}
		}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
				editor.putBoolean("SP_SHOW_LIKE_TELTALIN_DIALOG_BOX", false);
				editor.apply();
				dialog.dismiss();
			}
		}).show();
	}

	private void showDialogBoxLikeTeltaLin() {
		// Rate stores the opt-out and opens the app's listing through a market URI, falling back
		// to a web URL when no app handles it. Not now stores nothing, and No stores the opt-out.
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Thank_you_dialogbox_like_us)).setMessage(getString(R.string.We_love_you_too_Your_rating_means_a_lot_to_us_dialogbox_like_us)).setPositiveButton(R.string.Rate_TeltaLin_dialogbox_like_us, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
				editor.putBoolean("SP_SHOW_LIKE_TELTALIN_DIALOG_BOX", false);
				editor.apply();

				Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
				}
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.Not_Now_dialogbox_like_us, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.No_Thank_You_dialogbox_like_us, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
				editor.putBoolean("SP_SHOW_LIKE_TELTALIN_DIALOG_BOX", false);
				editor.apply();
				dialog.dismiss();
			}
		}).show();
	}

	public void resultFromAddSongAfterBought(DBHandler dbHandler) {
		((MainActivity) mainApp.getMainActivity()).GoBackToSongbook();
		AppendBoughtIds(dbHandler);
		try {
			Log.i("ministore", "refresh after buy");
			View v = new View(getActivity());
			v.setTag(ministoreTabNameRefreshAfterAddedSong);
			DBHandler reqRefreshSongsTabAfterAddSong = new DBHandler(SongbookFragment.this, v);
			reqRefreshSongsTabAfterAddSong.reqType = DBHandler.REFRESH_SONGS_TAB_SONGBOOK;
			reqRefreshSongsTabAfterAddSong.execute("recently", ministoreTabNameForSendToServerRequest, "20", "", "0", "");
		}
		catch (Exception ex) {}
		updateActivity();
		if (!"Player".equalsIgnoreCase(dbHandler.Tag))
			songItemClicked(mainApp.getSongViewPlayAfterAddFromStore(), true);
		showMinistoreSongs();
		includeProgressBar.setVisibility(View.GONE);
	}
	
	private void getSongAndFingers() {
		// The local file name is songId_complexity.xml, for example "12_3.xml", and the same key
		// without ".xml" indexes the cached fingers. A missing file fetches the song, a missing
		// fingers entry fetches fingers, and with both present the chain moves to the next song.
		try {
			String fileName = songId + "_" + complexity + ".xml";
			if (mainApp.searchAppFolderForSong(fileName) == true) {
				Log.i("GET_SONGS", "getSongAndFingers (mainApp.searchAppFolderForSong(fileName)) -> songId = " + songId + " --- complexity = " + complexity);
				if (mainApp.getJsObjSPFingers().length() == 0 || mainApp.getJsObjSPFingers().optString(songId + "_" + complexity, "").equals("")) {
					Log.d("jsObjSPFingers", "NOT FOUND");

					reqGetFingersData = new DBHandler(this);
					reqGetFingersData.reqType = DBHandler.GET_FINGERS_DATA_SONGBOOK;
					reqGetFingersData.execute(songId, complexity);
				} else {
					if (downloadingMultipleSongs == false)
						includeProgressBar.setVisibility(View.GONE);

					// The chain stops while a song is waiting to be played after an add.
					if (mainApp.getSongViewPlayAfterAddFromStore() == null && downloadingMultipleSongs == true)
						downloadMultipleSongs();
				}
			} else {
				Log.i("GET_SONGS", "getSongAndFingers (!mainApp.searchAppFolderForSong(fileName)) -> songId = " + songId + " --- complexity = " + complexity);
				reqGetSongData = new DBHandler(this);
				reqGetSongData.reqType = DBHandler.GET_SONG_SONGBOOK;
				reqGetSongData.execute(songId, complexity);
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			songItemsToDownload = new ArrayList<SongItem>();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			songItemsToDownload = new ArrayList<SongItem>();
		}
	}

	public void resultFromGetSong() {
		// A fetched file is followed by its fingers request; a failure hides the progress bar and
		// runs offline handling.
		if (reqGetSongData != null && reqGetSongData.requestResult != null && reqGetSongData.requestResult.result == DBHandler.DONE) {

			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			Log.d("Get Song FROM SONGBOOK", "Song File Path = " + reqGetSongData.requestResult.resultStr + " --- Song ID = " + songId + " --- Song Complexity = " + complexity);

			reqGetFingersData = new DBHandler(this);
			reqGetFingersData.reqType = DBHandler.GET_FINGERS_DATA_SONGBOOK;
			reqGetFingersData.execute(songId, complexity);
		}
		else {
			includeProgressBar.setVisibility(View.GONE);

			noInternetConnectionOrErrorResult();
		}
		reqGetSongData = null;
	}

	public void resultFromGetFingers() {
		// Cleared first: the next song's fingers request below sets it again.
		DBHandler finished = reqGetFingersData;
		reqGetFingersData = null;

		// Keeps the progress bar while a batch download or a pending play is in progress.
		if (downloadingMultipleSongs == false && mainApp.getSongViewPlayAfterAddFromStore() == null)
			includeProgressBar.setVisibility(View.GONE);
		if (finished != null && finished.requestResult != null && finished.requestResult.result == DBHandler.DONE) {
			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			try {
				JSONArray jsArrFingers = finished.requestResult.resultJsonObject.getJSONArray("FingersData");
				// Stores the fingers under songId_complexity, saves the whole cache to
				// preferences, then fetches the next queued song.
				mainApp.getJsObjSPFingers().put(songId + "_" + complexity, jsArrFingers);

				SharedPreferences.Editor editor = TeltaLin_App.getSp().edit();
				editor.putString("SP_JS_ARR_FINGERS_OBJ", mainApp.getJsObjSPFingers().toString());
				editor.apply();

				if (mainApp.getSongViewPlayAfterAddFromStore() == null && downloadingMultipleSongs == true)
					downloadMultipleSongs();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// A failure during a batch download after every startup reply has arrived hides the
			// splash, version text and progress views directly.
			if (downloadingMultipleSongs == true && isCameFromRegUpdate == true && isCameFromGetSongbook == true && isCameFromGetInitailStore == true && isCameFromWelcomePopup == true) {
				rootView.findViewById(R.id.pbProgressBar).setVisibility(View.GONE);
				includeProgressBar.setVisibility(View.GONE);
				tvVersionCode.setVisibility(View.GONE);
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				imgSplashScreen.setVisibility(View.GONE);
				imgSplashScreen.setImageResource(android.R.color.transparent);
			}

			noInternetConnectionOrErrorResult();
		}
	}

	public void resultFromSearchSongsStore(DBHandler dbHandler) {
		// A reply from a superseded search is dropped, leaving the newer search's progress and
		// results in place.
		if (dbHandler.Discard) {
			return;
		}
		includeProgressBar.setVisibility(View.GONE);
		if (reqSearchSong.requestResult.result == DBHandler.DONE) {
			int from = -1;
			try {
				from = Integer.valueOf(reqSearchSong.Tag);
			}
			catch (Exception e) {}
			if (TeltaLin_App.isHaveInternetConnection() == false)
				internetConnectionAvailavle();
			// Result layout: an "In songbook" header with its count, the local matches, an "In
			// store" header with its count, the store results, then a "discover more" row. Local
			// matches use the field's current text with the same name or artist test as phone
			// search.
			List<SongItem> songItems = new ArrayList<SongItem>();
			songItems.add(new SongItem() {{
				isSearchTitle = true;
				artist_string = getActivity().getString(R.string.In_Songbook);
				name_string = "0" + getActivity().getString(R.string._Results);
			}});
			int countSongbook = 0;
			for (int i = 0; i < mainApp.getJsArrUserSongs().length(); i++) {
				try {
					final JSONObject jsObjCurrentSong = mainApp.getJsArrUserSongs().getJSONObject(i);
					if (jsObjCurrentSong.getString("Name").toLowerCase(Locale.US).contains(etSongbookTabletSearch.getText().toString().toLowerCase(Locale.US)) || jsObjCurrentSong.getString("Artist").toLowerCase(Locale.US).contains(etSongbookTabletSearch.getText().toString().toLowerCase(Locale.US))) {
						countSongbook++;
						songItems.add(
							new SongItem() {{
							id_int = jsObjCurrentSong.getInt("id");
							complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
							name_string = jsObjCurrentSong.getString("Name");
							songUrl = jsObjCurrentSong.optString("url", "");
							artist_string = jsObjCurrentSong.getString("Artist");
							songLength_string = jsObjCurrentSong.getString("songLength");
							pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
							purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
							userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress", new JSONArray().toString()));
							songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
							songPrice_double = jsObjCurrentSong.getDouble("songPrice");
							songNotif_string = jsObjCurrentSong.getString("songNotif");
							key_string = jsObjCurrentSong.getString("key");
							complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
							songReward = jsObjCurrentSong.optInt("rewarded", 0);
							isStore = false;
							isSearchTitle = false;
						}}
						);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			songItems.get(0).name_string = String.valueOf(countSongbook) + getActivity().getString(R.string._Results);

			songItems.add(new SongItem() {{
				isSearchTitle = true;
				artist_string = getActivity().getString(R.string.In_Store);
				name_string = "0" + getActivity().getString(R.string._Results);
			}});

			JSONArray searchJsArr = reqSearchSong.requestResult.resultJsonObject.optJSONArray("songs");
			try {
				// With countSongbook rows after the first header, the store header sits at index
				// countSongbook + 1; for example, 2 local matches put it at 3.
				songItems.get(countSongbook + 1).name_string = String.valueOf(searchJsArr.length()) + getActivity().getString(R.string._Results);
				for (int i = 0; i < searchJsArr.length(); i++) {
					final JSONObject jsObjCurrentSong = searchJsArr.getJSONObject(i);
					songItems.add(
						new SongItem() {{
							id_int = jsObjCurrentSong.getInt("id");
							complexity_jsarr = new JSONArray(jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
							name_string = jsObjCurrentSong.getString("Name");
							songUrl = jsObjCurrentSong.optString("url", "");
							artist_string = jsObjCurrentSong.getString("Artist");
							songLength_string = jsObjCurrentSong.getString("songLength");
							pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
							purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");
							userProgress_jsarr = new JSONArray(jsObjCurrentSong.optString("userProgress", new JSONArray().toString()));
							songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));
							songPrice_double = jsObjCurrentSong.getDouble("songPrice");
							songNotif_string = jsObjCurrentSong.getString("songNotif");
							key_string = jsObjCurrentSong.getString("key");
							complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
							songReward = jsObjCurrentSong.optInt("rewarded", 0);
							isStore = true;
							isSearchTitle = false;
						}}
					);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			songItems.add(
				new SongItem() {{
					isDiscoverMoreSongs = true;
					artist_string = getResources().getString(R.string.discover_more_songs);
					name_string = "";
				}}
			);

			final CLV_UserSongbookTabletSearch clv_UserSongbookTabletSearch = new CLV_UserSongbookTabletSearch(getActivity(), songItems);
			lvSongbookTabletSearchResults.setDivider(null);

			lvSongbookTabletSearchResults.setAdapter(clv_UserSongbookTabletSearch);
			// Restores the scroll position passed in Tag, for example after an add refreshes the
			// search.
			if (from >= 0) {
				try {
					lvSongbookTabletSearchResults.setSelection(from);
				}
				catch (Exception ex) {}
			}
			lvSongbookTabletSearchResults.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// "Discover more" opens the store. Header rows do nothing. Songbook rows, with
					// IS_STORE "0", play through songItemClicked; store rows go through the
					// ministore click path.
					if (view.getTag(R.id.IS_DISCOVER_MORE).toString().equals("1")) {
						clearAndHideTabletSearch();
						mainApp.castMainActivity().ShowStore();
						// full store
					}
					else if (view.getTag(R.id.IS_SEARCH_TITLE).toString().equals("0")) {
						clearAndHideTabletSearch();
						if (view.getTag(R.id.IS_STORE).toString().equals("0")) {
							TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPlay");
							if (view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("1") || view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("0")) {
								TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPreview");
							}
							songItemClicked(view);
						} else {
							TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPlay");
							songSongbookMinistoreClicked(view, false);
						}
					}
				}
			});
		} else {

			noInternetConnectionOrErrorResult();
		}
		reqSearchSong = null;
	}

	private void clearAndHideTabletSearch() {
		// Clearing the text also fires the watcher with empty text, which hides the overlay again.
		try {
			lvSongbookTabletSearchResults.removeAllViews();
			lvSongbookTabletSearchResults.setAdapter(null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		lvSongbookTabletSearchResults.setVisibility(View.GONE);
		imgSongbookTabletSearchResultsBG.setVisibility(View.GONE);
		etSongbookTabletSearch.setText("");
	}

	public void resultFromRefresSongsTabAfterAddSong(DBHandler.DBHandler_RequestResult requestResult, View v) {
		// The view's tag picks which store array is replaced, matched case-insensitively against
		// the localized New, Popular, Top in Category and Free labels. Other tags and failed
		// replies change nothing.
		if (requestResult.result == DBHandler.DONE) {
			JSONArray jsArrSongs = requestResult.resultJsonObject.optJSONArray("songs");
			Log.d("Store Add Songs", jsArrSongs.toString());
			if (v.getTag().toString().equalsIgnoreCase(getString(R.string.New)))
				mainApp.setJsArrStoreNew(jsArrSongs);
			else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.Popular)))
				mainApp.setJsArrStorePopular(jsArrSongs);
			else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.Top_in_Category)))
				mainApp.setJsArrStoreTopInCategory(jsArrSongs);
			else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.Free)))
				mainApp.setJsArrStoreFree(jsArrSongs);
		}
	}
}
