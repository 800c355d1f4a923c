/*
 * A rate-us screen with three controls; each one hides this fragment through EndDialog. The rate
 * button also opens the app's store page, first through a market URI and, if no app handles that,
 * through the web URL. The click listeners are attached by initFragment, which runs 20 ms after
 * the view is created, so taps in that window do nothing.
 */
package com.teltalin.teltalin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class RateUsFragment extends Fragment
{

    private TeltaLin_App mainApp;
    Button mRateUs;
    Button mNotNow ;
    ImageView  mXButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainApp = (TeltaLin_App)getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.rate_us_fragment, container,false);
        mRateUs = rootView.findViewById(R.id.btn_rate_us);
        mNotNow = rootView.findViewById(R.id.btn_not_now);
        mXButton = rootView.findViewById(R.id.img_x_button);

        // A Handler built here posts to the looper of the thread running onCreateView, so
        // initFragment runs on that thread after the view is returned.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initFragment();
            }
        },20);

        return rootView;
    }

    /**
     * Hides the fragment but does not remove it. commitAllowingStateLoss keeps the commit from
     * throwing if the activity state has already been saved.
     */
    void EndDialog()
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getActivity().getSupportFragmentManager().beginTransaction().hide(RateUsFragment.this).commitAllowingStateLoss();
            }
        });
    }

    protected void initFragment()
    {
        // The X button is checked for null, while the other two buttons are used without a check.
        if (mXButton != null) {
            mXButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EndDialog();
                }
            });
        }
        mNotNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EndDialog();
            }
        });

        mRateUs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The screen is hidden before the store opens, so it is no longer shown on return.
                EndDialog();
                final String appPackageName = getActivity().getPackageName();
                try
                {
                    // Throws ActivityNotFoundException when no installed app handles the market
                    // scheme; the catch then opens the web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }
}
