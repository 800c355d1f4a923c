/*
 * Shows a dialog that offers a rewarded ad, or a subscription, to unlock one song. Song data comes
 * either from tags on the player's last view (player mode) or from extras on MainActivity's
 * pending intent, and is filled 20 ms after the view is created by initFragment, which also
 * enables later FillView calls. A one-second polling loop on loadHandler switches between the
 * watch button and a loading overlay; onStart starts it and onStop or onDismiss stops it. Watching
 * calls ShowRewardedAd with three callbacks: rewarded sends a DBHandler request for songID,
 * canceled restarts polling and notLoaded skips straight on. ResultFromRewardedAd takes a finished
 * DBHandler and continues to the song on success.
 */
package com.teltalin.teltalin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltalin.teltalin.Common.DialogFragmentExt;
import com.squareup.picasso.Picasso;

public class WatchAdFragment extends DialogFragmentExt implements IInitFragment {

	/**
	 * Set only by initFragment after the first fill; until then FillView does nothing.
	 */
	boolean Initialized = false;

	private View rootView;
	
	Handler loadHandler;
	
	/**
	 * ID of the song the ad unlocks; set by InnerFillView, sent by MakeAdRequest and cleared after
	 * a result.
	 */
	String songID;

	/**
	 * Polling ticks since monitoring last started; above 15 the watch button is shown even without
	 * a loaded ad.
	 */
	int mloadCount = 0;

	/**
	 * Chooses the player or main-activity path for song data, callbacks and ad orientation.
	 */
	public boolean isPlayer = false;
	
	private TeltaLin_App mainApp;

	public WatchAdFragment() {
		isPlayer = false;
	}

	public WatchAdFragment(boolean _isPlayer) {
		isPlayer = _isPlayer;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {

		mainApp = ((TeltaLin_App) getActivity().getApplication());

		loadHandler = new Handler();

        // Get layout
		rootView = inflater.inflate(R.layout.fragment_watch_ad, container, false);

        rootView.findViewById(R.id.button_x).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In main mode the pending intent is cleared, so a later InnerFillView finds
				// nothing to show.
				if (!isPlayer)
					mainApp.castMainActivity().watchAdPlayerIntent = null;
				dismiss();
			}
		});

        rootView.findViewById(R.id.btnWatchAd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Gated like the visible button, so a tap does nothing before the ad loads or the
				// polling wait ends.
				if (IsAdReady())
					getOrientation().ShowRewardedAd(getActivity(), songID, rewarded, canceled,notLoaded);
			}
		});
        
        rootView.findViewById(R.id.btnSubscribe).setOnClickListener(new View.OnClickListener() {
			
 			@Override
			public void onClick(View v) {
 				dismiss();
 				
 				if (isPlayer)
 					((PlayerActivity)getActivity()).displaySubScribeFragment();
 				else
 					mainApp.castMainActivity().ShowSubscribeFragment();
			}
		});

        // fill the dialog after a short delay
        Handler handler = new Handler();
        // Filling is deferred 20 ms and done by initFragment, which also marks the dialog as
        // initialized.
        handler.postDelayed(

                new Runnable() {
                    public void run() {
						initFragment();

                    }
                }, 20);

        return rootView;
	}

    @Override
    public void FillView() {
        // Ignored until initFragment has run; afterwards the refill runs 20 ms later.
        if (!Initialized)
            return;

        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        InnerFillView();
                    }
                }, 20);
    }

    /**
     * Passed to ShowRewardedAd for when no ad can be shown; posts to the activity's handler, then
     * skips the ad: the player continues its song flow, the main activity starts its pending
     * activity.
     */
    Runnable notLoaded = new Runnable() {
		
		@Override
		public void run() {
			if (isPlayer)
			{
				((PlayerActivity)getActivity()).mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						((PlayerActivity)getActivity()).playSongAfterSongEndedDone();
						dismissAllowingStateLoss();
					}
				});
			}
			else
			{
				mainApp.castMainActivity().mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissAllowingStateLoss();
						mainApp.castMainActivity().StartActivityAfterAd();
					}
				});
			}
		}
	};
	
	/**
	 * Passed as the reward callback: dismisses the dialog, then asks DBHandler to record the
	 * reward for songID.
	 */
	Runnable rewarded = new Runnable() {
		
		@Override
		public void run() {
			if (isPlayer)
			{
				((PlayerActivity)getActivity()).mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissAllowingStateLoss();
						MakeAdRequest();
					}
				});
			}
			else
			{
				mainApp.castMainActivity().mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissAllowingStateLoss();
						MakeAdRequest();
					}
				});
			}
		}
	};
	
	void MakeAdRequest()
	{
		// A null songID only shows an error toast and sends nothing.
		if (songID!=null)
		{
			DBHandler db = new DBHandler(this);
			db.reqType = 100003;
			
			db.execute(songID);
		}
		else
			Toast.makeText(getActivity(), "Error in rewarded ad", Toast.LENGTH_LONG).show();
	}

	/**
	 * A canceled ad restarts polling, which also resets the tick count.
	 */
	Runnable canceled = new Runnable() {
		
		@Override
		public void run() {
			StartAdMonitoring();
		}
	};

	/**
	 * A result of 0 counts as success. songID is cleared on both outcomes. The dialog is dismissed
	 * by then, so only the app, not getActivity(), is at hand.
	 */
	public void ResultFromRewardedAd(DBHandler dbHandler)
	{
		if (dbHandler.requestResult.result ==0)
		{
			mainApp.castMainActivity().songbookFragment.HandleSongAddedAfterAd(songID);
			
			mainApp.castMainActivity().mWatchedAdSongs.add(songID);
			
			if (isPlayer)
			{
				((PlayerActivity) mainApp.getPlayerActivity()).playSongAfterSongEndedDone();
			}
			else
			{
				mainApp.castMainActivity().StartActivityAfterAd();
			}
		}
		else
			Toast.makeText(mainApp, "Error in rewarded ad", Toast.LENGTH_LONG).show();
		
		songID = null;
	}

    StringBuilder urlBuilder = new StringBuilder();

    /**
     * Inserts "_bg" before the last dot, e.g. "cover.jpg" becomes "cover_bg.jpg"; a string with no
     * dot comes back unchanged.
     */
    String ImageUrlToLargeImageUrl(String mainUrl)
	{
        int bgIndex = mainUrl.lastIndexOf('.');
        if (bgIndex<0)
            return mainUrl;

        urlBuilder.setLength(0);
        urlBuilder.append(mainUrl);
        urlBuilder = urlBuilder.insert(bgIndex,"_bg");
        return urlBuilder.toString();
    }

	void InnerFillView()
	{
		// Cleared first, so a missing data source leaves no earlier song ID behind.
		songID = null;
		if (isPlayer)
		{
			// Player mode reads the song from tags on the parent of the player's last view, which
			// must be a RelativeLayout with non-null name, artist, image and ID tags.
			View v = ((PlayerActivity)getActivity()).last;
			if (v!=null)
			{
				RelativeLayout rl = (RelativeLayout)v.getParent();
				String songName = rl.getTag(R.id.SONG_NAME).toString();
				String artistName = rl.getTag(R.id.SONG_ARTIST_NAME).toString();
                String songImage = rl.getTag(R.id.SONG_IMAGE).toString();
                songID = rl.getTag(R.id.ID).toString();

				ImageView imgSong = (ImageView)rootView.findViewById(R.id.imgSong);
				
				String pictureUrl_string = ImageUrlToLargeImageUrl(songImage);
				Picasso.with(this.getActivity()).load(pictureUrl_string).into(imgSong);
				
				TextView tvSong = (TextView)rootView.findViewById(R.id.tvSongName);
				tvSong.setText(songName);
				TextView tvArtist = (TextView)rootView.findViewById(R.id.tvArtist);
				tvArtist.setText(artistName);
				
				StartAdMonitoring();
			}
		}
		else
		{
			// Main mode reads the same four fields from the extras of MainActivity's pending
			// intent.
			Intent i = mainApp.castMainActivity().watchAdPlayerIntent;
			if (i!=null)
			{
                String songName = i.getStringExtra("songSongName");
                String artistName = i.getStringExtra("songArtistName");
                String songImage = i.getStringExtra("songImage");
				songID = i.getStringExtra("songId");

				ImageView imgSong = (ImageView)rootView.findViewById(R.id.imgSong);
            
                String pictureUrl_string = ImageUrlToLargeImageUrl(songImage);
                Picasso.with(this.getActivity()).load(pictureUrl_string).into(imgSong);

				TextView tvSong = (TextView)rootView.findViewById(R.id.tvSongName);
                tvSong.setText(songName);
				TextView tvArtist = (TextView)rootView.findViewById(R.id.tvArtist);
                tvArtist.setText(artistName);

				StartAdMonitoring();
			}
		}
	}
	
	void StartAdMonitoring()
	{
		mloadCount = 0;
		// Removing pending callbacks first keeps a single polling loop when monitoring restarts
		// from onStart, a fill or a canceled ad.
		loadHandler.removeCallbacksAndMessages(null);
		loadHandler.post(checkLoadedRunnable);
	}
	
	Runnable checkLoadedRunnable = new Runnable() {
		public void run() {
			if (IsAdReady())
			{
				rootView.findViewById(R.id.btnWatchAd).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.adLoadingOverlay).setVisibility(View.INVISIBLE);
			}
			else
			{
				rootView.findViewById(R.id.btnWatchAd).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.adLoadingOverlay).setVisibility(View.VISIBLE);
				
			}
			mloadCount++;
			// Re-posts itself every second until callbacks are removed in onStop, onDismiss or a
			// restart.
			loadHandler.postDelayed(checkLoadedRunnable,1000);
		}
	};
	
	ApplicationAdManager.AdOrientation getOrientation()
	{
		// Player mode uses the landscape ad slot, other screens the portrait one.
		return isPlayer?ApplicationAdManager.getInstance().mLandscape:ApplicationAdManager.getInstance().mPortrait;
	}
	
	boolean IsAdReady()
	{
		// The first tick runs at count 0, so the tick at count 16, about 16 seconds after start,
		// is the first to pass without a loaded ad.
		return getOrientation().isRewardedAdLoaded() || mloadCount>15;
	}
	
	public void onStart(){
		super.onStart();
		StartAdMonitoring();
	}

	public void onStop(){
		super.onStop();
		loadHandler.removeCallbacksAndMessages(null);
	}
	
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		loadHandler.removeCallbacksAndMessages(null);
	}

	protected void initFragment() {
		InnerFillView();
		Initialized = true;
	}
}
