package com.teltalin.teltalin;

import android.app.Activity;
import android.app.Service;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;

import com.teltalin.teltalin.MidiPlayer.IMidiService;
import com.teltalin.teltalin.MidiPlayer.MidiSequenceObserver;
import com.teltalin.teltalin.MidiPlayer.MidiSequenceSF;
import com.teltalin.teltalin.MidiPlayer.NotePlayer;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The playback service
 */
public class MidiPlayerServiceSF implements IMidiService
{
    private static final CharSequence TAG = "MidiPlayerService";
	/**
	 *The currently loaded midiSequence
	 */
	private volatile MidiSequenceSF midiSequence = null;
	/**
	 * Binder to allow client to access the inner MidiPlayerService object
	 */
	private final Binder binder = new MidiPlayerServiceBinderSF();


    /**
     * Is there currently active temporary change in Rate Factor?
     * null if not
     */
    private Float mTempRate = null;

    boolean fluidstarted = false;
    private Service mService;
    private Activity mainActivity;

    /**
     * Owns the foreground state of the given Service. A new sequence is created on each load.
     */
    public MidiPlayerServiceSF(Service service)
    {
        this.mService = service;
    }

	public void playNote(int noteValue)
	{
    }





    /**
     * Resets the player service to initial state
     */
    public void reset()
    {
        if (isInitialized())
            pause();

        // Foreground state and its notification are dropped even when nothing is loaded. pause()
        // is only called when a sequence exists, because it throws otherwise.
        mService.stopForeground(true);

        NotePlayer.Instance().allNotesOff();
    }

	/**
	 * Check whether a midi sequence is currently loaded
	 * @return Whether a midi sequence is loaded
	 */
	public boolean isInitialized()
	{
			return  midiSequence != null;
	}

	/**
	 * Loads a starts a midi file from a given Uri
	 * @param uri The Uri of the midi file to load
	 * @param observer
	 * @return Whether the operation was successful
	 */
	public boolean loadMidiSequence(Activity act,Uri uri,final MidiSequenceObserver observer)
	{
		boolean result = false;
         this.mainActivity = act;
		// Stops the old sequence before replacing it, so two sequences never play at once.
		if (isInitialized())
		{
			pause();
		}
		
		try
		{
			midiSequence = new MidiSequenceSF(mainActivity, null, new MidiSequenceObserver()
			{

				@Override
				public void onPlaybackFinished()
				{
					observer.onPlaybackFinished();
                    // The end of playback also removes the foreground notification.
                    mService.stopForeground(true);
				}

				@Override
				public void onPlaybackStarted() {
					observer.onPlaybackStarted();
				}
			});

            // A rate set while nothing was loaded is applied once to the new sequence, then
            // forgotten.
            if (mTempRate != null){
                changeRate(mTempRate, false);
                mTempRate = null;
            }

			result = true;
		}
		catch (Exception e)
		{

	     		 // On any exception midiSequence keeps its previous value, which is either the
	     		 // paused old sequence or null.
	     		 result = false; //We have failed to load the file 
		}
		
		
		return result;
	}

	/**
	 * Returns whether a loaded song is currently playing
	 * @return Whether a loaded song is currently playing
	 */
	public boolean isPlaying()
	{	
		return isInitialized() && midiSequence.isPlaying();
	}

	/**
	 * Mutes or enables the right track
	 * @param mute Should we mute the midiSequence
	 */
	public void muteTrackRight(boolean mute)
	{
		// With no sequence loaded the exception is swallowed and the setting is lost, not kept for
		// the next load.
		try
		{
			midiSequence.muteTrackRight = mute;
		}
		catch (Exception ignore){}
	}
	/**
	 * Mutes or enables the left track
	 * @param mute Should we mute the midiSequence
	 */	
	public void muteTrackLeft(boolean mute)
	{
		try
		{
			midiSequence.muteTrackLeft = mute;
		}
		catch (Exception ignore){}
	}
	/**
	 * Decides whether or not to play the metronome while the song is playing
	 * @param playMetronome Should the metronome sound be played
	 */
	public void playMetronome(boolean playMetronome)
	{
		try
		{
			midiSequence.playMetronome = playMetronome;
		}
		catch (Exception ignore){}
	}
	/**
	 * Returns the current rate factor or 1.0 if the no song is loaded
	 */
	public float raiseRate()
	{
		// Steps up by 0.05 only while below 1.0. The sum is rounded to two decimals through a
		// US-format string, so float error does not build up, for example 0.95 + 0.05 becomes
		// "1.00", which is 1.0. The US locale keeps a dot decimal that Float.valueOf can parse.
		if (midiSequence == null)
			return 1;

		if (midiSequence.getRateFactor() < 1F)
		{
			TeltaLin_App.sendTrackerPlayerEvent("Speed", "SpeedUp");
			NumberFormat nf = NumberFormat.getNumberInstance(java.util.Locale.US);

			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);


			String s = nf.format(midiSequence.getRateFactor() + 0.05F);

			midiSequence.setRateFactor(Float.valueOf(s));
			return midiSequence.getRateFactor();
		}

		return 1F;
	}
	/**
	 * Returns the current rate factor or 0.1 if the no song is loaded
	 */	
	public float reduceRate()
	{
		// Steps down by 0.05 only while above 0.10, rounded the same way, for example 0.15 becomes
		// 0.10. At or below 0.10, or with no sequence, it returns 0.10 and changes nothing.
		if (midiSequence == null || midiSequence.getRateFactor() <= 0.1F)
			return 0.10F;
		TeltaLin_App.sendTrackerPlayerEvent("Speed","SpeedDown");

        NumberFormat nf = NumberFormat.getNumberInstance(java.util.Locale.US);

        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);


        String s = nf.format(midiSequence.getRateFactor() - 0.05F);

        midiSequence.setRateFactor(Float.valueOf(s));
		return midiSequence.getRateFactor();

    }


    public float changeRate(float rate)
    {
            return changeRate(rate, true);
    }

    /**
     * With no sequence the rate is stored in mTempRate for the next load and returned as given.
     */
    private float changeRate(float rate, boolean internally)
    {
        if (midiSequence == null){
            mTempRate = rate;
        } else {
            midiSequence.setRateFactor(rate);
            return midiSequence.getRateFactor();
        }
        return rate;
    }

	/**
	 * Begins the playback of the loaded midiSequence from the current position
	 */
	public void start()
	{
        // NotePlayer is initialized before the state check, so this happens even when start
        // throws.
        NotePlayer.Instance().Initialize(mService);

		if (!isInitialized())
			throw new IllegalStateException("MidiPlayerService not initialized");
    
		midiSequence.start();
	}
	/**
	 * Pauses the playback of the loaded file
	 */	
	public void pause()
	{


		if (!isInitialized())
			throw new IllegalStateException("MidiPlayerService not initialized");
			
		midiSequence.pause();

        mService.stopForeground(true);

	}
	/**
	 * Resumes playback of the loaded file from the current position
	 */	
	public void resume()
	{
		if (!isInitialized())
			throw new IllegalStateException("MidiPlayerService not initialized");
			
		midiSequence.requestPlayAnimation();
		midiSequence.start();
	}
	/**
	 * Resumes playback of the loaded file from the current position
	 */
	public void resumeAfterChange(final boolean shouldHearTones)
	{
		// when not playing and tones should not be heard, start muted and pause again shortly after
		if (!isPlaying() && !shouldHearTones) {
			midiSequence.isShouldHearTones = false;
			midiSequence.requestPlayAnimation();
			midiSequence.start();

			// Re-enables tones only after the pause. mainActivity must be a PlayerActivity here.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					((PlayerActivity)mainActivity).pauseMusic();
					midiSequence.isShouldHearTones = true;
				}
			}, 5);
		} else {
			midiSequence.isShouldHearTones = true;
			midiSequence.requestPlayAnimation();
			midiSequence.start();
		}
	}




	/**
	 * Prepares the midiSequence for replay from the begining  
	 */
	public void rewind()
	{
		if (!isInitialized())
			throw new IllegalStateException("MidiPlayerService not initialized");
				
		midiSequence.rewind();
        mService.stopForeground(true);
	}   

	public void killDriver()
	{
			NotePlayer.Instance().allNotesOff();
			NotePlayer.Instance().Dispose();
	}
	/**
	 * Jumps to a user defined point in the song
	 * @param pos position in song in seconds
	 * @param shouldPlay Should start playing after seeking
	 */	
	public void findEventByTimeInSong(long pos,boolean shouldPlay)
	{
		if (midiSequence!= null) midiSequence.findEventByTimeInSong(pos, shouldPlay);
	}

	public void findEventByTimeInSong(long pos)
	{
		// Seeking keeps the current playing or paused state.
		if (midiSequence!= null) midiSequence.findEventByTimeInSong(pos, midiSequence.isPlaying());
	}




	/**
	 * Releases NotePlayer after the reset. start() initializes it again.
	 */
	public void destory()
	{
		this.reset();
		killDriver();
	}
	
	/**
	 * Inner Binder which is used to obtain a reference to the MidService object 
	 */
	public class MidiPlayerServiceBinderSF extends Binder
	{
		public MidiPlayerServiceSF getService()
		{
			return MidiPlayerServiceSF.this;
		}
	}
}
