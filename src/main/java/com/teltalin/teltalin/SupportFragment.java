/*
 * Support screen with links to the FAQ, a send-message form and subscription restore, plus a back
 * button. The click handlers are attached 20 ms after the view is created, and each switches
 * fragments or calls into MainActivity.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportFragment extends ApplicationBaseFragment implements IInitFragment {
	

	int mSelectedItem = 0;
	/**
	 * Counts logo taps toward sending logs. FillView resets it, and it is also reset after each
	 * send.
	 */
	int mClickCount = 0;
	TeltaLin_App mainApp;
	private View rootView;
	
	public SupportFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
        rootView = inflater.inflate(R.layout.fragment_support_new, container, false);
        SetRootView(rootView);
        
        mainApp = (TeltaLin_App) this.getActivity().getApplication();
		// The delay runs initFragment after onCreateView has returned.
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
		mClickCount = 0;
	}
	
	
	@Override
	public Integer VerifyFields()
	{
		return null;
	}

	protected void initFragment()
	{

		rootView.findViewById(R.id.imgSupportLogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ten taps on the logo send the logs
				if (++mClickCount >= 10)
				{
					mClickCount = 0;
					SupportFragment.this.mainApp.castMainActivity().SendLogs();
				}
			}
		});

		rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GoBack();
			}
		});

        rootView.findViewById(R.id.btnFAQ).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                ((MainActivity) mainApp.getMainActivity()).DisplayFragment(((MainActivity) getActivity()).faqFragment);
			}
        });

        rootView.findViewById(R.id.btnSendMessage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity)mainApp.getMainActivity()).DisplayFragment(((MainActivity)getActivity()).sendMessageFragment);
            }
        });

        rootView.findViewById(R.id.btnRestoreSubscriptions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) mainApp.getMainActivity()).getPurchases();
            }
        });
	}

}
