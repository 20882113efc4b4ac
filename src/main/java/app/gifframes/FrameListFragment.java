/*
 * Decodes a GIF from a content Uri one frame at a time on a background HandlerThread, saves each
 * frame to a file through CacheReader, and shows those files as thumbnails in a GridView.
 * decodeRunnable handles one frame per run and re-posts itself on the decode handler. Each saved
 * file is appended to frameFiles on the main thread and the adapter is refreshed; thumbnails are
 * scaled on a single-thread executor by FrameLoadTask and kept in a BitmapMemoryCache keyed by
 * file path. A DecodeState guarded by stateLock moves from IDLE to DECODING, to PAUSING on stop,
 * and ends in SUCCESSFUL, ERROR or CANCELED, which setState then refuses to leave until reload
 * resets it. Progress, errors and selection changes reach the parent fragment manager as fragment
 * results keyed by the ACTION_ strings.
 */
package app.gifframes;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.alvetor.gifframeviewer.R;
import jp.alvetor.gifframeviewer.ngif.NativeGifDecoder;

import app.preview.MultiPreviewDialog;
import app.preview.PreviewDialog;
import app.preview.SinglePreviewDialog;

import gif.FrameDecoder;
import gif.GifDecoder;
import gif.GifException;
import gif.GifHeaderInfo;

import app.bitmap.BitmapMemoryCache;
import app.bitmap.CacheReader;

import ads.AdFactory;
import ads.AdSettings;
import ads.BannerView;

/**
 * The instance is retained across configuration changes (setRetainInstance in onCreate), so the
 * decoder, adapter, cache and state outlive the view; viewCreated and decodeStarted tell
 * onViewCreated whether it is building the first view or rebuilding one for a running decode.
 */
public class FrameListFragment extends ContextFragment {
    public static final String TAG = FrameListFragment.class.getName();
    /**
     * Each key is TAG plus a short suffix so it cannot collide with other fragments' result keys;
     * ACTION_WRITE_FRAME carries frame_n, uri and format, ACTION_MULTIPLE_CHANGED carries
     * is_multiple, ACTION_DECODE_ERROR and ACTION_WRITE_ERROR carry frame_n, ACTION_INIT_ERROR
     * carries msg, and the rest carry an empty Bundle.
     */
    public static final String ACTION_WRITE_FRAME = TAG + ".wf";
    public static final String ACTION_MULTIPLE_CHANGED = TAG + ".cmc";
    public static final String ACTION_DECODE_START = TAG + ".ds";
    public static final String ACTION_DECODE_FINISHED = TAG + ".df";
    public static final String ACTION_DECODE_ERROR = TAG + ".de";
    public static final String ACTION_DECODE_CANCELED = TAG + ".dc";
    public static final String ACTION_INIT_ERROR = TAG + ".d_init_e";
    public static final String ACTION_WRITE_ERROR = TAG + ".wce";
    public static final String ACTION_OUT_OF_MEMORY = TAG + ".ome";
    public static final String ACTION_INCOMPLETE_CHECK = TAG + ".icc";
    public static final String ACTION_RELOAD_REQUEST = TAG + ".rr";
    /**
     * First visible grid position, captured in onSaveInstanceState and reapplied by layoutListener
     * together with scrollTop once the rebuilt grid has been laid out.
     */
    private int scrollPosition;

    /**
     * Builds one thumbnail on the adapter's executor thread: it reuses a cached bitmap or decodes
     * the frame file, scales it to the cell size, caches it, and then posts to the main thread to
     * put it into the ImageView. Every exit path ends in clearReferences, so a finished or
     * cancelled task no longer holds the Context, view or bitmap.
     */
    private static class FrameLoadTask implements Callable {
        /**
         * Filtered, anti-aliased paint used when stretching the decoded frame into the thumbnail,
         * so downscaling does not produce jagged edges.
         */
        private static final Paint drawPaint = new Paint();
        private static final Paint filterPaint;
        /**
         * Shared fallback image for any frame file that fails to decode; static so every task
         * reuses one bitmap.
         */
        private static Bitmap placeholderBitmap;

        static {
            drawPaint.setAntiAlias(true);
            drawPaint.setFilterBitmap(true);
            filterPaint = new Paint();
            filterPaint.setAntiAlias(true);
            filterPaint.setFilterBitmap(true);
        }

        protected Context context;
        /**
         * Set on the main thread by the adapter when the ImageView is rebound to another position
         * or the adapter is cleared; checked before and after the slow decode and again inside the
         * posted UI update.
         */
        protected boolean cancelled;
        private int maxWidth;
        private int maxHeight;
        private BitmapMemoryCache cache;
        private Bitmap result;
        protected File file;
        protected ImageView imageView;
        protected Handler handler;

        public FrameLoadTask
                (Context context, int position, ImageView imageView, File f, BitmapMemoryCache cache, Handler handler, int maxWidth,
                 int maxHeight) {
            this.context = context;
            this.imageView = imageView;
            file = f;
            this.handler = handler;
            this.cache = cache;
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
        }

        /**
         * Decodes the system report-image icon on first use and shares it. Synchronized on the
         * class so two tasks cannot decode it at the same time, and decoded again if the shared
         * bitmap has been recycled.
         */
        protected static synchronized Bitmap getPlaceholder(Resources r) {
            if (placeholderBitmap == null || placeholderBitmap.isRecycled()) {
                placeholderBitmap = BitmapFactory.decodeResource(r, android.R.drawable.ic_menu_report_image);
            }
            return placeholderBitmap;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * A task may linger in pendingTasks or in the executor queue after it finishes, so
         * dropping these references keeps the Context, the view and the thumbnail from being held
         * alive by it.
         */
        protected void clearReferences() {
            result = null;
            cache = null;
            context = null;
            imageView = null;
            file = null;
            handler = null;
        }

        /**
         * Interruption of the worker thread is treated the same as an explicit cancel.
         */
        protected boolean isCancelled() {
            return cancelled || Thread.currentThread().isInterrupted();
        }

        /**
         * Checking cancellation first means a cell that was scrolled away while its task waited in
         * the queue costs no decoding. The cache lookup by path comes next because an earlier task
         * for the same file may already have produced the thumbnail.
         */
        @Override
        public Object call() {
            if (isCancelled()) {
                clearReferences();
                return null;
            }
            result = cache.get(file.getPath());
            if (result == null || result.isRecycled()) {
                Bitmap srcBitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only pass reads the frame's width and height into options without
                    // allocating pixel memory, so the real decode can choose a sample size first.
                    options.inJustDecodeBounds = true;

                    //画像の幅と高さを取得
                    BitmapFactory.decodeFile(file.getPath(), options);
                    // When the frame is at least as large as the cell in either direction, the
                    // second decode subsamples; an inSampleSize of 2 halves each side, so a
                    // 400x300 frame decodes as 200x150 before scaling.
                    if ((options.outWidth >= maxWidth) || (options.outHeight >= maxHeight)) {
                        int maxSize = Math.max(options.outWidth, options.outHeight);
                        int limit = Math.min(1, maxWidth / maxSize);
                        options.inSampleSize = 2;
                        while (options.inSampleSize < limit) {
                            options.inSampleSize <<= 1;
                        }
                    }

                    // srcBitmap is only an intermediate; the finally block recycles it because
                    // only the scaled copy is kept.
                    options.inJustDecodeBounds = false;
                    srcBitmap = BitmapFactory.decodeFile(file.getPath(), options);

                    // srcRect covers the whole decoded bitmap and desRect the whole cell, so
                    // drawBitmap stretches the frame to exactly maxWidth by maxHeight;
                    // updateGridLayout derives those sizes from the frame's aspect ratio, which
                    // keeps the proportions.
                    Rect srcRect = new Rect();
                    Rect desRect = new Rect();
                    srcRect.left = 0;
                    srcRect.top = 0;
                    srcRect.right = srcBitmap.getWidth();
                    srcRect.bottom = srcBitmap.getHeight();

                    desRect.left = 0;
                    desRect.top = 0;
                    desRect.right = maxWidth;
                    desRect.bottom = maxHeight;

                    // scale the decoded frame into a thumbnail of the cell size
                    result = Bitmap.createBitmap(desRect.right, desRect.bottom, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(srcBitmap, srcRect, desRect, drawPaint);


                } catch (Exception e) {
                    result = null;
                } finally {
                    if (srcBitmap != null) {
                        srcBitmap.recycle();
                    }
                }
                // The placeholder is never put in the cache, so a later bind of the same cell
                // tries the file again.
                if (result == null) {
                    result = getPlaceholder(context.getResources());
                } else {
                    cache.put(file.getPath(), result);
                }
            }
            // The cell may have been rebound during the decode; the thumbnail stays cached, but
            // this task does not post it.
            if (isCancelled()) {
                clearReferences();
                return null;
            }
            //UIスレッドでImageViewを更新する
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isCancelled()) {
                            imageView.invalidate();
                        } else {
                            if (result != null && !result.isRecycled()) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    } catch (Exception e) {
                    }
                    clearReferences();
                }
            });

            return null;
        }
    }

    /**
     * Lists the frame files plus, while decoding or paused, one trailing cell whose item is null
     * and which shows a progress spinner. It keeps checked positions for multi-select and starts a
     * FrameLoadTask for each bound cell whose thumbnail is not cached, keyed by ImageView so a
     * recycled view cancels its previous task.
     */
    private class FrameAdapter extends ArrayAdapter<File> {
        /**
         * One shared instance, so refresh can be called from the decode thread and
         * notifyDataSetChanged still runs on the main looper.
         */
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        private BitmapMemoryCache bitmapCache;
        /**
         * Created on the first switch into multi-select and kept afterwards; still null if
         * multi-select was never turned on, which several methods check.
         */
        private SparseBooleanArray checkedItems;
        private boolean multiSelect;
        private LayoutInflater inflater;
        /**
         * Created on the first bind that needs a thumbnail; its single thread builds thumbnails
         * one at a time in the order cells were bound.
         */
        private ExecutorService executor;
        /**
         * Maps each ImageView to the task currently filling it; getView replaces the entry each
         * time the view is rebound.
         */
        private Map<ImageView, FrameLoadTask> pendingTasks;
        private int itemWidth;
        private int itemHeight;

        public FrameAdapter(Context context, List<File> objects, BitmapMemoryCache bitmapCache) {
            super(context, 0, objects);
            this.bitmapCache = bitmapCache;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Does nothing until multi-select has been turned on once. Positions whose item is null,
         * such as the trailing progress cell, are skipped, so only real frames become checked.
         */
        public void selectAll() {
            if (checkedItems == null) {
                return;
            }
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) != null) {
                    checkedItems.put(i, true);
                }
            }
            notifyDataSetChanged();
        }

        public void clearSelection() {
            if (checkedItems != null) {
                checkedItems.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Called from onDestroy. clear cancels every pending task first, so work still queued when
         * the executor shuts down returns at its first cancel check instead of decoding.
         */
        public void release() {
            clear();
            bitmapCache = null;
            if (executor != null) {
                executor.shutdown();
            }
        }

        /**
         * Cancelling the pending tasks before removing the items stops a queued task from later
         * drawing a removed frame; the mode also leaves multi-select, which forgets all checks.
         */
        @Override
        public void clear() {
            if (pendingTasks != null) {
                for (ImageView view : pendingTasks.keySet()) {
                    FrameLoadTask task = pendingTasks.get(view);
                    if ((view != null) && (task != null)) {
                        task.cancel();
                    }
                }
            }
            super.clear();
            setMultiSelect(false);
            if (pendingTasks != null) {
                pendingTasks.clear();
            }
        }

        /**
         * Returns null outside multi-select. A first pass counts the true entries to size the
         * array and a second copies their keys, which SparseBooleanArray keeps in ascending order;
         * for {0:true, 3:false, 5:true} the count is 2 and the result is [0, 5].
         */
        public int[] getCheckedPositions() {
            if (!multiSelect || checkedItems == null) {
                return null;
            }
            int[] ret;
            {
                int count = 0;
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        count++;
                    }
                }
                ret = new int[count];
            }
            for (int i = 0, j = 0; i < checkedItems.size() && j < ret.length; i++) {
                if (checkedItems.valueAt(i)) {
                    ret[j++] = checkedItems.keyAt(i);
                }
            }
            return ret;
        }

        /**
         * Returns null instead of throwing for any position outside the stored files, which is how
         * the extra progress cell at index super.getCount() is recognised; callers treat null as
         * no frame at that position.
         */
        @Override
        public File getItem(int position) {
            File ret = null;
            try {
                if (position >= 0 && position < super.getCount()) {
                    ret = super.getItem(position);
                }
            } catch (Throwable e) {
            }
            return ret;
        }

        public boolean isChecked(int position) {
            return multiSelect && checkedItems != null && checkedItems.get(position);
        }

        public boolean isMultiSelect() {
            return multiSelect;
        }

        /**
         * state is changed from the decode thread, so it is read under stateLock; with 12 files
         * saved, getCount is 13 while DECODING or PAUSING and 12 once the decode has ended.
         */
        @Override
        public int getCount() {
            int n = 0;
            synchronized (stateLock) {
                if (state == DecodeState.DECODING || state == DecodeState.PAUSING) {
                    n = 1;
                }
                // one extra cell shows the progress while decoding
                return super.getCount() + n;
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View retView = convertView;
            if (retView == null) {
                retView = inflater.inflate(R.layout.frame_list_item, parent, false);
            }
            // bitmapCache is null after release, so a grid still asking for views after
            // destruction gets empty hidden cells.
            if (position < 0 || position >= getCount() || bitmapCache == null) {
                retView.setVisibility(View.GONE);
                return retView;
            }
            if (retView.getVisibility() != View.VISIBLE) {
                retView.setVisibility(View.VISIBLE);
            }
            File f = getItem(position);
            ImageView iv = retView.findViewById(R.id.image);
            ProgressBar progress = retView.findViewById(R.id.progress);
            View checkLayout = retView.findViewById(R.id.check);
            // The recycled ImageView may still have a task running for its previous position;
            // cancelling it stops a slow decode from overwriting the new image.
            if (pendingTasks != null) {
                FrameLoadTask oldTask = pendingTasks.remove(iv);
                if (oldTask != null) {
                    oldTask.cancel();
                }
            }

            // Only the height is set here; the width comes from the grid's column layout, and
            // itemHeight is the value set by updateGridLayout through setItemSize.
            ViewGroup.LayoutParams params = retView.getLayoutParams();
            params.height = itemHeight;
            retView.setLayoutParams(params);
            // A null item is the progress cell, which has no image and cannot be checked.
            if (f == null) {
                progress.setVisibility(View.VISIBLE);
                iv.setImageBitmap(null);
                checkLayout.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.GONE);
                Bitmap b = bitmapCache.get(f.getPath());
                // Setting the cached bitmap, or null when there is none, also clears whatever
                // image the recycled view showed before its task completes.
                iv.setImageBitmap(b);
                if (b == null || b.isRecycled()) {
                    if (executor == null) {
                        executor = Executors.newFixedThreadPool(1);
                    }
                    if (pendingTasks == null) {
                        pendingTasks = new HashMap<ImageView, FrameLoadTask>();
                    }
                    FrameLoadTask ft =
                            new FrameLoadTask(getContext(), position, iv, f, bitmapCache, mainHandler, itemWidth, itemHeight);
                    executor.submit(ft);
                    pendingTasks.put(iv, ft);
                }
                // checkedItems is never null here while multiSelect is true, because
                // setMultiSelect(true) creates it.
                checkLayout.setVisibility(multiSelect && checkedItems.get(position) ? View.VISIBLE : View.GONE);
            }
            return retView;
        }

        public void refresh() {
            refreshDelayed(0);
        }

        /**
         * Posting through mainHandler lets the decode thread and the terminal handlers request a
         * redraw without touching the grid off the main thread.
         */
        public void refreshDelayed(long delay) {
            mainHandler.postDelayed(refreshRunnable, delay);
        }

        /**
         * Ignored outside multi-select and for the progress cell. The grid is notified even when
         * the value was already set, so the check overlay is redrawn either way.
         */
        public void setChecked(int position, boolean checked) {
            if (!multiSelect) {
                return;
            }
            if (getItem(position) == null) {
                return;
            }
            if (checked != checkedItems.get(position)) {
                checkedItems.put(position, checked);
            }
            notifyDataSetChanged();
        }

        /**
         * Multi-select starts off, so the early return also keeps the else branch from ever
         * running while checkedItems is still null. Turning the mode off clears the checks but
         * keeps the array for the next time.
         */
        public void setMultiSelect(boolean multiSelect) {
            if (multiSelect == this.multiSelect) {
                return;
            }
            this.multiSelect = multiSelect;
            if (multiSelect) {
                if (checkedItems == null) {
                    checkedItems = new SparseBooleanArray();
                }
            } else {
                checkedItems.clear();
            }
        }

        /**
         * The size applies to later binds and to FrameLoadTasks created after the call; thumbnails
         * already cached keep the size they were built with.
         */
        public void setItemSize(int width, int height) {
            itemWidth = width;
            itemHeight = height;
        }

        /**
         * Only called from the item-click handler while multi-select is on, when checkedItems
         * exists.
         */
        public void toggleChecked(int position) {
            setChecked(position, !checkedItems.get(position));
        }
    }

    /**
     * IDLE holds before the first start and after reload; SUCCESSFUL, ERROR and CANCELED are
     * final, since setState ignores any change once isFinished is true.
     */
    private enum DecodeState {
        IDLE,
        DECODING,
        PAUSING,
        SUCCESSFUL,
        ERROR,
        CANCELED,
    }

    /**
     * removeGlobalOnLayoutListener is the only form before API 16 (JELLY_BEAN) and was replaced by
     * removeOnGlobalLayoutListener from then on, so the call is chosen by SDK level.
     */
    @SuppressLint("ObsoleteSdkInt")
    private static void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Cell size and column count computed by updateGridLayout from the grid width and the GIF
     * header.
     */
    private int thumbWidth;
    private int thumbHeight;
    private int columnCount;

    private DecodeState state = DecodeState.IDLE;
    private Uri gifUri;
    /**
     * 0 reads the Uri through a buffered stream into GifDecoder, 1 opens a file descriptor for
     * NativeGifDecoder; openDecoder opens nothing for any other value.
     */
    private int decoderType;
    private FrameDecoder frameDecoder;
    /**
     * Set after the first onViewCreated without saved state, so a later onViewCreated on the
     * retained instance knows the decoder is already set up.
     */
    private boolean viewCreated;
    private boolean decodeStarted;
    private GridView gridView;
    private FrameAdapter adapter;
    /**
     * Backing list of the adapter; additions are made only on the main thread, as decodeRunnable
     * arranges.
     */
    private List<File> frameFiles;
    private Handler mainHandler;
    private CacheReader frameWriter;
    private BitmapMemoryCache bitmapCache;
    /**
     * Looper of the decode HandlerThread; quitting it in releaseDecoder ends that thread and drops
     * any queued frame step.
     */
    private Looper decodeLooper;
    private Handler decodeHandler;
    private boolean destroyed;
    /**
     * stateLock guards state, destroyed and decoder release; decodeLock is held for each frame
     * step and by reload, so a reload cannot reopen the decoder while a frame is being decoded.
     */
    private final Object stateLock = new Object();
    private final Object decodeLock = new Object();
    private SinglePreviewDialog singleFrameDialog;
    private MultiPreviewDialog multiFrameDialog;
    /**
     * Keeps the grid scrolled to whichever frame the open preview dialog shows.
     */
    private final PreviewDialog.OnFrameChangeListener scrollListener = new PreviewDialog.OnFrameChangeListener() {
        @Override
        public void onFrameChanged(PreviewDialog dialog, int position) {
            if (gridView != null && position >= 0) {
                gridView.smoothScrollToPosition(position);
            }
        }
    };
    private AdSettings adLoader;
    private BannerView adView;
    private ViewGroup adContainer;
    /**
     * Pixel offset of the first visible child, saved alongside scrollPosition so the grid returns
     * to the exact scroll offset and not just the row.
     */
    private int scrollTop;

    /**
     * The grid width is only known after layout, so sizing waits for this first global layout. The
     * listener removes itself first so later layouts do not run it again, then sizes the grid,
     * restores the scroll, starts decoding and loads the banner.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            removeLayoutListener(gridView.getViewTreeObserver(), this);
            updateGridLayout(frameDecoder.getHeader());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                gridView.setSelection(scrollPosition);
            } else {
                gridView.setSelectionFromTop(scrollPosition, scrollTop);
            }
            startDecoding();
            loadAd();
        }
    };
    /**
     * Each run decodes one frame, writes it to a file and publishes it, then re-posts itself, so
     * messages such as onStop's removeCallbacks can run between frames. Holding decodeLock keeps
     * reload from swapping the decoder mid-frame. A read or format error ends the decode with
     * ERROR, a write failure with a write error, and advance returning false marks success.
     */
    private final Runnable decodeRunnable = new Runnable() {
        public void run() {
            synchronized (decodeLock) {
                boolean advanced = false;
                try {
                    advanced = frameDecoder.advance();
                } catch (IOException e) {
                    onDecodeError();
                    return;
                } catch (GifException e) {
                    onDecodeError();
                    return;
                }
                if (advanced) {
                    File f = null;
                    try {
                        // A null file means the frame was not stored; it is not added to the grid,
                        // but decoding carries on to the next frame.
                        f = frameWriter.saveFrame(frameDecoder.getPixels(), frameDecoder.getFrameIndex());
                    } catch (IOException e) {
                        onWriteError();
                        return;
                    }
                    if (f != null) {
                        // frameFiles is the adapter's backing list, so it is added to on the main
                        // thread, before the refresh that runs notifyDataSetChanged there.
                        final File frameFile = f;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                frameFiles.add(frameFile);
                            }
                        });
                        adapter.refresh();
                        // Open preview dialogs get the new cell count, which still includes the
                        // progress cell.
                        mainHandler.post(updateCountRunnable);
                    }
                    // Re-posts only while the state is still DECODING. A pause in onStop sets PAUSING,
                    // and the chain then stops after the current frame until startDecoding posts
                    // it again.
                    if (frameDecoder.hasNext() && state == DecodeState.DECODING) {
                        decodeHandler.post(this);
                    }
                } else {
                    onDecodeSuccess();
                }
            }
        }
    };
    /**
     * Runs on the main thread and passes the adapter's count to whichever preview dialogs are
     * open.
     */
    private final Runnable updateCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (singleFrameDialog != null) {
                singleFrameDialog.setFrameCount(adapter.getCount());
            }
            if (multiFrameDialog != null) {
                multiFrameDialog.setFrameCount(adapter.getCount());
            }
        }
    };

    /**
     * Final states stay put: onStop after a successful decode leaves SUCCESSFUL rather than
     * PAUSING, so onResume does not restart decoding.
     */
    private void setState(DecodeState state) {
        synchronized (stateLock) {
            if (isFinished()) {
                return;
            }
            this.state = state;
        }
    }

    /**
     * Returns false when multi-select is already on or the grid is empty. A longClickPosition of
     * -1 enters the mode with nothing checked; otherwise that cell starts checked. The parent is
     * told through ACTION_MULTIPLE_CHANGED.
     */
    private boolean enableMultiSelect(int longClickPosition) {
        if (adapter.isMultiSelect() || adapter.getCount() == 0) {
            return false;
        }
        adapter.setMultiSelect(true);
        if (longClickPosition > -1) {
            adapter.setChecked(longClickPosition, true);
        }
        adapter.notifyDataSetChanged();
        postMultipleState(true);
        return true;
    }

    /**
     * Returns without change when there is no header. Without a thrown exception it sets the
     * thumbnail size and column count, then applies them to the adapter and the grid.
     */
    private void updateGridLayout(GifHeaderInfo header) {
        if (header == null) {
            return;
        }
        Resources r = getResources();
        int defSize = r.getDimensionPixelSize(R.dimen.frame_list_thumbnail_width);
        int hSpace = r.getDimensionPixelSize(R.dimen.frame_list_horizontal_spacing);
        try {
            // Worked example: grid 1080 px, defSize 200, hSpace 8, a 100x150 portrait frame; w =
            // 100 * (200 / 150) = 133, col = 1080 / 133 = 8, spc = (1080 - 1064) / 8 = 2, w = 135
            // - 8 = 127, resf = 1.27, h = 190.
            int grW = gridView.getWidth();
            // base cell width: defSize, scaled by the frame's aspect when the frame is portrait
            int w = (int) ((header.getWidth() < header.getHeight())
                    ? header.getWidth() * (defSize / (float) header.getHeight()) : defSize);
            // If the grid has no width yet, col is 0 and the next division throws, so the catch
            // falls back to a defSize square and columnCount keeps its previous value.
            int col = grW / w;
            // spread the leftover width over the columns
            int spc = (grW - (col * w)) / col;
            w += spc;
            w -= hSpace;
            float resf = w / (float) header.getWidth();
            int h = (int) (header.getHeight() * resf);
            thumbWidth = w;
            thumbHeight = h;
            columnCount = col;
        } catch (Exception e) {
            thumbWidth = defSize;
            thumbHeight = defSize;
        }
        adapter.setItemSize(thumbWidth, thumbHeight);
        gridView.setNumColumns(columnCount);
        gridView.setHorizontalSpacing(hSpace);
    }

    /**
     * Returns true when frameDecoder was created. On success the stream is left open for the
     * decoder to read; on failure it is closed here. The message defaults to a read failure,
     * becomes the not-a-GIF message for that GifException reason and the memory message for
     * OutOfMemoryError, and goes to the parent as ACTION_INIT_ERROR.
     */
    private boolean openDecoder() {
        InputStream in = null;
        int errId = R.string.msg_failed_to_read_file;
        Throwable err = null;
        boolean ret = false;
        try {
            switch (decoderType) {
                case 0:
                    if (getContext() == null) {
                        broadcastError("unknown error", new NullPointerException("context is null"));
                        return false;
                    }
                    in = new BufferedInputStream(requireActivity().getContentResolver().openInputStream(gifUri));
                    frameDecoder = new GifDecoder(in);
                    ret = true;
                    break;
                case 1:
                    frameDecoder = createNativeDecoder();
                    ret = true;
                    break;
            }
        } catch (GifException e) {
            err = e;
            if (e.reason == GifException.FailureReason.NOT_GIF_FILE) {
                errId = R.string.msg_not_gif_file;
            }
        } catch (IOException e) {
            err = e;
        } catch (NullPointerException e) {
            err = e;
        } catch (OutOfMemoryError e) {
            err = e;
            errId = R.string.msg_out_of_memory_error;
        }

        if (err != null) {
            showError(errId, err);
        }
        if (!ret) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * The dialog reads check marks from the adapter and writes changes back through the listener,
     * so grid and dialog share one selection. initPos -1 is used when restoring saved dialog state
     * and shows the dialog without choosing a frame; a frame that cannot be shown dismisses it and
     * returns false.
     */
    private boolean showMultiDialog(int initPos) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        //多数選択モード
        multiFrameDialog = new MultiPreviewDialog(activity, gifUri);
        multiFrameDialog.setFrameCount(adapter.getCount());
        multiFrameDialog.setOwnerActivity(activity);
        multiFrameDialog.setOnFrameChangeListener(scrollListener);
        multiFrameDialog.setListener(new MultiPreviewDialog.MultiSelectListener() {
            @Override
            public void onCheckedChanged(MultiPreviewDialog dialog, int position, boolean isChecked) {
                adapter.setChecked(position, isChecked);
            }

            @Override
            public boolean isChecked(MultiPreviewDialog dialog, int position) {
                return adapter.isChecked(position);
            }
        });

        if (initPos != -1 && !multiFrameDialog.showFrame(initPos)) {
            dismissFrameDialog();
            return false;
        }
        multiFrameDialog.show();
        return true;
    }

    /**
     * Any open preview is dismissed first so only one dialog exists. initialPosition -1 is the
     * restore case. Choosing a save format closes the dialog and sends ACTION_WRITE_FRAME with
     * frame_n, uri and format to the parent.
     */
    private boolean showFrameDialog(final int initialPosition) {

        dismissFrameDialog();
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        singleFrameDialog = new SinglePreviewDialog(activity, gifUri);
        singleFrameDialog.setFrameCount(adapter.getCount());
        if (initialPosition == -1 || singleFrameDialog
                .showFrame(initialPosition)) {
            singleFrameDialog.setOwnerActivity(activity);
            singleFrameDialog.setSaveListener(new SinglePreviewDialog.SaveListener() {
                @Override
                public void onFormatSelected
                        (SinglePreviewDialog dialog, int frameN, Bitmap.CompressFormat format) {
                    dialog.dismiss();
                    Bundle args = new Bundle();
                    args.putInt("frame_n", frameN);
                    args.putParcelable("uri", gifUri);
                    args.putSerializable("format", format);
                    getParentFragmentManager().setFragmentResult(ACTION_WRITE_FRAME, args);
                }
            });
            singleFrameDialog.setOnFrameChangeListener(scrollListener);
            singleFrameDialog.show();
        } else {
            singleFrameDialog = null;
            return false;
        }
        return true;
    }

    /**
     * Removing any queued decodeRunnable first keeps at most one frame chain running, for example
     * when onResume and the layout listener both start decoding. DECODING is set before posting so
     * the runnable sees it when deciding whether to re-post.
     */
    private void startDecoding() {
        if (isFinished()) {
            return;
        }
        getParentFragmentManager().setFragmentResult(ACTION_DECODE_START, new Bundle());
        decodeHandler.removeCallbacks(decodeRunnable);
        setState(DecodeState.DECODING);
        decodeHandler.post(decodeRunnable);
    }

    private void postMultipleState(boolean enable) {
        Bundle args = new Bundle();
        args.putBoolean("is_multiple", enable);
        getParentFragmentManager().setFragmentResult(ACTION_MULTIPLE_CHANGED, args);
    }

    /**
     * Opens the Uri read-only; a null descriptor is turned into FileNotFoundException, which
     * openDecoder handles as an IOException.
     */
    private NativeGifDecoder createNativeDecoder() throws FileNotFoundException, GifException {
        ContentResolver cr = requireActivity().getContentResolver();
        ParcelFileDescriptor pfd = cr.openFileDescriptor(gifUri, "r");
        if (pfd == null) {
            throw new FileNotFoundException();
        }
        return new NativeGifDecoder(pfd);
    }

    private void dismissFrameDialog() {
        if (singleFrameDialog != null) {
            singleFrameDialog.dismiss();
            singleFrameDialog = null;
        }
        if (multiFrameDialog != null) {
            multiFrameDialog.dismiss();
            multiFrameDialog = null;
        }
    }

    private DecodeState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Returns a new array on each call listing all eleven result keys.
     */
    public static String[] getBroadcastActions() {
        return new String[]
                {
                        ACTION_WRITE_FRAME,
                        ACTION_MULTIPLE_CHANGED,
                        ACTION_DECODE_START,
                        ACTION_DECODE_FINISHED,
                        ACTION_DECODE_ERROR,
                        ACTION_DECODE_CANCELED,
                        ACTION_INIT_ERROR,
                        ACTION_WRITE_ERROR,
                        ACTION_OUT_OF_MEMORY,
                        ACTION_INCOMPLETE_CHECK,
                        ACTION_RELOAD_REQUEST,
                };
    }

    /**
     * Does nothing when ads are disabled. The banner is created once per view, since onDestroyView
     * destroys it and nulls adView; createBannerView may return null, in which case nothing is
     * added.
     */
    private void loadAd() {
        if (!adLoader.isEnabled()) {
            return;
        }
        if (adView == null) {
            adView = AdFactory.createBannerView(getContext());
            if (adView != null) {
                adContainer.addView(adView);
                adView.load();
            }
        }
    }

    /**
     * The arguments are read back in onCreate, which throws if they are missing.
     */
    public static FrameListFragment newInstance(Uri gif, int decoderType) {
        Bundle args = new Bundle();
        args.putParcelable("uri", gif);
        args.putInt("decoder", decoderType);
        FrameListFragment ret = new FrameListFragment();
        ret.setArguments(args);
        return ret;
    }

    /**
     * Like the other terminal handlers it works under stateLock and returns when the fragment is
     * destroyed or the decode already ended, so only the first terminal event counts. It sets the
     * state, refreshes the adapter to drop the progress cell, releases the decoder and posts the
     * result to the main thread, since it may be called off it.
     */
    private void cancelDecoding() {
        synchronized (stateLock) {
            if (destroyed || isFinished()) {
                return;
            }
            setState(DecodeState.CANCELED);
            adapter.refresh();
            if (frameDecoder != null) {
                frameDecoder.cancel();
            }
            releaseDecoder();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getParentFragmentManager().setFragmentResult(ACTION_DECODE_CANCELED, new Bundle());
                }
            });
        }
    }

    /**
     * Runs on the decode thread from decodeRunnable; for a decoder index of 4 the parent receives
     * frame_n 5.
     */
    private void onDecodeError() {
        synchronized (stateLock) {
            if (destroyed || isFinished()) {
                return;
            }
            setState(DecodeState.ERROR);
            adapter.refresh();
            // The number of frames read, taken before releaseDecoder closes the decoder, which
            // may reset its index.
            final int framesRead = frameDecoder.getFrameIndex() + 1;
            releaseDecoder();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt("frame_n", framesRead);
                    getParentFragmentManager().setFragmentResult(ACTION_DECODE_ERROR, args);
                }
            });
        }
    }

    /**
     * Reached when advance returns false; after SUCCESSFUL, setState ignores the PAUSING that
     * onStop would set.
     */
    private void onDecodeSuccess() {
        synchronized (stateLock) {
            if (destroyed || isFinished()) {
                return;
            }
            setState(DecodeState.SUCCESSFUL);
            adapter.refresh();
            releaseDecoder();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getParentFragmentManager().setFragmentResult(ACTION_DECODE_FINISHED, new Bundle());
                }
            });
        }
    }

    /**
     * Resolves the string resource and sends it as the msg of ACTION_INIT_ERROR.
     */
    private void showError(int resId, Throwable err) {
        broadcastError(getString(resId), err);
    }

    private void broadcastError(String msg, Throwable err) {
        Bundle args = new Bundle();
        args.putString("msg", msg);
        getParentFragmentManager().setFragmentResult(ACTION_INIT_ERROR, args);
    }

    /**
     * Used when creating the frame writer runs out of memory; the parent receives
     * ACTION_OUT_OF_MEMORY.
     */
    private void onOutOfMemory(OutOfMemoryError err) {
        synchronized (stateLock) {
            if (destroyed || isFinished()) {
                return;
            }
            setState(DecodeState.ERROR);
            adapter.refresh();
            releaseDecoder();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getParentFragmentManager().setFragmentResult(ACTION_OUT_OF_MEMORY, new Bundle());
                }
            });
        }
    }

    /**
     * Called by the terminal handlers, reload and onDestroy. decodeLooper is nulled after quitting
     * so a second call does not quit it again; quitting drops any queued frame step.
     */
    private void releaseDecoder() {
        synchronized (stateLock) {
            if (decodeLooper != null) {
                decodeLooper.quit();
                decodeLooper = null;
            }
            if (frameDecoder != null) {
                frameDecoder.close();
            }
            if (frameWriter != null) {
                frameWriter.recycle();
            }
        }
    }

    /**
     * Runs on the decode thread after saveFrame throws; the parent receives ACTION_WRITE_ERROR
     * with the decoder's frame index.
     */
    private void onWriteError() {
        synchronized (stateLock) {
            if (destroyed || isFinished()) {
                return;
            }
            setState(DecodeState.ERROR);
            adapter.refresh();
            releaseDecoder();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt("frame_n", frameDecoder.getFrameIndex());
                    getParentFragmentManager().setFragmentResult(ACTION_WRITE_ERROR, args);
                }
            });
        }
    }

    /**
     * Public entry for stopping the decode; it ends in CANCELED and ACTION_DECODE_CANCELED unless
     * the decode has already ended.
     */
    public void cancel() {
        synchronized (stateLock) {
            cancelDecoding();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Leaving the mode clears every check, and the parent is told through ACTION_MULTIPLE_CHANGED
     * with false.
     */
    public void disableMultiSelect() {
        adapter.setMultiSelect(false);
        adapter.notifyDataSetChanged();
        postMultipleState(false);
    }

    /**
     * One row is columnCount positions, so moving the first visible position by that amount jumps
     * the grid by one row.
     */
    public void scrollDownOneRow() {
        gridView.setSelection(gridView.getFirstVisiblePosition() + columnCount);
    }

    public void scrollUpOneRow() {
        gridView.setSelection(gridView.getFirstVisiblePosition() - columnCount);
    }

    public boolean enableMultiSelectMode() {
        return enableMultiSelect(-1);
    }

    /**
     * When the decoder has read past its first frame but no frame files remain on disk, the parent
     * is asked to check with ACTION_INCOMPLETE_CHECK; otherwise a decode paused by onStop starts
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        synchronized (stateLock) {
            if (frameWriter != null) {
                frameWriter.refreshFreeSpace();
            }
            if (frameDecoder != null && frameDecoder.getFrameIndex() > 0
                    && CacheReader.countCacheFiles(requireContext()) == 0) {
                getParentFragmentManager().setFragmentResult(ACTION_INCOMPLETE_CHECK, new Bundle());
            } else if (getState() == DecodeState.PAUSING) {
                startDecoding();
            }
        }
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Dialog state is stored under dlg and mpdlg for onViewCreated to restore; the scroll position
     * is kept in fields, which survive because the instance is retained.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle b;
        if (singleFrameDialog != null && singleFrameDialog.isShowing()) {
            b = singleFrameDialog.onSaveInstanceState();
            outState.putBundle("dlg", b);
        }
        if (multiFrameDialog != null && multiFrameDialog.isShowing()) {
            b = multiFrameDialog.onSaveInstanceState();
            outState.putBundle("mpdlg", b);
        }
        scrollPosition = gridView.getFirstVisiblePosition();
        View view = gridView.getChildAt(0);
        if (view != null) {
            scrollTop = view.getTop();
        }
    }

    /**
     * Removing the queued step and setting PAUSING together stop the frame chain: a step already
     * running can finish, but it will not re-post. setState leaves a finished decode unchanged.
     */
    @Override
    public void onStop() {
        synchronized (stateLock) {
            if (decodeHandler != null) {
                decodeHandler.removeCallbacks(decodeRunnable);
            }
            setState(DecodeState.PAUSING);
        }
        super.onStop();
    }

    /**
     * A fresh instance without saved state opens the decoder, starts the decode thread, creates
     * the frame writer and waits for layout to start. A fresh instance with saved state has no
     * decoder, so it asks the parent to reload. A retained instance whose view was rebuilt
     * restores open dialogs and waits for layout again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = view.findViewById(R.id.list);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A null item is the progress cell and is ignored; otherwise a click opens the single
            // preview or, in multi-select, toggles the check.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = adapter.getItem(position);
                if (f == null) {
                    return;
                }
                if (!isMultiSelecting()) {
                    //一枚のみ選択
                    showFrameDialog(position);
                } else {
                    adapter.toggleChecked(position);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // The first long click enters multi-select with that cell checked; a long click while
            // selecting opens the multi preview at that cell.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File f = adapter.getItem(position);
                if (f == null) {
                    return true;
                }
                if (!isMultiSelecting()) {
                    //多数選択モードへ
                    enableMultiSelect(position);
                    return true;
                }
                showMultiDialog(position);
                return true;
            }
        });
        gridView.setAdapter(adapter);
        adContainer = view.findViewById(R.id.adContainer);
        if (!viewCreated) {
            if (savedInstanceState != null) {
                getParentFragmentManager().setFragmentResult(ACTION_RELOAD_REQUEST, new Bundle());
            } else {
                if (openDecoder()) {
                    HandlerThread t = new HandlerThread(TAG);
                    t.start();
                    decodeLooper = t.getLooper();
                    decodeHandler = new Handler(decodeLooper);
                    try {
                        GifHeaderInfo header = frameDecoder.getHeader();
                        frameWriter = new CacheReader(requireContext(), gifUri, header);
                        gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        decodeStarted = true;
                    } catch (OutOfMemoryError err) {
                        onOutOfMemory(err);
                    }
                }
                viewCreated = true;
            }
        } else {
            if (decodeStarted) {
                Bundle args = null;
                if (savedInstanceState != null) {
                    if ((args = savedInstanceState.getBundle("dlg")) != null
                            && showFrameDialog(-1)) {
                        singleFrameDialog.onRestoreInstanceState(args);
                    }
                    if ((args = savedInstanceState.getBundle("mpdlg")) != null && showMultiDialog(-1)) {
                        multiFrameDialog.onRestoreInstanceState(args);
                    }
                }
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * Returns null when multi-select is off.
     */
    public int[] getCheckedFrames() {
        return adapter.getCheckedPositions();
    }

    public Uri getUri() {
        return gifUri;
    }

    /**
     * Cached frame files for this Uri are cleared before anything is decoded, so files from an
     * earlier run cannot appear in the grid. The adapter is built on frameFiles here, so later
     * frame additions only need a refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle arg = getArguments();
        if (arg == null) {
            throw new IllegalArgumentException("arguments is null");
        }
        gifUri = arg.getParcelable("uri");
        decoderType = arg.getInt("decoder");
        mainHandler = new Handler(Looper.getMainLooper());
        //ファイルキャッシュクリーン
        CacheReader.clearFramesFor(requireContext(), gifUri);
        bitmapCache = new BitmapMemoryCache();
        frameFiles = new ArrayList<File>();
        adapter = new FrameAdapter(getContext(), frameFiles, bitmapCache);
        adLoader = AdFactory
                .createSettings(requireActivity(), false, null);
    }

    /**
     * True for the three final states; read under stateLock since the decode thread changes the
     * state.
     */
    public boolean isFinished() {
        synchronized (stateLock) {
            return state == DecodeState.SUCCESSFUL || state == DecodeState.ERROR
                    || state == DecodeState.CANCELED;
        }
    }

    public boolean isMultiSelecting() {
        return adapter.isMultiSelect();
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_frame_list, container, false);
    }

    /**
     * Returns true only when multi-select was on and has now been turned off.
     */
    public boolean exitMultiSelect() {
        if (adapter.isMultiSelect()) {
            disableMultiSelect();
            return true;
        }
        return false;
    }

    /**
     * destroyed is set under stateLock so terminal handlers arriving later return early. Removing
     * all pending main-thread posts keeps queued result and refresh runnables from running after
     * the fragment is gone.
     */
    @Override
    public void onDestroy() {
        synchronized (stateLock) {
            destroyed = true;
        }
        releaseDecoder();
        adapter.release();
        bitmapCache.clear();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Removes the layout listener and clears the grid's adapter when the view goes away. The
     * adapter itself and its cache live until onDestroy, so they can be reused if the view is created
     * again.
     */
    @Override
    public void onDestroyView() {
        // Removing the listener here covers a view that was destroyed before its first layout ran.
        removeLayoutListener(gridView.getViewTreeObserver(), layoutListener);
        dismissFrameDialog();
        gridView.setAdapter(null);
        mainHandler.removeCallbacksAndMessages(null);
        // The banner belongs to the view, so it is destroyed with it; loadAd creates a new one for
        // the next view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    /**
     * Only allowed once the decode has ended. The state is reset directly because setState refuses
     * to leave a final state. The grid, cached files and thumbnails are cleared before reopening,
     * and decoding starts at once because the grid already has its size.
     */
    public void reload() {
        if (!isFinished()) {
            return;
        }
        synchronized (stateLock) {
            releaseDecoder();
        }
        synchronized (decodeLock) {
            state = DecodeState.IDLE;
            adapter.clear();
            adapter.notifyDataSetChanged();
            CacheReader.clearFramesFor(requireContext(), gifUri);
            bitmapCache.clear();
            if (openDecoder()) {
                HandlerThread t = new HandlerThread(TAG);
                t.start();
                decodeLooper = t.getLooper();
                decodeHandler = new Handler(decodeLooper);
                try {
                    GifHeaderInfo header = frameDecoder.getHeader();
                    frameWriter = new CacheReader(requireContext(), gifUri, header);
                    updateGridLayout(frameDecoder.getHeader());
                    startDecoding();
                    decodeStarted = true;
                } catch (OutOfMemoryError err) {
                    onOutOfMemory(err);
                }
            }
        }
    }
}
