/*
 * Stand-in for the window manager's resize report in one respect Robolectric's differs from a
 * device: Robolectric's relayout never gives a window a configuration, so the window keeps an empty
 * one, but its resize report (sent to every window when the system bars show or hide, as a
 * full-screen screen opens or closes) carries the app's. The window takes the difference for a
 * configuration change, and its views get onConfigurationChanged at its next layout though nothing
 * changed (the floating ball then folds its menu). Here the report carries the configuration that
 * the window already has, as on a device. Everything else is Robolectric's. Registered in
 * src/test/resources/robolectric.properties.
 */
package device;

import android.util.MergedConfiguration;
import android.view.InsetsState;
import android.view.ViewRootImpl;
import android.window.ActivityWindowInfo;
import android.window.ClientWindowFrames;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "android.view.ViewRootImpl$W", isInAndroidSdk = false)
public class ShadowWindowResize {
    @RealObject
    private Object window;

    @Implementation
    protected void resized(ClientWindowFrames frames, boolean reportDraw, MergedConfiguration configuration,
            InsetsState insetsState, boolean forceLayout, boolean alwaysConsumeSystemBars, int displayId,
            int syncSeqId, boolean dragResizing, ActivityWindowInfo activityWindowInfo) {
        ViewRootImpl root = ReflectionHelpers.<WeakReference<ViewRootImpl>>getField(window, "mViewAncestor").get();
        if (root != null) {
            configuration.setTo(ReflectionHelpers.getField(root, "mPendingMergedConfiguration"));
        }
        reflector(Window.class, window).resized(frames, reportDraw, configuration, insetsState, forceLayout,
                alwaysConsumeSystemBars, displayId, syncSeqId, dragResizing, activityWindowInfo);
    }

    @ForType(className = "android.view.ViewRootImpl$W")
    interface Window {
        @Direct
        void resized(ClientWindowFrames frames, boolean reportDraw, MergedConfiguration configuration,
                InsetsState insetsState, boolean forceLayout, boolean alwaysConsumeSystemBars, int displayId,
                int syncSeqId, boolean dragResizing, ActivityWindowInfo activityWindowInfo);
    }
}
