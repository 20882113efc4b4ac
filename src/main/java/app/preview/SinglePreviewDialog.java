/*
 * Adds a save button to the preview. It asks for an output format in a nested alert dialog and
 * reports the choice, with the current frame index, to a save listener. While the nested dialog is
 * open, the chosen item index is held in a field. That index and the dialog's state are saved with
 * the preview's state, and the dialog is reopened on restore. The nested dialog is dismissed
 * together with the preview.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import jp.alvetor.gifframeviewer.R;

public class SinglePreviewDialog extends PreviewDialog {
    public interface SaveListener {
        void onFormatSelected(SinglePreviewDialog sender, int frameIndex, Bitmap.CompressFormat format);
    }

    private static final String TAG = SinglePreviewDialog.class.getName();
    private static final String DIALOG_KEY = TAG + ".dlg";
    private static final String FORMAT_KEY = TAG + ".format";

    private SaveListener saveListener;
    private Dialog dialog;
    private int format;

    public SinglePreviewDialog(Context context, Uri uri) {
        super(context, uri);
    }

    private void showFormatDialog() {
        // Each opening starts with JPEG preselected. The index is the position in items: 0 for
        // JPEG, 1 for PNG.
        format = 0;
        final String[] items = new String[] { "JPEG", "PNG" };
        this.dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_save_format)
                .setSingleChoiceItems(items, format, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only records the choice; nothing is reported until OK is pressed.
                        format = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Bitmap.CompressFormat fmt;
                        // Maps the item index to a format. Any other value gives null, and then
                        // nothing is reported; nothing is reported either when no listener is set.
                        switch (format) {
                            case 0:
                                fmt = Bitmap.CompressFormat.JPEG;
                                break;
                            case 1:
                                fmt = Bitmap.CompressFormat.PNG;
                                break;
                            default:
                                fmt = null;
                                break;
                        }

                        if (fmt != null && saveListener != null) {
                            saveListener.onFormatSelected(SinglePreviewDialog.this, getFrameIndex(), fmt);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.show();
    }

    @Override
    protected View createToolbar(ViewGroup parent, Bundle savedInstanceState, LayoutInflater inflater) {
        View toolbar = inflater.inflate(R.layout.preview_single_toolbar, parent, false);
        View save = toolbar.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFormatDialog();
            }
        });

        return toolbar;
    }

    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Bundle dialogState = savedInstanceState.getBundle(DIALOG_KEY);
        if (dialogState != null) {
            // The dialog is recreated first because showFormatDialog resets format to 0. The saved
            // format is applied only afterwards, so the restored choice is not overwritten.
            showFormatDialog();
            this.dialog.onRestoreInstanceState(dialogState);
            this.format = savedInstanceState.getInt(FORMAT_KEY);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        // Saved only while the dialog is showing, so a closed or never-opened format dialog is not
        // reopened on restore.
        if (dialog != null && dialog.isShowing()) {
            ret.putBundle(DIALOG_KEY, dialog.onSaveInstanceState());
            ret.putInt(FORMAT_KEY, format);
        }

        return ret;
    }

    @Override
    protected void releaseDialog() {
        // Run from the preview's dismiss handler so the format dialog does not stay on screen
        // after the preview closes.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
