/*
 * Help desk screen with a close button and two entries, FAQ and Support. Each entry sends a
 * tracker event tagged "HelpDesk" and asks MainActivity to display its faqFragment or
 * supportFragment, while the close button calls GoBack. The three views are looked up in
 * onCreateView, but their listeners are only attached in initFragment, which is posted 20 ms
 * later.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpDeskFragment extends ApplicationBaseFragment {

    private View imgHelpDeskUpperX;
    private View imgHelpDeskButtonFAQ;
    private View imgHelpDeskButtonSupport;

    public HelpDeskFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View lrootView = inflater.inflate(R.layout.fragment_help, container, false);
        imgHelpDeskUpperX = lrootView.findViewById(R.id.imgHelpDeskUpperX);
        imgHelpDeskButtonFAQ = lrootView.findViewById(R.id.imgHelpDeskButtonFAQ);
        imgHelpDeskButtonSupport = lrootView.findViewById(R.id.imgHelpDeskButtonSupport);
        SetRootView(lrootView);
        Handler mHandleDB = new Handler();
        Runnable mRunner = new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        };
        // Until this delayed run finishes, the three views are present but taps on them have no
        // effect.
        mHandleDB.postDelayed(mRunner,20);
        return lrootView;
    }

    protected void initFragment()
    {
        imgHelpDeskUpperX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });

        imgHelpDeskButtonFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tracker event is sent before navigation, so it is logged even if the
                // fragment switch changes the screen.
                TeltaLin_App.sendTrackerEvent("HelpDesk","FAQ");
                ((MainActivity)HelpDeskFragment.this.getActivity()).DisplayFragment(((MainActivity)HelpDeskFragment.this.getActivity()).faqFragment);
            }
        });

        imgHelpDeskButtonSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TeltaLin_App.sendTrackerEvent("HelpDesk","Support");
                ((MainActivity)HelpDeskFragment.this.getActivity()).DisplayFragment(((MainActivity)HelpDeskFragment.this.getActivity()).supportFragment);
            }
       });
    }

    /**
     * The screen has no input fields, so there is never anything to reject.
     */
    @Override
    public Integer VerifyFields() {
        return null;
    }
}
