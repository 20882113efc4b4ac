/*
 * Host side (README): Robolectric answers every checkUriPermission with a grant. Here a Uri is
 * readable only once the host has granted it, as Android does for a VIEW intent with
 * FLAG_GRANT_READ_URI_PERMISSION. Registered for every run in robolectric.properties.
 */
package host;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashSet;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowUriGrantContextImpl extends ShadowContextImpl {
    private static final Set<Uri> readGrants = new HashSet<>();

    static void grantRead(Uri uri) {
        readGrants.add(uri);
    }

    @Resetter
    public static void reset() {
        readGrants.clear();
    }

    @Implementation
    protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        return modeFlags == Intent.FLAG_GRANT_READ_URI_PERMISSION && readGrants.contains(uri)
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
}
