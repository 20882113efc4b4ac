/*
 * Host side (README): with Robolectric's legacy graphics, BitmapFactory.decodeFile makes up a
 * bitmap for a file that does not exist; Android gives null, as this does. Native graphics keep
 * Robolectric's own. Registered for every run in robolectric.properties.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

import java.io.File;

@Implements(value = BitmapFactory.class, shadowPicker = ShadowMissingFileBitmapFactory.Picker.class)
public class ShadowMissingFileBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        return new File(pathName).isFile() ? ShadowBitmapFactory.decodeFile(pathName, options) : null;
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowMissingFileBitmapFactory.class, ShadowNativeBitmapFactory.class);
        }
    }
}
