/*
 * Checks the stream-based Java decoder and the file-descriptor native decoder against GIFs built
 * in memory by the Gifs helper. The cases cover global and local colour tables, transparency, both
 * disposal methods, interlacing, random pixels, a stream that yields one byte per read, and
 * failure on broken, truncated or non-GIF data. decodeBoth runs both decoders over the same bytes
 * and demands equal frame counts and identical pixels, so each expected canvas checks both at
 * once. Frames are read by calling advance until it returns false, copying each frame's pixels,
 * and closing the decoder in a finally block.
 */
package gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jp.alvetor.gifframeviewer.ngif.NativeGifDecoder;
import testing.AppTestCase;
import testing.Gifs;
import testing.Gifs.Frame;

/** Both decoders give the frames a correct GIF reader composes. */
public class GifDecodingTest extends AppTestCase {
    /**
     * Opaque ARGB colours, as the decoders' pixel arrays hold them.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    /**
     * Reads the GIF straight from memory.
     */
    private static FrameDecoder javaDecoder(byte[] gif) throws Exception {
        return new GifDecoder(new ByteArrayInputStream(gif));
    }

    /**
     * The native decoder takes a file descriptor, so the bytes go to a temp file first;
     * deleteOnExit removes it when the JVM exits, and the descriptor is opened read-only.
     */
    private static FrameDecoder nativeDecoder(byte[] gif) throws Exception {
        File file = File.createTempFile("decode", ".gif");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(gif);
        }
        return new NativeGifDecoder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    /** Each frame's canvas, as the frame list reads them. */
    private static List<int[]> frames(FrameDecoder decoder) throws Exception {
        List<int[]> frames = new ArrayList<>();
        // The canvas size comes from the header; Arrays.copyOf cuts the pixel array to width times
        // height, or pads it with zeros if it is shorter.
        int size = decoder.getHeader().getWidth() * decoder.getHeader().getHeight();
        try {
            while (decoder.advance()) {
                // Each list entry is a separate copy, so later writes into the array that
                // getPixels returns cannot change earlier frames.
                frames.add(Arrays.copyOf(decoder.getPixels(), size));
            }
        } finally {
            // Runs even when advance throws, so the decoder is closed in every case.
            decoder.close();
        }
        return frames;
    }

    /** Decodes with both decoders, checks they agree, and returns the frames. */
    private static List<int[]> decodeBoth(byte[] gif) throws Exception {
        // The Java result is the reference; a mismatch is reported with the index of the frame,
        // and the native list is what gets returned.
        List<int[]> java = frames(javaDecoder(gif));
        List<int[]> ngif = frames(nativeDecoder(gif));
        assertEquals(java.size(), ngif.size());
        for (int i = 0; i < java.size(); i++) {
            assertArrayEquals("frame " + i, java.get(i), ngif.get(i));
        }
        return ngif;
    }

    /** A width-wide canvas of the given colour with a w x h rectangle of another at (x, y). */
    private static int[] canvas(int width, int height, int color, int x, int y, int w, int h, int rectColor) {
        // Rows y to y + h - 1 are filled from column x to x + w - 1, with no bounds check, so the
        // rectangle must fit inside the canvas. For example, canvas(8, 6, RED, 2, 2, 4, 2, GREEN)
        // fills indices 18 to 21 and 26 to 29.
        int[] pixels = Gifs.filled(width * height, color);
        for (int row = y; row < y + h; row++) {
            Arrays.fill(pixels, row * width + x, row * width + x + w, rectColor);
        }
        return pixels;
    }

    @Test
    public void globalAndLocalColourTablesAndBackgroundCanvas() throws Exception {
        // The local table's entries carry no alpha byte, and the decoded pixel comes out with full
        // alpha, as 0xFFABCDEF below.
        int[] local = {0x123456, 0xABCDEF};
        List<int[]> frames = decodeBoth(Gifs.gif(8, 6,
                new Frame(4, 2, RGB, 1).at(2, 2),
                new Frame(8, 2, local, 1).at(0, 4)));
        // the canvas starts as the background colour, index 0 of the global table
        assertArrayEquals(canvas(8, 6, RED, 2, 2, 4, 2, GREEN), frames.get(0));
        // The second frame covers rows 4 and 5, indices 32 to 47, and the first frame's rectangle
        // stays on the canvas under the new frame.
        int[] second = canvas(8, 6, RED, 2, 2, 4, 2, GREEN);
        Arrays.fill(second, 32, 48, 0xFFABCDEF);
        assertArrayEquals(second, frames.get(1));
    }

    @Test
    public void transparentIndexLeavesTheCanvasUndrawn() throws Exception {
        int[] indices = new int[8 * 6];
        for (int i = 0; i < indices.length; i++) {
            // Columns 0 to 3 get index 3, which is made transparent below; columns 4 to 7 get
            // index 2.
            indices[i] = i % 8 < 4 ? 3 : 2;
        }
        List<int[]> frames = decodeBoth(Gifs.gif(8, 6,
                new Frame(8, 6, RGB, 1),
                new Frame(8, 6, RGB, indices).transparent(3)));
        // The left half keeps the first frame's colour, and only the right half is drawn over.
        assertArrayEquals(canvas(8, 6, GREEN, 4, 0, 4, 6, BLUE), frames.get(1));
    }

    @Test
    public void disposalToBackgroundAppliesAfterTheFrameIsShown() throws Exception {
        List<int[]> frames = decodeBoth(Gifs.gif(8, 6,
                new Frame(8, 6, RGB, 1).disposal("restoreToBackgroundColor"),
                new Frame(2, 2, RGB, 2).at(1, 1)));
        // The first frame is still returned whole; its disposal clears the canvas only before the
        // next frame is drawn.
        assertArrayEquals(Gifs.filled(48, GREEN), frames.get(0));
        // The second frame then sees the cleared canvas with just its own 2x2 rectangle at (1, 1).
        assertArrayEquals(canvas(8, 6, RED, 1, 1, 2, 2, BLUE), frames.get(1));
    }

    @Test
    public void disposalToPreviousBringsBackTheCanvasBeforeTheFrame() throws Exception {
        List<int[]> frames = decodeBoth(Gifs.gif(8, 6,
                new Frame(8, 6, RGB, 3),
                new Frame(2, 2, RGB, 1).at(1, 1).disposal("restoreToPrevious"),
                new Frame(2, 2, RGB, 2).at(4, 2)));
        // Frame 1 is shown on top of frame 0's canvas.
        assertArrayEquals(canvas(8, 6, 0xFFFFFFFF, 1, 1, 2, 2, GREEN), frames.get(1));
        // Frame 1's area is undone before frame 2, so frame 2 shows frame 0's canvas and only its
        // own rectangle.
        assertArrayEquals(canvas(8, 6, 0xFFFFFFFF, 4, 2, 2, 2, BLUE), frames.get(2));
    }

    @Test
    public void interlacedRowsLandInPlaceAlsoBelowFiveRows() throws Exception {
        // GIF interlacing writes rows 0, 8 and so on first, then rows starting at 4, then at 2,
        // then the odd rows. With a height of 4 the second pass has no rows, and 10 rows fill
        // every pass.
        for (int height : new int[]{4, 10}) {
            int[] indices = new int[8 * height];
            int[] expected = new int[8 * height];
            int[] argb = {RED, GREEN, BLUE, 0xFFFFFFFF};
            for (int i = 0; i < indices.length; i++) {
                // Each row takes index row % 4, so a row written to the wrong place shows the
                // wrong colour.
                indices[i] = (i / 8) % 4;
                expected[i] = argb[indices[i]];
            }
            List<int[]> frames = decodeBoth(Gifs.gif(8, height, new Frame(8, height, RGB, indices).interlaced()));
            assertArrayEquals("height " + height, expected, frames.get(0));
        }
    }

    @Test
    public void randomImagesDecodeExactly() throws Exception {
        int[] palette = {0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFFFFFF};
        // The fixed seed 7 gives the same image on every run.
        Random random = new Random(7);
        int[] indices = new int[200 * 200];
        int[] expected = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = random.nextInt(8);
            // The palette has no alpha, so the expected pixel adds full alpha.
            expected[i] = 0xFF000000 | palette[indices[i]];
        }
        // 40,000 random pixels give a long LZW stream, compared pixel by pixel for the single
        // frame.
        assertArrayEquals(expected, decodeBoth(Gifs.gif(200, 200, new Frame(200, 200, palette, indices))).get(0));
    }

    @Test
    public void javaDecoderReadsAStreamThatHandsOverOneByteAtATime() throws Exception {
        byte[] gif = Gifs.gif(8, 6,
                new Frame(8, 6, RGB, 1).withExtensions(),
                new Frame(4, 2, new int[]{0x123456, 0xABCDEF}, 1).at(2, 2).withExtensions());
        // The Java decoder's frames on whole reads serve as the expected result.
        List<int[]> expected = decodeBoth(gif);
        // as a pipe or a buffered stream at the end of its buffer may do
        List<int[]> trickled = frames(new GifDecoder(new FilterInputStream(new ByteArrayInputStream(gif)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Hands over at most one byte per read call, so the decoder has to keep reading
                // until it has the bytes it needs.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public long skip(long n) throws IOException {
                // Skips are capped to one byte as well, so any skipped data needs repeated calls.
                return super.skip(Math.min(n, 1));
            }
        }));
        assertEquals(2, trickled.size());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals("frame " + i, expected.get(i), trickled.get(i));
        }
    }

    @Test
    public void brokenFrameFailsAndKeepsTheIndexOfTheLastGoodFrame() throws Exception {
        // Runs once with frame 0 broken and once with frame 1 broken.
        byte[] gif = solidGif(3);
        for (int broken = 0; broken < 2; broken++) {
            byte[] bytes = Gifs.breakFrame(gif, broken);
            for (FrameDecoder decoder : new FrameDecoder[]{javaDecoder(bytes), nativeDecoder(bytes)}) {
                // The good frames before the broken one must still decode.
                for (int i = 0; i < broken; i++) {
                    assertTrue(decoder.advance());
                }
                try {
                    decoder.advance();
                    fail("frame " + broken + " decoded");
                } catch (GifException expected) {
                    // The index stays at the last good frame: -1 when frame 0 is broken, 0 when
                    // frame 1 is.
                    assertEquals(broken - 1, decoder.getFrameIndex());
                }
                decoder.close();
            }
        }
    }

    @Test
    public void cutFileFailsWithAReadErrorAfterTheFramesBefore() throws Exception {
        // The file is cut inside frame 1, so only frame 0 is complete.
        byte[] bytes = Gifs.cutInFrame(solidGif(3), 1);
        for (FrameDecoder decoder : new FrameDecoder[]{javaDecoder(bytes), nativeDecoder(bytes)}) {
            assertTrue(decoder.advance());
            try {
                decoder.advance();
                fail("the cut frame decoded");
            } catch (IOException | GifException expected) {
                assertEquals(0, decoder.getFrameIndex());
            }
            decoder.close();
        }
    }

    @Test
    public void dataThatIsNoGifIsRefused() throws Exception {
        byte[] text = "this is not a GIF file at all".getBytes();
        // Kind 0 is the Java decoder and kind 1 the native one; both must throw from construction,
        // before advance is ever called.
        for (int kind = 0; kind < 2; kind++) {
            try {
                if (kind == 0) {
                    javaDecoder(text);
                } else {
                    nativeDecoder(text);
                }
                fail("decoder " + kind + " took it");
            } catch (GifException e) {
                assertEquals(GifException.FailureReason.NOT_GIF_FILE, e.reason);
            }
        }
    }
}
