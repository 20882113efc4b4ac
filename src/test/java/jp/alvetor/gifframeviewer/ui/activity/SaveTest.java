/*
 * Tests check mode, in which frames are checked in the grid, and saving the checked frames. Frames
 * go as separate images into a picked folder, into one ZIP made through the create-document
 * picker, or, for a single frame, straight to the create-document picker; a frame missing from the
 * cache counts as a failure. Two tests cover recreation: one with a picker answer still pending,
 * one with a save still running. In the second, the save is held by an overridden AsyncTask
 * executor. Helpers fire grid item events, find the format popup's list and poll for the message
 * bar's text.
 */
package jp.alvetor.gifframeviewer.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import app.bitmap.CacheReader;
import host.Host;
import jp.alvetor.gifframeviewer.R;
import testing.AppTestCase;

public class SaveTest extends AppTestCase {

    private static void longPress(MainActivity activity, int position) {
        GridView grid = grid(activity);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        idle();
    }

    private static void tap(MainActivity activity, int position) {
        GridView grid = grid(activity);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    private static ListView formatPopup() {
        // The popup's content is either the list itself or a group holding it. Only direct
        // children are searched, and the final cast throws ClassCastException if neither holds.
        ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ListView) {
                return (ListView) content.getChildAt(i);
            }
        }
        return (ListView) content;
    }

    /** Checks the frames, presses save and picks the popup's entry. */
    private static ListView saveChecked(MainActivity activity, int entry, int... frames) {
        // The long press on the first frame enters check mode with that frame checked; the later
        // taps toggle the other frames.
        longPress(activity, frames[0]);
        for (int i = 1; i < frames.length; i++) {
            tap(activity, frames[i]);
        }
        activity.findViewById(R.id.save).performClick();
        ListView popup = formatPopup();
        // The entry index picks the save format; the result shows only once the looper has been
        // idled.
        popup.performItemClick(null, entry, entry);
        idle();
        return popup;
    }

    private static String waitForMessage(MainActivity activity) throws InterruptedException {
        // The save result arrives asynchronously, so this polls for up to 20 seconds of wall time,
        // idling the main looper every 5 ms so posted results can run. It returns null if no
        // message appears in time.
        long end = System.currentTimeMillis() + 20_000;
        while (message(activity) == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        return message(activity);
    }

    private static boolean checkMode(MainActivity activity) {
        // Check mode shows the check-all button and hides the reading buttons.
        return activity.findViewById(R.id.checkAll).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.toolbarReadButtons).getVisibility() == View.GONE;
    }

    @Test
    public void checkModeEntersTogglesChecksAllClearsAndLeavesOnBack() throws Exception {
        MainActivity activity = open(solidGif(4));
        // Save with nothing checked enters check mode with an empty selection and a hint toast.
        activity.findViewById(R.id.save).performClick();
        assertTrue(checkMode(activity));
        assertArrayEquals(new int[0], fragment(activity).getCheckedFrames());
        assertEquals(string(R.string.msg_select_save_image), ShadowToast.getTextOfLatestToast());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(checkMode(activity));
        // Outside check mode, the checked frames are null rather than empty.
        assertNull(fragment(activity).getCheckedFrames());

        longPress(activity, 3);
        assertTrue(checkMode(activity));
        tap(activity, 1);
        // A tap toggles a frame, and the result is sorted: checking 1 after 3 gives {1, 3}.
        assertArrayEquals(new int[]{1, 3}, fragment(activity).getCheckedFrames());
        tap(activity, 3);
        assertArrayEquals(new int[]{1}, fragment(activity).getCheckedFrames());
        activity.findViewById(R.id.checkAll).performClick();
        assertArrayEquals(new int[]{0, 1, 2, 3}, fragment(activity).getCheckedFrames());
        activity.findViewById(R.id.clearChecked).performClick();
        // Clearing empties the selection but stays in check mode.
        assertArrayEquals(new int[0], fragment(activity).getCheckedFrames());

        // Reset so that the assertion below sees a newly shown toast.
        ShadowToast.reset();
        activity.findViewById(R.id.save).performClick();
        assertEquals(string(R.string.msg_select_save_image), ShadowToast.getTextOfLatestToast());
        // Back leaves check mode without finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(checkMode(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkedFramesAreSavedIntoThePickedFolder() throws Exception {
        MainActivity activity = open(solidGif(3));
        ListView popup = saveChecked(activity, 1, 0, 2);
        // With more than one frame checked, the popup offers four entries; entry 1 is PNG.
        assertEquals(4, popup.getAdapter().getCount());
        assertEquals(string(R.string.save_as_png), popup.getAdapter().getItem(1));
        assertEquals(string(R.string.msg_please_choose_save_folder), ShadowToast.getTextOfLatestToast());
        Intent picker = answerPicker(activity, Host.folderUri());
        // Saving to a folder uses the document-tree picker, and a progress dialog shows while it
        // runs.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        // The message counts two saved frames and names the folder, "documents"; the progress
        // dialog is closed by then.
        assertEquals(string(R.string.msg_completed_save_images_no_error, 2, "documents"), waitForMessage(activity));
        assertFalse(progress.isShowing());
        // a PNG holds the frame's very pixels
        assertEquals(0xFFFF0000, ImageIO.read(document("clip.gif_001.png")).getRGB(4, 3));
        assertEquals(0xFF0000FF, ImageIO.read(document("clip.gif_003.png")).getRGB(4, 3));
        // Unchecked frame 1 is not written, and the names use 1-based numbers, so frames 0 and 2
        // become _001 and _003.
        assertFalse(document("clip.gif_002.png").exists());
    }

    @Test
    public void frameMissingFromTheCacheIsCountedAsFailed() throws Exception {
        MainActivity activity = open(solidGif(3));
        Uri uri = fragment(activity).getUri();
        // Deletes frame 1's cache file, using the same name the app derives from the URI and
        // index.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                CacheReader.cacheFileName(uri, 1)).delete());
        saveChecked(activity, 0, 0, 1, 2);
        answerPicker(activity, Host.folderUri());
        // The message reports 2 saved and 1 failed; entry 0 writes .jpg files, and the frame that
        // failed gets no file.
        assertEquals(string(R.string.msg_completed_save_images, 2, 1, "documents"), waitForMessage(activity));
        assertTrue(document("clip.gif_003.jpg").exists());
        assertFalse(document("clip.gif_002.jpg").exists());
    }

    @Test
    public void checkedFramesAreSavedIntoOneZip() throws Exception {
        MainActivity activity = open(solidGif(3));
        // Entry 3 makes one ZIP, named from the document plus the format.
        saveChecked(activity, 3, 0, 2);
        String title = answerCreateDocumentPicker(activity, "application/zip");
        assertEquals("clip.gif_PNG_frames.zip", title);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        assertEquals(string(R.string.msg_completed_save_images_no_error, 2, title), waitForMessage(activity));
        // Entries carry the same names as the separate files would and are listed in frame order.
        assertEquals(List.of("clip.gif_001.png", "clip.gif_003.png"), pngEntries(title));
    }

    /** The names of the ZIP's entries, each checked to start as a PNG. */
    private static List<String> pngEntries(String zipName) throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(document(zipName)))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                // 0x89 is the first byte of the PNG signature.
                assertEquals(0x89, in.read());
            }
        }
        return entries;
    }

    @Test
    public void pickerAnsweredAfterRecreationSavesWhatWasAsked() throws Exception {
        ActivityController<MainActivity> controller = handOver(putDocument("clip.gif", solidGif(3))).setup();
        decodeToEnd(controller.get());
        saveChecked(controller.get(), 3, 0, 2);
        // The picker's request code and suggested title are taken before recreation so that the
        // answer can be sent to the new activity.
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        String title = picker.intent.getStringExtra(Intent.EXTRA_TITLE);
        Uri zip = createDocument("application/zip", title);

        controller.recreate();
        MainActivity activity = controller.get();
        // The result goes to the recreated activity's registry, which still saves the frames and
        // format chosen before.
        activity.getActivityResultRegistry().dispatchResult(
                picker.requestCode, Activity.RESULT_OK, new Intent().setData(zip));
        assertEquals(string(R.string.msg_completed_save_images_no_error, 2, title), waitForMessage(activity));
        assertEquals(List.of("clip.gif_001.png", "clip.gif_003.png"), pngEntries(title));
    }

    @Test
    public void oneCheckedFrameOffersNoZipAndGoesToTheCreateDocumentPicker() throws Exception {
        MainActivity activity = open(solidGif(3));
        ListView popup = saveChecked(activity, 0, 1);
        // With one frame checked, the popup has only two entries and no ZIP; entry 0 goes straight
        // to the create-document picker.
        assertEquals(2, popup.getAdapter().getCount());
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Frame 1 gets the title _002 with the .jpg extension.
        assertEquals("clip.gif_002.jpg", picker.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void runningSaveAndCheckModeSurviveRecreationAndItsMessageShowsOnce() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are collected here instead of running, so the save stays in progress.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = handOver(putDocument("clip.gif", solidGif(3))).setup();
        decodeToEnd(controller.get());
        saveChecked(controller.get(), 0, 0, 1);
        answerPicker(controller.get(), Host.folderUri());
        // Exactly one task is queued: the save.
        assertEquals(1, held.size());

        controller.recreate();
        MainActivity activity = controller.get();
        // Check mode, the checked frames and the progress dialog all come back after recreation.
        assertTrue(checkMode(activity));
        assertArrayEquals(new int[]{0, 1}, fragment(activity).getCheckedFrames());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Runs the held save on this thread; its message must reach the new activity.
        held.get(0).run();
        assertEquals(string(R.string.msg_completed_save_images_no_error, 2, "documents"), waitForMessage(activity));
        assertTrue(document("clip.gif_002.jpg").exists());
        // After the message is closed, recreation must not show it again.
        activity.findViewById(R.id.closeMessage).performClick();
        controller.recreate();
        idle();
        assertNull(message(controller.get()));
    }
}
