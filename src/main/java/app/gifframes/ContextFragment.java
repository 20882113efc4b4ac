/*
 * Fragment base that routes attachment to the single onAttachContext hook, so subclasses can
 * handle attach on every API level by overriding that alone.
 */
package app.gifframes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

public abstract class ContextFragment extends Fragment {

    /**
     * Gives null while the fragment has no context, i.e. when it isn't attached.
     */
    protected Context getAppContext() {
        Context ctx = getContext();
        return ctx == null ? null : ctx.getApplicationContext();
    }

    protected void onAttachContext(Context context) {
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only below API 23 does this forward to onAttachContext. onAttach(Context) forwards on
        // every level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }
}
