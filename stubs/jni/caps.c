/*
 * Stand-in for the vendor's native Caps codec (no registry serves it). Its own binary format:
 * the byte 'C', a u32 value count, then per value its type char and payload, little-endian:
 * V nothing; i/u 4 bytes; l/k 8 bytes; f 4; d 8; S and B an i32 length (-1 for null) and the
 * bytes; O an i32 length (-1 for null) and a nested Caps. Parsing rejects truncated input,
 * unknown types and trailing bytes.
 */
#include "caps.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CAPS_MAGIC 'C'
#define MAX_DEPTH 64

/* Makes room for len more bytes and returns where they go. */
static uint8_t *buf_grow(buf_t *b, size_t len) {
    if (b->n + len > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->n + len) cap *= 2;
        b->p = realloc(b->p, cap);
        b->cap = cap;
    }
    b->n += len;
    return b->p + b->n - len;
}

void buf_put(buf_t *b, const void *data, size_t len) {
    uint8_t *at = buf_grow(b, len);
    if (len) memcpy(at, data, len);
}

void buf_u8(buf_t *b, uint8_t v) { buf_put(b, &v, 1); }

void buf_i32(buf_t *b, int32_t v) {
    uint8_t x[4];
    for (int i = 0; i < 4; i++) x[i] = (uint8_t)((uint32_t)v >> (8 * i));
    buf_put(b, x, 4);
}

void buf_i64(buf_t *b, int64_t v) {
    uint8_t x[8];
    for (int i = 0; i < 8; i++) x[i] = (uint8_t)((uint64_t)v >> (8 * i));
    buf_put(b, x, 8);
}

void buf_jstring(JNIEnv *env, buf_t *b, jstring s) {
    if (s == NULL) { buf_i32(b, -1); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    size_t len = strlen(c);
    buf_i32(b, (int32_t)len);
    buf_put(b, c, len);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

void buf_region(JNIEnv *env, buf_t *b, jbyteArray a, jint off, jint len) {
    (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *)buf_grow(b, (size_t)len));
}

void buf_jbytes(JNIEnv *env, buf_t *b, jbyteArray a, jint off, jint len) {
    if (a == NULL) { buf_i32(b, -1); return; }
    buf_i32(b, len);
    buf_region(env, b, a, off, len);
}

int jrange_ok(JNIEnv *env, jbyteArray a, jint off, jint len) {
    return a != NULL && off >= 0 && len >= 0 && off + len <= (*env)->GetArrayLength(env, a);
}

int buf_caps(JNIEnv *env, buf_t *b, jobject caps) {
    if (caps == NULL) { buf_i32(b, -1); return 0; }
    buf_t inner = {0};
    int r = caps_serialize(env, caps, &inner);
    if (r == 0) {
        buf_i32(b, (int32_t)inner.n);
        buf_put(b, inner.p, inner.n);
    }
    free(inner.p);
    return r;
}

int rd_u8(rd_t *r, uint8_t *v) {
    if (r->n - r->pos < 1) return -1;
    *v = r->p[r->pos++];
    return 0;
}

int rd_i32(rd_t *r, int32_t *v) {
    if (r->n - r->pos < 4) return -1;
    uint32_t x = 0;
    for (int i = 0; i < 4; i++) x |= (uint32_t)r->p[r->pos + i] << (8 * i);
    r->pos += 4;
    *v = (int32_t)x;
    return 0;
}

int rd_i64(rd_t *r, int64_t *v) {
    if (r->n - r->pos < 8) return -1;
    uint64_t x = 0;
    for (int i = 0; i < 8; i++) x |= (uint64_t)r->p[r->pos + i] << (8 * i);
    r->pos += 8;
    *v = (int64_t)x;
    return 0;
}

/* Copies n bytes as they stand: a float or double in this machine's order. */
static int rd_raw(rd_t *r, void *out, size_t n) {
    if (r->n - r->pos < n) return -1;
    memcpy(out, r->p + r->pos, n);
    r->pos += n;
    return 0;
}

/* Reads an i32 length and checks that the bytes are there; -2 stands for null. */
static int rd_len(rd_t *r, int32_t *len) {
    if (rd_i32(r, len) < 0) return -1;
    if (*len == -1) { *len = -2; return 0; }
    if (*len < 0 || (size_t)*len > r->n - r->pos) return -1;
    return 0;
}

int rd_jstring(JNIEnv *env, rd_t *r, jstring *out) {
    int32_t len;
    if (rd_len(r, &len) < 0) return -1;
    if (len == -2) { *out = NULL; return 0; }
    char *c = malloc((size_t)len + 1);
    memcpy(c, r->p + r->pos, (size_t)len);
    c[len] = 0;
    r->pos += (size_t)len;
    if (memchr(c, 0, (size_t)len) != NULL) { free(c); return -1; }
    *out = (*env)->NewStringUTF(env, c);
    free(c);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return 0;
}

int rd_jbytes(JNIEnv *env, rd_t *r, jbyteArray *out) {
    int32_t len;
    if (rd_len(r, &len) < 0) return -1;
    if (len == -2) { *out = NULL; return 0; }
    *out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, *out, 0, len, (const jbyte *)(r->p + r->pos));
    r->pos += (size_t)len;
    return 0;
}

static int parse_into(JNIEnv *env, jobject caps, const uint8_t *data, size_t len, int depth);

static int rd_caps_depth(JNIEnv *env, rd_t *r, jobject *out, int depth) {
    int32_t len;
    if (rd_len(r, &len) < 0) return -1;
    if (len == -2) { *out = NULL; return 0; }
    jclass cls = (*env)->FindClass(env, "com/qualerix/cxr/Caps");
    jobject caps = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    if (parse_into(env, caps, r->p + r->pos, (size_t)len, depth + 1) < 0) return -1;
    r->pos += (size_t)len;
    *out = caps;
    return 0;
}

int rd_caps(JNIEnv *env, rd_t *r, jobject *out) { return rd_caps_depth(env, r, out, 0); }

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    jobject o = (*env)->CallStaticObjectMethodA(env, c, m, &v);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jvalue unbox(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jvalue v;
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    switch (sig[2]) {
        case 'I': v.i = (*env)->CallIntMethod(env, o, m); break;
        case 'J': v.j = (*env)->CallLongMethod(env, o, m); break;
        case 'F': v.f = (*env)->CallFloatMethod(env, o, m); break;
        default: v.d = (*env)->CallDoubleMethod(env, o, m); break;
    }
    (*env)->DeleteLocalRef(env, c);
    return v;
}

int caps_serialize(JNIEnv *env, jobject caps, buf_t *b) {
    jclass cls = (*env)->FindClass(env, "com/qualerix/cxr/Caps");
    jclass vcls = (*env)->FindClass(env, "com/qualerix/cxr/Caps$Value");
    jclass bcls = (*env)->FindClass(env, "com/qualerix/cxr/Caps$Binary");
    jmethodID size = (*env)->GetMethodID(env, cls, "size", "()I");
    jmethodID at = (*env)->GetMethodID(env, cls, "at", "(I)Lcom/qualerix/cxr/Caps$Value;");
    jmethodID type = (*env)->GetMethodID(env, vcls, "type", "()C");
    jmethodID raw = (*env)->GetMethodID(env, vcls, "getValueNoType", "()Ljava/lang/Object;");
    jfieldID bdata = (*env)->GetFieldID(env, bcls, "data", "[B");
    jfieldID boff = (*env)->GetFieldID(env, bcls, "offset", "I");
    jfieldID blen = (*env)->GetFieldID(env, bcls, "length", "I");
    int ret = 0;
    jint n = (*env)->CallIntMethod(env, caps, size);
    buf_u8(b, CAPS_MAGIC);
    buf_i32(b, n);
    for (jint i = 0; i < n && ret == 0; i++) {
        jobject v = (*env)->CallObjectMethod(env, caps, at, i);
        jchar t = (*env)->CallCharMethod(env, v, type);
        jobject o = (*env)->CallObjectMethod(env, v, raw);
        buf_u8(b, (uint8_t)t);
        switch (t) {
            case 'V': break;
            case 'i': case 'u': buf_i32(b, unbox(env, o, "intValue", "()I").i); break;
            case 'l': case 'k': buf_i64(b, unbox(env, o, "longValue", "()J").j); break;
            case 'f': { jfloat f = unbox(env, o, "floatValue", "()F").f; buf_put(b, &f, 4); break; }
            case 'd': { jdouble d = unbox(env, o, "doubleValue", "()D").d; buf_put(b, &d, 8); break; }
            case 'S': buf_jstring(env, b, (jstring)o); break;
            case 'B': {
                jbyteArray a = (jbyteArray)(*env)->GetObjectField(env, o, bdata);
                buf_jbytes(env, b, a, (*env)->GetIntField(env, o, boff), (*env)->GetIntField(env, o, blen));
                if (a) (*env)->DeleteLocalRef(env, a);
                break;
            }
            case 'O': ret = buf_caps(env, b, o); break;
            default: ret = -1; break;
        }
        if ((*env)->ExceptionCheck(env)) ret = -1;
        (*env)->DeleteLocalRef(env, v);
        if (o) (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, vcls);
    (*env)->DeleteLocalRef(env, bcls);
    return ret;
}

static int parse_into(JNIEnv *env, jobject caps, const uint8_t *data, size_t len, int depth) {
    if (depth > MAX_DEPTH) return -1;
    rd_t r = {data, len, 0};
    uint8_t magic;
    int32_t n;
    if (rd_u8(&r, &magic) < 0 || magic != CAPS_MAGIC || rd_i32(&r, &n) < 0 || n < 0) return -1;
    jclass cls = (*env)->FindClass(env, "com/qualerix/cxr/Caps");
    jclass vcls = (*env)->FindClass(env, "com/qualerix/cxr/Caps$Value");
    jclass bcls = (*env)->FindClass(env, "com/qualerix/cxr/Caps$Binary");
    jfieldID values = (*env)->GetFieldID(env, cls, "values", "Ljava/util/LinkedList;");
    jmethodID vinit = (*env)->GetMethodID(env, vcls, "<init>", "(CLjava/lang/Object;)V");
    jmethodID binit = (*env)->GetMethodID(env, bcls, "<init>", "([BII)V");
    jclass lcls = (*env)->FindClass(env, "java/util/LinkedList");
    jobject list = (*env)->NewObject(env, lcls, (*env)->GetMethodID(env, lcls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, lcls, "add", "(Ljava/lang/Object;)Z");
    int ret = 0;
    for (int32_t i = 0; i < n && ret == 0; i++) {
        uint8_t t;
        jobject o = NULL;
        jvalue v;
        if (rd_u8(&r, &t) < 0) { ret = -1; break; }
        switch (t) {
            case 'V': break;
            case 'i': case 'u': ret = rd_i32(&r, &v.i); if (!ret) o = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); break;
            case 'l': case 'k': ret = rd_i64(&r, (int64_t *)&v.j); if (!ret) o = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v); break;
            case 'f': ret = rd_raw(&r, &v.f, 4); if (!ret) o = box(env, "java/lang/Float", "(F)Ljava/lang/Float;", v); break;
            case 'd': ret = rd_raw(&r, &v.d, 8); if (!ret) o = box(env, "java/lang/Double", "(D)Ljava/lang/Double;", v); break;
            case 'S': ret = rd_jstring(env, &r, (jstring *)&o); break;
            case 'B': {
                jbyteArray a;
                ret = rd_jbytes(env, &r, &a);
                if (!ret) o = (*env)->NewObject(env, bcls, binit, a, 0, a ? (*env)->GetArrayLength(env, a) : 0);
                break;
            }
            case 'O': ret = rd_caps_depth(env, &r, &o, depth); break;
            default: ret = -1; break;
        }
        if (ret == 0) {
            jobject val = (*env)->NewObject(env, vcls, vinit, (jchar)t, o);
            (*env)->CallBooleanMethod(env, list, add, val);
            (*env)->DeleteLocalRef(env, val);
        }
        if (o) (*env)->DeleteLocalRef(env, o);
    }
    if (ret == 0 && r.pos != r.n) ret = -1;
    if (ret == 0) (*env)->SetObjectField(env, caps, values, list);
    (*env)->DeleteLocalRef(env, list);
    (*env)->DeleteLocalRef(env, lcls);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, vcls);
    (*env)->DeleteLocalRef(env, bcls);
    return ret;
}

int caps_parse(JNIEnv *env, jobject caps, const uint8_t *data, size_t len) {
    return parse_into(env, caps, data, len, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_qualerix_cxr_Caps_serialize(JNIEnv *env, jobject thiz) {
    buf_t b = {0};
    jbyteArray out = NULL;
    if (caps_serialize(env, thiz, &b) == 0) {
        out = (*env)->NewByteArray(env, (jsize)b.n);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize)b.n, (const jbyte *)b.p);
    }
    free(b.p);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_cxr_Caps_parse(JNIEnv *env, jobject thiz, jbyteArray data, jint offset, jint length) {
    if (!jrange_ok(env, data, offset, length)) return JNI_FALSE;
    buf_t b = {0};
    buf_region(env, &b, data, offset, length);
    int r = caps_parse(env, thiz, b.p, b.n);
    free(b.p);
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}

static void dump_serialized(rd_t *r, buf_t *out);

static void dump_value(uint8_t t, rd_t *r, buf_t *out) {
    char tmp[64];
    int32_t i; int64_t l; float f; double d;
    switch (t) {
        case 'V': buf_put(out, "void", 4); return;
        case 'i': rd_i32(r, &i); snprintf(tmp, sizeof tmp, "i:%d", i); break;
        case 'u': rd_i32(r, &i); snprintf(tmp, sizeof tmp, "u:%u", (uint32_t)i); break;
        case 'l': rd_i64(r, &l); snprintf(tmp, sizeof tmp, "l:%lld", (long long)l); break;
        case 'k': rd_i64(r, &l); snprintf(tmp, sizeof tmp, "k:%llu", (unsigned long long)l); break;
        case 'f': rd_raw(r, &f, 4); snprintf(tmp, sizeof tmp, "f:%g", f); break;
        case 'd': rd_raw(r, &d, 8); snprintf(tmp, sizeof tmp, "d:%g", d); break;
        case 'S':
            rd_i32(r, &i);
            if (i < 0) { buf_put(out, "S:null", 6); return; }
            buf_put(out, "S:\"", 3); buf_put(out, r->p + r->pos, (size_t)i); buf_put(out, "\"", 1);
            r->pos += (size_t)i;
            return;
        case 'B':
            rd_i32(r, &i);
            if (i < 0) { buf_put(out, "B:null", 6); return; }
            r->pos += (size_t)i;
            snprintf(tmp, sizeof tmp, "B:%d bytes", i);
            break;
        default: { /* 'O' */
            rd_i32(r, &i);
            if (i < 0) { buf_put(out, "O:null", 6); return; }
            rd_t inner = {r->p + r->pos, (size_t)i, 0};
            buf_put(out, "O:", 2);
            dump_serialized(&inner, out);
            r->pos += (size_t)i;
            return;
        }
    }
    buf_put(out, tmp, strlen(tmp));
}

/* Writes a serialized Caps as {value, value, ...}. */
static void dump_serialized(rd_t *r, buf_t *out) {
    uint8_t magic; int32_t n;
    rd_u8(r, &magic); rd_i32(r, &n);
    buf_put(out, "{", 1);
    for (int32_t k = 0; k < n; k++) {
        uint8_t t;
        if (k) buf_put(out, ", ", 2);
        rd_u8(r, &t);
        dump_value(t, r, out);
    }
    buf_put(out, "}", 1);
}

JNIEXPORT jstring JNICALL Java_com_qualerix_cxr_Caps_dump(JNIEnv *env, jobject thiz) {
    buf_t b = {0}, out = {0};
    if (caps_serialize(env, thiz, &b) == 0) {
        rd_t r = {b.p, b.n, 0};
        dump_serialized(&r, &out);
    }
    free(b.p);
    buf_u8(&out, 0);
    jstring s = (*env)->NewStringUTF(env, (const char *)out.p);
    free(out.p);
    return s;
}
