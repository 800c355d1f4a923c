/*
 * An Android service that hands out itself through a local Binder and implements IMidiService by
 * delegating to a sound-font MIDI player. It creates that player in onCreate after initializing
 * the native NotePlayer. If the native library cannot be linked, it disposes NotePlayer and leaves
 * the delegate null. Every later call then falls back to a no-op or a fixed return value.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.teltalin.teltalin.MidiPlayer.IMidiService;
import com.teltalin.teltalin.MidiPlayer.MidiSequenceObserver;
import com.teltalin.teltalin.MidiPlayer.NotePlayer;

/**
 * Passes every IMidiService call to mUnderlaying. While that is null (the native player failed to
 * load) the calls do nothing: nothing loads, plays or is initialized.
 */
public class FallBackMidiService extends Service implements IMidiService 
{
	private final Binder binder = new FallBackMidiServiceBinder();
	private static final CharSequence TAG = "MidiPlayerService";

	IMidiService mUnderlaying;
	
	@Override
	public IBinder onBind(final Intent intent) 
	{
		// Clients bound in the same process cast this to FallBackMidiServiceBinder and call
		// getService to reach this object.
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) 
	{
		// Playback state is reset whenever the client unbinds.
		reset();
		return super.onUnbind(intent);
	}
	

	public class FallBackMidiServiceBinder extends Binder 
	{
		public FallBackMidiService getService() 
		{
			return FallBackMidiService.this;
		}
		
	}

	@Override
	public void reset()
	{
		if (mUnderlaying != null) mUnderlaying.reset();
	}
	

	@Override
	public boolean isInitialized()
	{
		return mUnderlaying != null && mUnderlaying.isInitialized();
	}

	@Override
	public boolean loadMidiSequence(Activity activity, Uri streamUri, MidiSequenceObserver observer)
	{
		return mUnderlaying != null && mUnderlaying.loadMidiSequence(activity, streamUri, observer);
	}

	@Override
	public boolean isPlaying() 
	{
		return mUnderlaying != null && mUnderlaying.isPlaying();
	}

	
	
	@Override
	public void muteTrackRight(boolean mute)
	{
		if (mUnderlaying != null) mUnderlaying.muteTrackRight(mute);
	}

	@Override
	public void muteTrackLeft(boolean mute)
	{
		if (mUnderlaying != null) mUnderlaying.muteTrackLeft(mute);
	}

	@Override
	public void playMetronome(boolean enable)
	{
		if (mUnderlaying != null) mUnderlaying.playMetronome(enable);
	}
	
	@Override
	public float raiseRate() 
	{
		// Without a player, raising the rate reports 1.
		return mUnderlaying != null ? mUnderlaying.raiseRate() : 1F;
	}

	@Override
	public float reduceRate()
	{
		// Without a player, reducing the rate reports 0.10.
		return mUnderlaying != null ? mUnderlaying.reduceRate() : 0.10F;
	}
	
	@Override
	public float changeRate(float newRate) 
	{
		// Without a player, the requested rate is echoed back unchanged.
		return mUnderlaying != null ? mUnderlaying.changeRate(newRate) : newRate;
	}

	@Override
	public void start()
	{
		// Exceptions thrown while starting are printed and swallowed, so start never propagates
		// them to the caller.
		try
		{
			if (mUnderlaying != null) mUnderlaying.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void pause()
	{
		if (mUnderlaying != null) mUnderlaying.pause();
	}

	@Override
	public void resume()
	{
		if (mUnderlaying != null) mUnderlaying.resume();
	}

	@Override
	public void resumeAfterChange(boolean shouldHearTones)
	{
		if (mUnderlaying != null) mUnderlaying.resumeAfterChange(shouldHearTones);
	}

	@Override
	public void findEventByTimeInSong(long seconds, boolean shouldPlay) 
	{
		if (mUnderlaying != null) mUnderlaying.findEventByTimeInSong(seconds, shouldPlay);
	}

	

	@Override
	public void findEventByTimeInSong(long seconds) 
	{
		if (mUnderlaying != null) mUnderlaying.findEventByTimeInSong(seconds);
	}
	

	
	@Override
	public void destory()
	{
		if (mUnderlaying != null) mUnderlaying.destory();
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			// NotePlayer is initialized before the delegate is created. Either step can throw
			// UnsatisfiedLinkError, and then mUnderlaying stays null.
			NotePlayer.Instance().Initialize(this);
			mUnderlaying = new MidiPlayerServiceSF(this);
		}
		catch (UnsatisfiedLinkError e)
		{
			// native player not supported
			e.printStackTrace();
			
			try
			{
				// Dispose can itself fail to link, so it has its own catch and onCreate still
				// returns normally.
				NotePlayer.Instance().Dispose();
			}
			catch (UnsatisfiedLinkError e2)
			{
				e2.printStackTrace();
			}
			
			return;
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The delegate is torn down before the Service's own onDestroy runs.
		destory();
		super.onDestroy();
	}
	




}
