/*
 * Stand-in for the vendor's native socket protocol (cxr-sock-proto-jni; no registry serves it).
 * Its own framing: 'Q' 'P', a packet type byte, a u32 little-endian body length, then the body
 * in the field encoding of caps.h. Outgoing packets leave through CXRSocketProtocol.sendFragment;
 * nativeHandleReadPacket gathers incoming bytes, decodes whole packets and calls the Callback.
 */
#include "caps.h"

#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define HEADER 7
#define MAX_BODY (16 * 1024 * 1024)

enum {
    P_REQUEST = 1, P_SEND, P_SEND_LP, P_NOTIFY, P_RESPONSE, P_AUTH, P_AUDIO_START, P_AUDIO_DATA,
    P_AUDIO_FINISH, P_AUDIO_CANCEL, P_ACTIVE, P_CLIENT_LIST, P_REMOVE_CLIENT, P_ARTC_FRAME,
    P_OPEN_AUDIO_RECORD, P_ACCOUNT
};

typedef struct {
    jobject cb;
    buf_t in;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    unsigned listSeq, removeSeq;
    jobject list;   /* global ref to the last client list */
    jint removeResult;
} proto_t;

static jboolean send_packet(JNIEnv *env, jobject thiz, uint8_t type, buf_t *body) {
    buf_t b = {0};
    buf_u8(&b, 'Q');
    buf_u8(&b, 'P');
    buf_u8(&b, type);
    buf_i32(&b, (int32_t)body->n);
    buf_put(&b, body->p, body->n);
    free(body->p);
    body->p = NULL;
    jbyteArray a = (*env)->NewByteArray(env, (jsize)b.n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)b.n, (const jbyte *)b.p);
    free(b.p);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "sendFragment", "([BII)Z");
    jboolean ok = (*env)->CallBooleanMethod(env, thiz, m, a, 0, (*env)->GetArrayLength(env, a));
    (*env)->DeleteLocalRef(env, a);
    return ok && !(*env)->ExceptionCheck(env);
}

static jlong now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void deadline(struct timespec *ts, jint timeoutMs) {
    clock_gettime(CLOCK_REALTIME, ts);
    ts->tv_sec += timeoutMs / 1000;
    ts->tv_nsec += (long)(timeoutMs % 1000) * 1000000L;
    if (ts->tv_nsec >= 1000000000L) { ts->tv_sec++; ts->tv_nsec -= 1000000000L; }
}

/* With p->mu held: waits until *seq moves on from was or timeoutMs passes; true if it moved. */
static int wait_seq(proto_t *p, const unsigned *seq, unsigned was, jint timeoutMs) {
    struct timespec until;
    deadline(&until, timeoutMs);
    while (*seq == was) {
        if (pthread_cond_timedwait(&p->cv, &p->mu, &until) == ETIMEDOUT) break;
    }
    return *seq != was;
}

JNIEXPORT jlong JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeCreate(JNIEnv *env, jobject thiz, jobject cb) {
    (void)thiz;
    proto_t *p = calloc(1, sizeof *p);
    p->cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_init(&p->mu, NULL);
    pthread_cond_init(&p->cv, NULL);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)thiz;
    proto_t *p = (proto_t *)(intptr_t)ptr;
    if (p == NULL) return;
    if (p->cb) (*env)->DeleteGlobalRef(env, p->cb);
    if (p->list) (*env)->DeleteGlobalRef(env, p->list);
    pthread_cond_destroy(&p->cv);
    pthread_mutex_destroy(&p->mu);
    free(p->in.p);
    free(p);
}

static jobjectArray read_client_list(JNIEnv *env, rd_t *r) {
    int32_t n;
    if (rd_i32(r, &n) < 0 || n < 0) return NULL;
    jclass cls = (*env)->FindClass(env, "com/qualerix/cxr/CXRSocketProtocol$ClientInfo");
    jfieldID mac = (*env)->GetFieldID(env, cls, "mac", "Ljava/lang/String;");
    jfieldID status = (*env)->GetFieldID(env, cls, "status", "I");
    jfieldID info = (*env)->GetFieldID(env, cls, "customInfo", "Ljava/lang/String;");
    jobjectArray arr = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int32_t i = 0; i < n; i++) {
        jstring m, c;
        int32_t st;
        if (rd_jstring(env, r, &m) < 0 || rd_i32(r, &st) < 0 || rd_jstring(env, r, &c) < 0) return NULL;
        jobject ci = (*env)->AllocObject(env, cls);
        (*env)->SetObjectField(env, ci, mac, m);
        (*env)->SetIntField(env, ci, status, st);
        (*env)->SetObjectField(env, ci, info, c);
        (*env)->SetObjectArrayElement(env, arr, i, ci);
        (*env)->DeleteLocalRef(env, ci);
    }
    return arr;
}

#define CB(name, sig, ...) do { \
        jclass c_ = (*env)->GetObjectClass(env, p->cb); \
        (*env)->CallVoidMethod(env, p->cb, (*env)->GetMethodID(env, c_, name, sig), __VA_ARGS__); \
        (*env)->DeleteLocalRef(env, c_); \
    } while (0)

/* Decodes one packet body and calls the Callback; -1 on a bad body or an unknown type. */
static int dispatch(JNIEnv *env, proto_t *p, uint8_t type, rd_t *r) {
    jstring s1 = NULL, s2 = NULL;
    jobject caps = NULL;
    jbyteArray bytes = NULL;
    int32_t a, b, c;
    int64_t l;
    switch (type) {
        case P_SEND:
            if (rd_jstring(env, r, &s1) || rd_caps(env, r, &caps) || rd_jbytes(env, r, &bytes)) return -1;
            CB("onReceived", "(Ljava/lang/String;Lcom/qualerix/cxr/Caps;[B)V", s1, caps, bytes);
            break;
        case P_SEND_LP:
            if (rd_jstring(env, r, &s1) || rd_caps(env, r, &caps)) return -1;
            CB("onReceived", "(Ljava/lang/String;Lcom/qualerix/cxr/Caps;[B)V", s1, caps, NULL);
            break;
        case P_NOTIFY:
            if (rd_jstring(env, r, &s1) || rd_caps(env, r, &caps)) return -1;
            CB("onNotify", "(Ljava/lang/String;Lcom/qualerix/cxr/Caps;)V", s1, caps);
            break;
        case P_RESPONSE:
            if (rd_i32(r, &a) || rd_caps(env, r, &caps)) return -1;
            CB("onResponse", "(ILcom/qualerix/cxr/Caps;)V", a, caps);
            break;
        case P_AUDIO_START:
            if (rd_i32(r, &a) || rd_i32(r, &b) || rd_i32(r, &c) || rd_jstring(env, r, &s1) || rd_caps(env, r, &caps)) return -1;
            CB("onStartAudioStream", "(IIILjava/lang/String;Lcom/qualerix/cxr/Caps;)V", a, b, c, s1, caps);
            break;
        case P_AUDIO_DATA:
            if (rd_i32(r, &a) || rd_i64(r, &l) || rd_jbytes(env, r, &bytes) || bytes == NULL) return -1;
            CB("onAudioStream", "(I[BIIJ)V", a, bytes, 0, (*env)->GetArrayLength(env, bytes), (jlong)l);
            break;
        case P_AUDIO_FINISH:
            if (rd_i32(r, &a)) return -1;
            CB("onAudioStreamFinish", "(I)V", a);
            break;
        case P_ACTIVE:
            if (rd_i32(r, &a) || rd_jstring(env, r, &s1) || rd_jstring(env, r, &s2)) return -1;
            CB("onActiveStatus", "(ILjava/lang/String;Ljava/lang/String;)V", a, s1, s2);
            break;
        case P_CLIENT_LIST: {
            jobjectArray list = read_client_list(env, r);
            if (list == NULL) return -1;
            pthread_mutex_lock(&p->mu);
            if (p->list) (*env)->DeleteGlobalRef(env, p->list);
            p->list = (*env)->NewGlobalRef(env, list);
            p->listSeq++;
            pthread_cond_broadcast(&p->cv);
            pthread_mutex_unlock(&p->mu);
            CB("onClientList", "([Lcom/qualerix/cxr/CXRSocketProtocol$ClientInfo;)V", list);
            break;
        }
        case P_REMOVE_CLIENT:
            if (rd_i32(r, &a) || rd_jstring(env, r, &s1)) return -1;
            pthread_mutex_lock(&p->mu);
            p->removeResult = a;
            p->removeSeq++;
            pthread_cond_broadcast(&p->cv);
            pthread_mutex_unlock(&p->mu);
            CB("onRemoveClientResult", "(ILjava/lang/String;)V", a, s1);
            break;
        case P_ARTC_FRAME:
            if (rd_i64(r, &l) || rd_jbytes(env, r, &bytes)) return -1;
            CB("onARTCFrame", "([BJ)V", bytes, (jlong)l);
            break;
        default:
            return -1;
    }
    if (r->pos != r->n) return -1;
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeHandleReadPacket(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray value, jint offset, jint length) {
    (void)thiz;
    proto_t *p = (proto_t *)(intptr_t)ptr;
    if (p == NULL || p->cb == NULL || value == NULL) return -1;
    buf_region(env, &p->in, value, offset, length);
    size_t at = 0;
    int ret = 0;
    while (p->in.n - at >= HEADER) {
        const uint8_t *h = p->in.p + at;
        rd_t hr = {h + 3, 4, 0};
        int32_t len;
        rd_i32(&hr, &len);
        if (h[0] != 'Q' || h[1] != 'P' || len < 0 || len > MAX_BODY) { ret = -1; break; }
        if (p->in.n - at - HEADER < (size_t)len) break;
        rd_t body = {h + HEADER, (size_t)len, 0};
        (*env)->PushLocalFrame(env, 32);
        int r = dispatch(env, p, h[2], &body);
        (*env)->PopLocalFrame(env, NULL);
        at += HEADER + (size_t)len;
        if (r < 0) { ret = -1; break; }
    }
    memmove(p->in.p, p->in.p + at, p->in.n - at);
    p->in.n -= at;
    return ret < 0 ? ret : length;
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeRequest(JNIEnv *env, jobject thiz, jlong ptr, jint reqid, jstring cmd, jobject args) {
    (void)ptr;
    buf_t b = {0};
    buf_i32(&b, reqid);
    buf_jstring(env, &b, cmd);
    if (buf_caps(env, &b, args) < 0) { free(b.p); return JNI_FALSE; }
    return send_packet(env, thiz, P_REQUEST, &b);
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeSend(JNIEnv *env, jobject thiz, jlong ptr, jstring cmd, jobject args, jbyteArray value) {
    (void)ptr;
    buf_t b = {0};
    buf_jstring(env, &b, cmd);
    if (buf_caps(env, &b, args) < 0) { free(b.p); return JNI_FALSE; }
    buf_jbytes(env, &b, value, 0, value ? (*env)->GetArrayLength(env, value) : 0);
    return send_packet(env, thiz, P_SEND, &b);
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeSendLP(JNIEnv *env, jobject thiz, jlong ptr, jstring cmd, jobject args) {
    (void)ptr;
    buf_t b = {0};
    buf_jstring(env, &b, cmd);
    if (buf_caps(env, &b, args) < 0) { free(b.p); return JNI_FALSE; }
    return send_packet(env, thiz, P_SEND_LP, &b);
}

/* Messages are written as they are sent, so no message is held back to clear. */
JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeClearLP(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env; (void)thiz; (void)ptr;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeChangeQualerixAccount(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    (void)ptr;
    buf_t b = {0};
    buf_jstring(env, &b, key);
    send_packet(env, thiz, P_ACCOUNT, &b);
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeAuth(JNIEnv *env, jobject thiz, jlong ptr, jstring customInfo) {
    (void)ptr;
    buf_t b = {0};
    buf_jstring(env, &b, customInfo);
    return send_packet(env, thiz, P_AUTH, &b);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeStartAudioStream(JNIEnv *env, jobject thiz, jlong ptr, jint id, jint codec, jint channels, jstring intent, jobject args) {
    (void)ptr;
    buf_t b = {0};
    buf_i32(&b, id);
    buf_i32(&b, codec);
    buf_i32(&b, channels);
    buf_jstring(env, &b, intent);
    if (buf_caps(env, &b, args) < 0) { free(b.p); return; }
    send_packet(env, thiz, P_AUDIO_START, &b);
}

JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeWriteAudioStream(JNIEnv *env, jobject thiz, jlong ptr, jint id, jbyteArray value, jint offset, jint length) {
    (void)ptr;
    if (!jrange_ok(env, value, offset, length)) return -1;
    buf_t b = {0};
    buf_i32(&b, id);
    buf_i64(&b, now_ms());
    buf_jbytes(env, &b, value, offset, length);
    return send_packet(env, thiz, P_AUDIO_DATA, &b) ? length : -1;
}

static void send_id(JNIEnv *env, jobject thiz, uint8_t type, jint id) {
    buf_t b = {0};
    buf_i32(&b, id);
    send_packet(env, thiz, type, &b);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeFinishAudioStream(JNIEnv *env, jobject thiz, jlong ptr, jint id) {
    (void)ptr;
    send_id(env, thiz, P_AUDIO_FINISH, id);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeCancelAudioStream(JNIEnv *env, jobject thiz, jlong ptr, jint id) {
    (void)ptr;
    send_id(env, thiz, P_AUDIO_CANCEL, id);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeActive(JNIEnv *env, jobject thiz, jlong ptr, jstring mac) {
    (void)ptr;
    buf_t b = {0};
    buf_jstring(env, &b, mac);
    send_packet(env, thiz, P_ACTIVE, &b);
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeFetchClientList(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)ptr;
    buf_t b = {0};
    send_packet(env, thiz, P_CLIENT_LIST, &b);
}

/* Asks for the list and waits up to timeout ms for the read loop to bring it; null on timeout. */
JNIEXPORT jobjectArray JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeGetClientList(JNIEnv *env, jobject thiz, jlong ptr, jint timeout) {
    proto_t *p = (proto_t *)(intptr_t)ptr;
    jobjectArray out = NULL;
    pthread_mutex_lock(&p->mu);
    unsigned seq = p->listSeq;
    pthread_mutex_unlock(&p->mu);
    Java_com_qualerix_cxr_CXRSocketProtocol_nativeFetchClientList(env, thiz, ptr);
    pthread_mutex_lock(&p->mu);
    if (wait_seq(p, &p->listSeq, seq, timeout) && p->list) out = (jobjectArray)(*env)->NewLocalRef(env, p->list);
    pthread_mutex_unlock(&p->mu);
    return out;
}

/* Asks for the removal and waits up to timeout ms for its result; -ETIMEDOUT on timeout. */
JNIEXPORT jint JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeRemoveClient(JNIEnv *env, jobject thiz, jlong ptr, jstring mac, jint timeout) {
    proto_t *p = (proto_t *)(intptr_t)ptr;
    jint result = -ETIMEDOUT;
    pthread_mutex_lock(&p->mu);
    unsigned seq = p->removeSeq;
    pthread_mutex_unlock(&p->mu);
    buf_t b = {0};
    buf_jstring(env, &b, mac);
    if (!send_packet(env, thiz, P_REMOVE_CLIENT, &b)) return -1;
    pthread_mutex_lock(&p->mu);
    if (wait_seq(p, &p->removeSeq, seq, timeout)) result = p->removeResult;
    pthread_mutex_unlock(&p->mu);
    return result;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeSetThreadPriority(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
}

JNIEXPORT void JNICALL Java_com_qualerix_cxr_CXRSocketProtocol_nativeOpenAudioRecord(JNIEnv *env, jobject thiz, jlong ptr, jint codec, jint longMod, jstring intent, jobject param) {
    (void)ptr;
    jint denoise = 2;
    jboolean aec = JNI_FALSE, bf = JNI_FALSE;
    if (param != NULL) {
        jclass cls = (*env)->GetObjectClass(env, param);
        denoise = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "denoiseMode", "I"));
        aec = (*env)->GetBooleanField(env, param, (*env)->GetFieldID(env, cls, "qualerixDtlnAEC", "Z"));
        bf = (*env)->GetBooleanField(env, param, (*env)->GetFieldID(env, cls, "qualerixBF", "Z"));
    }
    buf_t b = {0};
    buf_i32(&b, codec);
    buf_i32(&b, longMod);
    buf_jstring(env, &b, intent);
    buf_i32(&b, denoise);
    buf_u8(&b, aec);
    buf_u8(&b, bf);
    send_packet(env, thiz, P_OPEN_AUDIO_RECORD, &b);
}
