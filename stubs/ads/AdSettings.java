/*
 * Stand-in for the ad SDK's settings (README: stubs/). Serves no ads and reaches no network; it
 * says ads are enabled so that the app's banner path runs.
 */
package ads;

public class AdSettings {

    public boolean isEnabled() {
        return true;
    }
}
