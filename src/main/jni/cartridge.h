/* The cartridge reader shared by NativeHostBridge and the game-runtime stand-in (layout in zydt_cartridge.c). */
#ifndef ZYDT_CARTRIDGE_H
#define ZYDT_CARTRIDGE_H

#include <jni.h>

#define CARTRIDGE_MAX_PACKS 16
#define CARTRIDGE_DIGEST 32

typedef struct {
    int packs;
    unsigned char digests[CARTRIDGE_MAX_PACKS][CARTRIDGE_DIGEST];
} Cartridge;

/* 1 when the file is a well-formed cartridge signed by the publisher key; fills out. */
__attribute__((visibility("hidden"))) int cartridge_open(const char *path, Cartridge *out);

/* 1 when the files are exactly the cartridge's data packs: same count, order and SHA-256. */
__attribute__((visibility("hidden"))) int cartridge_packs_match(const Cartridge *cartridge, const char *const *paths, int count);

/* 1 when the main file opens and verifies and the data files are exactly its packs. */
__attribute__((visibility("hidden"))) int cartridge_verify_bundle(JNIEnv *env, jstring mainPath, jobjectArray packPaths);

#endif
