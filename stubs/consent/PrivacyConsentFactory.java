/*
 * Stand-in for the consent SDK's entry point (README: stubs/).
 */
package consent;

import android.app.Activity;

public final class PrivacyConsentFactory {
    private PrivacyConsentFactory() {
    }

    public static PrivacyConsent create(Activity activity, boolean testing,
                                        PrivacyConsent.OnChangeListener listener) {
        return new PrivacyConsent(listener);
    }
}
