/*
 * Stand-in for the game's native engine (libmain, SDL and the game, not to be had here).
 * It implements every native method that SDLActivity and SDLMain declare, reports each call
 * with its arguments through android.util.Log under the tag "Engine", and does nothing more.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
    char message[256];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

#define ACTIVITY(name) Java_com_elravo_myclinic_SDLActivity_##name
#define MAIN(name) Java_com_elravo_myclinic_SDLMain_##name

JNIEXPORT void JNICALL ACTIVITY(GetJarCallback)(JNIEnv *env, jobject self, jint position, jint price)
{ report(env, "GetJarCallback(%d, %d)", position, price); }

JNIEXPORT void JNICALL ACTIVITY(mcNativeBiling)(JNIEnv *env, jobject self, jint type, jint product)
{ report(env, "mcNativeBiling(%d, %d)", type, product); }

JNIEXPORT void JNICALL ACTIVITY(onNativeResize)(JNIEnv *env, jclass cls, jint x, jint y, jint format)
{ report(env, "onNativeResize(%d, %d, 0x%08x)", x, y, (unsigned) format); }

JNIEXPORT void JNICALL ACTIVITY(onNativeKeyDown)(JNIEnv *env, jclass cls, jint keycode)
{ report(env, "onNativeKeyDown(%d)", keycode); }

JNIEXPORT void JNICALL ACTIVITY(onNativeKeyUp)(JNIEnv *env, jclass cls, jint keycode)
{ report(env, "onNativeKeyUp(%d)", keycode); }

JNIEXPORT void JNICALL ACTIVITY(onNativeTouch)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jfloat p, jint id)
{ report(env, "onNativeTouch(%d, %g, %g, %g, %d)", action, x, y, p, id); }

JNIEXPORT void JNICALL ACTIVITY(onNativeAccel)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{ report(env, "onNativeAccel(%g, %g, %g)", x, y, z); }

JNIEXPORT void JNICALL MAIN(nativeInit)(JNIEnv *env, jclass cls)
{ report(env, "nativeInit()"); }

JNIEXPORT void JNICALL MAIN(mcRenderSuspend)(JNIEnv *env, jclass cls)
{ report(env, "mcRenderSuspend()"); }

JNIEXPORT void JNICALL MAIN(mcScreenEvent)(JNIEnv *env, jclass cls, jint event)
{ report(env, "mcScreenEvent(%d)", event); }

JNIEXPORT void JNICALL MAIN(mcResize)(JNIEnv *env, jclass cls, jint width, jint height)
{ report(env, "mcResize(%d, %d)", width, height); }

JNIEXPORT void JNICALL MAIN(mcRenderRestore)(JNIEnv *env, jclass cls)
{ report(env, "mcRenderRestore()"); }

JNIEXPORT void JNICALL MAIN(mcPauseEvent)(JNIEnv *env, jclass cls, jint pause)
{ report(env, "mcPauseEvent(%d)", pause); }

JNIEXPORT void JNICALL MAIN(mcNativeTouch)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jfloat p, jint id)
{ report(env, "mcNativeTouch(%d, %g, %g, %g, %d)", action, x, y, p, id); }

JNIEXPORT void JNICALL MAIN(mcSetNotificationsEnabled)(JNIEnv *env, jclass cls, jint enabled)
{ report(env, "mcSetNotificationsEnabled(%d)", enabled); }
