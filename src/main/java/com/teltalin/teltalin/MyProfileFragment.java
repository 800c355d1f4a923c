/*
 * Profile screen showing login details through UserLoginData, a user ID line, and buttons for
 * upgrade, restore purchases and change password, each routed to a MainActivity method. Views are
 * bound in initFragment, posted 20 ms after onCreateView. FillView refreshes the screen: it shows
 * change password only when TeltaLin_App.deafultUser is "0", hides all subscription labels and the
 * upgrade button, and writes the user ID text. A hidden counter on the login image turns on the
 * limit timer after seven taps.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * the My profile module.
 *
 */
public class MyProfileFragment extends ApplicationBaseFragment implements IInitFragment {

    private View rootView;
    TeltaLin_App mainApp;
    Button mUpgradeButton;
    Button mChangePasswordButton;

    TextView  mBasicSubscrition;
    TextView  mPremiumSubscrition;
    TextView  mExpiration;
    TextView  mExpirationValue;

    /**
     * Created in initFragment from the layout_user_id view, so FillView expects initFragment to
     * have run first.
     */
    UserLoginData mUserLogin;

    public MyProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        mainApp = ((TeltaLin_App) getActivity().getApplication());
        SetRootView(rootView);
        Handler mHandleDB = new Handler();
        Runnable mRunner = new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        };
        mHandleDB.postDelayed(mRunner, 20);
        return rootView;
    }

    /**********************************************************************************************/
    protected void initFragment() {
        mUserLogin = new UserLoginData(mainApp,rootView.findViewById(R.id.layout_user_id));
        // seven taps on the login image turn on the limit timer
        mUserLogin.mLoginImage.setOnClickListener(new View.OnClickListener() {
            // The count lives in this listener, so it resets only when initFragment creates a new
            // listener.
            int mCount =0;
            @Override
            public void onClick(View view) {
                mCount++;
                // Equality fires once, on exactly the seventh tap; taps eight and later skip this
                // branch because the count keeps rising.
                if(mCount==7){
                    mainApp.setShowLimitTimer();
                    Toast.makeText(getContext(),"Showing user timer",Toast.LENGTH_SHORT).show();
                }

            }


        });

        mUpgradeButton = (Button) rootView.findViewById(R.id.btnUpgarde);
        mBasicSubscrition = (TextView) rootView.findViewById(R.id.tvBasicSubscription);
        mPremiumSubscrition = (TextView) rootView.findViewById(R.id.tvPremiumSubscription);
        mExpiration = (TextView) rootView.findViewById(R.id.tvPremiumExpiration);
        mExpirationValue = (TextView) rootView.findViewById(R.id.tvPremiumExperiationValue);
        mChangePasswordButton=(Button) rootView.findViewById(R.id.btnChangePassword);
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });

        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mainApp.getMainActivity()).ShowSubscribeFragment();
            }
        });

        // Asks MainActivity to fetch the user's existing purchases.
        rootView.findViewById(R.id.btnRestoreSubscriptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mainApp.getMainActivity()).getPurchases();
            }
        });
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mainApp.getMainActivity()).DisplayFragment(((MainActivity) mainApp.getMainActivity()).changePasswordFragment);
            }
        });
    }

    @Override
    public void FillView() {
        mUserLogin.PopulateLoginData();
        // The comparison is written with the constant first, so a null deafultUser simply hides
        // the button.
        if("0".equals(TeltaLin_App.deafultUser))
        {
            mChangePasswordButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mChangePasswordButton.setVisibility(View.INVISIBLE);
        }
        // Every subscription view and the upgrade button start hidden, and nothing in this class
        // shows them again.
        mBasicSubscrition.setVisibility(View.INVISIBLE);
        mUpgradeButton.setVisibility(View.INVISIBLE);
        mPremiumSubscrition.setVisibility(View.INVISIBLE);
        mExpiration.setVisibility(View.INVISIBLE);
        mExpirationValue.setVisibility(View.INVISIBLE);

        String userId = TeltaLin_App.getUserID();
        // A missing ID is shown as the bare label; for example, a null ID gives the my_user_id_
        // text with nothing after it.
        if (userId == null) {
            userId = "";
        }

        String userIdText = getResources().getString(R.string.my_user_id_) + userId;
        TextView tvUserId = (TextView) rootView.findViewById(R.id.tvUserId);
        tvUserId.setText(userIdText);
    }

    @Override
    public Integer VerifyFields() {
        return null;
    }
}
