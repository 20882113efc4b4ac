/*
 * Writes decoded GIF frames to the app cache directory as PNG files named from the URI hash and
 * frame index, and reads them back as bitmaps. An instance copies each frame's pixels into one
 * reused ARGB_8888 bitmap of the GIF header's size and compresses it. It also keeps a running
 * budget of cache space, so saving stops before the disk fills. After recycle, saveFrame returns
 * null and refreshFreeSpace does nothing; the static methods need no instance.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import gif.GifHeaderInfo;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class CacheReader {

    public static final Bitmap.CompressFormat DEFAULT_FORMAT = Bitmap.CompressFormat.PNG;

    private Context context;
    private Uri uri;
    private Bitmap bitmap;
    private int width;
    private int height;
    private long freeBytes;
    private int cachedBytes;
    private int cachedCount;

    public CacheReader(Context context, Uri uri, GifHeaderInfo hdr) {
        this.context = context;
        this.uri = uri;
        this.width = hdr.getWidth();
        this.height = hdr.getHeight();

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        updateFreeSpace();
    }

    public static void clearFramesFor(Context context, Uri uri) {
        final File dir = getCacheDir(context);
        final String[] files = dir.list();
        if (files == null) {
            return;
        }
        // The trailing underscore keeps a hash such as 12 from matching files of hash 123.
        final String prefix = uri.hashCode() + "_";
        for (String file : files) {
            if (file.startsWith(prefix) && file.endsWith(".cache")) {
                File f = new File(dir, file);
                f.delete();
            }
        }
    }

    public static void clearAllFrames(Context context) {
        final File dir = getCacheDir(context);
        final String[] files = dir.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            // The .cache files of every URI are deleted; other files in the cache directory are
            // left.
            if (file.endsWith(".cache")) {
                File f = new File(dir, file);
                f.delete();
            }
        }
    }

    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static int countCacheFiles(Context context) {
        final File dir = getCacheDir(context);
        String[] files = dir.list();
        // Counts every entry in the cache directory, not only frame files; list returns null when
        // the directory can't be read, which counts as 0.
        return files == null ? 0 : files.length;
    }

    public static String cacheFileName(Uri uri, int frameIndex) {
        // Frame 4 of a URI whose hashCode is -17 maps to -17_4.cache; two URIs with equal hashes
        // share file names.
        return uri.hashCode() + "_" + frameIndex + ".cache";
    }

    public static boolean hasCached(Context context, Uri uri, int frameIndex) {
        final File dir = getCacheDir(context);
        File f = new File(dir, cacheFileName(uri, frameIndex));
        return f.exists();
    }

    @SuppressWarnings("unused")
    public static Bitmap loadFrame(Context context, Uri uri, int frameIndex) {
        return loadFrameWithOptions(context, uri, frameIndex, null);
    }

    public static Bitmap loadFrameWithOptions(Context context, Uri uri, int frameIndex, BitmapFactory.Options options) {
        final File saveDir = getCacheDir(context);
        File f = new File(saveDir, cacheFileName(uri, frameIndex));
        // decodeFile gives null when the file is missing or can't be decoded, so callers must
        // check the result.
        return decodeFile(f, options);
    }

    private static Bitmap decodeFile(File f, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(f.getPath(), options);
    }

    private void updateFreeSpace() {
        StatFs stat = new StatFs(getCacheDir(context).getAbsolutePath());
        long size, count;
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection deprecation
            size = stat.getBlockSize();
            //noinspection deprecation
            count = stat.getAvailableBlocks();
        } else {
            size = stat.getBlockSizeLong();
            count = stat.getAvailableBlocksLong();
        }
        // The budget is a third of the available bytes, capped at 1 GiB: 3,000,000 free 4096-byte
        // blocks give 4,096,000,000 bytes, so the cap of 1,073,741,824 applies.
        freeBytes = Math.min(1024L * 1024 * 1024, size * count / 3);
    }

    public synchronized void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void refreshFreeSpace() {
        if (bitmap != null) {
            updateFreeSpace();
        }
    }

    public synchronized File saveFrame(int[] pixels, int frameIndex) throws IOException {

        if (bitmap == null) {
            return null;
        }

        // store pixel values in the reused Bitmap
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, width, height);

        // Before any frame is saved, the check uses the raw bitmap size of width*height*4 bytes.
        // After that it uses the average saved file size, e.g. 300000 bytes over 3 frames gives
        // 100000.
        final int cacheEstimate = (cachedCount == 0) ? 0 : (cachedBytes / cachedCount);
        final int cacheNeeds = (cacheEstimate == 0) ? bitmap.getByteCount() : cacheEstimate;

        // The check compares against the budget tracked here, not the disk itself;
        // refreshFreeSpace re-reads the disk figure.
        if (freeBytes < cacheNeeds) {
            throw new IOException("no cache space");
        }

        final File saveDir = getCacheDir(context);
        File f = new File(saveDir, cacheFileName(uri, frameIndex));
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(f));
        boolean saved;
        try {
            saved = bitmap.compress(DEFAULT_FORMAT, 100, stream);
        } finally {
            stream.close();
        }
        if (saved) {
            long bytes = f.length();
            // Each saved file lowers the budget by its length on disk and feeds the average used
            // by the next call.
            freeBytes -= bytes;
            cachedBytes += bytes;
            cachedCount++;
            return f;
        } else {
            return null;
        }
    }
}
