/*
 * Stand-in for the app's missing native library libjniutil (util/JNIUtil.java).
 * Each host getter answers the Java system property "umooc.host" (a setting that
 * points at the stand-in school server on this machine), or "http://127.0.0.1:8080/"
 * when it is not set. Nothing is decoded here.
 */
#include <jni.h>

static jstring host(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
        (*env)->NewStringUTF(env, "umooc.host"), (*env)->NewStringUTF(env, "http://127.0.0.1:8080/"));
}

JNIEXPORT jstring JNICALL Java_com_syrarel_umooctea_util_JNIUtil_getWebHost(JNIEnv *env, jclass c) { return host(env); }
JNIEXPORT jstring JNICALL Java_com_syrarel_umooctea_util_JNIUtil_getServerHost(JNIEnv *env, jclass c) { return host(env); }
JNIEXPORT jstring JNICALL Java_com_syrarel_umooctea_util_JNIUtil_getHost(JNIEnv *env, jclass c) { return host(env); }
JNIEXPORT jstring JNICALL Java_com_syrarel_umooctea_util_JNIUtil_getAliHost(JNIEnv *env, jclass c) { return host(env); }
