package jp.alvetor.gifframeviewer.ui.view;

import android.os.Handler;

/**
 * Scrolls by a decaying velocity, in pixels per second, until it is small or the scroll stops
 * moving. The content follows the finger, so the scroll goes against the velocity.
 */
class FlingAnimation implements Runnable {
    private static final int STEP_MILLIS = 16;
    private static final float DECAY = 0.9f;
    private static final float MIN_VELOCITY = 50f;

    private final Handler handler;
    private final FlingCallback callback;
    private float velocityX;
    private float velocityY;

    FlingAnimation(Handler handler, float velocityX, float velocityY, FlingCallback callback) {
        this.handler = handler;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.callback = callback;
    }

    void start() {
        handler.post(this);
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (Math.abs(velocityX) < MIN_VELOCITY && Math.abs(velocityY) < MIN_VELOCITY) {
            return;
        }
        boolean moved = callback.onFling(-velocityX * STEP_MILLIS / 1000f,
                -velocityY * STEP_MILLIS / 1000f);
        velocityX *= DECAY;
        velocityY *= DECAY;
        if (moved) {
            handler.postDelayed(this, STEP_MILLIS);
        }
    }
}
