/*
 * Stand-in for the consent SDK's consent state (README: stubs/). It says the privacy options are
 * to be shown; show() opens a plain dialog saying it stands in for the consent form, and its
 * closing tells the listener.
 */
package consent;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class PrivacyConsent {

    public interface OnChangeListener {
        void onChanged(PrivacyConsent consent);
    }

    private final OnChangeListener listener;

    PrivacyConsent(OnChangeListener listener) {
        this.listener = listener;
    }

    public boolean shouldShow() {
        return true;
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy options")
                .setMessage("Stand-in for the consent form: no consent service is reached here.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (listener != null) {
                        listener.onChanged(this);
                    }
                })
                .show();
    }
}
