/*
 * NativeAuthRpc and NativeSession: the auth RPC messages in protobuf wire format, and the token
 * holder behind a NativeSession handle.
 *
 *   Credentials    { 1: string username, 2: string password }
 *   RefreshRequest { 1: string refresh_token }
 *   Session        { 1: string access_token, 2: string refresh_token, 3: int32 expires_in_sec,
 *                    4: Profile profile }
 *   Profile        { 1: string nickname, 2: int32 avatar_index, 3: int32 vip_level,
 *                    4: int64 available_coins }
 *   Error          { 1: int32 code, 2: string message }
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_MESSAGE 8192            /* the auth RPC body cap */
#define CODE_INTERNAL 7
#define REFRESH_MARGIN_MS 60000LL
#define RETRY_DELAY_MS 30000LL

/* ---- UTF-16 <-> UTF-8 ---- */

/* UTF-8 length of a UTF-16 text, or -1 when it holds an unpaired surrogate. */
static long utf8_length(const jchar *chars, jsize count) {
    long bytes = 0;
    for (jsize i = 0; i < count; i++) {
        jchar c = chars[i];
        if (c < 0x80) bytes += 1;
        else if (c < 0x800) bytes += 2;
        else if (c < 0xD800 || c > 0xDFFF) bytes += 3;
        else if (c <= 0xDBFF && i + 1 < count && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            bytes += 4;
            i++;
        } else return -1;
    }
    return bytes;
}

static uint8_t *utf8_encode(uint8_t *out, const jchar *chars, jsize count) {
    for (jsize i = 0; i < count; i++) {
        uint32_t c = chars[i];
        if (c >= 0xD800 && c <= 0xDBFF) c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        if (c < 0x80) {
            *out++ = (uint8_t) c;
        } else if (c < 0x800) {
            *out++ = (uint8_t) (0xC0 | c >> 6);
            *out++ = (uint8_t) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *out++ = (uint8_t) (0xE0 | c >> 12);
            *out++ = (uint8_t) (0x80 | (c >> 6 & 0x3F));
            *out++ = (uint8_t) (0x80 | (c & 0x3F));
        } else {
            *out++ = (uint8_t) (0xF0 | c >> 18);
            *out++ = (uint8_t) (0x80 | (c >> 12 & 0x3F));
            *out++ = (uint8_t) (0x80 | (c >> 6 & 0x3F));
            *out++ = (uint8_t) (0x80 | (c & 0x3F));
        }
    }
    return out;
}

/* Decodes strict UTF-8 into out (room for length units); returns the unit count or -1. */
static long utf8_decode(const uint8_t *in, size_t length, jchar *out) {
    long units = 0;
    size_t i = 0;
    while (i < length) {
        uint32_t c = in[i], min;
        int extra;
        if (c < 0x80) { extra = 0; min = 0; }
        else if ((c & 0xE0) == 0xC0) { extra = 1; min = 0x80; c &= 0x1F; }
        else if ((c & 0xF0) == 0xE0) { extra = 2; min = 0x800; c &= 0x0F; }
        else if ((c & 0xF8) == 0xF0) { extra = 3; min = 0x10000; c &= 0x07; }
        else return -1;
        if (length - i <= (size_t) extra) return -1;
        for (int k = 1; k <= extra; k++) {
            if ((in[i + k] & 0xC0) != 0x80) return -1;
            c = c << 6 | (in[i + k] & 0x3F);
        }
        if (c < min || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) return -1;
        i += (size_t) extra + 1;
        if (c >= 0x10000) {
            out[units++] = (jchar) (0xD800 + ((c - 0x10000) >> 10));
            out[units++] = (jchar) (0xDC00 + ((c - 0x10000) & 0x3FF));
        } else {
            out[units++] = (jchar) c;
        }
    }
    return units;
}

/* ---- protobuf writing ---- */

static uint8_t *put_varint(uint8_t *out, uint64_t value) {
    while (value >= 0x80) {
        *out++ = (uint8_t) (value | 0x80);
        value >>= 7;
    }
    *out++ = (uint8_t) value;
    return out;
}

/*
 * Encodes the non-empty strings as fields 1, 2, ... of one message. Null when a string is null,
 * empty or not encodable, or the message would exceed MAX_MESSAGE.
 */
static jbyteArray encode_strings(JNIEnv *env, jstring *texts, int count) {
    uint8_t *message = malloc(MAX_MESSAGE + 32), *end = message;
    jbyteArray result = NULL;
    int ok = message != NULL;
    for (int field = 1; ok && field <= count; field++) {
        jstring text = texts[field - 1];
        jsize units = text == NULL ? 0 : (*env)->GetStringLength(env, text);
        const jchar *chars = units == 0 ? NULL : (*env)->GetStringChars(env, text, NULL);
        long bytes = chars == NULL ? -1 : utf8_length(chars, units);
        ok = bytes > 0 && bytes <= MAX_MESSAGE - (end - message);
        if (ok) {
            end = put_varint(end, (uint64_t) field << 3 | 2);
            end = put_varint(end, (uint64_t) bytes);
            end = utf8_encode(end, chars, units);
            ok = end - message <= MAX_MESSAGE;
        }
        if (chars != NULL) (*env)->ReleaseStringChars(env, text, chars);
    }
    if (ok && (result = (*env)->NewByteArray(env, (jsize) (end - message))) != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) (end - message), (const jbyte *) message);
    }
    free(message);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_gardenex_community_NativeAuthRpc_credentials(JNIEnv *env, jclass cls, jstring username, jstring password) {
    jstring texts[] = {username, password};
    return encode_strings(env, texts, 2);
}

JNIEXPORT jbyteArray JNICALL
Java_com_gardenex_community_NativeAuthRpc_refreshRequest(JNIEnv *env, jclass cls, jstring refreshToken) {
    return encode_strings(env, &refreshToken, 1);
}

/* ---- protobuf reading ---- */

typedef struct {
    const uint8_t *at, *end;
} In;

static int get_varint(In *in, uint64_t *value) {
    *value = 0;
    for (int shift = 0; shift < 64; shift += 7) {
        if (in->at >= in->end) return 0;
        uint8_t b = *in->at++;
        *value |= (uint64_t) (b & 0x7F) << shift;
        if (!(b & 0x80)) return 1;
    }
    return 0;
}

/*
 * Reads the next field: its number, wire type, varint value or length-delimited span. Unknown
 * wire types (groups) count as malformed. Returns 1 for a field, 0 at the end, -1 when malformed.
 */
static int next_field(In *in, int *field, int *type, uint64_t *value, In *span) {
    uint64_t key;
    if (in->at >= in->end) return 0;
    if (!get_varint(in, &key) || key >> 3 == 0 || key >> 3 > 0x1FFFFFFF) return -1;
    *field = (int) (key >> 3);
    *type = (int) (key & 7);
    switch (*type) {
        case 0:
            return get_varint(in, value) ? 1 : -1;
        case 1:
        case 5: {
            size_t size = *type == 1 ? 8 : 4;
            if ((size_t) (in->end - in->at) < size) return -1;
            in->at += size;
            return 1;
        }
        case 2:
            if (!get_varint(in, value) || *value > (uint64_t) (in->end - in->at)) return -1;
            span->at = in->at;
            span->end = in->at + *value;
            in->at = span->end;
            return 1;
        default:
            return -1;
    }
}

typedef struct {
    In access, refresh, nickname;
    int32_t expires, avatar, vip;
    int64_t coins;
    int has_profile;
} SessionFields;

static int read_profile(In in, SessionFields *out) {
    int field, type, status;
    uint64_t value;
    In span;
    while ((status = next_field(&in, &field, &type, &value, &span)) > 0) {
        if (field == 1 && type == 2) out->nickname = span;
        else if (field == 2 && type == 0) out->avatar = (int32_t) (uint32_t) value;
        else if (field == 3 && type == 0) out->vip = (int32_t) (uint32_t) value;
        else if (field == 4 && type == 0) out->coins = (int64_t) value;
    }
    return status == 0;
}

static int read_session(In in, SessionFields *out) {
    int field, type, status;
    uint64_t value;
    In span;
    while ((status = next_field(&in, &field, &type, &value, &span)) > 0) {
        if (field == 1 && type == 2) out->access = span;
        else if (field == 2 && type == 2) out->refresh = span;
        else if (field == 3 && type == 0) out->expires = (int32_t) (uint32_t) value;
        else if (field == 4 && type == 2) {
            out->has_profile = 1;
            if (!read_profile(span, out)) return 0;
        }
    }
    return status == 0;
}

/* A Java String from UTF-8 bytes; NULL (with nothing thrown) when they are not valid UTF-8. */
static jstring new_string(JNIEnv *env, In text, int *valid) {
    size_t length = (size_t) (text.end - text.at);
    jchar *units = malloc((length + 1) * sizeof *units);
    long count = units == NULL ? -1 : utf8_decode(text.at, length, units);
    jstring result = count < 0 ? NULL : (*env)->NewString(env, units, (jsize) count);
    if (count < 0) *valid = 0;
    free(units);
    return result;
}

static void throw_illegal(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

JNIEXPORT jobject JNICALL
Java_com_gardenex_community_NativeAuthRpc_decodeSession(JNIEnv *env, jclass cls, jbyteArray body) {
    jsize length = body == NULL ? 0 : (*env)->GetArrayLength(env, body);
    SessionFields fields;
    jobject result = NULL;
    if (length == 0) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, body, NULL);
    if (bytes == NULL) return NULL;
    memset(&fields, 0, sizeof fields);
    In in = {(const uint8_t *) bytes, (const uint8_t *) bytes + length};
    if (!read_session(in, &fields)) {
        throw_illegal(env, "Malformed session message");
    } else {
        int valid = 1;
        jstring access = new_string(env, fields.access, &valid);
        jstring refresh = access != NULL ? new_string(env, fields.refresh, &valid) : NULL;
        jstring nickname = refresh != NULL ? new_string(env, fields.nickname, &valid) : NULL;
        jclass type = nickname == NULL ? NULL : (*env)->FindClass(env, "com/gardenex/community/NativeAuthRpc$Session");
        jmethodID init = type == NULL ? NULL
                : (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;Ljava/lang/String;IZLjava/lang/String;IIJ)V");
        if (!valid) {
            throw_illegal(env, "Session text is not UTF-8");
        } else if (init != NULL) {
            result = (*env)->NewObject(env, type, init, access, refresh, (jint) fields.expires,
                                       (jboolean) fields.has_profile, nickname, (jint) fields.avatar,
                                       (jint) fields.vip, (jlong) fields.coins);
        }
    }
    (*env)->ReleaseByteArrayElements(env, body, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_NativeAuthRpc_decodeError(JNIEnv *env, jclass cls, jbyteArray body) {
    jsize length = body == NULL ? 0 : (*env)->GetArrayLength(env, body);
    int32_t code = 0;
    int field, type;
    uint64_t value;
    In span;
    if (length == 0) return CODE_INTERNAL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, body, NULL);
    if (bytes == NULL) return CODE_INTERNAL;
    In in = {(const uint8_t *) bytes, (const uint8_t *) bytes + length};
    while (next_field(&in, &field, &type, &value, &span) > 0) {
        if (field == 1 && type == 0) code = (int32_t) (uint32_t) value;
    }
    (*env)->ReleaseByteArrayElements(env, body, bytes, JNI_ABORT);
    /* Only the NativeAuthRpc error codes 1..9 pass; anything else is an internal failure. */
    return code >= 1 && code <= 9 ? code : CODE_INTERNAL;
}

JNIEXPORT jlong JNICALL
Java_com_gardenex_community_NativeAuthRpc_refreshDeadline(JNIEnv *env, jclass cls, jlong now, jint expiresInSeconds) {
    if (expiresInSeconds <= 0) return now;
    long long lifetime = expiresInSeconds * 1000LL;
    /* Refresh a minute early, or a fifth of the lifetime early when that is shorter. */
    long long margin = lifetime / 5 < REFRESH_MARGIN_MS ? lifetime / 5 : REFRESH_MARGIN_MS;
    return now + (lifetime - margin);
}

JNIEXPORT jlong JNICALL
Java_com_gardenex_community_NativeAuthRpc_retryDeadline(JNIEnv *env, jclass cls, jlong now) {
    return now + RETRY_DELAY_MS;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeAuthRpc_refreshRejected(JNIEnv *env, jclass cls, jint httpStatus) {
    return httpStatus == 400 || httpStatus == 401 || httpStatus == 403;
}

/* 1 when text has 6..18 characters, each an ASCII letter or digit, or also punctuation. */
static int account_text(JNIEnv *env, jstring text, int punctuation) {
    jsize count = text == NULL ? 0 : (*env)->GetStringLength(env, text);
    jchar chars[18];
    if (count < 6 || count > 18) return 0;
    (*env)->GetStringRegion(env, text, 0, count, chars);
    for (jsize i = 0; i < count; i++) {
        jchar c = chars[i];
        int alnum = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        int punct = c > ' ' && c < 0x7F && !alnum;
        if (!alnum && !(punctuation && punct)) return 0;
    }
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_NativeAuthRpc_validateRegistration(JNIEnv *env, jclass cls, jstring username, jstring password) {
    jsize count;
    if (!account_text(env, username, 0)) return 1;
    if (!account_text(env, password, 1)) return 2;
    count = (*env)->GetStringLength(env, username);
    if (count == (*env)->GetStringLength(env, password)) {
        jchar a[18], b[18];
        (*env)->GetStringRegion(env, username, 0, count, a);
        (*env)->GetStringRegion(env, password, 0, count, b);
        if (memcmp(a, b, count * sizeof *a) == 0) return 9;
    }
    return 0;
}

/* ---- NativeSession ---- */

typedef struct {
    jchar *token[2];        /* access, refresh (UTF-16) */
    jsize length[2];
    jlong accessDeadline;
    jlong deferredUntil;
    int refreshDisabled;
} Session;

/* Replaces the two tokens; a null string counts as empty. Returns 0 when out of memory. */
static int set_tokens(JNIEnv *env, Session *session, jstring access, jstring refresh) {
    jstring texts[] = {access, refresh};
    jchar *copies[2];
    jsize lengths[2];
    for (int i = 0; i < 2; i++) {
        lengths[i] = texts[i] == NULL ? 0 : (*env)->GetStringLength(env, texts[i]);
        copies[i] = malloc((lengths[i] + 1) * sizeof(jchar));
        if (copies[i] == NULL) {
            if (i == 1) free(copies[0]);
            return 0;
        }
        if (lengths[i] > 0) (*env)->GetStringRegion(env, texts[i], 0, lengths[i], copies[i]);
    }
    for (int i = 0; i < 2; i++) {
        free(session->token[i]);
        session->token[i] = copies[i];
        session->length[i] = lengths[i];
    }
    return 1;
}

static Session *from_handle(jlong handle) {
    return (Session *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL
Java_com_gardenex_community_NativeSession_nativeCreate(JNIEnv *env, jclass cls, jstring jwt, jstring refresh, jlong expiresAt) {
    Session *session = calloc(1, sizeof *session);
    if (session == NULL) return 0;
    if (!set_tokens(env, session, jwt, refresh)) {
        free(session);
        return 0;
    }
    session->accessDeadline = expiresAt;
    return (jlong) (intptr_t) session;
}

JNIEXPORT jstring JNICALL
Java_com_gardenex_community_NativeSession_nativeGetToken(JNIEnv *env, jclass cls, jlong handle, jboolean refreshToken) {
    Session *session = from_handle(handle);
    int which = refreshToken ? 1 : 0;
    return (*env)->NewString(env, session->token[which], session->length[which]);
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeSession_nativeHasRefreshToken(JNIEnv *env, jclass cls, jlong handle) {
    return from_handle(handle)->length[1] > 0;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeSession_nativeShouldRefresh(JNIEnv *env, jclass cls, jlong handle, jlong now) {
    Session *session = from_handle(handle);
    if (session->refreshDisabled || now < session->deferredUntil) return JNI_FALSE;
    return session->length[0] == 0 || now >= session->accessDeadline;
}

JNIEXPORT void JNICALL
Java_com_gardenex_community_NativeSession_nativeReplace(JNIEnv *env, jclass cls, jlong handle, jstring jwt, jstring refresh, jlong expiresAt) {
    Session *session = from_handle(handle);
    if (!set_tokens(env, session, jwt, refresh)) {
        jclass type = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (type != NULL) (*env)->ThrowNew(env, type, "Session tokens");
        return;
    }
    session->accessDeadline = expiresAt;
    session->deferredUntil = 0;
}

JNIEXPORT void JNICALL
Java_com_gardenex_community_NativeSession_nativeDeferRefreshUntil(JNIEnv *env, jclass cls, jlong handle, jlong until) {
    from_handle(handle)->deferredUntil = until;
}

JNIEXPORT void JNICALL
Java_com_gardenex_community_NativeSession_nativeDisableRefresh(JNIEnv *env, jclass cls, jlong handle) {
    from_handle(handle)->refreshDisabled = 1;
}

JNIEXPORT void JNICALL
Java_com_gardenex_community_NativeSession_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    Session *session = from_handle(handle);
    free(session->token[0]);
    free(session->token[1]);
    free(session);
}
