package jp.alvetor.gifframeviewer.ui.view;

/**
 * Receives each step of a FlingAnimation; returns whether the scroll moved.
 */
interface FlingCallback {
    boolean onFling(float distanceX, float distanceY);
}
