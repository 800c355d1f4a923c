/*
 * Shows a dialog telling the user their time limit is up, with the limit in minutes, a button
 * leading to the subscribe screen and a close button. The "PlayerActivity" argument decides
 * whether both buttons route through the player activity or the main activity. The description
 * text is filled 20 ms after the view is created by initFragment, which also sets Initialized.
 * FillView ignores calls before that point and afterwards refills the text after another 20 ms
 * delay.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltalin.teltalin.Common.DialogFragmentExt;

public class TimeIsUpFragment extends DialogFragmentExt implements IInitFragment {
    private View rootView;
    private TeltaLin_App mainApp;
    private boolean isCameFromPlayer;
    boolean Initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainApp = (TeltaLin_App) getActivity().getApplication();


        Bundle bundle = this.getArguments();
        rootView = inflater.inflate(R.layout.fragment_time_is_up,container, false);
        // A missing bundle, or a bundle without the flag, means the dialog was opened from the
        // main screen.
        if (bundle != null && bundle.getBoolean("PlayerActivity", false)) {
            isCameFromPlayer = true;
        } else {
            isCameFromPlayer = false;

        }

        View btnAccess = rootView.findViewById(R.id.btnAccess);
        btnAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The dialog is dismissed first in both branches, then the subscribe screen is
                // opened on the activity matching the origin.
                if (isCameFromPlayer) {
                    TimeIsUpFragment.this.dismiss();
                    ((PlayerActivity) mainApp.getPlayerActivity()).displaySubScribeFragment();
                } else {
                    TimeIsUpFragment.this.dismiss();
                    mainApp.castMainActivity().ShowSubscribeFragment();
                }
            }
        });

        rootView.findViewById(R.id.button_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing from the player also sends a back press to the player activity, so the
                // user leaves the player as well as the dialog.
                if (isCameFromPlayer) {
                    TimeIsUpFragment.this.dismiss();
                    mainApp.getPlayerActivity().onBackPressed();

                } else {

                    TimeIsUpFragment.this.dismiss();
                }
            }
        });
        // The fill is posted with a delay rather than run here, so it happens after onCreateView
        // has returned the inflated root.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                initFragment();
            }
        }, 20);

        return rootView;
    }

    @Override

    public void FillView() {
        // Before initFragment has run, the call is dropped rather than queued.
        if (!Initialized) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InnerFillView();
            }
        }, 20);
    }

    void InnerFillView() {
        String timeInMinutes = mainApp.getTimeLimitInMinutes();
        // The minutes string is passed as the format argument of the timeup_description resource.
        String text = mainApp.getResources().getString(R.string.timeup_description, timeInMinutes);
        ((TextView) rootView.findViewById(R.id.tvTimeDesc)).setText(text);

    }

    protected void initFragment() {
        InnerFillView();
        Initialized = true;
    }

}
