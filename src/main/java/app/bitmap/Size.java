/*
 * Holds a width and height that can't change after construction, since the fields are private and
 * have no setters; the copy constructor rejects a null source before reading it.
 */
package app.bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class Size {

    private int width;

    private int height;

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public Size(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this(checked(size).width, size.height);
    }

    // checks the argument before the delegating constructor reads it
    private static Size checked(Size size) {
        Intrinsics.checkNotNullParameter(size, "size");
        return size;
    }
}
