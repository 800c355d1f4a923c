package com.teltalin.teltalin.MidiPlayer;

import android.content.Context;

/**
 * Plays MIDI notes and control changes through the native FluidSynth library.
 */
public class NotePlayer {
    private boolean mIsInitialized = false;
    private static NotePlayer mNotePlayer = null;
    
    /**
     * Loads the native library before the first instance exists.
     */
    public static NotePlayer Instance(){
        if(mNotePlayer == null) {
            FluidSynthJava.LoadLibs();//in case native lib hasn't been initialized before
            mNotePlayer = new NotePlayer();
        }
        return mNotePlayer;
    }
    
    private NotePlayer(){
    }
    
    /**
     * Safe to call more than once. Only the first call after creation or Dispose starts the synth.
     */
    public synchronized void Initialize(Context context){
        if(mIsInitialized) return;
        FluidSynthJava.InitFluidSynthSafe(context.getResources().getAssets());
        mIsInitialized = true;
    }

    /**
     * Every call is dropped while uninitialized, and synchronized keeps calls from different
     * threads one at a time.
     */
    public synchronized void StopNote(int channel, int midiNote) {
        if(mIsInitialized){
            FluidSynthJava.SetNoteOff(channel, midiNote);
        }
    }

    public synchronized void PlayNote(int channel, int midiNote, int velocity) {
        if(mIsInitialized){
            FluidSynthJava.SetNoteOn(channel, midiNote, velocity);
        }
    }
    
    public synchronized void ControlChange(int channel, int control, int value) {
        if(mIsInitialized){
            FluidSynthJava.Sustain(channel, control, value);
        }
    }
    
    public synchronized void Dispose(){
        if(mIsInitialized){
            FluidSynthJava.CleanFluidSynth();
            mIsInitialized = false;
        }
    }

    public void allNotesOff() {
        allChannels((byte)123, (byte)0);
    }

    public void resetAllControllers() {
        allChannels((byte)121, (byte)0);
    }
    
    /**
     * Passes a ControlChange message to all 16 channels
     *
     * @param control The controller value , e.g. 123 = turn notes off,
     *      121 = reset controllers.
     * @param value The value to send , e.g. 0.
     */
    public void allChannels(byte control, byte value) {
        // A failure on one channel is logged and the remaining channels still get the message.
        for (int channel = 0; channel < 16; channel++) {
          try {
              NotePlayer.Instance().ControlChange(channel, control, value);
          }
          catch (Exception e){
            e.printStackTrace();
          }
        }
    }
    
}
