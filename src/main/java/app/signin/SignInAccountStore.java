/*
 * Reads the most recently saved sign-in account from a private SharedPreferences file, through one
 * instance shared by the process. getInstance creates that instance lazily under a static lock and
 * holds the application context, so no shorter-lived context is kept. getSavedAccount does two
 * lookups: first the default account id, then the serialized account stored under a key built from
 * that id.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.h_2;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountStore {

    @GuardedBy("sLk")
    private static SignInAccountStore sInstance;
    private static final Lock sLk = new ReentrantLock();
    private final Lock mLk = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences mPrefs;

    /**
     * Gets a static instance to {@link SignInAccountStore}.
     */
    public static SignInAccountStore getInstance(Context context) {

        h_2.h(context);
        sLk.lock();
        try {
            if (sInstance == null) {
                sInstance = new SignInAccountStore(context.getApplicationContext());
            }
            SignInAccountStore stateStore = sInstance;
            // The lock is released before returning, and in the catch before rethrowing, so a
            // failed construction leaves it free and the next call tries again.
            sLk.unlock();
            return stateStore;
        } catch (Throwable e) {
            sLk.unlock();
            throw e;
        }
    }

    SignInAccountStore(Context context) {

        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    private static final String buildKey(String string1, String string2) {

        // For example buildKey("googleSignInAccount", "abc") gives googleSignInAccount:abc; the
        // builder is sized to exactly that length.
        return new StringBuilder(string1.length() + 1 + String
                .valueOf(string2).length()).append(string1).append(":").append(
                string2).toString();
    }

    /**
     * Gets the latest signed in account or {@code null} if there isn't any.
     */
    public GoogleSignInAccount getSavedAccount() {
        String latestAccountGuid = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount signInAccount = null;
        // isEmpty treats both a missing (null) id and an empty id as no account.
        if (!TextUtils.isEmpty(latestAccountGuid)) {
            String signInAccountString = getString(buildKey("googleSignInAccount", latestAccountGuid));
            if (signInAccountString != null) {
                try {
                    // Stored text that fails to parse as JSON gives null, the same as having no
                    // account.
                    signInAccount = GoogleSignInAccount.w(signInAccountString);
                } catch (JSONException e) {
                }
            }
        }
        return signInAccount;
    }

    protected final String getString(String key) {
        mLk.lock();
        try {
            // Returns null when the key is absent.
            return mPrefs.getString(key, null);
        } finally {
            mLk.unlock();
        }
    }

}
