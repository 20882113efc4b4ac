/*
 * mgif: the native GIF decoder behind NativeGifDecoder and NativeGifHeader, on giflib.
 *
 * One GIF is open at a time (NativeGifDecoder serializes on a static lock), so the state lives
 * here. Frames are drawn onto a canvas of the logical screen's size, which starts as the
 * background colour of the global table, as GifDecoder does; each frame's disposal applies
 * before the next frame is drawn.
 */
#include <jni.h>
#include <gif_lib.h>
#include <stdlib.h>
#include <string.h>

static GifFileType *gif;
static jint *canvas;
static jint *saved;
static int width;
static int height;
static jint background;
/* set by a graphic control extension, for the next image */
static int nextDisposal;
static int nextTransparent = NO_TRANSPARENT_COLOR;
/* the disposal of the image drawn last, and its area */
static int lastDisposal;
static int lastLeft, lastTop, lastWidth, lastHeight;
static volatile int cancelled;

static void closeGif(void) {
    if (gif != NULL) {
        int error;
        DGifCloseFile(gif, &error);
        gif = NULL;
    }
    free(canvas);
    free(saved);
    canvas = NULL;
    saved = NULL;
}

static jint toArgb(const ColorMapObject *map, int index) {
    const GifColorType *c = &map->Colors[index];
    return (jint) (0xFF000000u | (c->Red << 16) | (c->Green << 8) | c->Blue);
}

/* Fills the part of the area that lies on the canvas. */
static void fillArea(int left, int top, int w, int h, jint color) {
    for (int y = top < 0 ? 0 : top; y < top + h && y < height; y++) {
        for (int x = left < 0 ? 0 : left; x < left + w && x < width; x++) {
            canvas[y * width + x] = color;
        }
    }
}

JNIEXPORT jboolean JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifDecoder_nOpenGif(JNIEnv *env, jobject obj, jint fd) {
    int error;
    closeGif();
    cancelled = 0;
    /* giflib owns the descriptor from here on, and closes it on failure too */
    gif = DGifOpenFileHandle(fd, &error);
    if (gif == NULL) {
        return JNI_FALSE;
    }
    width = gif->SWidth;
    height = gif->SHeight;
    background = 0;
    if (gif->SColorMap != NULL && gif->SBackGroundColor < gif->SColorMap->ColorCount) {
        background = toArgb(gif->SColorMap, gif->SBackGroundColor);
    }
    nextDisposal = DISPOSAL_UNSPECIFIED;
    nextTransparent = NO_TRANSPARENT_COLOR;
    lastDisposal = DISPOSAL_UNSPECIFIED;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifDecoder_nCloseGif(JNIEnv *env, jobject obj) {
    closeGif();
}

JNIEXPORT void JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifDecoder_nCancelDecode(JNIEnv *env, jobject obj) {
    cancelled = 1;
}

JNIEXPORT jint JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifDecoder_nReadGif(JNIEnv *env, jobject obj) {
    GifRecordType type;
    if (gif == NULL || DGifGetRecordType(gif, &type) == GIF_ERROR) {
        return -1;
    }
    switch (type) {
        case EXTENSION_RECORD_TYPE: {
            int code;
            GifByteType *block;
            if (DGifGetExtension(gif, &code, &block) == GIF_ERROR) {
                return -1;
            }
            if (code == GRAPHICS_EXT_FUNC_CODE && block != NULL) {
                GraphicsControlBlock gcb;
                if (DGifExtensionToGCB(block[0], block + 1, &gcb) == GIF_ERROR) {
                    return -1;
                }
                nextDisposal = gcb.DisposalMode;
                nextTransparent = gcb.TransparentColor;
            }
            while (block != NULL) {
                if (DGifGetExtensionNext(gif, &block) == GIF_ERROR) {
                    return -1;
                }
            }
            return 0x21;
        }
        case IMAGE_DESC_RECORD_TYPE:
            return 0x2C;
        case TERMINATE_RECORD_TYPE:
            return 0x3B;
        default:
            return -1;
    }
}

JNIEXPORT jint JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifDecoder_nDecodeGif(
        JNIEnv *env, jobject obj, jint frameIndex, jintArray out, jint expectedSize) {
    static const int passStart[] = {0, 4, 2, 1};
    static const int passStep[] = {8, 8, 4, 2};

    if (gif == NULL || DGifGetImageDesc(gif) == GIF_ERROR) {
        return -1;
    }
    /* the canvases are made for the first frame, after NativeGifDecoder has checked the size */
    if (canvas == NULL) {
        size_t count = (size_t) width * height;
        canvas = calloc(count ? count : 1, sizeof(jint));
        saved = calloc(count ? count : 1, sizeof(jint));
        if (canvas == NULL || saved == NULL) {
            free(canvas);
            free(saved);
            canvas = NULL;
            saved = NULL;
            return -1;
        }
        for (size_t i = 0; i < count; i++) {
            canvas[i] = background;
        }
    }
    /* the last image's disposal, before this one is drawn */
    if (lastDisposal == DISPOSE_BACKGROUND) {
        fillArea(lastLeft, lastTop, lastWidth, lastHeight, background);
    } else if (lastDisposal == DISPOSE_PREVIOUS) {
        memcpy(canvas, saved, (size_t) width * height * sizeof(jint));
    }
    if (nextDisposal == DISPOSE_PREVIOUS) {
        memcpy(saved, canvas, (size_t) width * height * sizeof(jint));
    }

    const GifImageDesc *desc = &gif->Image;
    const ColorMapObject *map = desc->ColorMap != NULL ? desc->ColorMap : gif->SColorMap;
    int left = desc->Left, top = desc->Top, w = desc->Width, h = desc->Height;
    GifPixelType *line = malloc(w > 0 ? w : 1);
    if (line == NULL) {
        return -1;
    }
    int passes = desc->Interlace ? 4 : 1;
    for (int pass = 0; pass < passes; pass++) {
        int start = desc->Interlace ? passStart[pass] : 0;
        int step = desc->Interlace ? passStep[pass] : 1;
        for (int y = start; y < h; y += step) {
            if (cancelled || DGifGetLine(gif, line, w) == GIF_ERROR) {
                free(line);
                return -1;
            }
            int cy = top + y;
            if (map == NULL || cy < 0 || cy >= height) {
                continue;
            }
            for (int x = 0; x < w; x++) {
                int cx = left + x;
                int index = line[x];
                if (cx >= 0 && cx < width && index != nextTransparent && index < map->ColorCount) {
                    canvas[cy * width + cx] = toArgb(map, index);
                }
            }
        }
    }
    free(line);

    lastDisposal = nextDisposal;
    lastLeft = left;
    lastTop = top;
    lastWidth = w;
    lastHeight = h;
    nextDisposal = DISPOSAL_UNSPECIFIED;
    nextTransparent = NO_TRANSPARENT_COLOR;

    jsize count = (*env)->GetArrayLength(env, out);
    if (expectedSize < count) {
        count = expectedSize;
    }
    if (count > width * height) {
        count = width * height;
    }
    (*env)->SetIntArrayRegion(env, out, 0, count, canvas);
    return count;
}

JNIEXPORT jintArray JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nGetGifImageSize(JNIEnv *env, jobject obj) {
    jint size[2] = {gif != NULL ? gif->SWidth : 0, gif != NULL ? gif->SHeight : 0};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nIsGifFile(JNIEnv *env, jobject obj) {
    return gif != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nContainGlobalColorTables(JNIEnv *env, jobject obj) {
    return gif != NULL && gif->SColorMap != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nGetColorResolution(JNIEnv *env, jobject obj) {
    return gif != NULL ? gif->SColorResolution : 0;
}

JNIEXPORT jboolean JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nIsSorted(JNIEnv *env, jobject obj) {
    return gif != NULL && gif->SColorMap != NULL && gif->SColorMap->SortFlag ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nGetColorTableSizes(JNIEnv *env, jobject obj) {
    return gif != NULL && gif->SColorMap != NULL ? gif->SColorMap->BitsPerPixel : 0;
}

JNIEXPORT jint JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nGetColors(JNIEnv *env, jobject obj) {
    return gif != NULL && gif->SColorMap != NULL ? gif->SColorMap->ColorCount : 0;
}

JNIEXPORT jint JNICALL
Java_jp_alvetor_gifframeviewer_ngif_NativeGifHeader_nGetBackgroundColorIndex(JNIEnv *env, jobject obj) {
    return gif != NULL ? gif->SBackGroundColor : 0;
}
