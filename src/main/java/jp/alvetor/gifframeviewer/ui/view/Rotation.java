package jp.alvetor.gifframeviewer.ui.view;

/**
 * Rotation of the image shown by GestureImageView.
 */
public enum Rotation {
    R_0(0),
    R_90(90),
    R_180(180),
    R_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}
