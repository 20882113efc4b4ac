/*
 * On ACTION_DOWN the listener drops any pending repeat, marks the view pressed and calls the
 * callback at once, on the touch thread. After that, one runnable reposts itself on the handler
 * for as long as the callback returns true.
 */
package jp.alvetor.gifframeviewer.ui.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Runs the callback when the view is pressed, then again every delayMillis while the finger stays
 * down. Release, cancel, or a callback that returns false stops the repeats.
 */
public class RepeatTouchListener implements View.OnTouchListener {

    public interface Callback {
        boolean onRepeat();
    }

    private final View view;
    private final Handler handler;
    private final int delayMillis;
    private final Callback callback;

    /**
     * There is a single runnable instance, so removeCallbacks finds exactly what was posted.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback.onRepeat()) {
                handler.postDelayed(this, delayMillis);
            }
        }
    };

    public RepeatTouchListener(View view, Handler handler, int delayMillis, Callback callback) {
        this.view = view;
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Removing first keeps a second DOWN from starting a second chain of repeats.
                handler.removeCallbacks(repeatRunnable);
                view.setPressed(true);
                repeatRunnable.run();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                view.setPressed(false);
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming here, which the UP
        // and CANCEL cases need.
        return true;
    }
}
