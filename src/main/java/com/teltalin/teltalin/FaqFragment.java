/*
 * Shows a static FAQ screen whose only interaction is a back button that returns to the previous
 * screen.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FaqFragment extends ApplicationBaseFragment
{
    private View imgFaqUpperX;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView=inflater.inflate(R.layout.fragment_faq_new, container, false);
        
        imgFaqUpperX=  rootView.findViewById(R.id.imgBackButton);

        SetRootView(rootView);

        // The back-button listener is attached 20 ms after the view is created, so taps before
        // then do nothing.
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

    protected void initFragment()
    {
        imgFaqUpperX.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GoBack();
            }
        });

    }


	@Override
	public Integer VerifyFields() {
		// Returns null because this screen has no input fields to check.
		return null;
	}
}
