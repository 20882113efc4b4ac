package jp.alvetor.gifframeviewer.ui.view;

/**
 * Receives each step of a ZoomAnimation.
 */
interface ZoomCallback {
    void onZoom(float scale, float scrollLeft, float scrollTop);
}
