/*
 * Stand-in for "native-lib", the voice engine that the voice service ships with its SDK and that
 * cannot be had here. It only lets the SDK's code run: each native method that the SDK calls
 * hands its call on to the Java stand-in nativelib.VoiceEngine (stubs/java), which answers it.
 * Built by the build with the machine's gcc; Java finds it through java.library.path.
 */
#include <jni.h>

#define STRING "Ljava/lang/String;"
#define OBJECT "Ljava/lang/Object;"

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "nativelib/VoiceEngine");
}

static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
    return (*env)->GetStaticMethodID(env, engine(env), name, signature);
}

JNIEXPORT jboolean JNICALL Java_com_valratro_alansdk_Alan_initNative(JNIEnv *env, jobject alan,
        jstring server, jstring projectId, jstring dialogId, jstring authData, jstring modelPath,
        jstring uid, jstring version, jstring platform, jstring bundle, jint sampleRate) {
    return (*env)->CallStaticBooleanMethod(env, engine(env),
            method(env, "init", "(" OBJECT STRING STRING STRING STRING STRING ")Z"),
            alan, server, projectId, dialogId, authData, platform);
}

JNIEXPORT void JNICALL Java_com_valratro_alansdk_Alan_stopNative(JNIEnv *env, jobject alan) {
    (*env)->CallStaticVoidMethod(env, engine(env), method(env, "stop", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_valratro_alansdk_Alan_setParamsNative(JNIEnv *env, jobject alan,
        jstring params) {
    return (*env)->CallStaticBooleanMethod(env, engine(env),
            method(env, "setParams", "(" STRING ")Z"), params);
}

JNIEXPORT jstring JNICALL Java_com_valratro_alansdk_Alan_getVersionNative(JNIEnv *env, jobject alan) {
    return (jstring) (*env)->CallStaticObjectMethod(env, engine(env),
            method(env, "version", "()" STRING));
}

JNIEXPORT jboolean JNICALL Java_com_valratro_alansdk_Alan_callScript(JNIEnv *env, jobject alan,
        jstring scriptMethod, jstring argument, jobject callback) {
    return (*env)->CallStaticBooleanMethod(env, engine(env),
            method(env, "callScript", "(" STRING STRING OBJECT ")Z"), scriptMethod, argument, callback);
}

JNIEXPORT void JNICALL Java_com_valratro_alansdk_Alan_turn(JNIEnv *env, jobject alan, jboolean on) {
    (*env)->CallStaticVoidMethod(env, engine(env), method(env, "turn", "(Z)V"), on);
}

JNIEXPORT void JNICALL Java_com_valratro_alansdk_alanbase_recorder_AlanRecorder_sendFrame(
        JNIEnv *env, jobject recorder, jshortArray samples, jint offset, jint count) {
    (*env)->CallStaticVoidMethod(env, engine(env), method(env, "audio", "([SII)V"), samples, offset, count);
}

JNIEXPORT jint JNICALL Java_com_valratro_alansdk_alanbase_speaker_AlanARMSpeaker_readFrame(
        JNIEnv *env, jobject speaker, jshortArray samples) {
    return (*env)->CallStaticIntMethod(env, engine(env), method(env, "speech", "([S)I"), samples);
}
