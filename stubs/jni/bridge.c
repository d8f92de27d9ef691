/*
 * Stand-in for the vendor's native CXR service bridge (cxr-bridge-jni; no registry serves it).
 * It plays the CXR service on this machine: nativeInitialize reports one connected phone,
 * messages sent to a subscribed name are delivered back through onMsgReceive (crossing the
 * "wire" serialized like a packet body), a reply can be ended once, audio recordings get a service id and
 * start/stop events, and the remaining calls succeed.
 */
#include "caps.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define STUB_MAC "02:00:00:00:00:01"
#define STUB_NAME "cxr-stand-in"
#define DEVICE_TYPE_ANDROID 1
#define AUDIO_CHANNELS 1

typedef struct sub {
    char *name;
    struct sub *next;
} sub_t;

/* What a ReplyImpl holds: the message it answers. */
typedef struct {
    char *name;
} reply_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static sub_t *subs = NULL;
static jint nextServiceId = 100;

static int subscribed(const char *name) {
    int found = 0;
    pthread_mutex_lock(&lock);
    for (sub_t *s = subs; s && !found; s = s->next) found = strcmp(s->name, name) == 0;
    pthread_mutex_unlock(&lock);
    return found;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_nativeInitialize(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "onDeviceConnected", "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, thiz, m, (*env)->NewStringUTF(env, STUB_MAC), (*env)->NewStringUTF(env, STUB_NAME), DEVICE_TYPE_ANDROID);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_nativeSubscribe(JNIEnv *env, jobject thiz, jstring name) {
    (void)thiz;
    const char *c = (*env)->GetStringUTFChars(env, name, NULL);
    sub_t *s = malloc(sizeof *s);
    s->name = strdup(c);
    (*env)->ReleaseStringUTFChars(env, name, c);
    pthread_mutex_lock(&lock);
    s->next = subs;
    subs = s;
    pthread_mutex_unlock(&lock);
}

static jint deliver(JNIEnv *env, jobject thiz, jstring name, jobject caps, jbyteArray value, jint offset, jint length) {
    if (name == NULL) return -1; /* EINVAL */
    if (value != NULL && !jrange_ok(env, value, offset, length)) return -1;
    const char *c = (*env)->GetStringUTFChars(env, name, NULL);
    char *n = strdup(c);
    (*env)->ReleaseStringUTFChars(env, name, c);
    if (!subscribed(n)) { free(n); return 0; } /* sent; nobody on this side listens */

    buf_t b = {0};
    jobject received = NULL;
    jbyteArray copy = NULL;
    if (buf_caps(env, &b, caps) < 0) { free(b.p); free(n); return -3; } /* EFAULT */
    buf_jbytes(env, &b, value, offset, length);
    rd_t r = {b.p, b.n, 0};
    rd_caps(env, &r, &received);
    rd_jbytes(env, &r, &copy);
    free(b.p);
    reply_t *reply = malloc(sizeof *reply);
    reply->name = n;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "onMsgReceive", "(Ljava/lang/String;Lcom/qualerix/cxr/Caps;[BJ)Z");
    jboolean owned = (*env)->CallBooleanMethod(env, thiz, m, name, received, copy, (jlong)(intptr_t)reply);
    if (!owned || (*env)->ExceptionCheck(env)) {
        free(reply->name);
        free(reply);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRServiceBridge_sendMessage__Ljava_lang_String_2Lcom_qualerix_cxr_Caps_2_3BII(
        JNIEnv *env, jobject thiz, jstring name, jobject caps, jbyteArray value, jint offset, jint length) {
    return deliver(env, thiz, name, caps, value, offset, length);
}

JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRServiceBridge_sendMessage__Ljava_lang_String_2Lcom_qualerix_cxr_Caps_2(
        JNIEnv *env, jobject thiz, jstring name, jobject caps) {
    return deliver(env, thiz, name, caps, NULL, 0, 0);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_ReplyImpl_nativeEnd(JNIEnv *env, jobject thiz, jlong data, jobject caps) {
    (void)thiz;
    reply_t *reply = (reply_t *)(intptr_t)data;
    if (reply == NULL) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, ex, "reply already ended");
        return;
    }
    /* The service takes the reply: its Caps must serialize. */
    buf_t b = {0};
    buf_caps(env, &b, caps);
    free(b.p);
    free(reply->name);
    free(reply);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_ReplyImpl_nativeReleaseData(JNIEnv *env, jobject thiz, jlong data) {
    (void)env; (void)thiz;
    reply_t *reply = (reply_t *)(intptr_t)data;
    if (reply) { free(reply->name); free(reply); }
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_nativeOpenAudioRecord(JNIEnv *env, jobject thiz, jint id, jint codec, jint longMod, jobject param) {
    (void)longMod; (void)param;
    pthread_mutex_lock(&lock);
    jint serviceId = nextServiceId++;
    pthread_mutex_unlock(&lock);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onAudioRecordId", "(II)V"), id, serviceId);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onAudioRecordStart", "(III)V"), serviceId, codec, AUDIO_CHANNELS);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_nativeCloseAudioRecord(JNIEnv *env, jobject thiz, jint id) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onAudioRecordStop", "(I)V"), id);
}

JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRServiceBridge_startAudioStream(JNIEnv *env, jobject thiz, jint codec, jint longMod, jstring intent, jobject param) {
    (void)env; (void)thiz; (void)codec; (void)longMod; (void)intent; (void)param;
    return 0;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_stopAudioStream(JNIEnv *env, jobject thiz, jstring intent) {
    (void)env; (void)thiz; (void)intent;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_appLaunch(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_disconnectCXRDevice(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
}

JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRServiceBridge_sendARTCFrame(JNIEnv *env, jobject thiz, jbyteArray value, jint offset, jint length, jboolean artc, jlong ts) {
    (void)thiz; (void)artc; (void)ts;
    return jrange_ok(env, value, offset, length) ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRServiceBridge_startBTPairing(JNIEnv *env, jobject thiz, jint port) {
    (void)env; (void)thiz; (void)port;
}
