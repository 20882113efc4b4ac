package jp.alvetor.gifframeviewer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import jp.alvetor.gifframeviewer.R;
import testing.AppTestCase;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launcherShowsOpenButtonAndVersionAndClearsFrameCache() throws Exception {
        File stale = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "1_0.cache");
        assertTrue(stale.createNewFile());
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open).getVisibility());
        assertEquals(string(R.string.app_name) + " - Version 0.3.4.2",
                ((TextView) activity.findViewById(R.id.about)).getText().toString());
        assertFalse(stale.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.frameListToolBarContent).getVisibility());
    }

    @Test
    public void openPickerOpensTheChosenGif() throws Exception {
        Uri uri = putDocument("picked.gif", solidGif(3));
        MainActivity activity = launch();
        activity.findViewById(R.id.open).performClick();
        Intent picker = answerPicker(activity, uri);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/gif", picker.getType());
        decodeToEnd(activity);
        assertEquals(3, frameCount(activity));
        assertEquals(uri, fragment(activity).getUri());
    }

    @Test
    public void viewIntentWithGrantOpensAtOnce() throws Exception {
        MainActivity activity = view(putDocument("handed.gif", solidGif(2)));
        decodeToEnd(activity);
        assertEquals(2, frameCount(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void viewIntentWithoutGrantAsksForStorageAndOpensWhenGranted() throws Exception {
        Uri uri = putDocument("handed.gif", solidGif(2));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(0, frameCount(activity));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        decodeToEnd(activity);
        assertEquals(2, frameCount(activity));
    }

    @Test
    public void viewIntentWithoutGrantShowsMessageWhenDenied() throws Exception {
        Uri uri = putDocument("handed.gif", solidGif(2));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.msg_grant_read_storage_permission), message(activity));
        assertEquals(0, frameCount(activity));
    }
}
