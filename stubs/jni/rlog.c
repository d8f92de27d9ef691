/*
 * Stand-in for the vendor's native log writer behind com.qualerix.cxr.RLog: one line per call on
 * standard error, with the level letter, the tag and the text.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_qualerix_cxr_RLog_nativeWrite(JNIEnv *env, jclass cls, jint level, jstring tag, jstring text) {
    static const char levels[] = "VDIWE";
    const char *t = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char l = level >= 0 && level <= 4 ? levels[level] : '?';
    fprintf(stderr, "%c/%s: %s\n", l, t ? t : "null", s ? s : "null");
    fflush(stderr);
    if (t) (*env)->ReleaseStringUTFChars(env, tag, t);
    if (s) (*env)->ReleaseStringUTFChars(env, text, s);
}
