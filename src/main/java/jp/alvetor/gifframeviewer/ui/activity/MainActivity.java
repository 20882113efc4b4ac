/*
 * Opens a GIF, shows its decoded frames in a FrameListFragment, and saves chosen frames as single
 * images, as a set of files in a folder, or as one ZIP. A URI comes from the launching intent,
 * from onNewIntent or from the file picker, passes a read-permission check, and reaches loadGif,
 * which replaces the frame fragment. The fragment reports decode progress, errors and save
 * requests back as fragment results, which registerFragmentListeners sends to the toolbar and
 * message handlers. Save paths branch on API level: below Lollipop they write into FrameExporter's
 * default directory directly; from Lollipop on they park the request in SaveOptions and open a
 * document picker whose launcher callback finishes the job. Multi-frame saves run as an AsyncTask
 * wrapped in a TaskLiveData held by TaskViewModel, so a recreated activity can reattach the
 * progress dialog and still receive the final message, which the MessageBar shows and
 * MessageViewModel keeps.
 */
package jp.alvetor.gifframeviewer.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;
import consent.PrivacyConsent;
import consent.PrivacyConsentFactory;
import app.gifframes.FrameListFragment;
import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.ui.view.MessageBar;
import jp.alvetor.gifframeviewer.ui.view.RepeatTouchListener;
import app.bitmap.CacheReader;
import app.bitmap.FrameExporter;
import app.bitmap.GifZipWriter;

public class MainActivity extends BaseActivity {
    private static final String VERSION_NAME = "0.3.4.2";
    /**
     * Ties the storage-permission prompt raised in checkReadPermission to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_PERMISSION = 100;
    /**
     * URI waiting while the storage-permission prompt is open. onRequestPermissionsResult loads it
     * when the permission is granted, and handleIncomingIntent clears it whenever a load starts at
     * once.
     */
    private Uri pendingUri;
    /**
     * Holds the message bar text across recreation so setupViews can show it again; the bar's
     * dismiss listener clears it.
     */
    private MessageViewModel messageViewModel;
    /**
     * Created lazily by getFrameSaver with the application context and reused by single-frame
     * saves and buildFileName.
     */
    private FrameExporter frameSaver;
    /**
     * Null while no GIF is open; loadGif sets it and removeFrameFragment sets it back to null.
     */
    private FrameListFragment frameFragment;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread in onCreate; the repeating scroll buttons use it.
     */
    private Handler handler;
    private View contentView;
    private View frameListToolBarContent;
    private ViewGroup toolbarButtons;
    private ViewGroup toolbarCheckButtons;
    private ViewGroup toolbarReadButtons;
    private View checkAllButton;
    private View clearCheckedButton;
    private ImageView saveButton;
    private ImageView refreshOrCancelButton;
    private MessageBar messageBar;
    /**
     * Format popup, built on first use and then reused; only its adapter, header text and click
     * listener are replaced on each showing.
     */
    @Nullable
    private ListPopupWindow formatPopup;
    private TextView popupHeaderText;
    /**
     * Last toast shown through displayToast, kept so the next one can cancel it and toasts do not
     * queue up behind each other.
     */
    @Nullable
    private Toast toast;
    /**
     * All five launchers are registered in onCreate, because registerForActivityResult must be
     * called before the activity is started.
     */
    private ActivityResultLauncher<Intent> getContentLauncher;
    private ActivityResultLauncher<Intent> openDocumentLauncher;
    private ActivityResultLauncher<Intent> createDocumentLauncher;
    private ActivityResultLauncher<Intent> openDirectoryLauncher;
    private ActivityResultLauncher<Intent> createZipLauncher;
    private PrivacyConsent privacyConsent;
    private View privacyOptionView;
    /**
     * Save request parked here while a document or folder picker is open; the launcher callbacks
     * read it back.
     */
    private SaveOptions saveOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before setupViews, which hands it to the scroll buttons' RepeatTouchListeners.
        handler = new Handler();

        FragmentManager manager = getSupportFragmentManager();
        // The fragment manager restores fragments after recreation, so a hit here means a GIF was
        // already open.
        frameFragment = (FrameListFragment) manager.findFragmentByTag(FrameListFragment.TAG);
        if (frameFragment == null) {
            // With no restored fragment this is a fresh start, so frames cached by an earlier run
            // are removed before anything new is decoded.
            CacheReader.clearAllFrames(getApplicationContext());
        }

        // Scoping these ViewModels to the activity keeps the message and the pending save request
        // across configuration changes.
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        messageViewModel = new ViewModelProvider(this, factory)
                .get(MessageViewModel.class);
        saveOptions = new ViewModelProvider(this, factory).get(SaveOptions.class);

        // The callback refreshes the privacy option row whenever the consent state changes.
        privacyConsent = PrivacyConsentFactory.create(this, false, this::updatePrivacyVisibility);

        // Views are set up before the listeners and resumeTask run, since both may touch the
        // toolbar or the message bar.
        setupViews(messageViewModel);

        // リスナ登録
        registerFragmentListeners();
        registerResultLaunchers();

        // When a save task survives from before recreation, the intent is not handled again, so
        // the GIF the activity was launched with is not reloaded over the existing view.
        boolean taskReused = resumeTask();

        if (hasFrameFragment()) {
            // A restored fragment that was in multi-select gets its toolbar back in selection
            // mode, with no animation or toast.
            if (frameFragment.isMultiSelecting()) {
                setToolbarState(true, false, false);
            }
        } else if (!taskReused) {
            handleIncomingIntent(getIntent());
        }
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onDestroy() {
        if (formatPopup != null) {
            formatPopup.dismiss();
        }
        // cancelTask only dismisses the progress dialog, which would otherwise leak the window of
        // a destroyed activity; the task stays in TaskViewModel.
        TaskLiveData saveTaskLiveData = getTaskViewModel().task;
        if (saveTaskLiveData != null) {
            saveTaskLiveData.cancelTask();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity can receive a new GIF while running; it is handled exactly like a launch
        // intent.
        handleIncomingIntent(intent);
    }

    /**
     * Loads the GIF named by the intent's data. A URI this process may already read loads at once;
     * otherwise the storage permission is checked, and if a prompt had to be shown the URI waits
     * in pendingUri. An intent with no data does nothing.
     */
    private void handleIncomingIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // Asks whether this process and UID hold a read grant on the URI, such as one passed by
        // the sender with FLAG_GRANT_READ_URI_PERMISSION.
        boolean hasPermission = checkUriPermission(
                uri, android.os.Process.myPid(),
                android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // 読み取り権限がない場合、アプリへの読み取り許可を要求する
            hasPermission = checkReadPermission();
        }
        if (hasPermission) {
            pendingUri = null;
            // Resets the toolbar to the read buttons without animation before the new frames
            // appear.
            setToolbarState(false, false, false);
            loadGif(uri);
        } else {
            pendingUri = uri;
        }
    }

    /**
     * Building a new provider on each call still returns the same TaskViewModel, because instances
     * are kept per owner in the activity's ViewModelStore.
     */
    private TaskViewModel getTaskViewModel() {
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        return new ViewModelProvider(this, factory)
                .get(TaskViewModel.class);
    }

    private FrameExporter getFrameSaver() {
        if (frameSaver == null) {
            frameSaver = new FrameExporter(getApplicationContext());
        }
        return frameSaver;
    }

    private boolean hasFrameFragment() {
        return frameFragment != null;
    }

    /**
     * Only the storage request is handled here; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PERMISSION: {
                // An empty grantResults, which the platform gives when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // loadGif returns at once if pendingUri is null, so a grant with nothing
                    // pending is harmless.
                    loadGif(pendingUri);
                    pendingUri = null;
                } else {
                    showMessage(getString(R.string.msg_grant_read_storage_permission), true);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true at once. From API 23 it
     * returns true only when the permission is already held; otherwise it starts the prompt and
     * returns false, and the real answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkReadPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_READ_PERMISSION
                );
                return false;
            }
        }
        return true;
    }

    private void updatePrivacyVisibility(PrivacyConsent consent) {
        // Hides the row entirely rather than leaving a blank gap when no privacy options need
        // showing.
        privacyOptionView.setVisibility(consent.shouldShow() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true whenever a task exists, finished or not. A running task gets its dialog back on
     * this activity. A finished one shows no dialog, but LiveData delivers its latest value to the
     * new observer, so its result message still appears and the observer then clears the task.
     */
    private boolean resumeTask() {
        TaskViewModel viewModel = getTaskViewModel();
        TaskLiveData liveData = viewModel.task;
        if (liveData != null) {
            if (!liveData.isTaskFinished()) {
                viewModel.task.startWithDialog(this);
            }
            viewModel.task.observe(this, messageObserver);
            return true;
        }
        return false;
    }

    /**
     * Enabled from construction, so it takes over every back press while the activity is started.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    /**
     * Back acts on the first thing that applies: a visible message bar, then multi-select mode,
     * which exitMultiSelect leaves. Only when exitMultiSelect returns false, or no fragment
     * exists, are cached frames removed and the activity finished.
     */
    private void handleBack() {
        if (messageBar.getVisibility() == View.VISIBLE) {
            setMessageBarShown(true);
        } else if (!hasFrameFragment() || !frameFragment.exitMultiSelect()) {
            CacheReader.clearAllFrames(getApplicationContext());
            finish();
        }
    }

    private void showSelectionMode(boolean multiple) {
        // Fragment-reported mode changes animate, and the hint toast appears only when entering
        // multi-select.
        setToolbarState(multiple, true, true);
    }

    private void showRefreshButton() {
        updateRefreshIcon(true);
    }

    /**
     * A failure at frame index 0 closes the frame view and reports the file as unreadable. A
     * failure at any later index keeps the frames already shown and only switches the button back
     * to reload.
     */
    private void onFrameReadFailed(int frameN) {
        updateRefreshIcon(true);
        if (frameN == 0) {
            removeFrameFragment(frameFragment);
            showMessage(getString(R.string.msg_failed_to_read_file), true);
        }
    }

    /**
     * Decoding ended normally, so the shared button offers reload again.
     */
    private void resetRefreshButton() {
        updateRefreshIcon(true);
    }

    private void showCancelButton() {
        // Decoding has started, so the shared button turns into cancel.
        updateRefreshIcon(false);
    }

    /**
     * An init error from the fragment closes the view and shows the fragment's text as it is.
     */
    private void showErrorMessage(String message) {
        removeFrameFragment(frameFragment);
        showMessage(message, true);
    }

    private void closeFrameView() {
        removeFrameFragment(frameFragment);
    }

    private void showOutOfMemoryError() {
        showMessage(getString(R.string.msg_out_of_memory_error), true);
    }

    private void closeFrameViewQuietly() {
        removeFrameFragment(frameFragment);
    }

    private void showCacheError() {
        showMessage(getString(R.string.msg_cache_error), true);
    }

    private void saveSingleFrame(
            Uri uri, int frameN, Bitmap.CompressFormat format) {
        saveSingleFrameToFile(uri, frameN, format);
    }

    /**
     * multiple chooses the toolbar layout: true shows the check-all and clear buttons and hides
     * the read buttons; false does the reverse. useAnim adds fades and slides; toastInfo shows a
     * hint only in the multi-select case.
     */
    private void setToolbarState(boolean multiple, boolean useAnim, boolean toastInfo) {
        if (multiple) {
            if (toastInfo) {
                showToastById(R.string.msg_select_save_image, Toast.LENGTH_SHORT);
            }
            if (useAnim) {
                // Entering multi-select: the read group fades out over 300 ms, the check group
                // slides in from one read-group width to the left over 400 ms, and the toolbar
                // fades in over 400 ms.
                AlphaAnimation anim1 = new AlphaAnimation(1, 0); // 全透明
                anim1.setDuration(300);
                TranslateAnimation anim2 = new TranslateAnimation(
                        toolbarReadButtons.getWidth() * -1, 0, 0, 0); // 左にいるのをゼロ点に移動
                anim2.setDuration(400);
                AlphaAnimation anim3 = new AlphaAnimation(0, 1); // 透明→実体化
                anim3.setDuration(400);
                toolbarCheckButtons.setAnimation(anim2);
                toolbarReadButtons.setAnimation(anim1);
                toolbarButtons.setAnimation(anim3);
            }
            checkAllButton.setVisibility(View.VISIBLE);
            clearCheckedButton.setVisibility(View.VISIBLE);
            toolbarReadButtons.setVisibility(View.GONE);
        } else {
            if (useAnim) {
                // Leaving multi-select mirrors the above: the toolbar slides in from the right by
                // one read-group width while the read group fades in and the check group fades
                // out.
                AlphaAnimation anim1 = new AlphaAnimation(0, 1); // 透明→実体化
                anim1.setDuration(400);
                TranslateAnimation anim2 = new TranslateAnimation(
                        toolbarReadButtons.getWidth(), 0, 0, 0); // 右にいるのをゼロ点に移動
                anim2.setDuration(300);
                AlphaAnimation anim3 = new AlphaAnimation(1, 0); // 全透明
                anim3.setDuration(400);
                toolbarButtons.setAnimation(anim2);
                toolbarReadButtons.setAnimation(anim1);
                toolbarCheckButtons.setAnimation(anim3);
            }
            if (checkAllButton != null) {
                checkAllButton.setVisibility(View.GONE);
            }
            if (clearCheckedButton != null) {
                clearCheckedButton.setVisibility(View.GONE);
            }
            toolbarReadButtons.setVisibility(View.VISIBLE);
        }
    }

    private void updateRefreshIcon(boolean reload) {
        // true shows the reload icon, false the cancel icon; the click handler in setupViews
        // decides the action from the fragment's state, not from the icon.
        int imageId = reload
                ? R.drawable.ic_refresh_white_24dp
                : R.drawable.ic_close_white_24dp;
        refreshOrCancelButton.setImageResource(imageId);
    }

    private void setupViews(MessageViewModel messageViewModel) {
        // The open button outside the toolbar starts the same picker as the toolbar's open button.
        findView(R.id.open).setOnClickListener(v -> launchFilePicker());
        ((TextView) findView(R.id.about))
                .setText(getString(R.string.app_name) + " - Version " + VERSION_NAME);
        contentView = findView(R.id.content);
        // Content and toolbar are visible only if a fragment survived recreation; loadGif and
        // removeFrameFragment switch them later.
        contentView.setVisibility(hasFrameFragment() ? View.VISIBLE : View.GONE);
        frameListToolBarContent = findView(R.id.frameListToolBarContent);
        frameListToolBarContent.setVisibility(hasFrameFragment()
                ? View.VISIBLE : View.GONE);
        toolbarButtons = (ViewGroup) findView(R.id.toolbarButtons);
        toolbarCheckButtons = (ViewGroup) findView(R.id.toolbarCheckButtons);
        toolbarReadButtons = (ViewGroup) findView(R.id.toolbarReadButtons);
        checkAllButton = findView(R.id.checkAll);
        clearCheckedButton = findView(R.id.clearChecked);
        saveButton = (ImageView) findView(R.id.save);
        // Long press shows a hint toast positioned over the button instead of performing the
        // action.
        saveButton.setOnLongClickListener(
                new LongClickToastListener(R.string.frame_list_toolbar_button_hint_text_save_images));
        // The first tap enters multi-select; a tap while already selecting opens the format picker
        // for the checked frames.
        saveButton.setOnClickListener(v -> {
            if (frameFragment.isMultiSelecting()) {
                showFormatPicker(frameFragment.getUri(), frameFragment.getCheckedFrames());
            } else {
                frameFragment.enableMultiSelectMode();
            }
        });
        refreshOrCancelButton = (ImageView) findView(R.id.refreshOrCancel);
        refreshOrCancelButton.setOnLongClickListener(new LongClickToastListener(
                R.string.frame_list_toolbar_button_hint_text_refresh_or_cancel));
        // The same button reloads once decoding has finished and cancels while it runs.
        refreshOrCancelButton.setOnClickListener(v -> {
            if (frameFragment.isFinished()) {
                frameFragment.reload();
            } else {
                frameFragment.cancel();
            }
        });
        // With no fragment this shows the cancel icon, but the toolbar is hidden then, and loadGif
        // sets the icon again anyway.
        updateRefreshIcon(hasFrameFragment() && frameFragment.isFinished());
        View previewButton = findView(R.id.preview);
        previewButton.setOnLongClickListener(
                new LongClickToastListener(R.string.frame_list_toolbar_button_hint_text_preview_gif));
        previewButton.setOnClickListener(v -> previewGif());
        View openOtherButton = findView(R.id.openOther);
        openOtherButton.setOnLongClickListener(
                new LongClickToastListener(R.string.frame_list_toolbar_button_hint_text_open));
        openOtherButton.setOnClickListener(v -> launchFilePicker());
        findView(R.id.checkAll).setOnClickListener(v -> frameFragment.selectAll());
        findView(R.id.clearChecked).setOnClickListener(v -> frameFragment.clearSelection());
        View scrollUp = findView(R.id.scrollUp);
        scrollUp.setOnTouchListener(
                new RepeatTouchListener(
                        scrollUp, handler, 250, () -> {
                    // Each repeat scrolls one row; returning true is passed back to
                    // RepeatTouchListener.
                    frameFragment.scrollUpOneRow();
                    return true;
                })
        );
        View scrollDown = findView(R.id.scrollDown);
        scrollDown.setOnTouchListener(
                new RepeatTouchListener(
                        scrollDown, handler, 250, () -> {
                    frameFragment.scrollDownOneRow();
                    return true;
                })
        );
        messageBar = (MessageBar) findView(R.id.messageBar);
        messageBar.setAnimations(
                AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.message_bar_in),
                AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.message_bar_out));
        // Clearing the stored message on dismiss keeps it from coming back after recreation.
        messageBar.setOnDismissListener(view -> messageViewModel.message = null);
        CharSequence oldMessage = messageViewModel.message;
        if (oldMessage != null) {
            // A message restored after recreation stays until dismissed, since autoHide is false.
            messageBar.show(oldMessage, false);
        }
        privacyOptionView = findView(R.id.privacyOption);
        privacyOptionView.setOnClickListener(v -> privacyConsent.show(this));
        // Initial visibility is taken here; the consent callback passed to PrivacyConsentFactory
        // updates it later.
        privacyOptionView.setVisibility(
                privacyConsent.shouldShow() ? View.VISIBLE : View.GONE);
    }

    private void registerFragmentListeners() {
        // One listener serves every action key and tells them apart by requestKey; a key matching
        // no branch is ignored.
        FragmentResultListener frameFragmentListener = (requestKey, result) -> {
            if (FrameListFragment.ACTION_WRITE_FRAME.equals(requestKey)) {
                // The bundle keys "uri", "frame_n", "format", "is_multiple" and "msg" must match
                // what FrameListFragment puts in its results.
                Uri uri = result.getParcelable("uri");
                int frameN = result.getInt("frame_n");
                Bitmap.CompressFormat format = (Bitmap.CompressFormat) result
                        .getSerializable("format");
                saveSingleFrame(uri, frameN, format);
            } else if (FrameListFragment.ACTION_MULTIPLE_CHANGED.equals(requestKey)) {
                boolean isMultiple = result.getBoolean("is_multiple");
                showSelectionMode(isMultiple);
            } else if (FrameListFragment.ACTION_DECODE_START.equals(requestKey)) {
                showCancelButton();
            } else if (FrameListFragment.ACTION_DECODE_FINISHED.equals(requestKey)) {
                resetRefreshButton();
            } else if (FrameListFragment.ACTION_DECODE_ERROR.equals(requestKey)) {
                int frameN = result.getInt("frame_n");
                onFrameReadFailed(frameN);
            } else if (FrameListFragment.ACTION_DECODE_CANCELED.equals(requestKey)) {
                showRefreshButton();
            } else if (FrameListFragment.ACTION_INIT_ERROR.equals(requestKey)) {
                String message = result.getString("msg");
                showErrorMessage(message);
            } else if (FrameListFragment.ACTION_WRITE_ERROR.equals(requestKey)) {
                showCacheError();
            } else if (FrameListFragment.ACTION_OUT_OF_MEMORY.equals(requestKey)) {
                showOutOfMemoryError();
            } else if (FrameListFragment.ACTION_INCOMPLETE_CHECK.equals(requestKey)) {
                // An incomplete check and a reload request both close the frame view without a
                // message.
                closeFrameView();
            } else if (FrameListFragment.ACTION_RELOAD_REQUEST.equals(requestKey)) {
                closeFrameViewQuietly();
            }
        };
        // Registered with the activity as lifecycle owner, so results are delivered only while it
        // is started and registrations are dropped when it is destroyed.
        for (String action : FrameListFragment.getBroadcastActions()) {
            getSupportFragmentManager().setFragmentResultListener(action, this, frameFragmentListener);
        }
    }

    /**
     * Replaces any frame fragment with a new one for uri and shows the content and toolbar. A null
     * uri does nothing.
     */
    private void loadGif(Uri uri) {
        if (uri == null) {
            return;
        }

        String fragmentTag = FrameListFragment.TAG;
        FragmentManager manager = getSupportFragmentManager();
        FrameListFragment oldFragment =
                (FrameListFragment) manager.findFragmentByTag(fragmentTag);
        if (oldFragment != null) {
            manager.beginTransaction()
                    .remove(oldFragment)
                    .commit();
            // Forces the removal to complete before the add, so two fragments never hold the tag
            // at once.
            manager.executePendingTransactions();
        }

        FrameListFragment fragment =
                FrameListFragment.newInstance(uri, 1);
        // The add is committed asynchronously, yet frameFragment is set right away so toolbar
        // handlers reach the new fragment.
        manager.beginTransaction()
                .add(R.id.content, fragment, fragmentTag)
                .commit();

        frameFragment = fragment;
        frameListToolBarContent.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        // Decoding starts with the new fragment, so the shared button shows cancel until
        // ACTION_DECODE_FINISHED or ACTION_DECODE_CANCELED arrives.
        updateRefreshIcon(false);
        setMessageBarShown(false);
    }

    private void showMessage(CharSequence message, boolean autoHide) {
        // Stored in MessageViewModel first, so the text survives recreation until the bar's
        // dismiss listener clears it.
        messageViewModel.message = message;
        messageBar.show(message, autoHide);
    }

    private void showToastById(@StringRes int resId, int length) {
        showToastText(getString(resId), length);
    }

    /**
     * Cancels the previous toast before showing the new one, so a fast series of hints shows only
     * the latest.
     */
    private void displayToast(Toast newToast) {
        if (toast != null) {
            toast.cancel();
        }
        toast = newToast;
        newToast.show();
    }

    @SuppressLint("ShowToast")
    private void showToastText(CharSequence text, int length) {
        if (toast != null) {
            toast.cancel();
        }
        displayToast(Toast.makeText(getApplicationContext(), text, length));
    }

    /**
     * Shows the save formats for the checked frames, or a hint toast when none are checked. JPEG
     * and PNG rows are always present; the two ZIP rows are added only for more than one frame, so
     * a single-frame choice can never reach case 2 or 3. For 3 frames there are four rows and the
     * header is formatted with the count 3.
     */
    private void showFormatPicker(final Uri uri, final int[] frameNumbers) {
        if (frameNumbers == null || frameNumbers.length == 0) {
            showToastById(R.string.msg_select_save_image, Toast.LENGTH_SHORT);
            return;
        }

        // An open popup is dismissed first so it can be refilled; it is built only on the first
        // call.
        if (formatPopup != null) {
            formatPopup.dismiss();
        }
        if (formatPopup == null) {
            View header = LayoutInflater.from(this)
                    .inflate(R.layout.format_picker_popup_header, null);
            popupHeaderText = header.findViewById(R.id.text);
            formatPopup = new ListPopupWindow(this);
            formatPopup.setModal(true);
            formatPopup.setAnchorView(saveButton);
            formatPopup.setPromptView(header);
            formatPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1);
        adapter.add(getString(R.string.save_as_jpeg));
        adapter.add(getString(R.string.save_as_png));
        if (frameNumbers.length > 1) {
            adapter.add(getString(R.string.compress_and_save_to_zip_jpeg));
            adapter.add(getString(R.string.compress_and_save_to_zip_png));
        }
        formatPopup.setAdapter(adapter);
        popupHeaderText.setText(getString(R.string.x_items, frameNumbers.length));
        int width = getResources().getDimensionPixelSize(
                R.dimen.frame_write_format_picker_popup_width);
        // Shifts the popup left by half its width from its default spot under the save button; a
        // width of 200 px gives an offset of -100.
        formatPopup.setHorizontalOffset(-(width / 2));
        formatPopup.setWidth(width);
        formatPopup.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissed before saving, since a save may open a picker activity.
            formatPopup.dismiss();
            switch (position) {
                case 0: // JPEG
                    saveFrames(uri, frameNumbers, Bitmap.CompressFormat.JPEG);
                    break;
                case 1: // PNG
                    saveFrames(uri, frameNumbers, Bitmap.CompressFormat.PNG);
                    break;
                case 2: // ZIP(JPEG)
                    saveFramesWithMode(uri, frameNumbers, Bitmap.CompressFormat.JPEG, COMPRESSION_MODE_ZIP);
                    break;
                case 3: // ZIP(PNG)
                    saveFramesWithMode(uri, frameNumbers, Bitmap.CompressFormat.PNG, COMPRESSION_MODE_ZIP);
                    break;
            }
        });
        formatPopup.show();
    }

    /**
     * Below Lollipop the frame is written straight into the default directory and the full path is
     * reported. From Lollipop the user chooses the target through ACTION_CREATE_DOCUMENT with a
     * suggested name and MIME type; the request is parked as a one-element array, which
     * createDocumentLauncher reads back at index 0.
     */
    private void saveSingleFrameToFile(
            Uri uri, int frameN, Bitmap.CompressFormat format) {
        FrameExporter saver = getFrameSaver();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                File directory = FrameExporter.getSaveDirectoryFile();
                String filename = saver.saveFrameAndScan(
                        directory, uri, frameN, format);
                showMessage(getString(R.string.msg_completed_save_image,
                    new File(directory, filename).getPath()), true);
            } catch (IOException e) {
                showMessage(getString(R.string.msg_failed_to_save_file), true);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType(saver.getMimeType(format))
                    .putExtra(Intent.EXTRA_TITLE, saver.buildFileName(uri, frameN, format))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            saveOptions.set(uri, format, new int[] {frameN});
            createDocumentLauncher.launch(intent);
        }
    }

    private void saveFrames(final Uri uri, final int[] frameNumbers,
                            Bitmap.CompressFormat format) {
        // COMPRESSION_MODE_NONE means plain image files, one per frame.
        saveFramesWithMode(uri, frameNumbers, format, COMPRESSION_MODE_NONE);
    }

    /**
     * Routes a save request: a ZIP mode goes to saveFramesAsZip; a single frame takes the
     * single-file path even when it came from multi-selection; several frames go to a folder. A
     * null or empty array does nothing.
     */
    private void saveFramesWithMode(final Uri uri, final int[] frameNumbers,
                            Bitmap.CompressFormat format, int compressionMode) {
        if (frameNumbers == null || frameNumbers.length == 0) {
            // 何もしない
            return;
        }
        if (compressionMode != COMPRESSION_MODE_NONE) {
            saveFramesAsZip(uri, frameNumbers, format, compressionMode);
            return;
        }
        if (frameNumbers.length == 1) {
            saveSingleFrameToFile(uri, frameNumbers[0], format);
        } else {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    File directory = FrameExporter.getSaveDirectoryFile();
                    // Passes both a DocumentFile wrapper and the plain File, so the task can also
                    // build file paths for the media scan.
                    startSaveToDirectory(DocumentFile.fromFile(directory), uri, frameNumbers, format, directory);
                } catch (IOException e) {
                    showMessage(getString(R.string.msg_could_not_create_directory), true);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Parked before the folder picker opens, because openDirectoryLauncher's callback
                // reads these values back.
                saveOptions.set(uri, format, frameNumbers);
                showToastById(R.string.msg_please_choose_save_folder, Toast.LENGTH_LONG);
                openDirectoryLauncher.launch(intent);
            }
        }
    }

    /**
     * Allows at most one save task at a time: a request made while one is unfinished is dropped
     * silently. Constructing the LiveData starts the task; the dialog is then attached to this
     * activity, and the observer receives the result message.
     */
    private void startSaveToDirectory(DocumentFile directory,
                                          Uri uri, int[] frameNumbers,
                                          Bitmap.CompressFormat format, File localDir) {
        TaskViewModel viewModel = getTaskViewModel();
        TaskLiveData oldLiveData = viewModel.task;
        if (oldLiveData != null && !oldLiveData.isTaskFinished()) {
            // 同時に複数作動させない
            return;
        }
        SaveImagesLiveData liveData =
                new SaveImagesLiveData(getApplication(), directory,
                        uri, frameNumbers, format, localDir);
        viewModel.task = liveData;
        liveData.startWithDialog(this);
        liveData.observe(this, messageObserver);
    }

    /**
     * ZIP counterpart of startSaveToDirectory, with the same single-task rule; localFile is
     * non-null only on the pre-Lollipop path, where it enables the media scan.
     */
    private void startCompressToZip(@NonNull DocumentFile zipFile,
                                    Uri uri, int[] frameNumbers,
                                    Bitmap.CompressFormat format, File localFile) {
        TaskViewModel viewModel = getTaskViewModel();
        TaskLiveData oldLiveData = viewModel.task;
        if (oldLiveData != null && !oldLiveData.isTaskFinished()) {
            // 同時に複数作動させない
            return;
        }
        CompressZipLiveData liveData =
                new CompressZipLiveData(getApplication(), zipFile,
                        uri, frameNumbers, format, localFile);
        viewModel.task = liveData;
        liveData.startWithDialog(this);
        liveData.observe(this, messageObserver);
    }

    /**
     * Before API 21 it looks for a free name in the default directory: name.zip first, then
     * name(1).zip up to name(999).zip. When all of them are taken it reports an error. From API
     * 21 the user names the file and createZipLauncher starts the task.
     */
    private void saveFramesAsZip(final Uri uri, final int[] frameNumbers,
                                       Bitmap.CompressFormat format, int compressionMode) {
        if (frameNumbers == null || frameNumbers.length == 0) {
            // 何もしない
            return;
        }
        if (compressionMode == COMPRESSION_MODE_NONE) {
            // Reaching here without a compression mode is a caller error, not a user error.
            throw new IllegalArgumentException("compression mode not selected");
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                File directory = FrameExporter.getSaveDirectoryFile();
                // A null extension leaves the bare base name, such as anim_JPEG_frames for display
                // name anim; .zip is added below.
                String filename = buildFileName(uri, format, null);
                String zipFileName = filename + ".zip";
                // 既存のファイルと重ならない名前を探す
                int i = 1;
                File zipFile;
                while (true) {
                    if (i > 1000) {
                        zipFile = null;
                        break;
                    }
                    zipFile = new File(directory, zipFileName);
                    if (!zipFile.exists()) {
                        break;
                    }
                    // The default locale decides how the number is written in the name.
                    zipFileName = String.format(Locale.getDefault(), "%s(%d).zip", filename, i);
                    i++;
                }
                if (zipFile == null) {
                    // 書き込み用のファイル名がわからないのでエラー
                    showMessage(getString(R.string.msg_could_not_create_file), true);
                    return;
                }
                startCompressToZip(DocumentFile.fromFile(zipFile), uri, frameNumbers, format, zipFile);
            } catch (IOException e) {
                showMessage(getString(R.string.msg_could_not_create_directory), true);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("application/zip")
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .putExtra(Intent.EXTRA_TITLE, buildFileName(uri, format, "zip"));
            // Parked with the compression mode, which createZipLauncher checks before starting the
            // task.
            saveOptions.set(uri, format, frameNumbers, compressionMode);
            createZipLauncher.launch(intent);
        }
    }

    /**
     * Hands the open GIF's URI to any viewer app and passes on read access through
     * FLAG_GRANT_READ_URI_PERMISSION. Any failure to start it, including no app that accepts the
     * type, becomes a toast.
     */
    private void previewGif() {
        Uri uri = frameFragment.getUri();
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setDataAndType(uri, "image/gif");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setAction(Intent.ACTION_VIEW);
        try {
            startActivity(intent);
        } catch (Throwable e) {
            showToastById(R.string.error_occurred, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Compression modes stored in SaveOptions: -1 means separate image files, 0 means a single ZIP
     * archive.
     */
    private static final int COMPRESSION_MODE_NONE = -1;
    private static final int COMPRESSION_MODE_ZIP = 0;

    /**
     * Holds the request across a document-picker round trip. It is a ViewModel, so a picker
     * answered after Activity recreation still saves what was asked.
     */
    public static class SaveOptions extends ViewModel {
        /**
         * Source GIF of the pending save.
         */
        Uri uri;
        Bitmap.CompressFormat format;
        /**
         * Frame indices to save; single-frame saves store a one-element array.
         */
        int[] frameNumbers;
        /**
         * COMPRESSION_MODE_NONE unless the request was a ZIP.
         */
        int compressionMode;

        void set(Uri uri, Bitmap.CompressFormat format, int[] frameNumbers,
                         int compressionMode) {
            this.uri = uri;
            this.format = format;
            this.frameNumbers = frameNumbers;
            this.compressionMode = compressionMode;
        }

        /**
         * Plain-files variant; it records COMPRESSION_MODE_NONE.
         */
        void set(Uri uri, Bitmap.CompressFormat format, int[] frameNumbers) {
            set(uri, format, frameNumbers, COMPRESSION_MODE_NONE);
        }
    }

    /**
     * Each callback ignores a cancelled picker or a result without data. The save callbacks rely
     * on SaveOptions having been set just before their picker was launched.
     */
    private void registerResultLaunchers() {
        // Which of the two open launchers is used depends on the API level in launchFilePicker;
        // both feed the chosen URI to loadGif.
        getContentLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK
                                    && result.getData() != null) {
                                loadGif(result.getData().getData());
                            } // else 取消の時はなにもしない
                        });
        openDocumentLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK
                                    && result.getData() != null) {
                                loadGif(result.getData().getData());
                            } // else 取消の時はなにもしない
                        });
        // Writes the parked frame into the document the user created. On IOException the partly
        // written document is deleted. The success message uses the document's name, since a
        // document URI has no plain path.
        createDocumentLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK
                                    && result.getData() != null) {
                                Uri intentUri = result.getData().getData();
                                DocumentFile file = intentUri == null
                                        ? null
                                        : DocumentFile.fromSingleUri(getApplicationContext(), intentUri);
                                if (file != null) {
                                    try {
                                        getFrameSaver().saveFrameTo(file,
                                                saveOptions.uri, saveOptions.frameNumbers[0],
                                                saveOptions.format);
                                        String message = getString(R.string.msg_completed_save_image, file.getName());
                                        showMessage(message, true);
                                    } catch (IOException e) {
                                        file.delete();
                                        showMessage(getString(R.string.msg_failed_to_save_file), true);
                                    }
                                } else {
                                    showMessage(getString(R.string.msg_could_not_create_file), true);
                                }
                            }
                        });
        // A chosen folder starts a folder save with a null local directory, so DirectorySaveTask
        // builds no path list and runs no media scan.
        openDirectoryLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK
                                    && result.getData() != null) {
                                Uri intentUri = result.getData().getData();
                                DocumentFile directory = intentUri == null
                                        ? null
                                        : DocumentFile.fromTreeUri(getApplicationContext(), result.getData().getData());
                                if (directory == null) {
                                    showMessage(getString(R.string.msg_could_not_get_selected_directory), true);
                                } else {
                                    startSaveToDirectory(directory, saveOptions.uri, saveOptions.frameNumbers,
                                            saveOptions.format, null);
                                }
                            }
                        });
        // A chosen ZIP document starts the ZIP task. ZIP is the only mode accepted; any other
        // stored mode throws IllegalStateException.
        createZipLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK
                                    && result.getData() != null) {
                                Uri intentUri = result.getData().getData();
                                DocumentFile file = intentUri == null
                                        ? null
                                        : DocumentFile.fromSingleUri(getApplicationContext(), intentUri);
                                if (file == null) {
                                    showMessage(getString(R.string.msg_could_not_create_file), true);
                                } else {
                                    int mode = saveOptions.compressionMode;
                                    if (mode == COMPRESSION_MODE_ZIP) {
                                        startCompressToZip(file, saveOptions.uri, saveOptions.frameNumbers,
                                                saveOptions.format, null);
                                    } else {
                                        throw new IllegalStateException("unknown compression mode");
                                    }
                                }
                            }
                        });
    }

    // システムファイラーを起動する
    private void launchFilePicker() {
        // Both actions accept only GIFs the picker can open as a stream.
        Intent intent = new Intent()
                .setType("image/gif")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ActivityResultLauncher<Intent> launcher;
        // ACTION_OPEN_DOCUMENT exists only from KitKat, so older systems use ACTION_GET_CONTENT.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            launcher = getContentLauncher;
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            launcher = openDocumentLauncher;
        }
        launcher.launch(intent);
    }

    /**
     * The removal commits asynchronously while the field is cleared at once, so later handlers see
     * no fragment straight away. The message bar, content and toolbar are hidden too. A null
     * fragment does nothing.
     */
    private void removeFrameFragment(FrameListFragment fragment) {
        if (fragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        frameFragment = null;
        setMessageBarShown(false);
        contentView.setVisibility(View.GONE);
        frameListToolBarContent.setVisibility(View.GONE);
    }

    private void setMessageBarShown(boolean shown) {
        // The flag is passed to MessageBar.hide unchanged.
        messageBar.hide(shown);
    }

    /**
     * Saves each frame as its own document in the chosen folder. The File directory is set only on
     * the pre-Lollipop path, where it is used to build the paths handed to the media scanner.
     */
    private static class DirectorySaveTask extends SaveImagesTask {
        private final File directory;
        private final FrameExporter frameSaver;

        public DirectorySaveTask(Context context, Uri uri, int[] frameNumbers,
                                 Bitmap.CompressFormat format, File directory) {
            super(context, uri, frameNumbers, format);
            this.directory = directory;
            frameSaver = new FrameExporter(context);
        }

        @Override
        protected String doInBackground(DocumentFile... documents) {
            DocumentFile directory = documents[0];
            int succeeded = 0;
            int failed = 0;
            // Sized for every frame; null turns off path collection and scanning.
            List<String> savedFilePaths =
                    this.directory == null
                            ? null
                            : new ArrayList<String>(frameNumbers.length);
            // The finally block scans the files written so far even if the loop ends early through
            // a runtime exception.
            try {
                for (int frameN : frameNumbers) {
                    // Cancellation is checked before each frame; a frame already being written
                    // finishes.
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        String filename =
                                frameSaver.saveFrameToDocument(directory, uri, frameN, format);
                        if (savedFilePaths != null) {
                            savedFilePaths.add(new File(this.directory, filename).getPath());
                        }
                        succeeded++;
                    } catch (IOException e) {
                        failed++;
                    }
                    // Progress counts handled frames, successes and failures alike: two saved and
                    // one failed sets the bar to 3.
                    publishFrameProgress(succeeded + failed);
                }
            } finally {
                if (savedFilePaths != null) {
                    scanSavedFiles(frameSaver.getMimeType(format), savedFilePaths);
                }
            }
            // The location in the result message comes from FrameExporter's default directory when
            // isSupportedVersion is true, otherwise from the chosen folder's name.
            String publicDir = FrameExporter.isSupportedVersion()
                    ? FrameExporter.getSaveDirectory() + "/"
                    : directory.getName();
            return buildResultMessage(failed, publicDir);
        }
    }

    /**
     * Writes all frames into one ZIP document. Per-frame failures are counted as in
     * DirectorySaveTask. An IOException outside the frame loop, such as opening or closing the
     * writer, gives a single error message instead of counts. The writer is closed after the
     * frames, and again in finally on every path, where that does nothing once it is closed.
     */
    private static class ZipSaveTask extends SaveImagesTask {
        /**
         * Local File of the archive, used only for the media scan; null when the document came
         * from the picker.
         */
        private final File zipFile;

        public ZipSaveTask(Context context, Uri uri, int[] frameNumbers,
                                 Bitmap.CompressFormat format, File zipFile) {
            super(context, uri, frameNumbers, format);
            this.zipFile = zipFile;
        }

        @Override
        protected String doInBackground(DocumentFile... documents) {
            GifZipWriter zipWriter = null;
            int succeeded = 0, failed = 0;
            try {
                DocumentFile zipFile = documents[0];
                // Opening the writer is inside the try, so a failure here gives the
                // could-not-create message.
                zipWriter = new GifZipWriter(context, zipFile);
                for (int frameN : frameNumbers) {
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        zipWriter.addFrame(uri, frameN, format);
                        succeeded++;
                    } catch (IOException e) {
                        failed++;
                    }
                    publishFrameProgress(succeeded + failed);
                }
                // Closed before scanning, so the scanner sees the finished archive.
                zipWriter.close();
                File localFile = this.zipFile;
                if (localFile != null) {
                    scanMediaFiles(zipWriter.getMimeType(), localFile.getPath());
                }
                String publicDir = FrameExporter.isSupportedVersion()
                        ? FrameExporter.getSaveDirectory() + "/" + zipFile.getName()
                        : zipFile.getName();
                return buildResultMessage(failed, publicDir);
            } catch (IOException e) {
                return context.getString(R.string.msg_could_not_create_file);
            } finally {
                if (zipWriter != null) {
                    try {
                        zipWriter.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Builds display name, format name and optional extension: display name anim with PNG and
     * "zip" gives anim_PNG_frames.zip.
     */
    String buildFileName(Uri uri, Bitmap.CompressFormat format, String extension) {
        String baseName = getFrameSaver().getDisplayName(uri);
        return String.format(Locale.getDefault(), "%s_%s_frames%s",
                baseName, format.name(),
                extension == null ? "" : "." + extension);
    }

    // 最後まで処理した後に処理結果を通知する
    private static abstract class SaveImagesTask extends AsyncTask<DocumentFile, Integer, String> {
        /**
         * The LiveData subclasses pass the application context, so the task holds no reference to
         * the activity.
         */
        @SuppressLint("StaticFieldLeak")
        protected final Context context;
        protected final int[] frameNumbers;
        protected final Uri uri;
        protected final Bitmap.CompressFormat format;
        /**
         * The dialog belongs to whichever activity last called showProgressDialog; progressValue
         * and progressMessage outlive it so a new dialog starts where the old one stopped.
         */
        private ProgressDialog progressDialog;
        private int progressValue;
        private String progressMessage;
        /**
         * Set only in onPostExecute; a cancelled task keeps false.
         */
        private boolean finished;

        /**
         * Set by TaskLiveData's constructor; it receives the result once, on the main thread.
         */
        private ResultListener resultListener;

        interface ResultListener {
            void onResult(String result);
        }

        SaveImagesTask(Context context, Uri uri, int[] frameNumbers,
                       Bitmap.CompressFormat format) {
            this.context = context;
            this.frameNumbers = frameNumbers;
            this.uri = uri;
            this.format = format;
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        protected void onCancelled(String message) {
            super.onCancelled(message);
            dismissProgress();
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            finished = true;
            dismissProgress();
            if (resultListener != null) {
                resultListener.onResult(message);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress can arrive while no dialog exists, such as between activity destruction and
            // reattachment; it is then dropped here but kept in progressValue.
            if (progressDialog != null) {
                progressDialog.setProgress(progress[0]);
            }
        }

        /**
         * Copies the list into an array for scanMediaFiles' varargs.
         */
        protected void scanSavedFiles(String mimeType, List<String> paths) {
            int count = paths.size();
            String[] pathArray = new String[count];
            paths.toArray(pathArray);
            scanMediaFiles(mimeType, pathArray);
        }

        /**
         * MediaScannerConnection.scanFile takes parallel arrays, so the one MIME type is repeated
         * once per path; no completion callback is passed.
         */
        protected void scanMediaFiles(String mimeType, String... paths) {
            int count = paths.length;
            String[] mimeTypes = new String[count];
            for (int i = 0; i < count; i++) {
                mimeTypes[i] = mimeType;
            }
            MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        }

        /**
         * Success count is the total minus failures: 5 frames with 2 failures gives 3, and the
         * message with both counts is used; with 0 failures the shorter message is used.
         */
        protected String buildResultMessage(int failed, String directory) {
            int succeeded = frameNumbers.length - failed;
            if (failed == 0) {
                return context.getString(R.string.msg_completed_save_images_no_error,
                        succeeded, directory);
            } else {
                return context.getString(R.string.msg_completed_save_images,
                        succeeded, failed, directory);
            }
        }

        /**
         * Remembers the count so a dialog created later by showProgressDialog can start from it.
         */
        protected void publishFrameProgress(int count) {
            progressValue = count;
            publishProgress(count);
        }

        /**
         * Replaces any existing dialog with a non-cancelable one on the given context, its maximum
         * set to the number of frames, then replays the last count through publishProgress so the
         * new bar does not start from zero.
         */
        public void showProgressDialog(Context context) {
            dismissProgress();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(progressMessage);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(frameNumbers.length);
            progressDialog.show();
            publishProgress(progressValue);
        }

        public void dismissProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Must be called before showProgressDialog; TaskLiveData's constructor does so.
         */
        void setMessageResource(@StringRes int messageId) {
            progressMessage = context.getString(messageId);
        }

        public void setResultListener(ResultListener resultListener) {
            this.resultListener = resultListener;
        }
    }

    /**
     * Constructing this object starts the folder save. By the time execute runs, TaskLiveData's
     * constructor has already set the dialog message and result listener.
     */
    public static class SaveImagesLiveData extends TaskLiveData {
        public  SaveImagesLiveData(
                Application application, DocumentFile directory,
                Uri uri, int[] frameNumbers,
                Bitmap.CompressFormat format, File dir) {
            super(new DirectorySaveTask(application.getApplicationContext(),
                            uri, frameNumbers,
                            format, dir),
                    R.string.saving_image);
            task.execute(directory);
        }
    }

    /**
     * Same as SaveImagesLiveData, but runs ZipSaveTask with the compressing message.
     */
    public static class CompressZipLiveData extends TaskLiveData {
        public CompressZipLiveData(
                Application application, DocumentFile zipFile,
                Uri uri, int[] frameNumbers,
                Bitmap.CompressFormat format, File zipLocalFile) {
            super(new ZipSaveTask(application.getApplicationContext(),
                            uri, frameNumbers,
                            format, zipLocalFile),
                    R.string.compressing_image);
            task.execute(zipFile);
        }
    }

    /**
     * Links a SaveImagesTask to LiveData: the task's result listener calls setValue from
     * onPostExecute on the main thread, which setValue requires, and observers receive the message
     * once it is set.
     */
    public abstract static class TaskLiveData extends LiveData<String> {
        protected final SaveImagesTask task;
        private final SaveImagesTask.ResultListener resultListener = message -> setValue(message);

        public TaskLiveData(SaveImagesTask task, int messageResId) {
            this.task = task;
            task.setMessageResource(messageResId);
            task.setResultListener(this.resultListener);
        }

        public boolean isTaskFinished() {
            return task.isFinished();
        }

        public void cancelTask() {
            // Dismisses the progress dialog; the task itself is not stopped.
            task.dismissProgress();
        }

        public void startWithDialog(Context context) {
            // A finished task gets no dialog, so reattaching after completion shows nothing.
            if (!isTaskFinished()) {
                task.showProgressDialog(context);
            }
        }
    }

    /**
     * Handles a task's result message: it dismisses the dialog, detaches itself, clears the task
     * from TaskViewModel so a new save may start and resumeTask reports none, then shows the
     * message.
     */
    private final Observer<String> messageObserver = new Observer<String>() {
        @Override
        public void onChanged(String message) {
            TaskViewModel viewModel = getTaskViewModel();
            TaskLiveData liveData = viewModel.task;
            if (liveData != null) {
                liveData.cancelTask();
                liveData.removeObserver(this);
            }
            viewModel.task = null;
            showMessage(message, true);
        }
    };

    /**
     * Shows a button's hint as a toast near the button on long press. Each toast is built once per
     * button and shown through displayToast, so it replaces any other toast.
     */
    private class LongClickToastListener implements View.OnLongClickListener {
        private final String text;
        private final Toast toast;

        @SuppressLint("ShowToast")
        public LongClickToastListener(@StringRes int string) {
            text = getString(string);
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public boolean onLongClick(View v) {
            // An empty hint shows nothing, but the long press is still consumed.
            if (text != null && text.length() != 0) {
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                // Offsets from the bottom-start corner: x is the button's left edge on screen, and
                // y lifts the toast by the button's height.
                toast.setGravity(Gravity.START | Gravity.BOTTOM,
                        loc[0], v.getHeight());
                displayToast(toast);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public static class TaskViewModel extends ViewModel {
        /**
         * Null when no save task exists; messageObserver clears it once the result is delivered.
         */
        TaskLiveData task;
    }

    public static class MessageViewModel extends ViewModel {
        /**
         * Null when no message is pending.
         */
        CharSequence message;
    }
}
