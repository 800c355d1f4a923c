/*
 * Stand-in for libfix-GLES20.so, the natives of
 * com.teltalin.teltalin.pianoAnimation.GLES20Fix (GLES20 buffer, attribute-pointer and
 * draw calls that take int offsets). On the JVM host there is no GL context to call into,
 * so every function does nothing; loading the library says so once on stdout.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    printf("fix-GLES20: no GL context on this host, GL calls are ignored\n");
    fflush(stdout);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glBufferData(JNIEnv *env, jclass cls,
        jint target, jfloatArray data, jint data_offset, jint size, jint usage)
{
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glBufferDataDiscard(JNIEnv *env, jclass cls,
        jint target, jint size, jint usage)
{
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glBufferSubData(JNIEnv *env, jclass cls,
        jint target, jint offset, jfloatArray data, jint data_offset, jint size)
{
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glVertexAttribPointer(JNIEnv *env, jclass cls,
        jint attribute_id, jint size, jint type, jboolean normalized, jint stride, jint offset)
{
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glDrawElements(JNIEnv *env, jclass cls,
        jint mode, jint count, jint type, jint offset)
{
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glByteBufferData(JNIEnv *env, jclass cls,
        jint target, jbyteArray data, jint data_offset, jint size, jint usage)
{
}

JNIEXPORT void JNICALL
Java_com_teltalin_teltalin_pianoAnimation_GLES20Fix_glByteBufferSubData(JNIEnv *env, jclass cls,
        jint target, jint offset, jbyteArray data, jint data_offset, jint size)
{
}
