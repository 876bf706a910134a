/*
 * NativeCatalog: what kind of entry an app id is, the nine-grid layout, the avatar catalogue, ids
 * safe as a path segment, and the cartridge file suffixes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

enum { DOWNLOAD = 0, MODULE = 2, BUILTIN = 3, POOL = 4, PLACEHOLDER = 5 };

#define CELLS_PER_PAGE 9
#define AVATAR_COUNT 10
#define MAX_ID_LENGTH 128

static const struct {
    const char *id;
    int kind;
} KINDS[] = {
    {"pocket.community.messages", MODULE},
    {"pocket.community.friends", MODULE},
    {"pocket.community.account", MODULE},
    {"pocket.community.gamehall", MODULE},
    {"pocket.community.announcements", BUILTIN},
    {"pocket.community.settings", BUILTIN},
    {"com.maopao.billiards", POOL},
    {"pocket.game.redalert", PLACEHOLDER},
};

/* Legacy cartridge suffixes that PreviousInstall renames to ".pkg". */
static const char *const LEGACY_SUFFIXES[] = {"zpk", "cart"};

JNIEXPORT jint JNICALL
Java_com_gardenex_community_NativeCatalog_kind(JNIEnv *env, jclass cls, jstring id) {
    const char *text = id == NULL ? NULL : (*env)->GetStringUTFChars(env, id, NULL);
    int kind = DOWNLOAD;
    for (size_t i = 0; text != NULL && i < sizeof KINDS / sizeof KINDS[0]; i++) {
        if (strcmp(text, KINDS[i].id) == 0) kind = KINDS[i].kind;
    }
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, id, text);
    return kind;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeCatalog_isModule(JNIEnv *env, jclass cls, jint kind) {
    return kind == MODULE;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeCatalog_isBuiltin(JNIEnv *env, jclass cls, jint kind) {
    return kind == BUILTIN;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeCatalog_validId(JNIEnv *env, jclass cls, jstring id) {
    jsize length = id == NULL ? 0 : (*env)->GetStringLength(env, id);
    jchar chars[MAX_ID_LENGTH];
    if (length < 1 || length > MAX_ID_LENGTH) return JNI_FALSE;
    (*env)->GetStringRegion(env, id, 0, length, chars);
    int dots = 0;
    for (jsize i = 0; i < length; i++) {
        jchar c = chars[i];
        if (c == '.') dots++;
        else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                   || c == '_' || c == '-')) return JNI_FALSE;
    }
    return dots != length || length > 2;
}

/* One game of the layout input: four ints, and its place in the list. */
typedef struct {
    jint kind, page, slot, rank;
    int index;
} Entry;

/* Ranked games first by rank, then the others by page, slot and list order. */
static int compare_entries(const void *left, const void *right) {
    const Entry *a = left, *b = right;
    int rankedA = a->rank > 0, rankedB = b->rank > 0;
    if (rankedA != rankedB) return rankedB - rankedA;
    if (rankedA && a->rank != b->rank) return a->rank < b->rank ? -1 : 1;
    if (!rankedA && a->page != b->page) return a->page < b->page ? -1 : 1;
    if (!rankedA && a->slot != b->slot) return a->slot < b->slot ? -1 : 1;
    return a->index - b->index;
}

JNIEXPORT jintArray JNICALL
Java_com_gardenex_community_NativeCatalog_layout(JNIEnv *env, jclass cls, jintArray entries) {
    jsize games = entries == NULL ? 0 : (*env)->GetArrayLength(env, entries) / 4;
    jsize cells = (games + CELLS_PER_PAGE - 1) / CELLS_PER_PAGE * CELLS_PER_PAGE;
    jint *values = malloc((size_t) games * 4 * sizeof *values + 1);
    Entry *order = malloc((size_t) games * sizeof *order + 1);
    jint *layout = malloc((size_t) cells * sizeof *layout + 1);
    jintArray result = NULL;
    if (values != NULL && order != NULL && layout != NULL) {
        if (games > 0) (*env)->GetIntArrayRegion(env, entries, 0, games * 4, values);
        for (jsize i = 0; i < games; i++) {
            Entry entry = {values[4 * i], values[4 * i + 1], values[4 * i + 2], values[4 * i + 3], i};
            order[i] = entry;
        }
        qsort(order, (size_t) games, sizeof *order, compare_entries);
        for (jsize i = 0; i < cells; i++) layout[i] = i < games ? order[i].index : -1;
        result = (*env)->NewIntArray(env, cells);
        if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, cells, layout);
    }
    free(values);
    free(order);
    free(layout);
    return result;
}

/* "avatar_classic_NN" or "classic_NN" with NN from 01 to 10 gives NN; anything else 0. */
JNIEXPORT jint JNICALL
Java_com_gardenex_community_NativeCatalog_legacyAvatarIndex(JNIEnv *env, jclass cls, jstring avatarId) {
    const char *text = avatarId == NULL ? NULL : (*env)->GetStringUTFChars(env, avatarId, NULL);
    int index = 0;
    if (text != NULL) {
        const char *digits = strncmp(text, "avatar_", 7) == 0 ? text + 7 : text;
        if (strncmp(digits, "classic_", 8) == 0 && strlen(digits + 8) == 2) {
            digits += 8;
            if (digits[0] >= '0' && digits[0] <= '9' && digits[1] >= '0' && digits[1] <= '9') {
                int value = (digits[0] - '0') * 10 + (digits[1] - '0');
                if (value >= 1 && value <= AVATAR_COUNT) index = value;
            }
        }
        (*env)->ReleaseStringUTFChars(env, avatarId, text);
    }
    return index;
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_NativeCatalog_avatarCount(JNIEnv *env, jclass cls) {
    return AVATAR_COUNT;
}

/* Builds HallAvatarChoice(index, label, asset) through its private constructor. */
JNIEXPORT jobject JNICALL
Java_com_gardenex_community_NativeCatalog_avatarAt(JNIEnv *env, jclass cls, jint position) {
    char label[32], asset[32];
    int index = position + 1;
    jclass type = (*env)->FindClass(env, "com/gardenex/community/HallAvatarChoice");
    jmethodID init = type == NULL ? NULL
            : (*env)->GetMethodID(env, type, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
    if (init == NULL) return NULL;
    if (position < 0 || position >= AVATAR_COUNT) {
        jclass bounds = (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException");
        if (bounds != NULL) (*env)->ThrowNew(env, bounds, "No such avatar");
        return NULL;
    }
    snprintf(label, sizeof label, "\xe5\xa4\xb4\xe5\x83\x8f %02d", index);   /* "头像 NN" */
    snprintf(asset, sizeof asset, "avatar_classic_%02d", index);
    jstring labelText = (*env)->NewStringUTF(env, label);
    jstring assetText = labelText == NULL ? NULL : (*env)->NewStringUTF(env, asset);
    return assetText == NULL ? NULL : (*env)->NewObject(env, type, init, (jint) index, labelText, assetText);
}

/* A stable avatar index in 1..10 for any player uid (a splitmix64 mix of it). */
JNIEXPORT jint JNICALL
Java_com_gardenex_community_NativeCatalog_defaultAvatarIndex(JNIEnv *env, jclass cls, jlong uid) {
    uint64_t x = (uint64_t) uid + 0x9E3779B97F4A7C15ULL;
    x = (x ^ (x >> 30)) * 0xBF58476D1CE4E5B9ULL;
    x = (x ^ (x >> 27)) * 0x94D049BB133111EBULL;
    x ^= x >> 31;
    return (jint) (x % AVATAR_COUNT) + 1;
}

/*
 * The suffix after the last dot ("" when there is none) mapped to ".pkg" when it names a
 * cartridge; "" only when ambiguous suffixes are allowed. Null for anything else.
 */
JNIEXPORT jstring JNICALL
Java_com_gardenex_community_NativeCatalog_fileExtension(JNIEnv *env, jclass cls, jstring suffix, jboolean allowAmbiguous) {
    const char *text = suffix == NULL ? NULL : (*env)->GetStringUTFChars(env, suffix, NULL);
    int known = 0;
    if (text == NULL) return NULL;
    if (*text == '\0') known = allowAmbiguous;
    else if (strcasecmp(text, "pkg") == 0) known = 1;
    for (size_t i = 0; i < sizeof LEGACY_SUFFIXES / sizeof LEGACY_SUFFIXES[0]; i++) {
        if (strcasecmp(text, LEGACY_SUFFIXES[i]) == 0) known = 1;
    }
    (*env)->ReleaseStringUTFChars(env, suffix, text);
    return known ? (*env)->NewStringUTF(env, ".pkg") : NULL;
}
