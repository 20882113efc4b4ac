package testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import app.gifframes.FrameListFragment;
import host.Host;
import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.ui.activity.MainActivity;

/** What the tests play of the phone and the user, through the app as its manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final int[] RGB = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};

    @Before
    public void setUpHost() {
        Host.setUp();
        Host.documentsFolder().mkdirs();
    }

    /** A GIF of the given number of solid 8x6 frames, red, green, blue, white, red, ... */
    protected static byte[] solidGif(int frames) throws IOException {
        Gifs.Frame[] list = new Gifs.Frame[frames];
        for (int i = 0; i < frames; i++) {
            list[i] = new Gifs.Frame(8, 6, RGB, i % RGB.length);
        }
        return Gifs.gif(8, 6, list);
    }

    /** Puts a file into the document storage and returns the picker's Uri of it. */
    protected static Uri putDocument(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(Host.documentsFolder(), name))) {
            out.write(bytes);
        }
        return Host.documentUri(name);
    }

    protected static File document(String name) {
        return new File(Host.documentsFolder(), name);
    }

    protected static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Another app hands the GIF over with the read grant; the activity is not created yet. */
    protected static ActivityController<MainActivity> handOver(Uri uri) {
        Host.grantRead(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    protected static MainActivity view(Uri uri) {
        return handOver(uri).setup().get();
    }

    /** Runs the action on the main thread once the decode has cached the given number of frames. */
    protected static void onMainOnceCached(int frames, Runnable action) {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        Thread watcher = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                String[] names = cache.list((dir, name) -> name.endsWith(".cache"));
                if (names != null && names.length >= frames) {
                    new Handler(Looper.getMainLooper()).post(action);
                    return;
                }
                Thread.yield();
            }
        });
        watcher.start();
    }

    /** Opens a GIF handed over by another app and lets its decode run to the end. */
    protected static MainActivity open(byte[] gif) throws Exception {
        MainActivity activity = view(putDocument("clip.gif", gif));
        decodeToEnd(activity);
        return activity;
    }

    protected static FrameListFragment fragment(Activity activity) {
        return (FrameListFragment) ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(FrameListFragment.TAG);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the decode thread has finished. */
    protected static void decodeToEnd(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        FrameListFragment fragment;
        do {
            idle();
            fragment = fragment(activity);
            Thread.sleep(5);
        } while (fragment != null && !fragment.isFinished() && System.currentTimeMillis() < end);
        idle();
    }

    protected static GridView grid(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /** The frames the grid lists. */
    protected static int frameCount(Activity activity) {
        GridView grid = grid(activity);
        if (grid == null || grid.getAdapter() == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            count += grid.getAdapter().getItem(i) != null ? 1 : 0;
        }
        return count;
    }

    /** The text of the message bar while it shows, else null. */
    protected static String message(Activity activity) {
        View bar = activity.findViewById(R.id.messageBar);
        return bar.getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.message)).getText().toString() : null;
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The picker the app started last answers with the given Uri. */
    protected static Intent answerPicker(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return request.intent;
    }

    /**
     * The create-document picker the app started last: of the given type, it creates the document
     * under the suggested name in the storage and answers with it. Returns that name.
     */
    protected static String answerCreateDocumentPicker(Activity activity, String mimeType) {
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(mimeType, picker.getType());
        String title = picker.getStringExtra(Intent.EXTRA_TITLE);
        answerPicker(activity, createDocument(mimeType, title));
        return title;
    }

    /** What the create-document picker does: creates the document in the storage; returns its Uri. */
    protected static Uri createDocument(String mimeType, String name) {
        return DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), Host.folderUri())
                .createFile(mimeType, name).getUri();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
