/*
 * Stand-in for libFluidsynthConnection.so, the JNI bridge that
 * com.teltalin.teltalin.MidiPlayer.FluidSynthJava calls. There is no synthesizer:
 * each note on/off and control change for channels 0-15 is written as one line on
 * stdout (flushed), e.g. "synth: noteon ch=0 note=60 vel=100", so a run shows what
 * was played. The same lines go to synth.log beside this library (new at each load),
 * so a test in the same process can read them back.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <dlfcn.h>
#include <pthread.h>

static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;

#define LOG(...) do { \
        pthread_mutex_lock(&out_lock); \
        printf(__VA_ARGS__); \
        fflush(stdout); \
        if (log_file) { \
            fprintf(log_file, __VA_ARGS__); \
            fflush(log_file); \
        } \
        pthread_mutex_unlock(&out_lock); \
    } while (0)

static int valid_channel(jint ch)
{
    return ch >= 0 && ch < 16;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    Dl_info info;
    char path[4096];
    char *slash;

    if (dladdr((void *) valid_channel, &info) && info.dli_fname && strlen(info.dli_fname) < sizeof(path) - 16) {
        strcpy(path, info.dli_fname);
        slash = strrchr(path, '/');
        strcpy(slash ? slash + 1 : path, "synth.log");
        log_file = fopen(path, "w");
    }
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_MidiPlayer_FluidSynthJava_SetNoteOn(JNIEnv *env, jclass cls,
        jint channel, jint note, jint velocity)
{
    if (!valid_channel(channel)) return;
    LOG("synth: noteon ch=%d note=%d vel=%d\n", channel, note, velocity);
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_MidiPlayer_FluidSynthJava_SetNoteOff(JNIEnv *env, jclass cls,
        jint channel, jint note)
{
    if (!valid_channel(channel)) return;
    LOG("synth: noteoff ch=%d note=%d\n", channel, note);
}

/* Called as (channel, control, value): any control change (64 sustain, 121 reset, 123 all notes off). */
JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_MidiPlayer_FluidSynthJava_Sustain(JNIEnv *env, jclass cls,
        jint channel, jint control, jint value)
{
    if (!valid_channel(channel)) return;
    LOG("synth: cc ch=%d ctrl=%d val=%d\n", channel, control, value);
}

JNIEXPORT jint JNICALL
Java_com_teltalin_teltalin_MidiPlayer_FluidSynthJava_InitFluidSynth(JNIEnv *env, jclass cls,
        jobject asset_manager)
{
    LOG("synth: init\n");
    return 0;
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_MidiPlayer_FluidSynthJava_CleanFluidSynth(JNIEnv *env, jclass cls)
{
    LOG("synth: clean\n");
}
