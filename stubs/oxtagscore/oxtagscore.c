/*
 * oxtagscore.c - a plain stand-in for liboxtagscore, the maker's native engine, which can't be
 * had. It is not the engine: it finds no corner tags and reads no handwriting. It does the
 * plain part of each call that com.renvedex.oxtags.impl.jnioxtags declares, computed from its
 * input, so that the library's jobs run through: a picture counts as a found page when it
 * decodes, pictures are moved and written as pages, the JSON files are written plainly, and
 * progress goes back through jnioxtags' callbacks. Bitmaps go through the Android classes.
 * Built by the pom into target/native/liboxtagscore.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) Java_com_renvedex_oxtags_impl_jnioxtags_##name

#define MAXSIZEOF_HWRDICO 500      /* imageProcessingImpl.MAXSIZEOF_HWRDICO */
#define CAM5MPIXELS_HEIGHT 2560    /* oxCamVideoPreview.CAM5MPIXELS_HEIGHT */
#define FRAME_LINE_WIDTH 2         /* imageProcessingImpl.FRAME_LINE_WIDTH */
#define FRAME_COLOR 0xFFFFFFFF
#define FILE_FORMAT_CACHE "$file_%03d.jpg"
#define NAME_LEN 256
#define PATH_LEN 1024
#define MAX_ENTRIES 1000

typedef struct { int session; int document; int pages; char name[NAME_LEN]; } entry_t;

static char g_dico[MAXSIZEOF_HWRDICO][NAME_LEN];
static int g_dicoCount;

/* the last SearchTags: its picture in T/cache ("" when none) and what it found */
static char g_lastFile[NAME_LEN];
static int g_found, g_flashcard, g_square, g_rotate;

static entry_t g_entries[MAX_ENTRIES];

/* ---------------------------------------------------------------- helpers */

static const char *jstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (c != NULL) {
            snprintf(buf, size, "%s", c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
    return buf;
}

static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* NULL when the file is missing or does not decode */
static jobject decodeFile(JNIEnv *env, const char *path) {
    struct stat st;
    if (stat(path, &st) != 0)
        return NULL;
    jclass cls = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
    jobject bmp = (*env)->CallStaticObjectMethod(env, cls, m, (*env)->NewStringUTF(env, path));
    return failed(env) ? NULL : bmp;
}

static int bitmapInt(JNIEnv *env, jobject bmp, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    return (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, getter, "()I"));
}

/* a mutable ARGB_8888 copy */
static jobject mutableCopy(JNIEnv *env, jobject bmp) {
    jclass cfg = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, cfg,
            (*env)->GetStaticFieldID(env, cfg, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID copy = (*env)->GetMethodID(env, cls, "copy", "(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;");
    jobject out = (*env)->CallObjectMethod(env, bmp, copy, argb, JNI_TRUE);
    return failed(env) ? NULL : out;
}

/* getPixels or setPixels over the whole bitmap */
static void pixels(JNIEnv *env, jobject bmp, const char *method, jintArray px, int w, int h) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, px, 0, w, 0, 0, w, h);
}

/* a mutable copy of the picture at path, with its pixels to change; NULL when it can't be read */
static jobject editPixels(JNIEnv *env, const char *path, jintArray *px, jint **p, int *w, int *h) {
    jobject src = decodeFile(env, path);
    jobject bmp = src ? mutableCopy(env, src) : NULL;
    if (bmp == NULL)
        return NULL;
    *w = bitmapInt(env, bmp, "getWidth");
    *h = bitmapInt(env, bmp, "getHeight");
    *px = (*env)->NewIntArray(env, *w * *h);
    pixels(env, bmp, "getPixels", *px, *w, *h);
    *p = (*env)->GetIntArrayElements(env, *px, NULL);
    return bmp;
}

static jobject storePixels(JNIEnv *env, jobject bmp, jintArray px, jint *p, int w, int h) {
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    pixels(env, bmp, "setPixels", px, w, h);
    return failed(env) ? NULL : bmp;
}

static int writeJpeg(JNIEnv *env, jobject bmp, int quality, const char *path) {
    jclass fosCls = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject fos = (*env)->NewObject(env, fosCls, (*env)->GetMethodID(env, fosCls, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, path));
    if (failed(env) || fos == NULL)
        return 0;
    jclass fmtCls = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject jpeg = (*env)->GetStaticObjectField(env, fmtCls,
            (*env)->GetStaticFieldID(env, fmtCls, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID compress = (*env)->GetMethodID(env, cls, "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
    jboolean ok = (*env)->CallBooleanMethod(env, bmp, compress, jpeg, quality, fos);
    ok = !failed(env) && ok;
    (*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, fosCls, "close", "()V"));
    return !failed(env) && ok;
}

/* jsoncache.json: {"pictures":[ one {"session":N,"file":"..."} a line ]} */
static int readPictures(const char *path) {
    FILE *f = fopen(path, "r");
    char line[PATH_LEN];
    int n = 0;
    if (f == NULL)
        return 0;
    while (n < MAX_ENTRIES && fgets(line, sizeof line, f) != NULL)
        if (sscanf(line, " {\"session\":%d,\"file\":\"%255[^\"]\"", &g_entries[n].session, g_entries[n].name) == 2)
            n++;
    fclose(f);
    return n;
}

/* oxfordtagsinit.json and oxfordtags.json: one {"document":d,"pages":p,"<key>":"..."} a line */
static int readDocuments(const char *path) {
    FILE *f = fopen(path, "r");
    char line[PATH_LEN];
    int n = 0;
    if (f == NULL)
        return 0;
    while (n < MAX_ENTRIES && fgets(line, sizeof line, f) != NULL)
        if (sscanf(line, " {\"document\":%d,\"pages\":%d,\"%*[a-z]\":\"%255[^\"]\"",
                   &g_entries[n].document, &g_entries[n].pages, g_entries[n].name) == 3)
            n++;
    fclose(f);
    return n;
}

static int writeDocuments(const char *path, int session, const char *language, const char *key, const entry_t *docs, int count) {
    FILE *f = fopen(path, "w");
    if (f == NULL)
        return 0;
    fprintf(f, "{\"session\":%d,", session);
    if (language != NULL)
        fprintf(f, "\"language\":\"%s\",", language);
    fprintf(f, "\"documents\":[\n");
    for (int i = 0; i < count; i++)
        fprintf(f, "{\"document\":%d,\"pages\":%d,\"%s\":\"%s\"}%s\n", docs[i].document, docs[i].pages, key, docs[i].name,
                i + 1 < count ? "," : "");
    fprintf(f, "]}\n");
    return fclose(f) == 0;
}

static void progress(JNIEnv *env, jclass clazz, int session, int doc, int page, const char *file) {
    jmethodID cbk = (*env)->GetStaticMethodID(env, clazz, "cbkProgressPaperCallback", "(SSSLjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, clazz, cbk, (jshort) session, (jshort) doc, (jshort) page, (*env)->NewStringUTF(env, file));
}

/* ---------------------------------------------------------------- version */

JNIEXPORT jstring JNICALL FN(versionOXProcess)(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jstring JNICALL FN(buildOXProcess)(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "stand-in " __DATE__);
}

/* ---------------------------------------------------------------- dictionary */

static int dicoIndex(const char *word) {
    for (int i = 0; i < g_dicoCount; i++)
        if (strcmp(g_dico[i], word) == 0)
            return i;
    return -1;
}

JNIEXPORT jboolean JNICALL FN(isWordInHWRDictionnary)(JNIEnv *env, jclass clazz, jstring word) {
    char w[NAME_LEN];
    return dicoIndex(jstr(env, word, w, sizeof w)) >= 0;
}

JNIEXPORT jint JNICALL FN(addWordInHWRDictionnary)(JNIEnv *env, jclass clazz, jstring word) {
    char w[NAME_LEN];
    if (dicoIndex(jstr(env, word, w, sizeof w)) >= 0)
        return g_dicoCount;
    if (g_dicoCount >= MAXSIZEOF_HWRDICO)
        return -1;
    strcpy(g_dico[g_dicoCount++], w);
    return g_dicoCount;
}

JNIEXPORT jint JNICALL FN(cleanAllHWRDictionnary)(JNIEnv *env, jclass clazz) {
    int removed = g_dicoCount;
    g_dicoCount = 0;
    return removed;
}

/* ---------------------------------------------------------------- image helpers */

JNIEXPORT jobject JNICALL FN(ChangeContrast)(JNIEnv *env, jclass clazz, jstring folder, jstring file, jshort contrast) {
    char f[PATH_LEN], n[NAME_LEN], path[PATH_LEN + NAME_LEN];
    snprintf(path, sizeof path, "%s/%s", jstr(env, folder, f, sizeof f), jstr(env, file, n, sizeof n));
    jintArray px;
    jint *p;
    int w, h;
    jobject bmp = editPixels(env, path, &px, &p, &w, &h);
    if (bmp == NULL)
        return NULL;
    for (int i = 0; i < w * h; i++) {
        unsigned int argb = (unsigned int) p[i], out = argb & 0xFF000000u;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = 128 + (((int) ((argb >> shift) & 0xFF) - 128) * contrast) / 100;
            out |= (unsigned int) (c < 0 ? 0 : c > 255 ? 255 : c) << shift;
        }
        p[i] = (jint) out;
    }
    return storePixels(env, bmp, px, p, w, h);
}

JNIEXPORT jboolean JNICALL FN(ResizeAndCompressImage)(JNIEnv *env, jclass clazz, jstring folder, jstring file, jshort quality,
                                                      jboolean blur, jboolean bitmatrix) {
    char f[PATH_LEN], n[NAME_LEN], path[PATH_LEN + NAME_LEN];
    snprintf(path, sizeof path, "%s/%s", jstr(env, folder, f, sizeof f), jstr(env, file, n, sizeof n));
    jobject bmp = decodeFile(env, path);
    if (bmp == NULL)
        return JNI_FALSE;
    int w = bitmapInt(env, bmp, "getWidth"), h = bitmapInt(env, bmp, "getHeight");
    int longer = w > h ? w : h;
    if (longer > CAM5MPIXELS_HEIGHT) {
        jclass cls = (*env)->GetObjectClass(env, bmp);
        jmethodID scaled = (*env)->GetStaticMethodID(env, cls, "createScaledBitmap", "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
        bmp = (*env)->CallStaticObjectMethod(env, cls, scaled, bmp, (jint) ((long) w * CAM5MPIXELS_HEIGHT / longer),
                (jint) ((long) h * CAM5MPIXELS_HEIGHT / longer), JNI_TRUE);
        if (failed(env) || bmp == NULL)
            return JNI_FALSE;
    }
    return writeJpeg(env, bmp, quality, path) ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- camera photo steps (T = home/tmp) */

JNIEXPORT jstring JNICALL FN(saveBitmapInCache)(JNIEnv *env, jclass clazz, jobject bitmap, jboolean bHD, jshort quality,
                                                jstring folder, jshort index, jboolean bOneTile) {
    char t[PATH_LEN], name[NAME_LEN], path[PATH_LEN + NAME_LEN];
    if (bitmap == NULL)
        return NULL;
    snprintf(name, sizeof name, FILE_FORMAT_CACHE, index);
    snprintf(path, sizeof path, "%s/cache/%s", jstr(env, folder, t, sizeof t), name);
    return writeJpeg(env, bitmap, quality, path) ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT jboolean JNICALL FN(SearchTags)(JNIEnv *env, jclass clazz, jstring folder, jstring file, jboolean bsearchHori,
                                          jboolean bHD, jboolean bSquare, jboolean bLandscape, jboolean bFlashCard,
                                          jboolean okFormat, jboolean b16over9, jshort quality) {
    char t[PATH_LEN], path[PATH_LEN + NAME_LEN];
    jstr(env, file, g_lastFile, sizeof g_lastFile);
    snprintf(path, sizeof path, "%s/cache/%s", jstr(env, folder, t, sizeof t), g_lastFile);
    jmethodID cbk = (*env)->GetStaticMethodID(env, clazz, "cbkSearchTagsCallback", "(SSSLjava/lang/String;)V");
    for (int corner = 1; corner <= 4; corner++)
        (*env)->CallStaticVoidMethod(env, clazz, cbk, (jshort) 0, (jshort) 4, (jshort) corner, file);
    if (failed(env))
        return JNI_FALSE;
    jobject bmp = decodeFile(env, path);
    g_found = bmp != NULL;
    g_flashcard = bFlashCard;
    g_square = bSquare;
    g_rotate = g_found && bitmapInt(env, bmp, "getWidth") > bitmapInt(env, bmp, "getHeight");
    return g_found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(IsFlashCardDetected)(JNIEnv *env, jclass clazz) {
    return g_found && g_flashcard;
}

JNIEXPORT jboolean JNICALL FN(IsRotateDetected)(JNIEnv *env, jclass clazz) {
    return g_rotate ? JNI_TRUE : JNI_FALSE;
}

/* 0 page, 1 square, 2 flashcard */
JNIEXPORT jshort JNICALL FN(CategoryDetected)(JNIEnv *env, jclass clazz) {
    return (jshort) (g_flashcard ? 2 : g_square ? 1 : 0);
}

JNIEXPORT jobject JNICALL FN(loadFinalPhotoWithFrame)(JNIEnv *env, jclass clazz, jstring file, jstring folder, jboolean okFormat) {
    char t[PATH_LEN], n[NAME_LEN], path[PATH_LEN + NAME_LEN];
    snprintf(path, sizeof path, "%s/cache/%s", jstr(env, folder, t, sizeof t), jstr(env, file, n, sizeof n));
    jintArray px;
    jint *p;
    int w, h;
    jobject bmp = editPixels(env, path, &px, &p, &w, &h);
    if (bmp == NULL)
        return NULL;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (x < FRAME_LINE_WIDTH || y < FRAME_LINE_WIDTH || x >= w - FRAME_LINE_WIDTH || y >= h - FRAME_LINE_WIDTH)
                p[y * w + x] = (jint) FRAME_COLOR;
    return storePixels(env, bmp, px, p, w, h);
}

JNIEXPORT jboolean JNICALL FN(initJSONPicture)(JNIEnv *env, jclass clazz, jstring folder) {
    g_lastFile[0] = 0;
    g_found = g_flashcard = g_square = g_rotate = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(saveJSONPicture)(JNIEnv *env, jclass clazz, jstring folder, jshort session) {
    char t[PATH_LEN], path[PATH_LEN + NAME_LEN];
    if (!g_found || g_lastFile[0] == 0)
        return JNI_FALSE;
    snprintf(path, sizeof path, "%s/cache/jsoncache.json", jstr(env, folder, t, sizeof t));
    int n = readPictures(path);
    if (n >= MAX_ENTRIES)
        return JNI_FALSE;
    g_entries[n].session = session;
    strcpy(g_entries[n++].name, g_lastFile);
    FILE *f = fopen(path, "w");
    if (f == NULL)
        return JNI_FALSE;
    fprintf(f, "{\"pictures\":[\n");
    for (int i = 0; i < n; i++)
        fprintf(f, "{\"session\":%d,\"file\":\"%s\"}%s\n", g_entries[i].session, g_entries[i].name, i + 1 < n ? "," : "");
    fprintf(f, "]}\n");
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(removePageSearchTags)(JNIEnv *env, jclass clazz, jstring folder) {
    char t[PATH_LEN], path[PATH_LEN + NAME_LEN];
    if (g_lastFile[0] == 0)
        return JNI_FALSE;
    snprintf(path, sizeof path, "%s/cache/%s", jstr(env, folder, t, sizeof t), g_lastFile);
    g_lastFile[0] = 0;
    g_found = 0;
    return remove(path) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- search areas, fractions of the frame */

static float areaWidth(int square) { return square ? 0.30f : 0.25f; }
static float areaHeight(int square) { return square ? 0.20f : 0.15f; }

JNIEXPORT jfloat JNICALL FN(searchAreaWidth)(JNIEnv *env, jclass clazz, jboolean img5Mpx, jboolean square, jboolean landscape) {
    return landscape ? areaHeight(square) : areaWidth(square);
}

JNIEXPORT jfloat JNICALL FN(searchAreaHeight)(JNIEnv *env, jclass clazz, jboolean img5Mpx, jboolean square, jboolean landscape) {
    return landscape ? areaWidth(square) : areaHeight(square);
}

/* the lower boxes' share of twice the height (oxCamViewTagsLayer.drawTagArea) */
JNIEXPORT jfloat JNICALL FN(searchAreaDissymetric)(JNIEnv *env, jclass clazz, jboolean img5Mpx, jboolean square, jboolean landscape) {
    return square ? 1.0f : 1.1f;
}

static float marginAlong(int longSide, int mode16over9) { return longSide ? (mode16over9 ? 0.10f : 0.06f) : 0.05f; }

JNIEXPORT jfloat JNICALL FN(searchAreaMarginX)(JNIEnv *env, jclass clazz, jboolean img5Mpx, jboolean square, jboolean landscape, jboolean mode16over9) {
    return marginAlong(landscape, mode16over9);
}

JNIEXPORT jfloat JNICALL FN(searchAreaMarginY)(JNIEnv *env, jclass clazz, jboolean img5Mpx, jboolean square, jboolean landscape, jboolean mode16over9) {
    return marginAlong(!landscape, mode16over9);
}

/* ---------------------------------------------------------------- session (T = home/tmp, cacheN = "cache" + N) */

JNIEXPORT jboolean JNICALL FN(MoveCacheAndListDocuments)(JNIEnv *env, jclass clazz, jstring folder, jstring cacheFolder, jshort session) {
    char t[PATH_LEN], c[NAME_LEN], path[PATH_LEN + NAME_LEN], from[PATH_LEN + NAME_LEN], to[PATH_LEN + NAME_LEN];
    static entry_t docs[MAX_ENTRIES];
    jstr(env, folder, t, sizeof t);
    jstr(env, cacheFolder, c, sizeof c);
    snprintf(path, sizeof path, "%s/cache/jsoncache.json", t);
    int n = readPictures(path), count = 0;
    for (int i = 0; i < n; i++) {
        if (g_entries[i].session != session)
            continue;
        snprintf(from, sizeof from, "%s/cache/%s", t, g_entries[i].name);
        snprintf(to, sizeof to, "%s/%s", t, g_entries[i].name);
        if (rename(from, to) != 0)
            continue;
        docs[count].document = count + 1;
        docs[count].pages = 1;
        strcpy(docs[count++].name, g_entries[i].name);
    }
    if (count == 0)
        return JNI_FALSE;
    snprintf(path, sizeof path, "%s/%s", t, c);
    mkdir(path, 0755);
    snprintf(path, sizeof path, "%s/%s/oxfordtagsinit.json", t, c);
    if (!writeDocuments(path, session, NULL, "file", docs, count))
        return JNI_FALSE;
    jmethodID cbk = (*env)->GetStaticMethodID(env, clazz, "cbkInitPaperCallback", "(SSSLjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, clazz, cbk, session, (jshort) count, (jshort) count, folder);
    return failed(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(ExtractPagesAndEvents)(JNIEnv *env, jclass clazz, jstring folder, jstring cacheFolder, jshort session,
                                                     jshort quality, jstring language) {
    char t[PATH_LEN], c[NAME_LEN], lang[NAME_LEN], path[PATH_LEN + NAME_LEN], page[NAME_LEN];
    static entry_t done[MAX_ENTRIES];
    jstr(env, folder, t, sizeof t);
    jstr(env, cacheFolder, c, sizeof c);
    jstr(env, language, lang, sizeof lang);
    snprintf(path, sizeof path, "%s/%s/oxfordtagsinit.json", t, c);
    int n = readDocuments(path), count = 0;
    for (int d = 1; d <= n; d++) {
        snprintf(path, sizeof path, "%s/%s", t, g_entries[d - 1].name);
        jobject bmp = decodeFile(env, path);
        snprintf(page, sizeof page, "page_%d.jpg", d);
        snprintf(path, sizeof path, "%s/%s/%s", t, c, page);
        if (bmp == NULL || !writeJpeg(env, bmp, quality, path))
            continue;
        progress(env, clazz, session, d, 1, page);
        done[count].document = d;
        done[count].pages = 1;
        strcpy(done[count++].name, page);
        snprintf(path, sizeof path, "%s/%s/oxfordtags.json", t, c);
        if (!writeDocuments(path, session, lang, "page", done, count))
            return JNI_FALSE;
        progress(env, clazz, session, d, -1, page);
    }
    return count > 0 && !failed(env) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(RestorePagesAndEvents)(JNIEnv *env, jclass clazz, jstring folder, jstring cacheFolder, jshort session,
                                                     jshort quality, jstring language) {
    char t[PATH_LEN], c[NAME_LEN], path[PATH_LEN + NAME_LEN];
    snprintf(path, sizeof path, "%s/%s/oxfordtags.json", jstr(env, folder, t, sizeof t), jstr(env, cacheFolder, c, sizeof c));
    int n = readDocuments(path);
    for (int i = 0; i < n; i++) {
        progress(env, clazz, session, g_entries[i].document, 1, g_entries[i].name);
        progress(env, clazz, session, g_entries[i].document, -1, g_entries[i].name);
    }
    return n > 0 && !failed(env) ? JNI_TRUE : JNI_FALSE;
}
