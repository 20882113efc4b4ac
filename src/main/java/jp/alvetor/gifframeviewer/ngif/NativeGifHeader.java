/*
 * Collects a GIF's header fields from native mgif calls once, in the constructor, and serves them
 * from final fields through the GifHeaderInfo getters. The native getters take no arguments, so
 * the values depend on native state. NativeGifDecoder builds this header right after opening its
 * file and reading the first block.
 */
package jp.alvetor.gifframeviewer.ngif;

import kotlin.jvm.internal.DefaultConstructorMarker;

import gif.GifHeaderInfo;

import app.bitmap.Size;

public final class NativeGifHeader implements GifHeaderInfo {

    static {
        // Loads mgif before the constructor can call any of the native getters below.
        new Companion(null);
        System.loadLibrary("mgif");
    }

    private final Size imageSize;

    private final boolean isGif;

    private final boolean hasGlobalColorTable;

    private final int colorCount;

    private final int backgroundColorIndex;


    public NativeGifHeader() {
        int[] sizes = nGetGifImageSize();
        // The first two entries of the native array are passed to Size in order, and getWidth and
        // getHeight read them back from it.
        imageSize = new Size(sizes[0], sizes[1]);

        isGif = nIsGifFile();
        hasGlobalColorTable = nContainGlobalColorTables();
        nGetColorResolution();
        nIsSorted();
        nGetColorTableSizes();

        // getGlobalColorTableSize reports this native color count.
        colorCount = nGetColors();
        backgroundColorIndex = nGetBackgroundColorIndex();
    }

    @Override
    public int getBackgroundIndex() {
        return backgroundColorIndex;
    }

    @Override
    public int getHeight() {
        return imageSize.getHeight();
    }

    @Override
    public int getWidth() {
        return imageSize.getWidth();
    }

    @Override
    public boolean hasGlobalColorTable() {
        return hasGlobalColorTable;
    }

    @Override
    public int getGlobalColorTableSize() {
        return colorCount;
    }

    @Override
    public boolean isValidGif() {
        return isGif;
    }

    public Size getImageSize() {
        // A new Size is built on each call, so callers get their own instance rather than the
        // stored field.
        return new Size(imageSize);
    }

    private native int[] nGetGifImageSize();

    private native boolean nIsGifFile();

    private native boolean nContainGlobalColorTables();

    private native int nGetColorResolution();

    private native boolean nIsSorted();

    private native int nGetColorTableSizes();

    private native int nGetColors();

    private native int nGetBackgroundColorIndex();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
