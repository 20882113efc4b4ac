/*
 * Packs cached GIF frames into a zip archive written to a document URI. Each addFrame names an
 * entry with FrameExporter.buildFileName, loads the frame bitmap from the CacheReader cache and
 * compresses it at quality 100 straight into the zip stream. Frames must therefore be cached
 * before they are added. close must be called once all frames are in, to write the end of the
 * archive.
 */
package app.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class GifZipWriter {

    private final OutputStream outputStream;
    private final ZipOutputStream zipStream;
    private final FrameExporter fileNamer;
    private final Context context;
    private boolean closed;

    private final String mimeType;

    public GifZipWriter(Context context, DocumentFile zipDocument) throws FileNotFoundException {

        // A null argument fails here with an exception, before any stream is opened.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(zipDocument, "zipFile");

        this.context = context;
        mimeType = "application/zip";
        fileNamer = new FrameExporter(context);
        final ContentResolver resolver = context.getContentResolver();
        OutputStream baseStream = resolver.openOutputStream(zipDocument.getUri());
        zipStream = new ZipOutputStream(baseStream);
        // Deflate levels run from 0 to 9; 5 sits between speed and size.
        zipStream.setLevel(5);
        // frames are written through the zip stream
        outputStream = zipStream;
    }

    // Calls after the first do nothing. outputStream is the same object as zipStream, so the
    // second close acts on a closed stream, and its IOException is dropped. An IOException from
    // the first close, which writes the end of the archive, is thrown.
    public final void close() throws IOException {
        if (!closed) {
            closed = true;
            zipStream.close();

            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final void addFrame(Uri gifFileUri, int frameNum, Bitmap.CompressFormat format) throws IOException {

        Intrinsics.checkNotNullParameter(gifFileUri, "gifFileUri");
        Intrinsics.checkNotNullParameter(format, "format");
        // Frame 0 of a GIF whose display name is anim.gif, in PNG format, becomes
        // anim.gif_001.png. Adding the same frame number twice yields the same name, which
        // ZipOutputStream rejects as a duplicate entry.
        String name = fileNamer.buildFileName(gifFileUri, frameNum, format);
        Intrinsics.checkNotNullExpressionValue(name, "mWriteFrameMgr.getSaveNa\u2026ileUri, frameNum, format)");
        writeFrame(name, gifFileUri, frameNum, format);
    }

    private void writeFrame(String fileName, Uri gifFileUri, int frameNum, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = FrameExporter.loadFrame(context, gifFileUri, frameNum);
        if (bitmap == null) {
            throw new IOException();
        }

        ZipEntry zipEntry = new ZipEntry(fileName);
        try {
            // putNextEntry also closes the previous entry if it is still open, so each new frame
            // ends the one before it.
            zipStream.putNextEntry(zipEntry);
            if (!bitmap.compress(format, 100, outputStream)) {
                throw new IOException();
            }
        } finally {
            zipEntry.clone();
            // The bitmap is recycled whether or not the write succeeded.
            bitmap.recycle();
        }
    }

    public static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        new ConstructorMarker(null);
    }
}
