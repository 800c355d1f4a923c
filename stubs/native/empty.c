/*
 * Stand-in for the libraries FluidSynthJava.LoadLibs() loads before the synthesizer
 * (charset, ffi, iconv, intl, z, gio-2.0, glib-2.0, gmodule-2.0, gobject-2.0, gthread-2.0)
 * and for fluidsynth itself. The Java side only loads them by name, so each is an empty
 * shared object built from this file. The work is done in fluidsynth_connection.c.
 */
