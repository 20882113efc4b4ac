package app.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import androidx.documentfile.provider.DocumentFile;

public class FrameExporter {

    private Context context;

    public FrameExporter(Context context) {
        this.context = context;
    }

    /**
     * Get the name of the save directory for the device running this, as a String.
     */
    public static String getSaveDirectory() {
        // Only below API 21; later levels throw IllegalStateException.
        if (!isSupportedVersion()) {
            throw new IllegalStateException("unsupported version (save directory)");
        }

        // Prefer "GifSplitter"; use "GifFrameViewer" only if that one exists instead.
        File dir = new File(Environment.getExternalStorageDirectory(), "GifSplitter");
        if (!dir.exists() || !dir.isDirectory()) {
            File altDir = new File(Environment.getExternalStorageDirectory(), "GifFrameViewer");
            if (altDir.exists() && altDir.isDirectory()) {
                dir = altDir;
            }
        }

        return dir.getPath();
    }

    /**
     * Whether the external save directory is supported on the current SDK level.
     */
    public static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static File getSaveDirectoryFile() throws IOException {
        if (!isSupportedVersion()) {
            throw new IllegalStateException("unsupported version (save directory)");
        }

        File saveDir = new File(getSaveDirectory());

        // A plain file at the directory path is an error and is not replaced.
        if (saveDir.exists() && !saveDir.isDirectory()) {
            throw new IOException("couldn't make directory");
        }
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            throw new IOException("couldn't make directory");
        }

        return saveDir;
    }

    protected static Bitmap loadFrame(Context context, Uri file, int frameIndex) {
        return CacheReader.loadFrame(context, file, frameIndex);
    }

    public String getFileExtension(Bitmap.CompressFormat format) {

        // Only JPEG and PNG are accepted. Other formats throw here, while getMimeType returns null
        // for them.
        switch (format) {
            case JPEG:
                return "jpg";

            case PNG:
                return "png";

            default:
                throw new IllegalArgumentException("unknown format");
        }
    }

    public String getMimeType(Bitmap.CompressFormat format) {

        switch (format) {
            case JPEG:
                return "image/jpeg";

            case PNG:
                return "image/png";

            default:
                return null;
        }
    }

    public String getDisplayName(Uri gifFileUri) {
        String fileName = null;

        ContentResolver resolver = context.getContentResolver();
        // The name is taken from the first row, cut to its last path segment. With no cursor, row,
        // column or value, the current time in milliseconds is used. Then two calls for the same
        // Uri can give different names.
        Cursor meta = resolver.query(gifFileUri, null, null, null, null);
        if (meta != null) {
            try {
                if (meta.moveToFirst()) {
                    int i = meta.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (i != -1) {
                        fileName = meta.getString(i);
                        if (fileName != null) {
                            fileName = lastPathSegment(fileName);
                        }
                    }
                }
            } finally {
                meta.close();
            }
        }

        if (fileName == null) {
            // Fall back to the current time
            fileName = String.valueOf(System.currentTimeMillis());
        }

        return fileName;
    }

    /**
     * Returns the part of the name after its last path separator.
     */
    private static String lastPathSegment(String name) {
        // Both separators count, so "a/b\c.gif" gives "c.gif". With neither, -1 + 1 = 0 keeps the
        // whole name.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    /**
     * Base name from gifFileUri display name. Sequential frameNum.
     */
    public String buildBaseName(Uri gifFileUri, int frameNum) {

        String displayName = getDisplayName(gifFileUri);

        // For example, "cat.gif" with frameNum 4 gives "cat.gif_005". Numbers above 999 just grow
        // wider, e.g. frameNum 1234 gives "cat.gif_1235".
        return String.format(
                Locale.getDefault(),
                "%s_%03d",
                displayName,
                frameNum + 1  // first frame is frame 1
        );
    }

    /**
     * Build file name, display name plus frame number plus file extension.
     */
    public String buildFileName(Uri gifFileUri, int frameNum, Bitmap.CompressFormat format) {

        return String.format(
                Locale.getDefault(),
                "%s.%s",
                buildBaseName(gifFileUri, frameNum),
                getFileExtension(format)
        );
    }

    /**
     * Compresses the passed-in bitmap in the desired format (e.g. JPEG) into the stream.
     * Returns false if memory ran out or the compression failed.
     */
    protected boolean compressBitmap(Bitmap.CompressFormat format, Bitmap bitmap, OutputStream os) {
        try {
            // Quality 90.
            return bitmap.compress(format, 90, os);
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    public void saveFrameTo(DocumentFile documentFile, Uri gifFileUri, int frameNum, Bitmap.CompressFormat format)
            throws IOException {

        // Decoding first makes a missing frame fail before the target is opened. From here on, the
        // bitmap is recycled on every path.
        Bitmap bitmap = loadFrame(context, gifFileUri, frameNum);
        if (bitmap == null) {
            throw new IOException();
        }

        try {

            ContentResolver resolver = context.getContentResolver();

            OutputStream baseStream = resolver.openOutputStream(documentFile.getUri());
            if (baseStream == null) {
                throw new IOException();
            }

            OutputStream stream = new BufferedOutputStream(baseStream);
            try {
                if (!compressBitmap(format, bitmap, stream)) {
                    throw new IOException();
                }
            } finally {
                stream.close();
            }

        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Converts to the desired format and saves the frame under the target
     * directory named by the passed-in File.
     * <p>
     * Returns the file name.
     */
    public String saveFrameAndScan(
            File saveDir,
            Uri gifFileUri,
            int frameNum,
            Bitmap.CompressFormat format)
            throws IOException {

        // The name returned may carry a "(n)" suffix, so the scanned path is built from it rather
        // than from buildFileName.
        String localFileName =
                saveFrameToDocument(DocumentFile.fromFile(saveDir), gifFileUri, frameNum, format);

        File file = new File(saveDir, localFileName);

        // Tell the media scanner about the new file so that it is immediately available
        // to the user.
        MediaScannerConnection.scanFile(context,
                new String[]{file.getPath()},
                new String[]{getMimeType(format)}, null);

        return localFileName;
    }

    /**
     * Converts to the desired format and saves the frame under the target
     * document directory.
     * <p>
     * Returns the file name.
     */
    public String saveFrameToDocument(
            DocumentFile documentDir,
            Uri gifFileUri,
            int frameNum,
            Bitmap.CompressFormat format)
            throws IOException {

        final int currentAPIVersion = Build.VERSION.SDK_INT;

        String mimeType = getMimeType(format);

        if (currentAPIVersion < Build.VERSION_CODES.LOLLIPOP) {
            // before API 21 no MIME type is passed
            mimeType = null;
        }

        final String baseName = buildBaseName(gifFileUri, frameNum);
        final String ext = getFileExtension(format);

        DocumentFile destFile = null;
        String fileName = null;
        String fileNameExtension = String.format(Locale.getDefault(), "%s.%s", baseName, ext);

        final int maxReties = 1000;

        // Tries the plain name first, then "(1)" up to "(998)", e.g. "cat.gif_001.jpg" then
        // "cat.gif_001(1).jpg". If all 999 are taken or createFile returns null, this throws
        // IOException.
        for (int tries = 1; tries < maxReties; tries++) {

            DocumentFile test = documentDir.findFile(fileNameExtension);
            if (test == null || !test.exists()) {
                fileName = fileNameExtension;

                destFile = documentDir.createFile(mimeType, fileName);

                break;
            }

            fileNameExtension = String.format(Locale.getDefault(), "%s(%d).%s", baseName, tries, ext);
        }

        if (destFile == null) {
            throw new IOException();
        }

        try {
            saveFrameTo(destFile, gifFileUri, frameNum, format);
        } catch (IOException e) {
            // A failed write deletes the document just created so no empty frame is left. The
            // cause is then rethrown wrapped.
            destFile.delete();
            throw new IOException(e);
        }

        return fileName;
    }

}
