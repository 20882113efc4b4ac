/*
 * Interpolates scale and scroll linearly over ten steps, 20 ms apart, on the handler's thread. The
 * last step gives exactly the targets, since t reaches 1.
 */
package jp.alvetor.gifframeviewer.ui.view;

import android.os.Handler;

/**
 * Steps from the current scale and scroll to toScale, ending with the image point (toX, toY) at
 * the centre of a view of viewWidth x viewHeight.
 */
class ZoomAnimation implements Runnable {
    private static final int STEPS = 10;
    private static final int STEP_MILLIS = 20;

    private final Handler handler;
    private final float fromScale;
    private final float toScale;
    private final float fromScrollLeft;
    private final float fromScrollTop;
    private final float toScrollLeft;
    private final float toScrollTop;
    private final ZoomCallback callback;
    private int step;

    ZoomAnimation(Handler handler, float fromScale, float toScale, float fromScrollLeft,
                  float fromScrollTop, float toX, float toY, int viewWidth, int viewHeight,
                  ZoomCallback callback) {
        this.handler = handler;
        this.fromScale = fromScale;
        this.toScale = toScale;
        this.fromScrollLeft = fromScrollLeft;
        this.fromScrollTop = fromScrollTop;
        // Scroll is in image units. The view spans viewWidth / toScale of them, so the left edge
        // sits half of that before toX. Example: toX 100, viewWidth 400 and toScale 2 give 100 -
        // 400/2/2 = 0.
        this.toScrollLeft = toX - viewWidth / toScale / 2f;
        this.toScrollTop = toY - viewHeight / toScale / 2f;
        this.callback = callback;
    }

    void start() {
        // Resetting step lets a start after a cancel rerun from the beginning. The first step is
        // already t = 0.1, not the from values.
        step = 0;
        handler.post(this);
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        step++;
        float t = step / (float) STEPS;
        callback.onZoom(fromScale + (toScale - fromScale) * t,
                fromScrollLeft + (toScrollLeft - fromScrollLeft) * t,
                fromScrollTop + (toScrollTop - fromScrollTop) * t);
        // Steps 1 to 9 post the next one. Step 10 is the last.
        if (step < STEPS) {
            handler.postDelayed(this, STEP_MILLIS);
        }
    }
}
