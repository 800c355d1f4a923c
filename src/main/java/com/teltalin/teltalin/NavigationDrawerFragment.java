/*
 * Builds the side-drawer content and wires it to the host activity's DrawerLayout. onCreateView
 * inflates a phone or tablet layout and caches the panel views in fields, most of them public so
 * other code can toggle them. The host must implement NavigationDrawerCallbacks, which onAttach
 * enforces, and must call setUp after the views exist so that closeDrawer and the drawer listener
 * have a layout and a container to work on. On phones, closing the drawer hides the login,
 * logged-in and settings panels.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class NavigationDrawerFragment extends Fragment {
    public static final String debugTag = "debug";

    /**
     * Filled in onCreateView, so these are null until the view has been created.
     */
    public View includeProgressBar, imgMenuSettings, rlMenuSettingsBubble,llMenuSettingsBubble, rlMenuUserLoggedin, rlMenuUserLogin,imgMenuSettingsBubble,
            imgMenuUserLoginX, imgMenuUserLoggedinX, btnMenuUserLoginLogin, tvMenuUserLoginSongsCredit, tvMenuUserLoggedInSongsCredit;
    /**
     * Only showHideNavList touches this view.
     */
    private View rlMenuStoreList;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Written to the bundle in onSaveInstanceState and read back in onCreate; it is 0 on a fresh
     * start.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Needs setUp to have run first, since that is where mDrawerLayout and mFragmentContainerView
     * are assigned.
     */
    public DrawerLayout mDrawerLayout;public void closeDrawer(){
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
    public View mFragmentContainerView,mDrawerContent;

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks the container up in the activity, so the activity's content view must already be
        // laid out.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Locked closed, so the user cannot swipe the drawer open. Every close is routed to
        // changeToNormalView.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                changeToNormalView();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }
    public void changeToNormalView(){
        // On phones, hides both user panels and the settings bubble and resets the settings icon's
        // tag to "0". On tablets it closes the drawer instead.
        if (!TeltaLin_App.isTablet(getContext())){
            rlMenuUserLogin.setVisibility(View.GONE);
            rlMenuUserLoggedin.setVisibility(View.GONE);
            imgMenuSettings.setTag("0");
            rlMenuSettingsBubble.setVisibility(View.GONE);

        }else {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }
    /**
     * When called from onCreate on a new instance, setUp has not run yet, so only the callback
     * fires.
     */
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
            // A host that does not implement the interface fails here with a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops notifying an activity that is gone.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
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

    /**
     * INVISIBLE keeps the row's space in the layout. Any exception, for example before
     * onCreateView has run, leaves the row unchanged.
     */
    public void SetShow3DayFeature(boolean show){
        try {
            View ll = mDrawerContent.findViewById(R.id.rlMenuUserLoginLoginInARow);
            if (show){
                ll.setVisibility(View.VISIBLE);
            }else {
                ll.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){

        }
    }
    /**
     * Has no effect on tablets.
     */
    public void showHideNavList(boolean show){
        if (!TeltaLin_App.isTablet(getContext())){
            if (show){
                rlMenuStoreList.setVisibility(View.VISIBLE);
            }else {
                rlMenuStoreList.setVisibility(View.GONE);
            }
        }
    }
    public boolean isDrawerOpen(){
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Phones get this layout. Tablets switch to the navigation-drawer layout below.
        int in = R.layout.fragment_songbook_new;


        if (TeltaLin_App.isTablet(getContext())){
            in = R.layout.fragment_navigation_drawer;
        }
            // Not attached here, because the fragment system adds the returned view itself.
            mDrawerContent = inflater.inflate(in, container, false);

        rlMenuStoreList = mDrawerContent.findViewById(R.id.rlMenuStoreList);
        imgMenuSettings = mDrawerContent.findViewById(R.id.imgMenuSettings);
        rlMenuSettingsBubble = mDrawerContent.findViewById(R.id.rlMenuSettingsBubble);
        rlMenuUserLoggedin = mDrawerContent.findViewById(R.id.rlMenuUserLoggedin);
        rlMenuUserLogin = mDrawerContent.findViewById(R.id.rlMenuUserLogin);
        imgMenuSettingsBubble = mDrawerContent.findViewById(R.id.imgMenuSettingsBubble);
        llMenuSettingsBubble = mDrawerContent.findViewById(R.id.llMenuSettingsBubble);
        imgMenuUserLoginX = mDrawerContent.findViewById(R.id.imgMenuUserLoginX);
        btnMenuUserLoginLogin = mDrawerContent.findViewById(R.id.btnMenuUserLoginLogin);
        imgMenuUserLoggedinX = mDrawerContent.findViewById(R.id.imgMenuUserLoggedinX);
        tvMenuUserLoginSongsCredit=mDrawerContent.findViewById(R.id.tvMenuUserLoginSongsCredit);
        tvMenuUserLoggedInSongsCredit=mDrawerContent.findViewById(R.id.tvMenuUserLoggedInSongsCredit);
        includeProgressBar = mDrawerContent.findViewById(R.id.includeProgressBar);
        return mDrawerContent;
    }
}
