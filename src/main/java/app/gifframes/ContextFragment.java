package app.gifframes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

public abstract class ContextFragment extends Fragment {

    protected Context getAppContext() {
        Context ctx = s();
        return ctx == null ? null : ctx.getApplicationContext();
    }

    protected void onAttachContext(Context context) {
    }

    @Override
    @Deprecated
    public void i0(Activity activity) {
        super.i0(activity);
        // Only below API 23 does this forward to onAttachContext. j0 forwards on every level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachContext(activity);
        }
    }

    @Override
    @Deprecated
    public void j0(Context context) {
        super.j0(context);
        onAttachContext(context);
    }
}
