/*
 * Stand-in for the vendor's native CXR libraries (no registry serves them): shared byte-buffer and
 * Caps encoding helpers used by caps.c, bridge.c and sockproto.c.
 */
#ifndef CXR_STUB_CAPS_H
#define CXR_STUB_CAPS_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

typedef struct {
    uint8_t *p;
    size_t n, cap;
} buf_t;

typedef struct {
    const uint8_t *p;
    size_t n, pos;
} rd_t;

void buf_put(buf_t *b, const void *data, size_t len);
void buf_u8(buf_t *b, uint8_t v);
void buf_i32(buf_t *b, int32_t v);
void buf_i64(buf_t *b, int64_t v);
/* A Java string as i32 length (-1 for null) and its modified UTF-8 bytes. */
void buf_jstring(JNIEnv *env, buf_t *b, jstring s);
/* A byte range as i32 length (-1 for null) and the bytes. */
void buf_jbytes(JNIEnv *env, buf_t *b, jbyteArray a, jint off, jint len);
/* The bytes of a checked range alone, with no length. */
void buf_region(JNIEnv *env, buf_t *b, jbyteArray a, jint off, jint len);
/* Whether a is not null and off..off+len lies inside it. */
int jrange_ok(JNIEnv *env, jbyteArray a, jint off, jint len);
/* A Caps as i32 length (-1 for null) and its serialized form; -1 if a Java exception is pending. */
int buf_caps(JNIEnv *env, buf_t *b, jobject caps);

int rd_u8(rd_t *r, uint8_t *v);
int rd_i32(rd_t *r, int32_t *v);
int rd_i64(rd_t *r, int64_t *v);
/* Each gives 0 on success and -1 on truncated or bad input; null values come back as NULL. */
int rd_jstring(JNIEnv *env, rd_t *r, jstring *out);
int rd_jbytes(JNIEnv *env, rd_t *r, jbyteArray *out);
int rd_caps(JNIEnv *env, rd_t *r, jobject *out);

/* Serializes the values of caps into b; -1 if a Java exception is pending. */
int caps_serialize(JNIEnv *env, jobject caps, buf_t *b);
/* Replaces the values of caps by those parsed from data; -1 on truncated or bad input. */
int caps_parse(JNIEnv *env, jobject caps, const uint8_t *data, size_t len);

#endif
