/*
 * Exercises the frame cache directly: CacheReader writes int arrays as frames under each
 * document's Uri, and FrameExporter and GifZipWriter copy them into the provider's folder. The
 * documents are empty, because their bytes are never read here. Frame sizes come from a made-up
 * header instead.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import gif.GifHeaderInfo;
import host.Host;
import testing.AppTestCase;
import testing.Gifs;

/** The frame cache, FrameExporter's names and GifZipWriter's entries. */
public class BitmapStorageTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the size varies. The colour table answers are fixed, and isValidGif is always true.
     */
    private static GifHeaderInfo header(int width, int height) {
        return new GifHeaderInfo() {
            public boolean hasGlobalColorTable() { return true; }
            public int getGlobalColorTableSize() { return 4; }
            public int getBackgroundIndex() { return 0; }
            public boolean isValidGif() { return true; }
            public int getHeight() { return height; }
            public int getWidth() { return width; }
        };
    }

    /** Caches the frames of a 4x3 GIF at the Uri, each a solid colour. */
    private void cache(Uri uri, int frames) throws IOException {
        // Gifs.filled(12, ...) gives 12 pixels, matching the 4x3 header.
        CacheReader reader = new CacheReader(context, uri, header(4, 3));
        for (int i = 0; i < frames; i++) {
            assertTrue(reader.saveFrame(Gifs.filled(12, 0xFF00FF00), i).isFile());
        }
        reader.recycle();
    }

    @Test
    public void cachedFramesAreNamedPerGifAndClearedPerGifOrAll() throws Exception {
        Uri first = putDocument("first.gif", new byte[0]);
        Uri second = putDocument("second.gif", new byte[0]);
        cache(first, 2);
        cache(second, 1);
        File other = new File(context.getCacheDir(), "other.txt");
        assertTrue(other.createNewFile());
        // The first GIF cached frames 0 and 1, so index 1 is cached and index 2 is not.
        assertTrue(CacheReader.hasCached(context, first, 1));
        assertFalse(CacheReader.hasCached(context, first, 2));
        // 2 + 1 frames plus other.txt make 4, so countCacheFiles counts every file in the cache
        // folder, not just frames.
        assertEquals(4, CacheReader.countCacheFiles(context));

        CacheReader.clearFramesFor(context, first);
        assertFalse(CacheReader.hasCached(context, first, 0));
        assertTrue(CacheReader.hasCached(context, second, 0));
        // clearAllFrames removes the frames of every GIF but leaves other.txt.
        CacheReader.clearAllFrames(context);
        assertFalse(CacheReader.hasCached(context, second, 0));
        assertTrue(other.exists());
    }

    @Test
    public void cacheRefusesFramesPastAThirdOfTheFreeSpaceAndNothingOnceRecycled() throws Exception {
        Uri uri = putDocument("clip.gif", new byte[0]);
        // 3 free blocks give a budget of one block, less than the 40x30 bitmap's 4800 bytes
        ShadowStatFs.registerStats(context.getCacheDir(), 3, 3, 3);
        CacheReader reader = new CacheReader(context, uri, header(40, 30));
        try {
            // 1200 ints are the 40x30 pixels. The refusal throws IOException and leaves no file
            // behind.
            reader.saveFrame(new int[1200], 0);
            fail("saved past the budget");
        } catch (IOException expected) {
            assertFalse(CacheReader.hasCached(context, uri, 0));
        }
        ShadowStatFs.registerStats(context.getCacheDir(), 300, 300, 300);
        // The reader keeps the free space it read earlier. Without refreshFreeSpace, the 300
        // registered blocks would not count.
        reader.refreshFreeSpace();
        assertTrue(reader.saveFrame(new int[1200], 0).isFile());
        reader.recycle();
        // After recycle, saveFrame returns null instead of throwing.
        assertNull(reader.saveFrame(new int[1200], 1));
    }

    @Test
    public void exportedFramesAreNamedAfterTheGifWithAFreeSuffix() throws Exception {
        Uri uri = putDocument("clip.gif", new byte[0]);
        cache(uri, 5);
        FrameExporter exporter = new FrameExporter(context);
        // Index 4 becomes _005: numbers are one-based and padded to three digits.
        assertEquals("clip.gif_005.jpg", exporter.buildFileName(uri, 4, Bitmap.CompressFormat.JPEG));
        // A document that does not exist falls back to a name of digits only.
        assertTrue(exporter.getDisplayName(Host.documentUri("missing.gif")).matches("\\d+"));

        DocumentFile folder = DocumentFile.fromTreeUri(context, Host.folderUri());
        assertEquals("clip.gif_001.png", exporter.saveFrameToDocument(folder, uri, 0, Bitmap.CompressFormat.PNG));
        // Saving under a taken name adds (1) before the extension instead of overwriting.
        assertEquals("clip.gif_001(1).png", exporter.saveFrameToDocument(folder, uri, 0, Bitmap.CompressFormat.PNG));
        assertTrue(document("clip.gif_001(1).png").length() > 0);
        try {
            // Index 7 is not cached, so the save throws and no clip.gif_008.png file is left.
            exporter.saveFrameToDocument(folder, uri, 7, Bitmap.CompressFormat.PNG);
            fail("saved a frame that is not cached");
        } catch (IOException expected) {
            assertFalse(document("clip.gif_008.png").exists());
        }
    }

    @Test
    public void zipHoldsOneEntryPerFrameWrittenAndNoneForAMissingOne() throws Exception {
        Uri uri = putDocument("clip.gif", new byte[0]);
        cache(uri, 2);
        DocumentFile zip = DocumentFile.fromTreeUri(context, Host.folderUri()).createFile("application/zip", "frames.zip");
        GifZipWriter writer = new GifZipWriter(context, zip);
        writer.addFrame(uri, 1, Bitmap.CompressFormat.JPEG);
        try {
            // A frame that is not cached throws, but the writer stays usable and later frames are
            // still written.
            writer.addFrame(uri, 5, Bitmap.CompressFormat.JPEG);
            fail("wrote a frame that is not cached");
        } catch (IOException expected) {
            // the frame is counted as failed by the save task
        }
        writer.addFrame(uri, 0, Bitmap.CompressFormat.PNG);
        writer.close();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(document("frames.zip")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        // Entries follow write order, and the failed frame has none. Each name comes from its
        // frame number and format.
        assertEquals(List.of("clip.gif_002.jpg", "clip.gif_001.png"), names);
    }
}
