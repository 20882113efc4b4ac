/*
 * Runs MainActivity under Robolectric through launch, the open picker, VIEW intents with and
 * without a read grant, the storage permission request, the button that hands the GIF to another
 * app, the message bar, back handling, the privacy options button and toolbar hints. Assertions
 * look at view visibility, started intents, toasts, requested permissions and the ".cache" files
 * in the cache directory. Recreation checks that a message persists until its close button is
 * pressed. deniedHandOver builds the no-grant case and answers the permission request with a
 * denial.
 */
package jp.alvetor.gifframeviewer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.alvetor.gifframeviewer.R;
import testing.AppTestCase;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launcherShowsOpenButtonAndVersionAndClearsFrameCache() throws Exception {
        // A leftover cache file is made before launch; launch must delete it.
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1_0.cache");
        assertTrue(stale.createNewFile());
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open).getVisibility());
        // The about line is the app name followed by the version text.
        assertEquals(string(R.string.app_name) + " - Version 0.3.4.2",
                ((TextView) activity.findViewById(R.id.about)).getText().toString());
        assertFalse(stale.exists());
        // With no GIF open, the frame list toolbar stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frameListToolBarContent).getVisibility());
    }

    @Test
    public void openPickerOpensTheChosenGif() throws Exception {
        Uri uri = putDocument("picked.gif", solidGif(3));
        MainActivity activity = launch();
        activity.findViewById(R.id.open).performClick();
        // answerPicker replies to the started picker with the given URI and returns the picker's
        // intent.
        Intent picker = answerPicker(activity, uri);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/gif", picker.getType());
        decodeToEnd(activity);
        // The picked file is decoded to its three frames, and the fragment keeps the same URI.
        assertEquals(3, frameCount(activity));
        assertEquals(uri, fragment(activity).getUri());
    }

    @Test
    public void viewIntentWithGrantOpensAtOnce() throws Exception {
        MainActivity activity = view(putDocument("handed.gif", solidGif(2)));
        decodeToEnd(activity);
        assertEquals(2, frameCount(activity));
        // With the read grant handed over, no permission is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void viewIntentWithoutGrantAsksForStorageAndOpensWhenGranted() throws Exception {
        Uri uri = putDocument("handed.gif", solidGif(2));
        // A plain VIEW intent with no grant flag, so nothing can be read yet.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Nothing is decoded until the permission answer arrives.
        assertEquals(0, frameCount(activity));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Answers with the request code recorded for the real request; after the grant, the GIF is
        // decoded.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        decodeToEnd(activity);
        assertEquals(2, frameCount(activity));
    }

    @Test
    public void viewIntentWithoutGrantShowsMessageWhenDenied() throws Exception {
        MainActivity activity = deniedHandOver().get();
        // On denial the message bar asks for the permission and no frames load.
        assertEquals(string(R.string.msg_grant_read_storage_permission), message(activity));
        assertEquals(0, frameCount(activity));
    }

    @Test
    public void previewButtonHandsTheGifToAnotherAppOrSaysItCannot() throws Exception {
        MainActivity activity = open(solidGif(2));
        activity.findViewById(R.id.preview).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(fragment(activity).getUri(), started.getData());
        assertEquals("image/gif", started.getType());
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a phone where no app, this one aside, views GIFs
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(activity, MainActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.preview).performClick();
        assertEquals(string(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageBarClosesWithItsButtonAndSurvivesRotationUntilThen() throws Exception {
        // Text bytes under a .gif name end in the not-a-GIF message.
        Uri uri = putDocument("notes.gif", "plain text, no picture".getBytes());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        controller.get().findViewById(R.id.open).performClick();
        answerPicker(controller.get(), uri);
        decodeToEnd(controller.get());
        String text = string(R.string.msg_not_gif_file);
        assertEquals(text, message(controller.get()));
        // The message survives recreation while it stays open.
        controller.recreate();
        assertEquals(text, message(controller.get()));
        controller.get().findViewById(R.id.closeMessage).performClick();
        // Once closed, it stays closed after the next recreation.
        assertNull(message(controller.get()));
        controller.recreate();
        assertNull(message(controller.get()));
    }

    @Test
    public void backHidesTheMessageThenLeavesCheckModeThenClearsTheCacheAndFinishes() throws Exception {
        MainActivity denied = deniedHandOver().get();
        // With a message showing, back only hides it and does not finish.
        denied.getOnBackPressedDispatcher().onBackPressed();
        assertNull(message(denied));
        assertFalse(denied.isFinishing());

        MainActivity activity = open(solidGif(2));
        // Save enters check mode, and the next back leaves it without finishing.
        activity.findViewById(R.id.save).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(fragment(activity).isMultiSelecting());
        assertFalse(activity.isFinishing());
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Frame cache files exist while a GIF is open.
        assertTrue(cache.list((dir, name) -> name.endsWith(".cache")).length > 0);
        // The last back finishes the activity and removes every .cache file.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, cache.list((dir, name) -> name.endsWith(".cache")).length);
    }

    @Test
    public void privacyOptionsButtonOpensTheConsentForm() {
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.privacyOption);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        // Clicking the button shows a dialog after an idle.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void longPressOnAToolbarButtonShowsItsHint() throws Exception {
        MainActivity activity = open(solidGif(2));
        // A long press shows the button's hint as a toast.
        activity.findViewById(R.id.openOther).performLongClick();
        assertEquals(string(R.string.frame_list_toolbar_button_hint_text_open), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.save).performLongClick();
        assertEquals(string(R.string.frame_list_toolbar_button_hint_text_save_images),
                ShadowToast.getTextOfLatestToast());
        // A long press on save shows its hint but does not enter check mode.
        assertFalse(fragment(activity).isMultiSelecting());
    }

    /** A GIF handed over without the read grant, the storage permission denied. */
    private ActivityController<MainActivity> deniedHandOver() throws Exception {
        Uri uri = putDocument("handed.gif", solidGif(2));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Replies with a denial to the request the activity made on start.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        return controller;
    }
}
