/*
 * Shows one cached frame of the image behind a URI in a dialog, with a frame spinner, step buttons
 * that repeat while held, a zoomable image view and a toolbar supplied by a subclass. The spinner,
 * the step buttons and state restore all change frames through showFrame. It loads the bitmap from
 * the cache and updates the spinner and label. It then informs the change listener, only while the
 * sync checkbox is ticked, and the onFrameShown hook. The dialog recycles its bitmap when replaced
 * or on dismiss, and it carries frame index, frame count, zoom and scroll across instance state.
 */
package app.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import app.bitmap.CacheReader;
import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.app.App;
import jp.alvetor.gifframeviewer.ui.view.GestureImageView;
import jp.alvetor.gifframeviewer.ui.view.RepeatTouchListener;

public abstract class PreviewDialog extends AlertDialog {
    private static final String TAG = PreviewDialog.class.getName();
    /**
     * Keys are prefixed with the class name so they do not collide with the dialog's own saved
     * entries.
     */
    private static final String SCALE_KEY = TAG + ".scale";
    private static final String SX_KEY = TAG + ".sx";
    private static final String SY_KEY = TAG + ".sy";
    private static final String FRAME_KEY = TAG + ".frame";
    private static final String FRAME_COUNT_KEY = TAG + ".frame_count";

    public interface OnFrameChangeListener {
        void onFrameChanged(PreviewDialog sender, int frameIndex);
    }

    /**
     * Supplies frame numbers for the spinner without storing strings. The count is set from
     * outside, and each label is formatted on demand.
     */
    private static class FrameAdapter extends ArrayAdapter<String> {
        private int count;
        private Locale locale;

        public FrameAdapter(Context context) {
            super(context, R.layout.monospace_spinner_item, android.R.id.text1);
            locale = Locale.getDefault();
        }

        @Override
        public String getItem(int position) {
            int count = getCount();
            String format;

            // Pads to the digit width of the total count so labels line up. With 250 frames the
            // format is %03d, and position 4 shows as 005. Counts of 10000 or more get no padding.
            if (count < 10) {
                format = "%01d";
            }
            else if (count < 100) {
                format = "%02d";
            }
            else if (count < 1000) {
                format = "%03d";
            }
            else if (count < 10000) {
                format = "%04d";
            }
            else {
                format = "%d";
            }

            return String.format(locale, format, position + 1);
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * -1 means no frame has been shown yet, so the first showFrame call always loads.
     */
    private int frameIndex = -1;
    private final Uri uri;
    /**
     * True while the held bitmap is the error icon rather than a decoded frame. Dismiss checks it
     * before recycling.
     */
    private boolean showingError;
    private GestureImageView imageView;
    private Bitmap bitmap;
    private Toast toast;
    private TextView frameText;
    private Spinner frameSpinner;
    private FrameAdapter frameAdapter;
    private Handler handler;
    private SharedPreferences prefs;
    private CheckBox syncCheckBox;
    private OnFrameChangeListener frameListener;
    private OnDismissListener dismissListener;
    private float uncheckedAlpha;

    protected PreviewDialog(Context context, Uri uri) {
        super(context);

        this.uri = uri;
        // Runs the step buttons' repeat callbacks on the main thread. Dismiss clears its pending
        // messages.
        this.handler = new Handler(Looper.getMainLooper());
        this.prefs = App.getAppPreferences(context);
        this.frameAdapter = new FrameAdapter(context);
        this.frameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        TypedValue tmp = new TypedValue();
        context.getResources().getValue(R.dimen.unchecked_icon_alpha, tmp, true);
        this.uncheckedAlpha = tmp.getFloat();
    }

    private void notifyListener(int frameIndex) {
        if (frameListener != null) {
            // Before onCreate the checkbox is null, so no change is sent.
            if (syncCheckBox != null && syncCheckBox.isChecked()) {
                frameListener.onFrameChanged(this, frameIndex);
            }
        }
    }

    protected abstract View createToolbar(ViewGroup parent, Bundle savedInstanceState, LayoutInflater inflater);

    protected void onFrameShown(int frameIndex) {
    }

    public void setFrameCount(int frameCount) {
        frameAdapter.setCount(frameCount);
        frameAdapter.notifyDataSetChanged();
        updateFrameViews();
    }

    public boolean showFrame(int frameIndex) {
        // Returns false, with a toast, only when the frame is not cached. A request for the
        // current index returns true without reloading.
        if (!CacheReader.hasCached(getContext(), uri, frameIndex)) {
            Toast.makeText(getContext().getApplicationContext(), R.string.msg_unable_to_read_cache_file, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (this.frameIndex != frameIndex) {
            // The index is stored before updateFrameViews. The spinner selection set there can
            // re-enter showFrame through onItemSelected, but the index is then equal, so it
            // returns at once instead of loading again.
            this.frameIndex = frameIndex;
            this.showingError = false;

            if (this.bitmap != null) {
                this.bitmap.recycle();
            }

            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            boolean error = false;

            // On out of memory, retry with a doubled sample size up to 8
            while (options.inSampleSize <= 8) {
                try {
                    bitmap = CacheReader.loadFrameWithOptions(getContext(), uri, frameIndex, options);
                    // A null result counts as a failure and is not retried with a larger sample
                    // size.
                    if (bitmap == null) {
                        error = true;
                    }
                    break;
                } catch (OutOfMemoryError e) {
                    // Sample size goes 1, 2, 4, 8. An out-of-memory error at 8 doubles it to 16,
                    // which marks the error and ends the loop.
                    options.inSampleSize <<= 1;
                    if (options.inSampleSize > 8) {
                        error = true;
                    }
                }
            }
            if (error) {
                this.showingError = true;
                // The error icon is shown at base scale without keeping the previous zoom.
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_error_red_700_36dp);
                if (this.imageView != null) {
                    this.imageView.setBaseImage(bitmap, 1f);
                    this.imageView.refreshDisplay();
                }
            }
            else if (this.imageView != null) {
                // Reads the zoom before replacing the image and reapplies it after, so zoom
                // carries across frames.
                float scale = this.imageView.getScale();
                this.imageView.setBaseImage(bitmap, 1f);
                this.imageView.setScale(scale);
                this.imageView.refreshDisplay();
            }

            updateFrameViews();

            // Kept even while imageView is null, so onCreate can display it once the view exists.
            this.bitmap = bitmap;
            notifyListener(frameIndex);
            onFrameShown(frameIndex);

            return true;
        }
        else {
            return true;
        }
    }

    public void setOnFrameChangeListener(OnFrameChangeListener listener) {
        frameListener = listener;
    }

    protected void showToast(int resId, int duration) {
        // Cancels the previous toast so rapid repeats replace the message instead of queueing it.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getContext(), resId, duration);
        toast.show();
    }

    protected void updateFrameViews() {
        if (frameSpinner != null) {
            frameSpinner.setSelection(frameIndex);
        }
        if (frameText != null) {
            // Shows the frame number 1-based; with no frame shown yet it reads 0.
            frameText.setText(String.valueOf(frameIndex + 1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.preview, null);

        imageView = contentView.findViewById(R.id.image);
        // The bitmap is null here if no frame was shown before the dialog was created.
        imageView.setBaseImage(bitmap, 1f);
        // Posted so the fit-to-screen scale is computed after layout, when the view has its final
        // size.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setScale(imageView.getFitScreenScale());
                imageView.refreshDisplay();
            }
        });

        frameText = contentView.findViewById(R.id.frame);
        frameSpinner = contentView.findViewById(R.id.frameSpinner);
        frameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (!CacheReader.hasCached(getContext(), uri, position)) {
                    showToast(R.string.msg_unable_to_read_cache_file, Toast.LENGTH_SHORT);
                    return;
                }

                showFrame(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        frameSpinner.setAdapter(frameAdapter);
        updateFrameViews();

        View next = contentView.findViewById(R.id.next);
        // Holding the button steps forward every 250 ms. The callback returns false once the next
        // frame is not cached.
        next.setOnTouchListener(new RepeatTouchListener(next, handler, 250, new RepeatTouchListener.Callback() {
            @Override
            public boolean onRepeat() {
                int next = frameIndex + 1;

                if (CacheReader.hasCached(getContext(), uri, next)) {
                    showFrame(next);
                    return true;
                }

                return false;
            }
        }));

        View previous = contentView.findViewById(R.id.previous);
        previous.setOnTouchListener(new RepeatTouchListener(previous, handler, 250, new RepeatTouchListener.Callback() {
            @Override
            public boolean onRepeat() {
                int previous = frameIndex - 1;

                // The lower bound is checked first, so no negative index reaches the cache.
                if (previous >= 0 && CacheReader.hasCached(getContext(), uri, previous)) {
                    showFrame(previous);
                    return true;
                }

                return false;
            }
        }));

        syncCheckBox = contentView.findViewById(R.id.syncListScroll);
        // Subclasses may override the preference key, so each dialog type keeps its own sync
        // setting.
        syncCheckBox.setChecked(prefs.getBoolean(getSyncPreferenceKey(), false));
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning sync on reports the current frame right away, so the listener catches up
                // without waiting for the next change.
                if (isChecked) {
                    notifyListener(getFrameIndex());
                }

                prefs.edit()
                        .putBoolean(getSyncPreferenceKey(), isChecked)
                        .apply();
            }
        });
        syncCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (syncCheckBox.getText() == "") {
                    syncCheckBox.setText(R.string.sync_list_scroll);
                }
                else {
                    syncCheckBox.setText("");
                }

                return true;
            }
        });

        ViewGroup toolbarParent = contentView.findViewById(R.id.exToolbar);
        // A subclass may return null, in which case nothing is added.
        View toolbar = createToolbar(toolbarParent, savedInstanceState, inflater);
        if (toolbar != null) {
            toolbarParent.addView(toolbar);
        }

        // The content view must be set before super.onCreate, which builds the alert dialog's
        // layout.
        setView(contentView);

        // Registered on the superclass because this class's setOnDismissListener only stores the
        // caller's listener. This handler cleans up first and then forwards to that listener.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Detaches the bitmap from the view before recycling it, so the view never holds a
                // recycled bitmap.
                imageView.setBaseImage(null, 1f);

                if (bitmap != null) {
                    // Only decoded frames are recycled here, not the error icon.
                    if (!showingError) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }

                releaseDialog();
                if (handler != null) {
                    // Drops pending repeat callbacks so no frame step runs after dismissal.
                    handler.removeCallbacksAndMessages(null);
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss(PreviewDialog.this);
                }
            }
        });

        super.onCreate(savedInstanceState);

        // Sizes the window as a fraction of the display. On a 1080 x 1920 display with a width
        // factor of 0.9, the width is 972. Without a WindowManager the dialog fills its parent.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            TypedValue tmp = new TypedValue();
            Resources r = context.getResources();
            r.getValue(R.dimen.preview_dialog_scale_height, tmp, true);
            float heightScaler = tmp.getFloat();
            r.getValue(R.dimen.preview_dialog_scale_width, tmp, true);
            float widthScaler = tmp.getFloat();

            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            params.width = (int)(size.x * widthScaler);
            params.height = (int)(size.y * heightScaler);
        }
        else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        getWindow().setAttributes(params);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // -1 means no frame was saved, the same value as the initial index.
        int frameIndex = savedInstanceState.getInt(FRAME_KEY, -1);
        if (frameIndex != -1) {
            showFrame(frameIndex);
        }

        // Zoom, scroll and frame count are restored only when the view exists, because
        // onSaveInstanceState writes them only in that case.
        if (imageView != null) {
            float scale = savedInstanceState.getFloat(SCALE_KEY);
            float sx = savedInstanceState.getFloat(SX_KEY);
            float sy = savedInstanceState.getFloat(SY_KEY);

            // Posted so the zoom is applied after layout.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.zoomAt(scale, sx, sy);
                    imageView.refreshDisplay();
                }
            });

            setFrameCount(savedInstanceState.getInt(FRAME_COUNT_KEY));
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();

        // The frame index is always saved; view state is saved only once onCreate has built the
        // view.
        ret.putInt(FRAME_KEY, frameIndex);
        if (imageView != null) {
            ret.putFloat(SCALE_KEY, imageView.getScale());
            ret.putFloat(SX_KEY, imageView.getScrollLeft());
            ret.putFloat(SY_KEY, imageView.getScrollTop());
            ret.putInt(FRAME_COUNT_KEY, frameAdapter.getCount());
        }

        return ret;
    }

    /**
     * Hook run from the dismiss handler, before pending handler callbacks are cleared, so
     * subclasses can close what they opened.
     */
    protected void releaseDialog() {
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    protected int getFrameIndex() {
        return frameIndex;
    }

    protected String getString(int resId) {
        return getContext().getString(resId);
    }

    protected String getSyncPreferenceKey() {
        return getString(R.string.pref_preview_img_sync_list_scroll);
    }

    protected float getUncheckedAlpha() {
        return uncheckedAlpha;
    }
}
