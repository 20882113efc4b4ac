/*
 * Stand-in for the ad SDK's banner (README: stubs/): a plain placeholder view that says it stands
 * in for an ad. It loads nothing and reaches no network.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {
    public BannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setTextColor(Color.BLACK);
        setPadding(8, 16, 8, 16);
    }

    public void load() {
        setText("Ad stand-in: no ad is served here");
    }

    // A paused banner shows as disabled.
    public void pause() {
        setEnabled(false);
    }

    public void resume() {
        setEnabled(true);
    }

    public void destroy() {
        setText(null);
    }
}
