/*
 * Stand-in for the ad SDK's entry point (README: stubs/): hands out the stand-in settings and
 * banner.
 */
package ads;

import android.app.Activity;
import android.content.Context;

public final class AdFactory {
    private AdFactory() {
    }

    public static AdSettings createSettings(Activity activity, boolean testing, Object options) {
        return new AdSettings();
    }

    public static BannerView createBannerView(Context context) {
        return new BannerView(context);
    }
}
