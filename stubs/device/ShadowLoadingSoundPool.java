/*
 * Stand-in for the platform's SoundPool in one respect Robolectric's differs from a device: each
 * sound loaded (from a path or a resource) is reported loaded, with its sample id and status 0, to
 * the OnLoadCompleteListener set by then, on the looper of the thread that set it (the main looper
 * if it has none), as the platform does once its decoder is done; Robolectric's reports a load only
 * when a test tells it to. Everything else is Robolectric's SoundPool. Registered in
 * src/test/resources/robolectric.properties.
 */
package device;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {
    @RealObject
    private SoundPool pool;
    private volatile SoundPool.OnLoadCompleteListener listener;
    private volatile Handler events;

    @Implementation
    @Override
    protected int load(String path, int priority) {
        return reportLoaded(super.load(path, priority));
    }

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        return reportLoaded(super.load(context, resId, priority));
    }

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.listener = listener;
    }

    /** The decoder is done at the main looper's next turn, after the caller's code has run on. */
    private int reportLoaded(final int sampleId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final SoundPool.OnLoadCompleteListener current = listener;
            if (current != null) {
                events.post(() -> current.onLoadComplete(pool, sampleId, 0));
            }
        });
        return sampleId;
    }
}
