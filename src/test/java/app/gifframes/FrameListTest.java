/*
 * Runs MainActivity's frame list end to end. GIFs built by Gifs are put into the documents
 * provider, opened or handed over, and decoded. The tests then check the grid, the
 * refresh-or-cancel icon, the message bar, the scroll buttons and the banner. Adding
 * FrameListFragment directly with argument 0 gives the Java decoder, so the same bytes can be
 * compared across both decoders.
 */
package app.gifframes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import ads.BannerView;
import app.bitmap.CacheReader;
import host.Host;
import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.ui.activity.MainActivity;
import testing.AppTestCase;
import testing.Gifs;

public class FrameListTest extends AppTestCase {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the resource id the button's drawable was created from, so checks compare R.drawable
     * ids rather than pixels.
     */
    private static int icon(MainActivity activity) {
        ImageView button = activity.findViewById(R.id.refreshOrCancel);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the raw cache file named by CacheReader.cacheFileName, so frames can be compared byte
     * for byte.
     */
    private static byte[] cachedFrame(Uri uri, int index) throws Exception {
        return Files.readAllBytes(new File(context().getCacheDir(), CacheReader.cacheFileName(uri, index)).toPath());
    }

    /** Opens the GIF in a frame list that decodes with the Java decoder. */
    private static MainActivity openWithJavaDecoder(Uri uri) throws Exception {
        MainActivity activity = launch();
        // The fragment is added here rather than through the activity's own opening, so its
        // container is made visible by hand.
        activity.findViewById(R.id.content).setVisibility(View.VISIBLE);
        // commitNow attaches the fragment at once, before the decode is awaited.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content, FrameListFragment.newInstance(uri, 0), FrameListFragment.TAG)
                .commitNow();
        decodeToEnd(activity);
        return activity;
    }

    /** A finger on the screen puts the phone into touch mode, a key takes it out. */
    private static void setTouchMode(MainActivity activity, boolean touch) {
        // idleFor(20) lets the views react to the changed mode before the test goes on.
        activity.getWindow().getDecorView().getViewRootImpl().touchModeChanged(touch);
        idleFor(20);
    }

    private static void tapScrollUp(MainActivity activity) {
        View up = activity.findViewById(R.id.scrollUp);
        // DOWN and UP are sent with no idle between them, so there is one scroll and no repeat.
        touch(up, MotionEvent.ACTION_DOWN);
        touch(up, MotionEvent.ACTION_UP);
        idleFor(20);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. The point is (1, 1) with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void nativeDecoderFillsTheGridWithThumbnailsAndSwitchesTheIcon() throws Exception {
        // The controller is taken before setup, so the hook is in place before the decode begins.
        // The hook records the icon and frame count mid-decode.
        ActivityController<MainActivity> controller = handOver(putDocument("clip.gif", solidGif(600)));
        MainActivity activity = controller.get();
        int[] iconWhileDecoding = new int[2];
        onMainOnceCached(3, () -> {
            iconWhileDecoding[0] = icon(activity);
            iconWhileDecoding[1] = frameCount(activity);
        });
        controller.setup();
        decodeToEnd(activity);
        assertEquals(R.drawable.ic_close_white_24dp, iconWhileDecoding[0]);
        // The mid-decode count is strictly between 0 and 600, so the grid fills while frames are
        // still arriving.
        assertTrue(iconWhileDecoding[1] > 0 && iconWhileDecoding[1] < 600);
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(activity));
        assertEquals(600, frameCount(activity));
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        Uri uri = fragment(activity).getUri();
        for (int i = 0; i < 4; i++) {
            Bitmap frame = CacheReader.loadFrame(context(), uri, i);
            assertEquals(8, frame.getWidth());
            int pixel = frame.getPixel(4, 3);
            // Each channel is compared within 2 and read at pixel (4, 3). Red sits at bits 16 to
            // 23.
            assertEquals(colors[i] >> 16 & 0xFF, pixel >> 16 & 0xFF, 2);
            assertEquals(colors[i] >> 8 & 0xFF, pixel >> 8 & 0xFF, 2);
            assertEquals(colors[i] & 0xFF, pixel & 0xFF, 2);
        }
        // the thumbnails load on their own thread
        GridView grid = grid(activity);
        // One 10-second deadline covers all the thumbnails together, not each one.
        long end = System.currentTimeMillis() + 10_000;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.image);
            while (thumbnail.getDrawable() == null && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                idle();
            }
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void javaDecoderGivesTheSameFrames() throws Exception {
        // The three frames cover a full frame, a 4x4 sub-frame at (2, 1) with restoreToPrevious
        // disposal, and an interlaced frame.
        byte[] gif = Gifs.gif(8, 6,
                new Gifs.Frame(8, 6, RGB, 1),
                new Gifs.Frame(4, 4, new int[]{0x123456, 0xABCDEF}, 1).at(2, 1).disposal("restoreToPrevious"),
                new Gifs.Frame(8, 6, RGB, 2).interlaced());
        Uri uri = putDocument("clip.gif", gif);
        MainActivity activity = view(uri);
        decodeToEnd(activity);
        // The native decoder's cache bytes are read before the Java decoder rewrites the same
        // files.
        byte[][] nativeFrames = {cachedFrame(uri, 0), cachedFrame(uri, 1), cachedFrame(uri, 2)};
        activity.finish();

        MainActivity javaActivity = openWithJavaDecoder(uri);
        assertEquals(3, frameCount(javaActivity));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals("frame " + i, nativeFrames[i], cachedFrame(uri, i));
        }
    }

    @Test
    public void cancelStopsTheDecodeAndReloadReadsItAgain() throws Exception {
        ActivityController<MainActivity> controller = handOver(putDocument("long.gif", solidGif(600)));
        MainActivity activity = controller.get();
        // Clicking refresh-or-cancel once 5 frames are cached cancels the decode.
        onMainOnceCached(5, () -> activity.findViewById(R.id.refreshOrCancel).performClick());
        controller.setup();
        decodeToEnd(activity);
        View button = activity.findViewById(R.id.refreshOrCancel);
        assertTrue(fragment(activity).isFinished());
        assertTrue(frameCount(activity) < 600);
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(activity));

        // The second click reloads. The icon turns to close at once, before any idle.
        button.performClick();
        assertEquals(R.drawable.ic_close_white_24dp, icon(activity));
        decodeToEnd(activity);
        assertEquals(600, frameCount(activity));
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(activity));
    }

    @Test
    public void notAGifClosesTheFrameViewWithItsMessage() throws Exception {
        // Text bytes give the not-a-GIF message. The fragment is removed and the content area is
        // GONE.
        MainActivity activity = open("plain text, no picture".getBytes());
        assertEquals(string(R.string.msg_not_gif_file), message(activity));
        assertNull(fragment(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void brokenFirstFrameClosesTheFrameViewWithTheReadFailure() throws Exception {
        // A broken frame 0 leaves nothing to show, so the read-failure message appears and the
        // fragment is closed.
        MainActivity activity = open(Gifs.breakFrame(solidGif(3), 0));
        assertEquals(string(R.string.msg_failed_to_read_file), message(activity));
        assertNull(fragment(activity));
    }

    @Test
    public void brokenLaterFrameKeepsTheFramesReadSoFarWithBothDecoders() throws Exception {
        byte[] gif = Gifs.breakFrame(solidGif(3), 1);
        MainActivity activity = open(gif);
        // A broken frame 1 keeps frame 0 with no message. The Java decoder also keeps its
        // fragment.
        assertEquals(1, frameCount(activity));
        assertNull(message(activity));

        MainActivity javaActivity = openWithJavaDecoder(putDocument("java.gif", gif));
        assertEquals(1, frameCount(javaActivity));
        assertNotNull(fragment(javaActivity));
    }

    @Test
    public void fullCacheShowsTheCacheError() throws Exception {
        // Zero free blocks leave the cache no budget at all.
        ShadowStatFs.registerStats(context().getCacheDir(), 0, 0, 0);
        MainActivity activity = open(solidGif(2));
        assertEquals(string(R.string.msg_cache_error), message(activity));
    }

    @Test
    public void gifTooLargeForMemoryShowsTheOutOfMemoryMessage() throws Exception {
        // The declared screen is 30000 x 17000, which is 510,000,000 pixels, while the only frame
        // is 1x1. So the declared size alone must cause the failure.
        MainActivity activity = open(Gifs.gif(30000, 17000, new Gifs.Frame(1, 1, RGB, 1)));
        assertEquals(string(R.string.msg_out_of_memory_error), message(activity));
    }

    @Test
    public void scrollButtonsMoveOneRowAndRepeatWhileHeld() throws Exception {
        MainActivity activity = open(solidGif(90));
        GridView grid = grid(activity);
        int columns = grid.getNumColumns();
        // More than one column is needed so a row step differs from an item step.
        assertTrue(columns > 1);
        setTouchMode(activity, true);
        View down = activity.findViewById(R.id.scrollDown);
        touch(down, MotionEvent.ACTION_DOWN);
        idleFor(20);
        // Pressing scrolls one row at once, so the first visible item is the first of row two.
        assertEquals(columns, grid.getFirstVisiblePosition());
        idleFor(250);
        touch(down, MotionEvent.ACTION_UP);
        idleFor(600);
        // The button was held 270 ms and then idled 600 ms after release, and the grid is exactly
        // two rows down. So one repeat fired while held and none after the release.
        assertEquals(2 * columns, grid.getFirstVisiblePosition());

        tapScrollUp(activity);
        // A tap moves back a single row.
        assertEquals(columns, grid.getFirstVisiblePosition());
    }

    @Test
    public void scrollUpSelectsTheFirstFrameOfTheRowAbove() throws Exception {
        MainActivity activity = open(solidGif(90));
        GridView grid = grid(activity);
        int columns = grid.getNumColumns();
        setTouchMode(activity, true);
        // The selection is set in touch mode, then touch mode is left so the selected item shows.
        grid.setSelection(2 * columns);
        idleFor(20);
        // with a key or a trackball, the selection shows
        setTouchMode(activity, false);
        tapScrollUp(activity);
        assertEquals(columns, grid.getSelectedItemPosition());
    }

    @Test
    public void bannerLoadsWithTheDecodeAndFollowsTheFragment() throws Exception {
        Uri uri = putDocument("clip.gif", solidGif(2));
        // The grant is made before the activity is built. The shadow checks only the granted set,
        // so this intent has no grant flag.
        Host.grantRead(uri);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif")).setup();
        decodeToEnd(controller.get());
        ViewGroup container = controller.get().findViewById(R.id.adContainer);
        BannerView banner = (BannerView) container.getChildAt(0);
        assertFalse(banner.getText().toString().isEmpty());
        controller.pause();
        // Pausing the activity disables the banner, and resuming enables it again.
        assertFalse(banner.isEnabled());
        controller.resume();
        assertTrue(banner.isEnabled());
        controller.pause().stop().destroy();
        // After destroy, the banner's text is empty. The cast shows BannerView is a TextView.
        assertTrue(((TextView) banner).getText().toString().isEmpty());
    }
}
