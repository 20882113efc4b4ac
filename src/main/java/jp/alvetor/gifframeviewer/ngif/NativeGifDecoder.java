/*
 * Decodes a GIF frame by frame through native methods of the mgif library, writing each frame into
 * one reused int array. The constructor opens the descriptor natively, reads the first block type
 * and builds the header. Each advance then decodes the next frame and reads the block after it, so
 * hasNext tells whether another frame follows. One static lock guards the decoder's native calls
 * except cancel, so decoding is serialized across all instances. close releases the native state
 * and the descriptor.
 */
package jp.alvetor.gifframeviewer.ngif;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.IOException;

import gif.FrameDecoder;
import gif.GifException;
import gif.GifException.FailureReason;
import gif.GifHeaderInfo;

import app.bitmap.Size;

/**
 * ネイティブ実装のGIFデコーダ
 */
public final class NativeGifDecoder implements FrameDecoder {

    private final NativeGifHeader header;

    /**
     * アニメーション中の1フレームのサイズ
     */
    private final int frameSize;

    private int[] pixels;

    private boolean hasNextFrame;

    private ParcelFileDescriptor fileDescriptor;

    /**
     * 今のイメージデータのインデックス -1は読み込み前
     */
    private int currentFrameIndex = -1;

    static {
        // Builds a throwaway Companion, then loads mgif so the native methods below are bound
        // before any instance uses them.
        new Companion(null);
        System.loadLibrary("mgif");
    }

    /**
     * Static, so every decoder instance shares this one lock.
     */
    private static final Object LOCK = new Object();
    /**
     * 先頭ブロックの種類。<br/>
     * 0x3B=Trailer<br/>
     * 0x2C=ImageDescriptor
     */
    private int blockType;

    public NativeGifDecoder(ParcelFileDescriptor pfd) throws GifException {
        // detachFd passes the raw descriptor number to native code, while the ParcelFileDescriptor
        // reference is still kept for close.
        this(pfd.detachFd(), pfd);
    }

    private NativeGifDecoder(int fd, ParcelFileDescriptor realPfd) throws GifException {
        this.fileDescriptor = realPfd;
        synchronized (LOCK) {
            if (!nOpenGif(fd)) {
                throw new GifException(GifException.FailureReason.NOT_GIF_FILE);
            }
        }
        blockType = readBlockType();
        hasNextFrame = blockType == 0x2C;
        header = new NativeGifHeader();
        Size size = header.getImageSize();
        long pixelCount = (long) size.getWidth() * size.getHeight();
        // The bound leaves room for the frameSize * 4 ints allocated below: 30000 x 20000 is
        // 600,000,000 pixels, and 2,400,000,000 after times four, which is above
        // Integer.MAX_VALUE, so the file is closed and rejected.
        if (size.getWidth() < 0 || size.getHeight() < 0 || pixelCount * 4L > Integer.MAX_VALUE) {
            close();
            throw new GifException(FailureReason.ILLEGAL_IMAGE_DATA_SIZE);
        }
        frameSize = (int) pixelCount;
        pixels = new int[frameSize * 4];
    }

    @Override
    public void cancel() {
        // Not synchronized on LOCK, so it can run while advance holds the lock.
        nCancelDecode();
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            nCloseGif();
            try {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
            } catch (IOException ignored) {
            }
            // Nulling the reference lets a repeated close skip closing the descriptor again.
            fileDescriptor = null;
            currentFrameIndex = -1;
        }
    }

    @Override
    public boolean hasNext() {
        return hasNextFrame;
    }

    @Override
    public boolean advance() throws GifException {
        synchronized (LOCK) {
            if (blockType < 0) { // 不正な状態になっている
                throw new GifException(GifException.FailureReason.UNKNOWN_BLOCK);
            }
            hasNextFrame = blockType == 0x2C;
            if (!hasNextFrame) {
                return false;
            }
            // Indices start at 0 because currentFrameIndex begins at -1, and the index moves
            // forward only after a decode succeeds.
            int nextIndex = currentFrameIndex + 1;
            final int frameDecodeSize = nDecodeGif(nextIndex, pixels, frameSize);
            if (frameDecodeSize < 0) {
                // Image Data のサイズが合わない
                throw new GifException(FailureReason.ILLEGAL_IMAGE_DATA_SIZE);
            }
            // Reading the next block now lets hasNext and the next advance know whether another
            // frame exists; a negative result makes the next advance throw.
            blockType = readBlockType();
            currentFrameIndex = nextIndex;
            return true;
        }
    }

    @Override
    public int[] getPixels() {
        return pixels;
    }

    @Override
    public GifHeaderInfo getHeader() {
        return header;
    }

    @Override
    public int getFrameIndex() {
        return currentFrameIndex;
    }

    private int readBlockType() {
        synchronized (LOCK) {
            // Loops until nReadGif yields a trailer, an image descriptor or a negative error; any
            // other non-negative value is skipped.
            do {
                int blockTypeOrError = nReadGif();
                if (blockTypeOrError == 0x3B || blockTypeOrError == 0x2C) {
                    return blockTypeOrError;
                }
                if (blockTypeOrError < 0) {
                    return blockTypeOrError;
                }
            } while (true);
        }


    }

    private native int nDecodeGif(int frameIndex, int[] out, int expectedSize);

    private native boolean nOpenGif(int fileDescriptor);

    private native void nCloseGif();


    private native int nReadGif();

    private native void nCancelDecode();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
