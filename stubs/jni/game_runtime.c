/*
 * Stand-in for the game runtime behind AndroidGameDevice (the engine is not rebuilt here). It
 * opens and verifies the cartridge it is given, keeps the attach and active state, and calls the
 * Java side back from these calls only (they run on the UI thread). It plays nothing, so it opens
 * no media players and has none to close.
 */
#include <stdlib.h>

#include "../../src/main/jni/cartridge.h"

#define GYROSCOPE 1
#define ACCELEROMETER 2
#define MOTION_HZ 60

typedef struct Device {
    jobject owner;              /* global ref to the AndroidGameDevice */
    jobject surface;            /* global ref to the graphics Surface in use, or NULL */
    jboolean active;
    struct Device *next;
} Device;

static Device *devices;

static Device *find(JNIEnv *env, jobject thiz) {
    for (Device *device = devices; device != NULL; device = device->next) {
        if ((*env)->IsSameObject(env, device->owner, thiz)) return device;
    }
    return NULL;
}

static jmethodID callback(JNIEnv *env, jobject thiz, const char *name, const char *signature) {
    jclass type = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetMethodID(env, type, name, signature);
}

static void drop_surface(JNIEnv *env, Device *device) {
    if (device->surface != NULL) (*env)->DeleteGlobalRef(env, device->surface);
    device->surface = NULL;
}

/* In pool-preview mode the cartridge comes from bundledCartridge() and main is the save file. */
JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_AndroidGameDevice_attach(JNIEnv *env, jobject thiz, jstring main, jobjectArray data) {
    jclass type = (*env)->GetObjectClass(env, thiz);
    jfieldID preview = (*env)->GetFieldID(env, type, "poolPreview", "Z");
    if (preview == NULL) return JNI_FALSE;
    jstring cartridgePath = main;
    if ((*env)->GetBooleanField(env, thiz, preview)) {
        jmethodID bundled = callback(env, thiz, "bundledCartridge", "()Ljava/lang/String;");
        if (bundled == NULL) return JNI_FALSE;
        cartridgePath = (*env)->CallObjectMethod(env, thiz, bundled);
        if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    }
    int valid = cartridge_verify_bundle(env, cartridgePath, data);
    if (!valid) return JNI_FALSE;
    Device *device = calloc(1, sizeof *device);
    if (device == NULL || (device->owner = (*env)->NewGlobalRef(env, thiz)) == NULL) {
        free(device);
        return JNI_FALSE;
    }
    device->next = devices;
    devices = device;
    return JNI_TRUE;
}

/* Active: take the graphics surface (once Java has one) and start the gyroscope; else stop it. */
JNIEXPORT void JNICALL
Java_com_gardenex_community_AndroidGameDevice_activate(JNIEnv *env, jobject thiz, jboolean active) {
    Device *device = find(env, thiz);
    if (device == NULL || device->active == active) return;
    device->active = active;
    if (!active) {
        jmethodID stop = callback(env, thiz, "stopMotion", "(I)V");
        if (stop != NULL) (*env)->CallVoidMethod(env, thiz, stop, GYROSCOPE);
        return;
    }
    jmethodID gpuSurface = callback(env, thiz, "gpuSurface", "()Landroid/view/Surface;");
    if (gpuSurface == NULL) return;
    jobject surface = (*env)->CallObjectMethod(env, thiz, gpuSurface);
    if ((*env)->ExceptionCheck(env)) return;
    if (surface != NULL && device->surface == NULL) device->surface = (*env)->NewGlobalRef(env, surface);
    jmethodID hasMotion = callback(env, thiz, "hasMotion", "(I)Z");
    if (hasMotion == NULL) return;
    jboolean motion = (*env)->CallBooleanMethod(env, thiz, hasMotion, GYROSCOPE);
    if ((*env)->ExceptionCheck(env) || !motion) return;
    jmethodID startMotion = callback(env, thiz, "startMotion", "(II)I");
    if (startMotion != NULL) (*env)->CallIntMethod(env, thiz, startMotion, GYROSCOPE, MOTION_HZ);
}

JNIEXPORT void JNICALL
Java_com_gardenex_community_AndroidGameDevice_discardGraphics(JNIEnv *env, jobject thiz) {
    Device *device = find(env, thiz);
    if (device != NULL) drop_surface(env, device);
}

JNIEXPORT void JNICALL
Java_com_gardenex_community_AndroidGameDevice_detach(JNIEnv *env, jobject thiz) {
    Device **link = &devices;
    while (*link != NULL && !(*env)->IsSameObject(env, (*link)->owner, thiz)) link = &(*link)->next;
    Device *device = *link;
    if (device == NULL) return;
    *link = device->next;
    jmethodID stop = callback(env, thiz, "stopMotion", "(I)V");
    if (stop != NULL) (*env)->CallVoidMethod(env, thiz, stop, GYROSCOPE);
    if (stop != NULL && !(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, thiz, stop, ACCELEROMETER);
    /* DeleteGlobalRef is safe with an exception pending, so the device is always freed. */
    drop_surface(env, device);
    (*env)->DeleteGlobalRef(env, device->owner);
    free(device);
}
