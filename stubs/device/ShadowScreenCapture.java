/*
 * Stand-in for the screen-capture grant, a device service that Robolectric does not run (its
 * MediaProjectionManager answers every grant with null): a granted result (RESULT_OK with data)
 * gives a MediaProjection whose virtual displays Robolectric's display manager creates.
 * Registered in src/test/resources/robolectric.properties.
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCapture {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        // The system side of the grant: valid, may capture video, flags pass unchanged.
        IMediaProjection grant = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return args != null && args.length == 1 ? args[0] : 0;
                    return null;
                });
        Context context = RuntimeEnvironment.getApplication();
        return new MediaProjection(context, grant);
    }
}
