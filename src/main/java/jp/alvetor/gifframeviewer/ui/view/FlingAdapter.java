package jp.alvetor.gifframeviewer.ui.view;

/**
 * Scrolls the view by each fling step, in screen pixels.
 */
class FlingAdapter implements FlingCallback {
    private final GestureImageView view;

    FlingAdapter(GestureImageView view) {
        this.view = view;
    }

    @Override
    public boolean onFling(float distanceX, float distanceY) {
        if (view.scrollBy(distanceX, distanceY, true)) {
            view.refreshDisplay();
            return true;
        }
        return false;
    }
}
