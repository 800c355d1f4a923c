/*
 * A frameless pre-song popup that cannot be cancelled and shows the song name, artist, difficulty
 * and cover image, first with a progress indicator and, after hideProgressBar, with a tap-to-start
 * prompt. Reload stores the song data in fields and Refresh draws it. Reload can therefore come
 * before the view exists, in which case onViewCreated draws it later, or after, in which case it
 * draws at once. A tap after loading waits 500 ms, then calls the host's onArticleSelected and
 * dismisses the popup. The static shown flag stops show from opening a second popup while it is
 * true.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.teltalin.teltalin.Common.DialogFragmentExt;
import com.squareup.picasso.Picasso;

public class PreSongFragment  extends DialogFragmentExt {
    public static boolean shown = false;

    /**
     * True once hideProgressBar has run since the last Reload; Refresh uses it to put the tap
     * prompt back after it resets the view to the loading state.
     */
    boolean mHide;
    /**
     * These four fields are filled by Reload and drawn by Refresh.
     */
    String mSongTitle;
    String mArtistTitle;
    String mImageUrl;
    String mComplexityTitle;

    View mProgressBar;
    TextView mSongName;
    TextView mArtistName;
    ImageView mSongImage;
    /**
     * Stays null until onCreateView, and Refresh checks it to know whether there are views to
     * update.
     */
    View mRootView = null;
    TextView mLoaderText;
    TextView mDifficulty;

    private boolean canTapToStart = false;
    public boolean active = true;
    /**
     * Cleared by show and set only after the delayed callback has dismissed the popup.
     */
    public boolean done = false;

    // Container Activity must implement this interface
    PlayerActivityDialog.OnHeadlineSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host without the interface fails at attach time, with a message naming the
            // activity.
            mCallback = (PlayerActivityDialog.OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }


    @Override
    public void show(FragmentManager manager, String tag)
    {
        if (shown)
            return;
        super.show(manager, tag);
        shown = true;
        // A newly shown popup has not yet completed a tap-to-start.
        done = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /** Frameless dialog style */
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialog);

        /** Make this dialog not cancelable */
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false keeps the inflated view out of container; the DialogFragment places it in
        // the dialog itself.
        View view = inflater.inflate(R.layout.fragment_pre_song_popup, container, false);
        mRootView = view;
        mSongName = view.findViewById(R.id.tvSong);
        mArtistName = view.findViewById(R.id.tvArtist);
        mSongImage = view.findViewById(R.id.imgArtist);
        mLoaderText = view.findViewById(R.id.tvTapToStart);
        mDifficulty = view.findViewById(R.id.tvDifficulty);
        mProgressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Refresh();
    }

    /**
     * Draws the stored song data and puts the view back into the loading state. It does nothing
     * until the view exists.
     */
    void Refresh()
    {
        if (mRootView != null) {
            mSongName.setText(mSongTitle);
            mArtistName.setText(mArtistTitle);
            Log.d("presongdialog", "complexity " + mComplexityTitle);
            // Only the string "1" shows the beginner label; any other value, including null, shows
            // the pro label, and "1".equals avoids a null check.
            if ("1".equals(mComplexityTitle)) {
                mDifficulty.setText(R.string.difficulty_beginner);
            } else {
                mDifficulty.setText(R.string.dificully_pro);
            }
            // A null or empty URL clears the image, so an earlier song's cover does not stay on
            // screen.
            if (mImageUrl != null && !mImageUrl.isEmpty()) {
                Picasso.with(getContext()).load(mImageUrl).into(mSongImage);
            } else {
                mSongImage.setImageDrawable(null);
            }
            mLoaderText.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            // Removing the click handler means a tap during loading does nothing.
            mRootView.setOnClickListener(null);
            // If loading finished before this Refresh, for example before the view was created,
            // the prompt is restored here.
            if (mHide) {
                hideProgressBar();
            }
        }
    }

    /**
     * Starts showing a new song. mHide is reset so the new song starts in the loading state even
     * if the previous one had finished.
     */
    public void Reload(String songTitle, String artistTitle, String imageUrl, String complexityTitle)
    {
        active = true;
        mHide = false;
        mSongTitle = songTitle;
        mArtistTitle = artistTitle;
        mComplexityTitle = complexityTitle;
        mImageUrl = imageUrl;
        Refresh();
    }

    /**
     * Marks loading as finished and arms tap-to-start. It reads the view fields directly, so it
     * must run after onCreateView.
     */
    public void hideProgressBar()
    {
        // Set first, so that a later Refresh (from Reload, or from onViewCreated on a new view)
        // keeps the prompt.
        mHide = true;
        Log.d("cantaptostartdismiss", "hide  " + this.canTapToStart + " " + active);
        Log.d("cantaptostart", "val " + getId() + " " + canTapToStart);
        mLoaderText.setText(R.string.tap_to_start);
        mLoaderText.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        this.canTapToStart = true;
        Log.d("cantaptostartdismiss", "active set to true " );
        mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback and dismiss run 500 ms after the tap. The tap removes this handler,
                // so a second tap meanwhile does not run them again.
                v.setOnClickListener(null);
                // done becomes true only after the callback and dismiss have both run.
                mRootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCallback.onArticleSelected();
                        dismiss();
                        done = true;
                    }
                }, 500);
            }
        });
    }
}
