/*
 * Stand-in for the untrunc native library (libuntrunc), which repairs MP4/QuickTime recordings
 * that were cut off. untrunc's engine, rebuilding the MP4 sample tables from the media data, is
 * not rebuilt here. This does the plain part: it writes the corrupted file's bytes with its mdat
 * box's size set to the bytes from the box's start to the end of the file, followed by the
 * reference's moov box. So a recording cut off before its moov comes back whole against a
 * reference that was recorded with it.
 */
#define _FILE_OFFSET_BITS 64
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/types.h>

typedef struct {
    int64_t start, size;
    int header;
} Box;

static uint64_t big_endian(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

static int64_t file_length(FILE *f) {
    return fseeko(f, 0, SEEK_END) == 0 ? (int64_t) ftello(f) : -1;
}

/* Finds the top-level box of the given type. The last box may run past the end of the file. */
static int find_box(FILE *f, const char *type, Box *box) {
    unsigned char h[16];
    int64_t end = file_length(f), pos = 0;
    while (end - pos >= 8) {
        if (fseeko(f, pos, SEEK_SET) != 0 || fread(h, 1, 8, f) != 8) return 0;
        int64_t size = (int64_t) big_endian(h, 4);
        int header = 8;
        if (size == 1) {
            if (fread(h + 8, 1, 8, f) != 8) return 0;
            size = (int64_t) big_endian(h + 8, 8);
            header = 16;
        } else if (size == 0) {
            size = end - pos; /* runs to the end of the file */
        }
        if (size < header) return 0;
        if (memcmp(h + 4, type, 4) == 0) {
            box->start = pos;
            box->size = size;
            box->header = header;
            return 1;
        }
        pos += size;
    }
    return 0;
}

static int copy_bytes(FILE *in, int64_t from, int64_t count, FILE *out) {
    char buf[65536];
    if (fseeko(in, from, SEEK_SET) != 0) return 0;
    while (count > 0) {
        size_t n = count < (int64_t) sizeof buf ? (size_t) count : sizeof buf;
        if (fread(buf, 1, n, in) != n || fwrite(buf, 1, n, out) != n) return 0;
        count -= (int64_t) n;
    }
    return 1;
}

/* Writes the repaired file; returns NULL on success, else what failed. */
static const char *repair(const char *dir, const char *ref_path, const char *bad_path,
                          char *out_path, size_t cap) {
    FILE *ref = fopen(ref_path, "rb"), *bad = fopen(bad_path, "rb"), *out = NULL;
    const char *err = NULL;
    Box moov, mdat;
    int64_t bad_len = 0;
    if (!ref) err = "cannot read the reference video";
    else if (!bad) err = "cannot read the corrupted video";
    else if (!find_box(ref, "moov", &moov) || moov.start + moov.size > file_length(ref))
        err = "the reference video has no moov box";
    else if (!find_box(bad, "mdat", &mdat) || (bad_len = file_length(bad)) < 0)
        err = "the corrupted video has no mdat box";
    else if (mdat.header == 8 && bad_len - mdat.start > 0xFFFFFFFFLL)
        err = "the mdat box is too large for its 32-bit size";
    if (err) goto done;

    /* <dir>/<corrupted base name>_fixed.<corrupted extension> */
    const char *name = strrchr(bad_path, '/');
    name = name ? name + 1 : bad_path;
    const char *dot = strrchr(name, '.');
    int stem = dot ? (int) (dot - name) : (int) strlen(name);
    if ((size_t) snprintf(out_path, cap, "%s/%.*s_fixed%s", dir, stem, name, dot ? dot : "") >= cap
        || !(out = fopen(out_path, "wb"))) {
        err = "cannot create the repaired video";
        goto done;
    }

    unsigned char size[8];
    uint64_t mdat_size = (uint64_t) (bad_len - mdat.start);
    int width = mdat.header == 16 ? 8 : 4;
    for (int i = 0; i < width; i++) size[i] = (unsigned char) (mdat_size >> (8 * (width - 1 - i)));
    if (!copy_bytes(bad, 0, bad_len, out)
        || fseeko(out, mdat.start + (width == 8 ? 8 : 0), SEEK_SET) != 0
        || fwrite(size, 1, width, out) != (size_t) width
        || fseeko(out, 0, SEEK_END) != 0
        || !copy_bytes(ref, moov.start, moov.size, out))
        err = "cannot write the repaired video";

done:
    if (out && fclose(out) != 0 && !err) err = "cannot write the repaired video";
    if (ref) fclose(ref);
    if (bad) fclose(bad);
    return err;
}

JNIEXPORT jstring JNICALL Java_mirelix_fixvideo_repairvideo_VideoUtilsKt_repairVideo(
        JNIEnv *env, jclass cls, jstring outputFolder, jstring referencePath,
        jstring corruptedPath, jboolean isGoodRef) {
    (void) cls;
    (void) isGoodRef;
    char out_path[4096];
    const char *dir = (*env)->GetStringUTFChars(env, outputFolder, NULL);
    const char *ref = (*env)->GetStringUTFChars(env, referencePath, NULL);
    const char *bad = (*env)->GetStringUTFChars(env, corruptedPath, NULL);
    const char *err = repair(dir, ref, bad, out_path, sizeof out_path);
    (*env)->ReleaseStringUTFChars(env, outputFolder, dir);
    (*env)->ReleaseStringUTFChars(env, referencePath, ref);
    (*env)->ReleaseStringUTFChars(env, corruptedPath, bad);
    if (err) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), err);
        return NULL;
    }
    return (*env)->NewStringUTF(env, out_path);
}
