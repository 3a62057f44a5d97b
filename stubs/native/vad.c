/*
 * Stand-in for libvad, the native voice activity detector (not served): a frame is speech when
 * its mean absolute level is above a threshold, lower in the gentler modes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int mode;
} Vad;

static const int LEVELS[] = {300, 500, 800, 1000};

JNIEXPORT jlong JNICALL Java_com_dralatro_vad_VadJni_nativeInit(JNIEnv *env, jobject self) {
    Vad *vad = calloc(1, sizeof(Vad));
    return (jlong) (intptr_t) vad;
}

JNIEXPORT jboolean JNICALL Java_com_dralatro_vad_VadJni_nativeSetMode(JNIEnv *env, jobject self, jlong handle, jint mode) {
    if (handle == 0 || mode < 0 || mode > 3) return JNI_FALSE;
    ((Vad *) (intptr_t) handle)->mode = mode;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dralatro_vad_VadJni_nativeIsSpeech(JNIEnv *env, jobject self, jlong handle,
                                                                     jint rate, jint frameSize, jshortArray audio) {
    if (handle == 0 || audio == NULL) return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, audio);
    if (length < frameSize || frameSize <= 0) return JNI_FALSE;
    jshort *samples = (*env)->GetShortArrayElements(env, audio, NULL);
    long sum = 0;
    for (int i = 0; i < frameSize; i++) sum += abs(samples[i]);
    (*env)->ReleaseShortArrayElements(env, audio, samples, JNI_ABORT);
    return sum / frameSize > LEVELS[((Vad *) (intptr_t) handle)->mode] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dralatro_vad_VadJni_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free((Vad *) (intptr_t) handle);
}
