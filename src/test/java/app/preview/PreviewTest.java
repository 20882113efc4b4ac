/*
 * Drives the frame preview dialogs that open from the main activity's frame grid, running under
 * Robolectric. Helpers fire grid item clicks and long presses and dispatch synthetic touch events.
 * Each test then works the dialog's next and previous buttons, frame spinner, sync box, zoomable
 * image, save button or check toggle, and asserts on the frame label, the grid's scroll position,
 * stored preferences, image scale and scroll, or the saved file's bytes. Several tests recreate
 * the activity and check that the dialog and its state come back. Time only moves through idle and
 * idleFor, so the order of dispatches and idles decides what each assertion sees.
 */
package app.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;

import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.ui.activity.MainActivity;
import jp.alvetor.gifframeviewer.ui.view.GestureImageView;
import testing.AppTestCase;

public class PreviewTest extends AppTestCase {

    /**
     * Calls the grid's click path, or its long-click listener directly, for the child at position,
     * passing position as both position and id. It then idles so the dialog gets shown and returns
     * the latest dialog; the cast throws ClassCastException if that dialog is not a PreviewDialog.
     */
    private static PreviewDialog tapFrame(MainActivity activity, int position, boolean longPress) {
        GridView grid = grid(activity);
        if (longPress) {
            // Throws NullPointerException if the grid has no long-click listener set.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        } else {
            grid.performItemClick(grid.getChildAt(position), position, position);
        }
        idle();
        return (PreviewDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The label holds 1-based frame numbers, so grid position 1 reads "2".
     */
    private static String shownFrame(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.frame)).getText().toString();
    }

    private static void touch(View view, int action, long time) {
        // Down time and event time are both the given time, and every event lands at (150, 100),
        // so a down and up 50 ms apart make one short press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 150, 100, 0));
    }

    /** A double tap near the right edge of the view. */
    private static void doubleTap(View view) {
        // Two down/up pairs 150 ms apart, each up 50 ms after its down, which fits within the
        // platform's double-tap timeout; the first tap's points also serve as the zoom focus.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * 0.8f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappedFrameStepsWithNextAndPreviousAndRepeatsWhileHeld() throws Exception {
        MainActivity activity = open(solidGif(4));
        // Position 1 is the second frame, hence "2" below.
        PreviewDialog dialog = tapFrame(activity, 1, false);
        assertTrue(dialog instanceof SinglePreviewDialog);
        assertTrue(dialog.isShowing());
        assertEquals("2", shownFrame(dialog));

        View next = dialog.findViewById(R.id.next);
        long now = SystemClock.uptimeMillis();
        // The step happens on ACTION_DOWN itself, before any time passes.
        touch(next, MotionEvent.ACTION_DOWN, now);
        assertEquals("3", shownFrame(dialog));
        // After 260 ms of holding, the button has repeated once, from 3 to 4.
        idleFor(260);
        assertEquals("4", shownFrame(dialog));
        // the last cached frame stops the repeats
        idleFor(1000);
        assertEquals("4", shownFrame(dialog));
        // Lifting at now + 1300 ends the hold.
        touch(next, MotionEvent.ACTION_UP, now + 1300);

        View previous = dialog.findViewById(R.id.previous);
        // A short press steps back once, and the 600 ms idle shows that no repeat runs on after
        // the up, so the label reads "3" rather than lower.
        touch(previous, MotionEvent.ACTION_DOWN, now + 1400);
        touch(previous, MotionEvent.ACTION_UP, now + 1450);
        idleFor(600);
        assertEquals("3", shownFrame(dialog));

        ((Spinner) dialog.findViewById(R.id.frameSpinner)).setSelection(0);
        idle();
        assertEquals("1", shownFrame(dialog));
        // On the first frame, previous stays on "1" instead of wrapping around.
        touch(previous, MotionEvent.ACTION_DOWN, now + 2000);
        touch(previous, MotionEvent.ACTION_UP, now + 2050);
        assertEquals("1", shownFrame(dialog));
    }

    @Test
    public void syncBoxIsKeptPerDialogKindAndScrollsTheGrid() throws Exception {
        MainActivity activity = open(solidGif(40));
        PreviewDialog dialog = tapFrame(activity, 2, false);
        CheckBox sync = dialog.findViewById(R.id.syncListScroll);
        // The box starts unchecked when no preference has been stored yet.
        assertFalse(sync.isChecked());
        sync.setChecked(true);
        // Checking the box at once smooth-scrolls the grid to the dialog's frame, position 2.
        assertEquals(2, shadowOf(grid(activity)).getSmoothScrolledPosition());
        // A down on next steps to position 3, and with sync on the grid follows it there.
        dialog.findViewById(R.id.next).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(3, shadowOf(grid(activity)).getSmoothScrolledPosition());
        // The setting is stored under the single-preview key only, and the multi-preview key stays
        // false, so each dialog kind keeps its own value.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(string(R.string.pref_preview_img_sync_list_scroll), false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(string(R.string.pref_multi_preview_img_sync_list_scroll), false));

        // Each long press toggles the box's label between empty and the sync text.
        sync.performLongClick();
        assertEquals("", sync.getText().toString());
        sync.performLongClick();
        assertEquals(string(R.string.sync_list_scroll), sync.getText().toString());
        dialog.dismiss();

        // A newly opened single preview reads the stored value back and starts checked.
        assertTrue(((CheckBox) tapFrame(activity, 0, false).findViewById(R.id.syncListScroll)).isChecked());
    }

    @Test
    public void doubleTapZoomsWithAnimationAndTheViewSurvivesRecreation() throws Exception {
        Uri uri = putDocument("clip.gif", solidGif(3));
        // Built through a controller so that recreate can be called later.
        ActivityController<MainActivity> controller = handOver(uri).setup();
        decodeToEnd(controller.get());
        PreviewDialog dialog = tapFrame(controller.get(), 1, false);
        // A short idle lets the image lay out and settle at its fit scale.
        idleFor(20);
        GestureImageView image = dialog.findViewById(R.id.image);
        float fit = image.getScale();
        // The zoom starts exactly at the fit-screen scale, with zero tolerance.
        assertEquals(image.getFitScreenScale(), fit, 0f);
        doubleTap(image);
        idleFor(20);
        // Sampled while the zoom animation is running; after the 500 ms idle it has finished, so
        // the mid value must lie strictly between fit and zoomed.
        float during = image.getScale();
        idleFor(500);
        float zoomed = image.getScale();
        assertTrue(zoomed > fit);
        assertTrue(during > fit && during < zoomed);
        float left = image.getScrollLeft();
        float top = image.getScrollTop();
        // The tap is off-centre horizontally but centred vertically, so the two offsets differ;
        // that lets the checks after recreation tell them apart.
        assertNotEquals(left, top, 0.01f);

        controller.recreate();
        idleFor(100);
        // After recreation, the latest dialog is the restored preview.
        PreviewDialog restored = (PreviewDialog) ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("2", shownFrame(restored));
        GestureImageView restoredImage = restored.findViewById(R.id.image);
        // Scale and both scroll offsets must come back exactly, with zero tolerance.
        assertEquals(zoomed, restoredImage.getScale(), 0f);
        assertEquals(left, restoredImage.getScrollLeft(), 0f);
        assertEquals(top, restoredImage.getScrollTop(), 0f);
    }

    @Test
    public void dragAndFlingScrollTheZoomedFrame() throws Exception {
        MainActivity activity = open(solidGif(2));
        PreviewDialog dialog = tapFrame(activity, 0, false);
        idleFor(20);
        GestureImageView image = dialog.findViewById(R.id.image);
        doubleTap(image);
        idleFor(500);
        // Once zoomed, the horizontal scroll is at some offset greater than zero.
        float start = image.getScrollLeft();
        // a quick drag to the right over a quarter of the scroll range, in screen pixels
        float step = start * image.getScale() / 8;
        long now = SystemClock.uptimeMillis();
        float y = image.getHeight() / 2f;
        // Three points over 50 ms move the finger right by two steps in total, fast enough to also
        // start a fling.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10 + step, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 10 + 2 * step, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10 + 2 * step, y, 0));
        float dragged = image.getScrollLeft();
        // Dragging right lowers the left scroll offset but stays short of zero.
        assertTrue(dragged < start && dragged > 0);
        idleFor(500);
        // The fling keeps moving the offset the same way after the finger lifts.
        assertTrue(image.getScrollLeft() < dragged);
    }

    @Test
    public void saveInThePreviewWritesTheFrameIntoTheCreatedDocument() throws Exception {
        MainActivity activity = open(solidGif(3));
        PreviewDialog dialog = tapFrame(activity, 0, false);
        // Save opens a list dialog of image formats.
        dialog.findViewById(R.id.save).performClick();
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 is picked; the file checked below turns out to be a PNG.
        formats.getListView().performItemClick(null, 1, 1);
        formats.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the format closes the preview.
        assertFalse(dialog.isShowing());

        String title = answerCreateDocumentPicker(activity, "image/png");
        // The name is the document's name, then the frame's 1-based number in three digits and the
        // format's extension, so frame 0 gives _001.png.
        assertEquals("clip.gif_001.png", title);

        assertEquals(string(R.string.msg_completed_save_image, title), message(activity));
        // The first four bytes must be the PNG signature: 0x89 followed by "PNG".
        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(document(title))) {
            assertEquals(4, in.read(signature));
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
    }

    @Test
    public void multiPreviewSurvivesRecreationAloneAndItsToolbarTogglesTheFramesCheck() throws Exception {
        ActivityController<MainActivity> controller = handOver(putDocument("clip.gif", solidGif(3))).setup();
        decodeToEnd(controller.get());
        // The first long press checks frame 0; the second, on frame 2, opens the multi preview.
        tapFrame(controller.get(), 0, true);
        assertTrue(tapFrame(controller.get(), 2, true) instanceof MultiPreviewDialog);
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        // Dialogs can appear more than once in the shown list, so only distinct ones still showing
        // are counted; exactly one means only the multi preview came back.
        List<Dialog> shown = ShadowDialog.getShownDialogs().stream()
                .filter(Dialog::isShowing).distinct().collect(Collectors.toList());
        assertEquals(1, shown.size());
        Dialog dialog = shown.get(0);
        assertTrue(dialog instanceof MultiPreviewDialog);
        // Position 2 is shown as "3".
        assertEquals("3", shownFrame(dialog));
        View check = dialog.findViewById(R.id.check);
        // A dimmed check icon marks the shown frame as unchecked.
        assertTrue(check.getAlpha() < 1f);
        ((View) check).performClick();
        // Clicking checks frame 2 next to frame 0 and makes the icon fully opaque; a second click
        // unchecks it again.
        assertArrayEquals(new int[]{0, 2}, fragment(activity).getCheckedFrames());
        assertEquals(1f, check.getAlpha(), 0f);
        check.performClick();
        assertArrayEquals(new int[]{0}, fragment(activity).getCheckedFrames());
    }
}
