/*
 * Passes each ScaleGestureDetector callback to GestureImageView and returns the view's answers. A
 * false from onScaleBegin therefore makes the detector ignore the rest of that pinch.
 */
package jp.alvetor.gifframeviewer.ui.view;

import android.view.ScaleGestureDetector;

/**
 * Hands the pinch gesture to the view's onScaleBegin, onScale and onScaleEnd.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final GestureImageView view;

    ScaleListener(GestureImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return view.onScaleBegin(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return view.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        view.onScaleEnd(detector);
    }
}
