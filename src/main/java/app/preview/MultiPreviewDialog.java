/*
 * Extends the preview dialog with a toolbar toggle that marks the shown frame as selected. The
 * selection itself is kept by the listener. Each time a frame is shown, the dialog asks the
 * listener whether that frame is checked and mirrors the answer without calling back. A toolbar
 * click flips the local state and reports it through onCheckedChanged. The check icon is fully
 * opaque when checked and uses the base class's unchecked alpha otherwise.
 */
package app.preview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.alvetor.gifframeviewer.R;

public final class MultiPreviewDialog extends PreviewDialog {
    public interface MultiSelectListener {
        public boolean isChecked(MultiPreviewDialog sender, int frameIndex);
        public void onCheckedChanged(MultiPreviewDialog sender, int frameIndex, boolean isChecked);
    }

    private MultiSelectListener listener;
    private ImageView checkView;
    /**
     * Null until a state is first applied, so the first setCheckedState call always updates the
     * icon, even when the value is false.
     */
    private Boolean checked;

    public MultiPreviewDialog(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * A listener must be set before any frame is shown or the toolbar is clicked, because both
     * paths come through here and throw otherwise.
     */
    private MultiSelectListener getListener() {
        if (listener == null) {
            throw new NullPointerException("listener is not set");
        }
        return listener;
    }

    private boolean isChecked() {
        if (checked != null) {
            return checked;
        }

        return false;
    }

    private static void onToolbarClick(MultiPreviewDialog dialog, View v) {
        dialog.setCheckedState(!dialog.isChecked(), true);
    }

    private void setCheckedState(boolean isChecked, boolean notifyListener) {
        // Skips repeated values, so applying the same state twice neither redraws the icon nor
        // calls the listener again.
        if (checked == null || isChecked() != isChecked) {
            checked = isChecked;
            updateAlpha(isChecked);
            if (notifyListener) {
                getListener().onCheckedChanged(this, getFrameIndex(), isChecked);
            }
        }
    }

    private void updateAlpha(boolean isChecked) {
        // The icon exists only after createToolbar runs. Until then the state is only stored, and
        // createToolbar applies it.
        if (checkView != null) {
            checkView.setAlpha(isChecked ? 1f : getUncheckedAlpha());
        }
    }

    @Override
    protected View createToolbar(ViewGroup parent, Bundle savedInstanceState, LayoutInflater inflater) {
        View toolbar = inflater.inflate(R.layout.preview_multiple_select_toolbar, parent, false);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolbarClick(MultiPreviewDialog.this, view);
            }
        });
        checkView = toolbar.findViewById(R.id.check);
        updateAlpha(isChecked());

        return toolbar;
    }

    @Override
    protected void onFrameShown(int frameIndex) {
        // The value came from the listener, so it is not reported back; doing so would announce a
        // change that never happened.
        setCheckedState(getListener().isChecked(this, frameIndex), false);
    }

    public final void setListener(MultiSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getSyncPreferenceKey() {
        return getString(R.string.pref_multi_preview_img_sync_list_scroll);
    }
}
