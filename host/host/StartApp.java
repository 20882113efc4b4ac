/*
 * The start (README): runs the app under Robolectric as the launcher starts it, or, given
 * -Dgif=PATH, as Android does when another app hands that GIF over (a VIEW intent with the read
 * grant). It lets the decode run to its end, prints what the screen shows, and writes
 * target/start-screen.png where Robolectric's native graphics load.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.gifframes.FrameListFragment;
import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.ui.activity.MainActivity;

/**
 * The JUnit runner gives this method a Robolectric application, so the app can start here as a
 * test method on the host. Host.setUp runs before the activity is built so that document Uris
 * resolve and the cache folder reports this disk's free space.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An absent or empty gif property keeps the launcher intent. Any other value is a path on
        // this machine.
        String gif = System.getProperty("gif", "");
        if (!gif.isEmpty()) {
            File source = new File(gif);
            Host.documentsFolder().mkdirs();
            // The GIF is copied into the provider's folder under its own name, so the VIEW intent
            // carries a content Uri as another app would. REPLACE_EXISTING lets a later start
            // reuse the same name.
            Files.copy(source.toPath(), new File(Host.documentsFolder(), source.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            Uri uri = Host.documentUri(source.getName());
            // The grant goes in before the activity is built, because ShadowUriGrantContextImpl
            // denies reading any Uri that has not been granted.
            Host.grantRead(uri);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Waits up to 120 seconds. Each pass runs pending main-thread work, then sleeps 20 ms so
        // the decode threads get time. The loop ends when no frame-list fragment is present, when
        // it reports finished, or at the deadline.
        long end = System.currentTimeMillis() + 120_000;
        FrameListFragment fragment;
        do {
            ShadowLooper.idleMainLooper();
            fragment = (FrameListFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(FrameListFragment.TAG);
            Thread.sleep(20);
        } while (fragment != null && !fragment.isFinished() && System.currentTimeMillis() < end);
        // One more second of looper time lets work that was posted with a delay after the finish
        // run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        System.out.println("about: " + ((TextView) activity.findViewById(R.id.about)).getText());
        GridView grid = activity.findViewById(R.id.list);
        int frames = 0;
        // The count stays 0 when the grid or its adapter is absent. Only non-null items are
        // counted.
        if (grid != null && grid.getAdapter() != null) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                frames += grid.getAdapter().getItem(i) != null ? 1 : 0;
            }
        }
        System.out.println("frames in the grid: " + frames);
        View bar = activity.findViewById(R.id.messageBar);
        // The message is printed only while its bar is visible.
        if (bar.getVisibility() == View.VISIBLE) {
            System.out.println("message: " + ((TextView) activity.findViewById(R.id.message)).getText());
        }

        // The PNG is drawn only when the robolectric.graphicsMode property is NATIVE. The decor
        // view is drawn into an ARGB bitmap of its own size.
        if (GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // try-with-resources closes the file even if compress throws.
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } else {
            System.out.println("screen: no PNG, Robolectric's native graphics do not load on this machine");
        }
    }
}
