/*
 * Loads the native libraries behind a FluidSynth synthesizer and exposes its JNI entry points for
 * note on and off, controller changes, setup and cleanup. LoadLibs must run before any native
 * method is called, or the call fails with UnsatisfiedLinkError.
 */
package com.teltalin.teltalin.MidiPlayer;

import android.content.res.AssetManager;
import android.util.Log;

class FluidSynthJava
{
    /**
     * Set by InitFluidSynthSafe just before the native setup receives the same manager.
     */
    static AssetManager mAssetManager;

    static void LoadLogLib(String libName)
    {
        // The log lines around the load show which library was reached if System.loadLibrary
        // throws.
        Log.i("Loading lib", libName);
        System.loadLibrary(libName);
        Log.i("Loading lib", libName + " Loaded");
    }

    public static void LoadLibs()
    {
        // Loaded one by one in this order, ending with fluidsynth and its connection library. The
        // first UnsatisfiedLinkError stops the remaining loads.
        LoadLogLib("charset");
        LoadLogLib("ffi");
        LoadLogLib("iconv");
        LoadLogLib("intl");
        LoadLogLib("z");
        LoadLogLib("gio-2.0");
        LoadLogLib("glib-2.0");
        LoadLogLib("gmodule-2.0");
        LoadLogLib("gobject-2.0");
        LoadLogLib("gthread-2.0");
        LoadLogLib("fluidsynth");
        LoadLogLib("FluidsynthConnection");
    }

    public static void InitFluidSynthSafe(AssetManager mgr)
    {
        mAssetManager = mgr;
        // The native status code is only logged, at error level whatever its value, and is not
        // checked or returned.
        Log.e("Fluid synth init", Integer.toString(InitFluidSynth(mgr)));
    }


    public static native void SetNoteOff(int channel, int note);
    public static native void SetNoteOn(int channel_no, int note, int velocity);

    public static native void Sustain(int channel, int control, int value);

    // returns a status code, which is logged by InitFluidSynthSafe
    private static native int InitFluidSynth(AssetManager asset_manager);
    public static native void CleanFluidSynth();
}
