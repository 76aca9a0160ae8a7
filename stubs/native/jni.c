/*
 * Stand-in for the JNI glue (librubia_jni) between com.velvitec.rubia.RubiaNative and the core.
 */
#include <jni.h>
#include <stdlib.h>

int hyrax_init(const char *level, const char *server);
int hyrax_run(const char *config);
void hyrax_shutdown(void);

JNIEXPORT jint JNICALL Java_com_velvitec_rubia_RubiaNative_init(JNIEnv *env, jobject self, jstring level, jstring server) {
    const char *level_chars = (*env)->GetStringUTFChars(env, level, NULL);
    const char *server_chars = (*env)->GetStringUTFChars(env, server, NULL);
    jint code = hyrax_init(level_chars, server_chars);
    (*env)->ReleaseStringUTFChars(env, level, level_chars);
    (*env)->ReleaseStringUTFChars(env, server, server_chars);
    return code;
}

JNIEXPORT jint JNICALL Java_com_velvitec_rubia_RubiaNative_run(JNIEnv *env, jobject self, jstring config) {
    const char *chars = (*env)->GetStringUTFChars(env, config, NULL);
    jint code = hyrax_run(chars);
    (*env)->ReleaseStringUTFChars(env, config, chars);
    return code;
}

JNIEXPORT void JNICALL Java_com_velvitec_rubia_RubiaNative_setEnv(JNIEnv *env, jobject self, jstring key, jstring value) {
    const char *key_chars = (*env)->GetStringUTFChars(env, key, NULL);
    const char *value_chars = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(key_chars, value_chars, 1);
    (*env)->ReleaseStringUTFChars(env, key, key_chars);
    (*env)->ReleaseStringUTFChars(env, value, value_chars);
}

JNIEXPORT void JNICALL Java_com_velvitec_rubia_RubiaNative_shutdown(JNIEnv *env, jobject self) {
    hyrax_shutdown();
}
