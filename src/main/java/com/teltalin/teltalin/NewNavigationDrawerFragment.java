/*
 * Builds a navigation drawer from the fixed mItems table. onCreateView inflates the layout,
 * creates the login and three-day helpers, wires the buttons, and then fills the top and bottom
 * lists. Each item is shown or hidden according to login state and user status. Offline mode swaps
 * the login panel and the item list for a notice. setUp must supply the DrawerLayout before any
 * open, close or lock call. Its listener slides an optional push view, fades a blur overlay, and
 * runs a one-shot Runnable once the drawer has closed, which is how store items navigate after
 * closing.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class NewNavigationDrawerFragment extends Fragment  {
    public static final String debugTag = "debug";

    /**
     * Containers for the item rows: ShowOnBottom false goes to top, true goes to bottom.
     */
    private LinearLayout topLayout, bottomLayout;
    private View mOfflineNotification, LoginInRow, drawerItems, includeProgressBar;
    private User3DayLogin mUserDay3Login;
    /**
     * Read by Show3DaysInARow so that the row stays hidden while offline.
     */
    private boolean mIsOffline = false;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private NavigationDrawerCallbacks mCallbacks;
    private int mCurrentSelectedPosition = 0;
    private DrawerLayout mDrawerLayout;
    /**
     * mPushView is optional. When it is set, it is shifted right as the drawer slides open.
     */
    private View mPushView, mDrawerContainer;
    private View mFragmentContainerView,mDrawerContent, mLoginSignupPanel, mBlurLayout;
    private Animation mFadeIn,mFadeOut;
    private UserLoginData mUserLoginData;
    /**
     * Remembered so that leaving offline mode restores the row to the last requested state.
     */
    private boolean mShow3DaysInRow = false;
    public void SetPushView(View view){
        mPushView = view;
    }

    /**
     * An item is hidden if it is login-only and the user is logged out, or if it is flagged
     * non-premium-only and the status is "2". Because && binds before ||, either condition hides
     * it on its own. For example, MyProfirle is login-only and is GONE when logged out. Needs
     * PopulateItems to have set item.View first.
     */
    private void SetLoggedInItems(boolean isLoggedIn){
        boolean isNonPremium = "2".equalsIgnoreCase(TeltaLin_App.getUserStatus());
        for (int i = 0; i < mItems.length; i++) {
            DrawerItem item = mItems[i];
            if (item.ShowOnLoginOnly && !isLoggedIn || item.ShowNonPremiumOnly && isNonPremium){
               item.View.setVisibility(View.GONE);
            }else{
                item.View.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Each call inflates and adds new rows, so it is run once, from onCreateView.
     */
    private void PopulateAllItems(){
        PopulateItems(topLayout, false);
        PopulateItems(bottomLayout, true);
        // Assumes the host activity is a MainActivity.
        MainActivity mainActivity = ((MainActivity) getActivity());
        SetLoggedInItems( mainActivity.getMainApp().isUserLoggedIn());
    }

    public void GoToSupport(){
        OpenDrawer();
        // The view argument is null, which SupportClick does not use.
        SupportClick.onClick(null);
    }
    /**
     * Example: with isBottom true, the rows New, Popular, AllCategories and AllSongs are added in
     * table order, tagged "0", "1", "3" and "13".
     */
    private void PopulateItems(LinearLayout parent, boolean isBottom){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < mItems.length; i++) {
            DrawerItem item = mItems[i];
            if (item.ShowOnBottom == isBottom) {

                Log.d("drawerItem" , item.Name);
                View view = inflater.inflate(R.layout.drawer_item, parent, false);

                TextView text = view.findViewById(R.id.tvText);
                text.setText(item.Title);

                ImageView image = view.findViewById(R.id.imgIcon);
                image.setImageResource(item.Icon);
                view.setTag(item.Tag);
                parent.addView(view);
                // Kept so that SetLoggedInItems can change this row's visibility later.
                item.View = view;
                view.setOnClickListener(item.Listener);


            }
        }
    }
   public void OpenDrawer(){
        // Drops any pending after-close action, so it cannot fire on a later close.
        DrawerClosedRunnable = null;
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }
    /**
     * One-shot action: set by CloseDrawer(Runnable), then run and cleared in onDrawerClosed.
     */
    Runnable DrawerClosedRunnable = null;
    private void CloseDrawer(Runnable run){
        DrawerClosedRunnable = run;
        CloseDrawer();
    }
    public void CloseDrawer(){
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * The boolean returned by UserLoginData decides the layout: the sign-in panel shows only when
     * logged out, and the item visibility follows.
     */
    public void PopulateLoginData(){
        boolean loggedIn = mUserLoginData.PopulateLoginData();

        if (loggedIn){
            mLoginSignupPanel.setVisibility(View.GONE);
        }else{
            mLoginSignupPanel.setVisibility(View.VISIBLE);
        }
        SetLoggedInItems(loggedIn);
    }
    public void SetOfflineMode(boolean isOffline){
        // Set first, because Show3DaysInARow below reads mIsOffline.
        mIsOffline = isOffline;
        if (mIsOffline){
            mLoginSignupPanel.setVisibility(View.GONE);
            if ( LoginInRow != null)
            LoginInRow.setVisibility(View.GONE);
            drawerItems.setVisibility(View.GONE);
            mOfflineNotification.setVisibility(View.VISIBLE);
        }else{
            Show3DaysInARow(mShow3DaysInRow);
            drawerItems.setVisibility(View.VISIBLE);
            mOfflineNotification.setVisibility(View.GONE);
            // Also resets the login panel and item visibility to match the current login state.
            PopulateLoginData();
        }
    }
    public void ShowProgressBar(boolean show){
        if (show){
            includeProgressBar.setVisibility(View.VISIBLE);
        }else{
            includeProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }


    public boolean isDrawerOpen(){
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
    /**
     * Takes a DrawerLayout lock-mode constant and requires setUp to have run.
     */
    public void SetLockMode(int lockMode){
        mDrawerLayout.setDrawerLockMode(lockMode);
    }
    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   Unused; the drawer container is looked up by R.id.drawer_container.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, View blurLayout ) {
        mBlurLayout = blurLayout;
        // The fragmentId argument is not used. The container is always R.id.drawer_container.
        mFragmentContainerView = getActivity().findViewById(R.id.drawer_container);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if ( mPushView != null) {
                    // Example: with a drawer 300 px wide at slideOffset 0.5, the push view moves
                    // 150 px.
                    float moveFactor = (mDrawerContent.getWidth() * slideOffset);
                    mPushView.setTranslationX(moveFactor);
                }
                if( mBlurLayout != null){
                    // The overlay appears and is raised once the drawer is past 10% open, and its
                    // alpha then tracks the offset, e.g. 0.4 at 40% open.
                    if (slideOffset > 0.1f && mBlurLayout.getVisibility() != View.VISIBLE) {
                        mBlurLayout.bringToFront();
                        mBlurLayout.setVisibility(View.VISIBLE);
                    }
                    mBlurLayout.setAlpha(slideOffset);
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if( mBlurLayout != null){
                    mBlurLayout.setVisibility(View.GONE);
                }
                // Cleared after running so that the action fires only once.
                if ( DrawerClosedRunnable != null){DrawerClosedRunnable.run(); DrawerClosedRunnable = null;}
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING){
                    // Uses mainApp, which is only set in onCreateView.
                    mainApp.castMainActivity().CloseAllDrawerFragments();
                }
            }
        });

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // The user cannot swipe the drawer open until SetLockMode changes this. OpenDrawer opens
        // it from code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate on recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    public void Show3DaysInARow(boolean show3Days){
        mShow3DaysInRow = show3Days;
        if (LoginInRow != null) {
            // The row is visible only when status is not "2", not offline, and show3Days is true.
            // Otherwise it is INVISIBLE and keeps its space.
            if (!"2".equals(TeltaLin_App.getUserStatus()) && !mIsOffline && show3Days) {
                LoginInRow.setVisibility(View.VISIBLE);
            } else {
                LoginInRow.setVisibility(View.INVISIBLE);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);

        }

        selectItem(mCurrentSelectedPosition);
    }
    /**
     * The fragment is taken from this fragment's activity, but it is displayed through the
     * activity returned by mainApp. Both casts assume MainActivity.
     */
    private View.OnClickListener LoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            MainActivity mainActivity = (MainActivity) mainApp.getMainActivity();
            MainActivity myActiv = (MainActivity) getActivity();
            mainActivity.DisplayFragment(myActiv.loginFragment);
        }
    };
    private View.OnClickListener SignupClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            MainActivity mainActivity = (MainActivity) mainApp.getMainActivity();
            MainActivity myActiv = (MainActivity) getActivity();
            mainActivity.DisplayFragment(myActiv.signupFragment);
        }
    };

    private View.OnClickListener MySongbookClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mainApp.castMainActivity().GoBackToSongbook();
        }
    };
    private View.OnClickListener ProfileClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            MainActivity mainActivity = (MainActivity) mainApp.getMainActivity();
            MainActivity myActiv = (MainActivity) getActivity();
            mainActivity.DisplayFragment(myActiv.myProfileFragment);
        }
    };
    private View.OnClickListener SupportClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            MainActivity mainActivity = (MainActivity) mainApp.getMainActivity();
            MainActivity myActiv = (MainActivity) getActivity();
            mainActivity.DisplayFragment(myActiv.supportFragment);
        }
    };
    /**
     * Opens the same login fragment that LoginClick does.
     */
    private View.OnClickListener SwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            MainActivity mainActivity = (MainActivity) mainApp.getMainActivity();
            MainActivity myActiv = (MainActivity) getActivity();
            mainActivity.DisplayFragment(myActiv.loginFragment);
        }
    };
    private View.OnClickListener StoreClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Navigation is deferred until onDrawerClosed. It then passes the clicked row, which
            // carries the item's tag, to goToStore.
            CloseDrawer(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.goToStore(view);

                }
            });
        }
    };

    /**
     * Assigned in onCreateView and used by the listeners and the drawer listener.
     */
    TeltaLin_App mainApp;
    /**
     * Each entry holds a name, title string, icon, tag, bottom flag, login-only flag and listener.
     * Field initializers run top to bottom, so the listener fields above already hold their values
     * here. Moving this array above them would store null listeners.
     */
    DrawerItem mItems[] = new DrawerItem[] {
            new DrawerItem("MySongbook", R.string.my_songbook,
                    R.drawable.library_music_icon,null, false, false, MySongbookClick),
            new DrawerItem("MyProfirle", R.string.my_profile,
                    R.drawable.user_circle_icon,null, false, true, ProfileClick),
            new DrawerItem("Support", R.string.support,
                    R.drawable.life_ring_icon,null, false, false, SupportClick),
            new DrawerItem("SwitchAccount", R.string.switch_account,
                    R.drawable.sign_out_icon,null, false, true, SwitchClick),
            new DrawerItem("New", R.string.newstore_mobile_new,
                    R.drawable.star_icon,"0", true, false, StoreClick),
            new DrawerItem("Popular", R.string.popular,
                    R.drawable.heart_icon,"1", true, false, StoreClick),
            new DrawerItem("AllCategories", R.string.all_categories,
                    R.drawable.list_alt_icon,"3", true, false, StoreClick),
            new DrawerItem("AllSongs", R.string.all_songs,
                    R.drawable.queue_music_icon,"13", true, false, StoreClick),

    };
    /**
     * Per-row settings plus View, the inflated row, which stays null until PopulateItems runs.
     */
    class DrawerItem
    {
        public DrawerItem(String name, int title, int icon, String tag, boolean showOnBottom, boolean showOnLoginOnly, View.OnClickListener listener)
        {
            Name = name;
            Title = title;
            Icon = icon;
            ShowOnBottom = showOnBottom;
            ShowOnLoginOnly = showOnLoginOnly;
            Listener = listener;
            Tag = tag;

        }
        public View.OnClickListener Listener;
        /**
         * Returns the same item, so the call can be chained after the constructor in the table.
         */
        public DrawerItem ShowNonPremium(boolean showNonPremium)
        {
            ShowNonPremiumOnly = showNonPremium;
            return this;
        }
        public String Name;
        public int Title;
        public int Icon;
        public String Tag;
        public boolean ShowOnBottom = false;
        public boolean ShowOnLoginOnly = false, ShowNonPremiumOnly = false;
        public View View;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        int in = R.layout.fragment_new_navigation_drawer;


            mDrawerContent = inflater.inflate(in, container, false);

        includeProgressBar = mDrawerContent.findViewById(R.id.includeProgressBar);
        mOfflineNotification = mDrawerContent.findViewById(R.id.tvOffline);

        mLoginSignupPanel = mDrawerContent.findViewById(R.id.layout_signin);
        topLayout = (LinearLayout) mDrawerContent.findViewById(R.id.top_drawer_layout);
        bottomLayout = (LinearLayout) mDrawerContent.findViewById(R.id.bottom_drawer_layout);

        LoginInRow = mDrawerContent.findViewById(R.id.LoginInRowLayout);
        drawerItems = mDrawerContent.findViewById(R.id.drawer_items);
        // Assumes the application object is a TeltaLin_App.
        mainApp = (TeltaLin_App)getActivity().getApplication();
        View userLayout = mDrawerContent.findViewById(R.id.layout_user_id);
        mUserLoginData = new UserLoginData(mainApp, userLayout);
        // Receives the same LoginInRowLayout view that LoginInRow holds.
        mUserDay3Login = new User3DayLogin((MainActivity) mainApp.getMainActivity(), mDrawerContent.findViewById(R.id.LoginInRowLayout));

        View signup = mDrawerContent.findViewById(R.id.btn_signup);
        signup.setOnClickListener(SignupClick);

        // The variable is reused here for the login button.
        signup =mDrawerContent.findViewById(R.id.btnMenuUserLoginLogin);
        signup.setOnClickListener(LoginClick);

        userLayout.setOnClickListener(ProfileClick);

        // Runs last, because SetLoggedInItems needs mainApp and the containers to be set.
        PopulateAllItems();
        return mDrawerContent;
    }
}
