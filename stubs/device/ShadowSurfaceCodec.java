/*
 * Stand-in for a video encoder fed through its input Surface, which Robolectric's MediaCodec does
 * not run (createInputSurface gives null, so no frame ever reaches it): the surface is a plain one,
 * and each frame swapped onto it (see ShadowEglSwap) enters the codec as one input buffer holding
 * the frame's time, which Robolectric's codec passes on as an encoded sample. Everything else is
 * Robolectric's MediaCodec. Registered in src/test/resources/robolectric.properties.
 */
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> CODECS = new ConcurrentHashMap<>();

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        CODECS.put(surface, codec);
        return surface;
    }

    /**
     * One frame was drawn onto the surface; a codec with no free input buffer drops it.
     */
    static void onFrame(Object surface) {
        MediaCodec target = CODECS.get(surface);
        if (target == null) {
            return;
        }
        try {
            int index = target.dequeueInputBuffer(0);
            if (index >= 0) {
                long timeUs = System.nanoTime() / 1000;
                ByteBuffer buffer = target.getInputBuffer(index);
                buffer.clear();
                buffer.putLong(timeUs);
                target.queueInputBuffer(index, 0, Long.BYTES, timeUs, 0);
            }
        } catch (IllegalStateException released) {
            CODECS.remove(surface);
        }
    }
}
