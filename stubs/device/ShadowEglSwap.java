/*
 * Stand-in for the link between an EGL window surface and what it shows, which Robolectric's EGL
 * (it answers every call with success and draws nothing) does not run: a swap on a window surface
 * made from an encoder's input Surface hands that encoder one frame (see ShadowSurfaceCodec).
 * Everything else is Robolectric's EGL14. Registered in src/test/resources/robolectric.properties.
 */
package device;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(EGL14.class)
public class ShadowEglSwap extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> WINDOWS = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        WINDOWS.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = WINDOWS.get(surface);
        if (window != null) {
            ShadowSurfaceCodec.onFrame(window);
        }
        return ShadowEGL14.eglSwapBuffers(display, surface);
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        return true;
    }
}
