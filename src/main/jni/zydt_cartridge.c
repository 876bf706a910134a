/*
 * Cartridge verification (NativeHostBridge). A cartridge is one main file, optionally followed
 * by data packs (the .pkgd files, opaque bytes) that the main file names by SHA-256. Integers are
 * big-endian; the main file is, in this order:
 *
 *   magic      4 bytes   "ZCRT"
 *   version    2 bytes   1
 *   title      2-byte length, then that many bytes of UTF-8
 *   packs      1 byte    count N (0..16), then N SHA-256 digests (32 bytes each), in pack order
 *   payload    4-byte length, then that many bytes (the game's own data)
 *   signature  64 bytes  Ed25519, by the publisher key below, over every byte before it
 *
 * and ends there. The stand-in server (stubs/server Cartridges) writes this layout and the
 * game-runtime stand-in (stubs/jni) reads it through cartridge.h.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#include "cartridge.h"

#define MAX_MAIN_BYTES (64L * 1024 * 1024)
#define SIGNATURE_BYTES 64
#define CARTRIDGE_MAX_PACKS 16
#define CARTRIDGE_DIGEST 32

typedef struct {
    int packs;
    unsigned char digests[CARTRIDGE_MAX_PACKS][CARTRIDGE_DIGEST];
} Cartridge;

/* Public half of the development publisher key (stubs/keys/cartridge-ed25519.pk8.pem). */
static const unsigned char PUBLISHER_KEY[32] = {
    0x16, 0x24, 0xd6, 0x7e, 0xac, 0x71, 0x06, 0x08, 0x21, 0x84, 0x2b, 0x92,
    0x9c, 0x7e, 0xa3, 0xb0, 0xe9, 0x7f, 0x53, 0xd9, 0xec, 0x10, 0x4a, 0x81,
    0x9b, 0x80, 0x8e, 0xb7, 0xa6, 0xbd, 0x25, 0x6d
};

/* The whole file in memory, or NULL when it cannot be read or is too large. */
static unsigned char *read_file(const char *path, long *length) {
    FILE *file = fopen(path, "rb");
    unsigned char *data = NULL;
    if (file == NULL) return NULL;
    if (fseek(file, 0, SEEK_END) == 0 && (*length = ftell(file)) >= 0 && *length <= MAX_MAIN_BYTES
        && fseek(file, 0, SEEK_SET) == 0 && (data = malloc((size_t) *length + 1)) != NULL
        && fread(data, 1, (size_t) *length, file) != (size_t) *length) {
        free(data);
        data = NULL;
    }
    fclose(file);
    return data;
}

static int signed_by_publisher(const unsigned char *message, size_t length, const unsigned char *signature) {
    EVP_PKEY *key = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, PUBLISHER_KEY, sizeof PUBLISHER_KEY);
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    int valid = key != NULL && context != NULL
            && EVP_DigestVerifyInit(context, NULL, NULL, NULL, key) == 1
            && EVP_DigestVerify(context, signature, SIGNATURE_BYTES, message, length) == 1;
    EVP_MD_CTX_free(context);
    EVP_PKEY_free(key);
    return valid;
}

/* 1 when the file is a well-formed cartridge signed by the publisher key; fills out. */
static int cartridge_open(const char *path, Cartridge *out) {
    long length = 0;
    unsigned char *data = read_file(path, &length);
    long at;
    int valid = 0;
    if (data == NULL) return 0;
    if (length >= 11 + SIGNATURE_BYTES && memcmp(data, "ZCRT", 4) == 0 && data[4] == 0 && data[5] == 1) {
        at = 8 + (data[6] << 8 | data[7]);                  /* past the title */
        int packs = at < length ? data[at] : CARTRIDGE_MAX_PACKS + 1;
        at += 1;
        if (packs <= CARTRIDGE_MAX_PACKS && at + packs * CARTRIDGE_DIGEST + 4 <= length) {
            out->packs = packs;
            memcpy(out->digests, data + at, (size_t) packs * CARTRIDGE_DIGEST);
            at += packs * CARTRIDGE_DIGEST;
            long payload = (long) data[at] << 24 | data[at + 1] << 16 | data[at + 2] << 8 | data[at + 3];
            at += 4;
            valid = payload <= length - at && at + payload + SIGNATURE_BYTES == length
                    && signed_by_publisher(data, (size_t) (at + payload), data + at + payload);
        }
    }
    free(data);
    return valid;
}

static int file_sha256(const char *path, unsigned char *digest) {
    FILE *file = fopen(path, "rb");
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    unsigned char buffer[65536];
    size_t count;
    int ok = file != NULL && context != NULL && EVP_DigestInit_ex(context, EVP_sha256(), NULL) == 1;
    while (ok && (count = fread(buffer, 1, sizeof buffer, file)) > 0) {
        ok = EVP_DigestUpdate(context, buffer, count) == 1;
    }
    ok = ok && !ferror(file) && EVP_DigestFinal_ex(context, digest, NULL) == 1;
    EVP_MD_CTX_free(context);
    if (file != NULL) fclose(file);
    return ok;
}

/* 1 when the files are exactly the cartridge's data packs: same count, order and SHA-256. */
static int cartridge_packs_match(const Cartridge *cartridge, const char *const *paths, int count) {
    unsigned char digest[CARTRIDGE_DIGEST];
    if (count != cartridge->packs) return 0;
    for (int i = 0; i < count; i++) {
        if (paths[i] == NULL || !file_sha256(paths[i], digest)
            || memcmp(digest, cartridge->digests[i], CARTRIDGE_DIGEST) != 0) return 0;
    }
    return 1;
}

static int verify_path(JNIEnv *env, jstring path, Cartridge *out) {
    const char *text = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    int valid = text != NULL && cartridge_open(text, out);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, path, text);
    return valid;
}

/* A downloaded single-file cartridge: signed by the publisher, naming no data packs. */
JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeHostBridge_nativeVerifyDownloadedCartridge(JNIEnv *env, jclass cls, jstring path) {
    Cartridge cartridge;
    return verify_path(env, path, &cartridge) && cartridge.packs == 0;
}

int cartridge_verify_bundle(JNIEnv *env, jstring mainPath, jobjectArray packPaths) {
    Cartridge cartridge;
    jsize count = packPaths == NULL ? 0 : (*env)->GetArrayLength(env, packPaths);
    const char *paths[CARTRIDGE_MAX_PACKS] = {NULL};
    jstring texts[CARTRIDGE_MAX_PACKS] = {NULL};
    int valid;
    if (!verify_path(env, mainPath, &cartridge) || count != cartridge.packs) return 0;
    for (jsize i = 0; i < count; i++) {
        texts[i] = (*env)->GetObjectArrayElement(env, packPaths, i);
        paths[i] = texts[i] == NULL ? NULL : (*env)->GetStringUTFChars(env, texts[i], NULL);
    }
    valid = cartridge_packs_match(&cartridge, paths, count);
    for (jsize i = 0; i < count; i++) {
        if (paths[i] != NULL) (*env)->ReleaseStringUTFChars(env, texts[i], paths[i]);
        (*env)->DeleteLocalRef(env, texts[i]);
    }
    return valid;
}

/* A downloaded release: a signed main file and exactly the data packs it lists (file paths). */
JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeHostBridge_nativeVerifyDownloadedBundle(JNIEnv *env, jclass cls, jstring mainPath, jobjectArray packPaths) {
    return cartridge_verify_bundle(env, mainPath, packPaths);
}

static int pack_name(const char *name) {
    return strlen(name) == 12 && strncmp(name, "data-", 5) == 0 && name[5] >= '0' && name[5] <= '9'
           && name[6] >= '0' && name[6] <= '9' && strcmp(name + 7, ".pkgd") == 0;
}

static int compare_names(const void *left, const void *right) {
    return strcmp(*(char *const *) left, *(char *const *) right);
}

/*
 * Before launch: a signed main file and, for a release, the data-NN.pkgd files next to a main.pkg
 * (as AndroidGameDevice finds them, in name order) must be exactly the packs it lists.
 */
JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_NativeHostBridge_nativeVerifyCartridge(JNIEnv *env, jclass cls, jstring path, jboolean release) {
    Cartridge cartridge;
    char *found[CARTRIDGE_MAX_PACKS + 1];
    int count = 0, valid;
    if (!verify_path(env, path, &cartridge)) return JNI_FALSE;
    if (!release) return JNI_TRUE;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    if (text == NULL) return JNI_FALSE;
    const char *slash = strrchr(text, '/');
    size_t folder = slash == NULL ? 0 : (size_t) (slash - text + 1);
    char *parent = strcmp(text + folder, "main.pkg") != 0 ? NULL : malloc(folder + 2);
    DIR *directory = NULL;
    if (parent != NULL) {
        memcpy(parent, text, folder);
        strcpy(parent + folder, ".");
        directory = opendir(parent);
        free(parent);
    }
    if (directory != NULL) {
        struct dirent *entry;
        while ((entry = readdir(directory)) != NULL && count <= CARTRIDGE_MAX_PACKS) {
            if (!pack_name(entry->d_name) || (found[count] = malloc(folder + 13)) == NULL) continue;
            memcpy(found[count], text, folder);
            strcpy(found[count] + folder, entry->d_name);
            count++;
        }
        closedir(directory);
    }
    (*env)->ReleaseStringUTFChars(env, path, text);
    qsort(found, (size_t) count, sizeof *found, compare_names);
    valid = count <= CARTRIDGE_MAX_PACKS && cartridge_packs_match(&cartridge, (const char *const *) found, count);
    for (int i = 0; i < count; i++) free(found[i]);
    return valid;
}
