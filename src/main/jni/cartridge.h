/* The cartridge reader shared by NativeHostBridge and the game-runtime stand-in (layout in zydt_cartridge.c). */
#ifndef ZYDT_CARTRIDGE_H
#define ZYDT_CARTRIDGE_H

#include <jni.h>

/* 1 when the main file opens and verifies and the data files are exactly its packs. */
__attribute__((visibility("hidden"))) int cartridge_verify_bundle(JNIEnv *env, jstring mainPath, jobjectArray packPaths);

#endif
