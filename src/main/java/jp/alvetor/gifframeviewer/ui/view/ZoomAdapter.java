/*
 * refreshDisplay runs only when zoomAt reports a change, so a step that changes nothing redraws
 * nothing.
 */
package jp.alvetor.gifframeviewer.ui.view;

/**
 * Applies each zoom step to the view.
 */
class ZoomAdapter implements ZoomCallback {
    private final GestureImageView view;

    ZoomAdapter(GestureImageView view) {
        this.view = view;
    }

    @Override
    public void onZoom(float scale, float scrollLeft, float scrollTop) {
        if (view.zoomAt(scale, scrollLeft, scrollTop)) {
            view.refreshDisplay();
        }
    }
}
