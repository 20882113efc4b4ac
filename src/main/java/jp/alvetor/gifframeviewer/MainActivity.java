/*
 * Hosts one GIF frame viewer. A GIF Uri comes from the launch intent or from a document picker,
 * and on API 23+ only after a READ_EXTERNAL_STORAGE check; it then becomes a GifFragment in
 * R.id.content. GifFragment reports progress, errors and save requests back through the
 * GifFragmentListener callbacks. Below Lollipop, frames are written straight into
 * ImageSaver.getSaveDirectory(). On newer versions a system create-document or folder picker
 * opens, and pendingSave carries the Uri, frame indexes and format until onActivityResult resumes
 * the save. Saves of several frames run in a SaveTask, which c() packs with the message text and
 * pendingUri into an ActivityState that onRestoreInstanceState reattaches.
 */
package jp.alvetor.gifframeviewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.e.a;
import android.support.v7.widget.by;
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

import java.io.File;
import java.io.IOException;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class MainActivity extends BaseActivity implements GifFragmentListener {

	/**
	 * Each request code ties a startActivityForResult call to its branch in onActivityResult: 1
	 * and 2 both lead to showPreview, 3 finishes a single-frame save, and 4 starts a SaveTask into
	 * the chosen folder.
	 */
	private final static int REQUEST_CODE_OPEN = 1;
	private final static int REQUEST_CODE_OPEN_DOCUMENT = 2;
	private final static int REQUEST_CODE_SAVE_DOCUMENT = 3;
	private final static int REQUEST_CODE_OPEN_DOCUMENT_TREE = 4;
	/**
	 * Sent with the storage permission request and matched again in onRequestPermissionsResult.
	 */
	private final static int REQUEST_CODE_PERMISSION_READ_STORAGE = 100;
	/**
	 * Window after a first back press in which a second press exits; it is added to the press time
	 * stored in lastBackPressTime.
	 */
	private final static int BACK_PRESS_MILLIS = 2000;
	/**
	 * Delay handed to the RepeatTouchListener of each scroll button.
	 */
	private final static int REPEAT_TOUCH_DELAY = 250;

	private Handler handler;
	/**
	 * Holds the deadline (press time plus BACK_PRESS_MILLIS), not the press itself; it stays zero
	 * until the first back press that shows the exit hint.
	 */
	private long lastBackPressTime;
	private View frameListToolBar;
	private ViewGroup toolbarButtons;
	private ViewGroup toolbarCheckButtons;
	private ViewGroup toolbarReadButtons;
	private MessageBar messageBar;
	private TextView popupHeaderText;
	by formatPopup;
	private Toast toast;
	private ImageSaver imageSaver;
	/**
	 * Holds the Uri while the storage permission request is outstanding, so
	 * onRequestPermissionsResult can open it; it is also carried through ActivityState.
	 */
	private Uri pendingUri;
	private View checkAllButton;
	private View clearCheckedButton;
	private ImageView saveButton;
	private ImageView refreshOrCancelButton;
	private View contentView;
	/**
	 * Null whenever no GIF is shown; hasPreview, initViews and closeGif all depend on this.
	 */
	GifFragment gifFragment;
	/**
	 * The last started save task; only an unfinished one is put into ActivityState.
	 */
	SaveTask saveTask;

	/**
	 * saveSingleFrame and saveFrames fill this before launching a picker, and onActivityResult
	 * reads it once the picker returns; a single-frame save stores a one-element frameIndexes
	 * array. It is kept in the saved instance state, as the activity may be recreated while the
	 * picker is open.
	 */
	private final PendingSave pendingSave = new PendingSave(this);

	private final SaveTaskListener saveTaskListener = new SaveTaskListenerImpl(this);

	/**
	 * Runs after onCreate, so messageBar and the listener fields already exist when the state
	 * object from d() is applied.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		ActivityState state = (ActivityState)d();
		if (state != null) {
			// The saved text is shown again without animation.
			if (state.messageText != null) {
				showMessageBar(state.messageText, false);
			}

			saveTask = state.saveTask;
			// An unfinished task gets its callbacks pointed at this instance; a finished one is
			// kept in the field but not rewired.
			if (saveTask != null && !saveTask.isFinished()) {
				saveTask.setGifFragmentListener(this);
				saveTask.setSaveTaskListener(saveTaskListener);
			}

			pendingUri = state.pendingUri;
		}

		pendingSave.uri = savedInstanceState.getParcelable("pendingSave.uri");
		pendingSave.frameIndexes = savedInstanceState.getIntArray("pendingSave.frameIndexes");
		pendingSave.format = (Bitmap.CompressFormat)savedInstanceState.getSerializable("pendingSave.format");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("pendingSave.uri", pendingSave.uri);
		outState.putIntArray("pendingSave.frameIndexes", pendingSave.frameIndexes);
		outState.putSerializable("pendingSave.format", pendingSave.format);
	}

	/**
	 * The fragment lookup comes before initViews because the visibilities and the refresh icon
	 * chosen there depend on gifFragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		handler = new Handler();
		gifFragment = (GifFragment)g().a(GifFragment.TAG);
		// CacheCleaner.clear runs only when g().a(GifFragment.TAG) yields null, so an instance
		// that still finds its fragment keeps the cache.
		if (gifFragment == null) {
			CacheCleaner.clear(getApplicationContext());
		}

		initViews();

		// Restores the check-mode toolbar without the hint toast or animation.
		if (gifFragment != null && gifFragment.isInCheckMode()) {
			switchToolbarMode(true, false, false);
		}

		// The launch intent is handled only when d() returns null; otherwise its Uri is not opened
		// again here.
		if (d() == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if (formatPopup != null) {
			formatPopup.i();
		}
		super.onDestroy();
	}

	/**
	 * A cancelled picker (resultCode other than RESULT_OK) or a null data Intent does nothing in
	 * every branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_OPEN:
				if (resultCode == RESULT_OK && data != null) {
					showPreview(data.getData());
				}
				super.onActivityResult(requestCode, resultCode, data);
				break;
			case REQUEST_CODE_OPEN_DOCUMENT:
				if (resultCode == RESULT_OK && data != null) {
					showPreview(data.getData());
				}
				break;
			case REQUEST_CODE_SAVE_DOCUMENT:
				if (resultCode == RESULT_OK && data != null) {
					// A null result from a.a skips the save without any message.
					a file = a.a(getApplicationContext(), data.getData());
					if (file != null) {
						try {
							// Writes only frameIndexes[0]; saveSingleFrame stored exactly one
							// index before this picker opened.
							getImageSaver().saveFrameToDocument(
								file, pendingSave.uri, pendingSave.frameIndexes[0], pendingSave.format
							);
							showMessageBar(getString(R.string.msg_completed_save_image, file.b()), true);
						} catch (IOException e) {
							// On IOException, file.c() is called on the created document before
							// the failure message is shown.
							file.c();
							showMessageBar(getString(R.string.msg_failed_to_save_file), true);
						}
					}
				}
				break;
			case REQUEST_CODE_OPEN_DOCUMENT_TREE:
				if (resultCode == RESULT_OK && data != null) {
					// The folder from the tree picker becomes the SaveTask destination; dirAsFile
					// is null here, unlike the pre-Lollipop path in saveFrames.
					a dir = a.b(getApplicationContext(), data.getData());
					if (dir != null) {
						startSaveTask(dir, pendingSave.uri,
							pendingSave.frameIndexes, pendingSave.format, null
						);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * An empty grant array counts as a denial, so the user sees the permission message and
	 * pendingUri stays set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant) {
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_READ_STORAGE:
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
					showPreview(pendingUri);
					pendingUri = null;
				} else {
					showMessageBar(getString(R.string.msg_grant_read_storage_permission), true);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grant);
		}
	}

	/**
	 * The refresh icon returns when the page is ready, the frames change or a read fails; the
	 * close icon is shown while reading.
	 */
	@Override
	public void onPageReady(GifFragment fragment) {
		setRefreshIcon(true);
	}

	@Override
	public void onGifReadStarted(GifFragment fragment) {
		setRefreshIcon(false);
	}

	@Override
	public void onGifReadFailed(GifFragment fragment, int reason) {
		setRefreshIcon(true);
		// Only reason 0 closes the page and reports a read failure; any other reason just restores
		// the refresh icon and keeps the fragment.
		if (reason == 0) {
			closeGif(fragment);
			showMessageBar(getString(R.string.msg_failed_to_read_file), true);
		}
	}

	@Override
	public void onSaveRequested(GifFragment fragment, Uri uri, int index, Bitmap.CompressFormat format) {
		saveSingleFrame(uri, index, format);
	}

	@Override
	public void onOutOfMemory(GifFragment fragment, OutOfMemoryError error) {
		showMessageBar(getString(R.string.msg_out_of_memory_error), true);
	}

	@Override
	public void onGifError(GifFragment fragment, String message, Throwable e) {
		closeGif(fragment);
		showMessageBar(message, true);
	}

	/**
	 * Switches the toolbar with both hint and animation, unlike the silent restore in onCreate.
	 */
	@Override
	public void onGifLoaded(GifFragment fragment, boolean checkEnabled) {
		switchToolbarMode(checkEnabled, true,true);
	}

	@Override
	public void onPageClosed(GifFragment fragment) {
		closeGif(fragment);
	}

	@Override
	public void onCacheError(GifFragment fragment, int cacheFailedType) {
		showMessageBar(getString(R.string.msg_cache_error), true);
	}

	@Override
	public void onFramesChanged(GifFragment fragment) {
		setRefreshIcon(true);
	}

	@Override
	public void onPageCancelled(GifFragment fragment) {
		closeGif(fragment);
	}

	/**
	 * The task is kept only while unfinished, the text only while the bar is visible, and
	 * pendingUri as is; these are the three fields onRestoreInstanceState reads.
	 */
	@Override
	public Object c() {
		ActivityState state = new ActivityState(this);
		state.saveTask = (saveTask != null && !saveTask.isFinished()) ? saveTask : null;
		state.messageText = messageBar.isMessageVisible() ? messageBar.getMessage() : null;
		state.pendingUri = pendingUri;
		return state;
	}

	/**
	 * Order matters: a visible message bar is hidden first, then the fragment may consume the
	 * press, and only then does the two-press exit apply.
	 */
	@Override
	public void onBackPressed() {
		if (messageBar.getVisibility() == View.VISIBLE) {
			// The argument only picks the hide animation; the bar is hidden either way.
			setMessageBarShown(true);
			return;
		}

		if (gifFragment != null && gifFragment.consumeBackPress()) {
			return;
		}

		long backPressTime = SystemClock.uptimeMillis();
		// Exits when no GIF is shown, or when a deadline is set and not yet passed. For example, a
		// hint at 10000 ms sets the deadline to 12000, so a press at 11500 exits, while a press at
		// 13000 shows the hint again and sets 15000.
		if (gifFragment == null || lastBackPressTime != 0 && backPressTime < lastBackPressTime) {
			super.onBackPressed();
			CacheCleaner.clear(getApplicationContext());
		} else {
			lastBackPressTime = backPressTime + BACK_PRESS_MILLIS;
			showMessageById(R.string.press_again_to_exit, Toast.LENGTH_SHORT);
		}
	}

	private void showMessageById(int stringId, int length) {
		showText(getString(stringId), length);
	}

	/**
	 * A null Uri does nothing, which lets onRequestPermissionsResult pass pendingUri without
	 * checking it.
	 */
	private void showPreview(Uri uri) {
		if (uri != null) {
			String tag = GifFragment.TAG;
			android.support.v4.app.ag fragmentManager = g();
			GifFragment fragment = (GifFragment)fragmentManager.a(tag);
			// A previous GifFragment under the same tag goes through the fragment manager before
			// the new one is added under that tag; gifFragment then points at the new one.
			if (fragment != null) {
				fragmentManager.a().a(fragment).a();
				fragmentManager.b();
			}

			fragment = GifFragment.newInstance(uri);
			fragmentManager.a().a(R.id.content, fragment, tag).a();
			gifFragment = fragment;

			frameListToolBar.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);
			// Shows the close icon while the new GIF loads and hides the message bar without
			// animation.
			setRefreshIcon(false);
			setMessageBarShown(false);
		}
	}

	/**
	 * Created on first save and reused after that.
	 */
	private ImageSaver getImageSaver() {
		if (imageSaver == null) {
			imageSaver = new ImageSaver(getApplicationContext());
		}
		return imageSaver;
	}

	/**
	 * Cancels the previous toast so each message replaces the last one instead of queueing behind
	 * it.
	 */
	private void showToast(Toast toast) {
		if (this.toast != null) {
			this.toast.cancel();
		}
		this.toast = toast;
		toast.show();
	}

	@SuppressLint("ShowToast")
	private void showText(CharSequence text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		showToast(Toast.makeText(getApplicationContext(), text, duration));
	}

	private void showMessageBar(CharSequence text, boolean animation) {
		messageBar.show(text, animation);
	}

	private void setMessageBarShown(boolean shown) {
		messageBar.hide(shown);
	}

	/**
	 * Visibilities depend on gifFragment, so onCreate must assign it before calling this.
	 */
	private void initViews() {
		findView(R.id.open).setOnClickListener(new OpenClickListener(this));
		((TextView)findView(R.id.about)).setText(getString(R.string.app_name) + " - Version 0.2.1");
		contentView = findView(R.id.content);
		contentView.setVisibility(gifFragment == null ? View.GONE : View.VISIBLE);
		frameListToolBar = findView(R.id.frameListToolBarContent);
		frameListToolBar.setVisibility(hasPreview() ? View.VISIBLE : View.GONE);

		toolbarButtons = (ViewGroup)findView(R.id.toolbarButtons);
		toolbarCheckButtons = (ViewGroup)findView(R.id.toolbarCheckButtons);
		toolbarReadButtons = (ViewGroup)findView(R.id.toolbarReadButtons);
		checkAllButton = findView(R.id.checkAll);
		clearCheckedButton = findView(R.id.clearChecked);

		saveButton = (ImageView)findView(R.id.save);
		saveButton.setOnLongClickListener(
			new HintLongClickListener(this, R.string.frame_list_toolbar_button_hint_text_save_images)
		);
		saveButton.setOnClickListener(new SaveClickListener(this));

		refreshOrCancelButton = (ImageView)findView(R.id.refreshOrCancel);
		refreshOrCancelButton.setOnLongClickListener(
			new HintLongClickListener(this, R.string.frame_list_toolbar_button_hint_text_refresh_or_cancel)
		);
		refreshOrCancelButton.setOnClickListener(new RefreshOrCancelClickListener(this));
		// Shows the refresh icon only when a fragment already exists and has finished loading;
		// otherwise the close icon.
		setRefreshIcon(gifFragment != null && gifFragment.isLoaded());

		View previewButton = findView(R.id.preview);
		previewButton.setOnLongClickListener(
			new HintLongClickListener(this, R.string.frame_list_toolbar_button_hint_text_preview_gif)
		);
		previewButton.setOnClickListener(new PreviewClickListener(this));

		View openOtherButton = findView(R.id.openOther);
		openOtherButton.setOnLongClickListener(
			new HintLongClickListener(this, R.string.frame_list_toolbar_button_hint_text_open)
		);
		openOtherButton.setOnClickListener(new OpenOtherClickListener(this));

		findView(R.id.checkAll).setOnClickListener(new CheckAllClickListener(this));

		findView(R.id.clearChecked).setOnClickListener(new ClearCheckedClickListener(this));

		View scrollUp = findView(R.id.scrollUp);
		scrollUp.setOnTouchListener(new RepeatTouchListener(
			scrollUp, handler, REPEAT_TOUCH_DELAY, new ScrollUpAction(this)
		));

		View scrollDown = findView(R.id.scrollDown);
		scrollDown.setOnTouchListener(new RepeatTouchListener(
			scrollDown, handler, REPEAT_TOUCH_DELAY, new ScrollDownAction(this)
		));

		// Animations are set only here; MessageBar.show and hide play one only when it has been
		// set.
		messageBar = (MessageBar)findView(R.id.messageBar);
		messageBar.setAnimations(
			AnimationUtils.loadAnimation(getApplicationContext(), R.anim.message_bar_in),
			AnimationUtils.loadAnimation(getApplicationContext(), R.anim.message_bar_out)
		);
	}

	/**
	 * Check mode hides the read buttons and shows checkAll and clearChecked; leaving it reverses
	 * this. Offsets use the current width of toolbarReadButtons. At 200 px, entering check mode
	 * slides the check buttons in from -200 px over 400 ms, and leaving slides toolbarButtons in
	 * from +200 px over 300 ms.
	 */
	private void switchToolbarMode(boolean inCheckMode, boolean showHint, boolean animation) {
		if (inCheckMode) {
			if (showHint) {
				showMessageById(R.string.msg_select_save_image, Toast.LENGTH_SHORT);
			}
			if (animation) {
				AlphaAnimation fadeOutScaled = new AlphaAnimation(1f, 0f);
				fadeOutScaled.setDuration(300);

				TranslateAnimation slideLeftOut = new TranslateAnimation(toolbarReadButtons.getWidth() * -1, 0, 0, 0);
				slideLeftOut.setDuration(400);

				AlphaAnimation fadeInScaled = new AlphaAnimation(0f, 1f);
				fadeInScaled.setDuration(400);

				toolbarCheckButtons.setAnimation(slideLeftOut);
				toolbarReadButtons.setAnimation(fadeOutScaled);
				toolbarButtons.setAnimation(fadeInScaled);
			}
			checkAllButton.setVisibility(View.VISIBLE);
			clearCheckedButton.setVisibility(View.VISIBLE);
			toolbarReadButtons.setVisibility(View.GONE);
		} else {
			if (animation) {
				AlphaAnimation fadeInScaled = new AlphaAnimation(0f, 1f);
				fadeInScaled.setDuration(400);

				TranslateAnimation slideLeftIn = new TranslateAnimation(toolbarReadButtons.getWidth(), 0, 0, 0);
				slideLeftIn.setDuration(300);

				AlphaAnimation fadeOutScaled = new AlphaAnimation(1f, 0f);
				fadeOutScaled.setDuration(400);

				toolbarButtons.setAnimation(slideLeftIn);
				toolbarReadButtons.setAnimation(fadeInScaled);
				toolbarCheckButtons.setAnimation(fadeOutScaled);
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

	private void setRefreshIcon(boolean isRefresh) {
		int iconId = isRefresh ? R.drawable.ic_refresh_white_24dp :
				R.drawable.ic_close_white_24dp;
		refreshOrCancelButton.setImageResource(iconId);
	}

	/**
	 * pendingUri is set before the permission check so that a pending request keeps it; when
	 * permission is already held, it is cleared and the GIF opens at once.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Uri uri = intent.getData();
		if (uri != null) {
			pendingUri = uri;
			if (checkStoragePermission()) {
				pendingUri = null;
				showPreview(uri);
			}
		}
	}

	private boolean hasPreview() {
		return gifFragment != null;
	}

	/**
	 * Below API 23 this always returns true; otherwise, without the grant, it requests the
	 * permission and returns false, and the GIF opens later in onRequestPermissionsResult.
	 */
	private boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			android.support.v4.a.a_2.a(this, READ_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		android.support.v4.app.a.a(this, new String[]{READ_EXTERNAL_STORAGE},
			REQUEST_CODE_PERMISSION_READ_STORAGE
		);
		return false;
	}

	/**
	 * 表示を閉じる
	 */
	private void closeGif(GifFragment fragment) {
		// A null fragment is ignored; otherwise gifFragment is cleared and the message bar,
		// content and toolbar are hidden, the same state initViews sets when no fragment exists.
		if (fragment != null) {
			g().a().a(fragment).a();
			gifFragment = null;
			setMessageBarShown(false);
			contentView.setVisibility(View.GONE);
			frameListToolBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires a shown GIF, because gifFragment is dereferenced without a check.
	 */
	final void viewInExternalApp() {
		Uri uri = gifFragment.getUri();
		if (uri != null) {
			Intent i = new Intent();
			i.setType("image/gif");
			i.setFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION
			);
			i.setAction(Intent.ACTION_VIEW);
			i.setData(uri);
			// Any Throwable from startActivity, such as when no app handles image/gif, becomes a
			// short error toast.
			try {
				startActivity(i);
			} catch (Throwable e) {
				showMessageById(R.string.error_occurred, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Below KitKat this uses ACTION_GET_CONTENT with code 1, otherwise ACTION_OPEN_DOCUMENT with
	 * code 2; both results end in showPreview.
	 */
	final void pickGif() {
		Intent intent = new Intent()
				.setType("image/gif")
				.addCategory(Intent.CATEGORY_OPENABLE)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
		;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_OPEN);
		} else {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT);
		}
	}

	/**
	 * Below Lollipop the frame is saved at once into ImageSaver.getSaveDirectory() and the full
	 * path is reported. Otherwise the create-document picker opens with the MIME type and a
	 * suggested name from ImageSaver, and onActivityResult finishes the save from pendingSave.
	 */
	private void saveSingleFrame(Uri uri, int index, Bitmap.CompressFormat format) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				File dir = ImageSaver.getSaveDirectory();
				String outputFileName = getImageSaver().saveFrame(dir, uri, index, format);
				showMessageBar(getString(R.string.msg_completed_save_image, new File(dir, outputFileName).getPath()), true);
			} catch (IOException e) {
				showMessageBar(getString(R.string.msg_failed_to_save_file), true);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
					.setType(ImageSaver.getMimeType(format))
					.putExtra(Intent.EXTRA_TITLE, ImageSaver.getFileName(
						getApplicationContext(), uri, index, format))
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
			;
			pendingSave.uri = uri;
			pendingSave.frameIndexes = new int[] { index };
			pendingSave.format = format;
			startActivityForResult(intent, REQUEST_CODE_SAVE_DOCUMENT);
		}
	}

	/**
	 * A null or empty selection shows a toast with duration 0 (Toast.LENGTH_SHORT) instead of the
	 * popup.
	 */
	private void showFormatPicker(final Uri uri, final int[] frames) {
		if (frames == null || frames.length == 0) {
			showMessageById(R.string.msg_select_save_image, 0);
			return;
		}

		// popupクローズ
		if (formatPopup != null) {
			formatPopup.i();
		}

		// Built once with a JPEG entry, a PNG entry and the header view, then reused; later calls
		// only update the header count, offset, width and click listener.
		if (formatPopup == null) {
			ArrayAdapter<String> items = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_1);
			items.add(getString(R.string.save_as_jpeg));
			items.add(getString(R.string.save_as_png));

			View header = LayoutInflater.from(this).inflate(R.layout.format_picker_popup_header, null);
			popupHeaderText = (TextView)header.findViewById(R.id.text);
			formatPopup = new by(this);
			formatPopup.a(true);
			formatPopup.a(saveButton);
			formatPopup.b(header);
			formatPopup.a(0);
			formatPopup.a(items);
		}

		popupHeaderText.setText(getString(R.string.x_items, frames.length));

		int width = getResources().getDimensionPixelSize(R.dimen.frame_write_format_picker_popup_width);
		// The offset is minus half the width, e.g. a width of 300 px gives -150.
		formatPopup.b(-width / 2);
		formatPopup.e(width);
		// A new listener on each call, so the chosen format applies to this call's uri and frames.
		formatPopup.a(new SavePopupItemClickListener(this, uri, frames));
		formatPopup.c();
	}

	/**
	 * An empty selection returns silently and a single frame goes through saveSingleFrame, so only
	 * two or more frames use a SaveTask.
	 */
	private void saveFrames(Uri uri, int[] frameIndexes, Bitmap.CompressFormat format) {
		if (frameIndexes == null || frameIndexes.length == 0) {
			return;
		}
		if (frameIndexes.length == 1) {
			saveSingleFrame(uri, frameIndexes[0], format);
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				File dir = ImageSaver.getSaveDirectory();
				// The directory is passed twice, wrapped through a.a and as the plain File.
				startSaveTask(a.a(dir), uri, frameIndexes, format, dir);
			} catch (IOException e) {
				showMessageBar(getString(R.string.msg_could_not_create_directory), true);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY
			);

			pendingSave.uri = uri;
			pendingSave.frameIndexes = frameIndexes;
			pendingSave.format = format;

			// A long toast asks the user to pick a folder before the tree picker opens.
			showMessageById(R.string.msg_please_choose_save_folder, Toast.LENGTH_LONG);
			startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);
		}
	}

	/**
	 * Replaces saveTask; both listeners are attached before execute, so the task's callbacks reach
	 * this activity from the start.
	 */
	private void startSaveTask(
		a dir, Uri gifUri, int[] frameIndexes, Bitmap.CompressFormat format, File dirAsFile
	) {
		saveTask = new SaveTask(getApplicationContext(), gifUri, frameIndexes, format, dirAsFile);
		saveTask.setGifFragmentListener(this);
		saveTask.setSaveTaskListener(saveTaskListener);

		saveTask.execute(dir);
	}
}
