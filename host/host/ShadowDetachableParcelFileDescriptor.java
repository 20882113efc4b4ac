/*
 * Host side (README): Robolectric has no detachFd for ParcelFileDescriptor. This one hands over
 * the descriptor's number and makes the JVM forget it, so that only the taker (NativeGifDecoder's
 * native code) closes it. Registered for every run in robolectric.properties.
 */
package host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor descriptor = getFileDescriptor();
        int fd = getFd();
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        unregister.invoke(descriptor);
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(descriptor, -1);
        return fd;
    }
}
