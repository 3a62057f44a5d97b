/*
 * Stand-in for libauth, the maker's native signing library (not served): it keeps parameters set
 * from Java, and signs the device for the log service's STS request. getParameters("sn") gives a
 * 32-hex-digit signature of device_id and the time, followed by the time in seconds.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAX_PARAMS 16
#define MAX_TEXT 256

static char keys[MAX_PARAMS][MAX_TEXT];
static char values[MAX_PARAMS][MAX_TEXT];
static int count;

static const char *lookup(const char *key) {
    for (int i = 0; i < count; i++)
        if (strcmp(keys[i], key) == 0) return values[i];
    return NULL;
}

/* FNV-1a, 64 bits, from the given basis. */
static unsigned long long fnv(const char *text, unsigned long long hash) {
    for (; *text; text++) {
        hash ^= (unsigned char) *text;
        hash *= 1099511628211ULL;
    }
    return hash;
}

JNIEXPORT jint JNICALL Java_com_dralatro_auth_Auth__1init(JNIEnv *env, jclass cls, jobject context) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_dralatro_auth_Auth_setParameters(JNIEnv *env, jclass cls, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value == NULL ? "" : (*env)->GetStringUTFChars(env, value, NULL);
    int i = 0;
    while (i < count && strcmp(keys[i], k) != 0) i++;
    if (i < MAX_PARAMS) {
        snprintf(keys[i], MAX_TEXT, "%s", k);
        snprintf(values[i], MAX_TEXT, "%s", v);
        if (i == count) count++;
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (value != NULL) (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_com_dralatro_auth_Auth_getParameters(JNIEnv *env, jclass cls, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    char result[MAX_TEXT * 2];
    const char *found = NULL;
    if (strcmp(k, "sn") == 0) {
        const char *device = lookup("device_id");
        char text[MAX_TEXT * 2];
        long now = (long) time(NULL);
        snprintf(text, sizeof text, "%s|%ld", device == NULL ? "" : device, now);
        snprintf(result, sizeof result, "%016llx%016llx%ld",
                 fnv(text, 14695981039346656037ULL), fnv(text, 1469598103934665603ULL), now);
        found = result;
    } else {
        found = lookup(k);
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    return found == NULL ? NULL : (*env)->NewStringUTF(env, found);
}
