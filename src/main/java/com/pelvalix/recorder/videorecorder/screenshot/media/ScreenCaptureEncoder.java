/*
 * Records a MediaProjection screen mirror into a hardware video encoder, drawing each frame
 * through OpenGL with optional watermarks, and can save one frame as a JPEG on request. prepare()
 * creates the encoder input surface and starts the renderer thread, whose initialize() feeds a
 * virtual display into a SurfaceTexture and starts a self-requeuing draw pass. New frames are
 * signalled through frameLock and frameAvailable, while resize() blocks on resizeLock until a draw
 * pass rebuilds the display at the new size. stop() clears capturing so the next pass releases the
 * renderer, and release() quits the thread that delivers frame callbacks.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.fenmeza.jbase.Logger;
import com.pelvalix.recorder.videorecorder.screenshot.media.EncoderBase.EncoderListener;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GLRenderThread;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GLTextureFilter;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GL2DHelper.TextureCoordinateHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GL2DHelper.VertexHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.egl.EglContext;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.egl.EglWindowSurface;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.Watermark;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.WatermarkRenderer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class ScreenCaptureEncoder extends MediaEncoder {
    private final Handler renderHandler;
    private MediaProjection projection;
    /**
     * Built with a null shared context and flags 0; its thread is only started in prepare(), after
     * the encoder surface exists.
     */
    private final ScreenCaptureRenderer renderer = new ScreenCaptureRenderer(null, 0);
    /**
     * Set in prepare() and cleared in stop(); each draw pass reads it to choose between drawing
     * and requeuing, or releasing the renderer.
     */
    private volatile boolean capturing;
    /**
     * Raised by setOutput() and lowered by the draw loop once the still image has been read back.
     */
    private volatile boolean captureRequested;
    private final int frameRate;
    private final int bitRate;
    private final int densityDpi;
    private final VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onResumed() {
        }
    };
    /**
     * Virtual display size, used for the mirror and the SurfaceTexture buffer; readback and
     * watermarks use videoWidth and videoHeight instead.
     */
    private int width;
    private int height;
    private static final String LOG_TAG = "c";
    private Surface surface;
    /**
     * Guards frameAvailable and wakes a waiting draw pass both when a frame arrives and when
     * stop() runs.
     */
    private final Object frameLock = new Object();
    private Context context;
    private ArrayList<Watermark> overlays;

    public ScreenCaptureEncoder(final MediaMuxerWrapper muxer, final EncoderListener listener, final MediaProjection projection, int rotation, int capWidth, int capHeight, final int width, final int height, final int densityDpi, int bitRate, int frameRate, Context context, ArrayList<Watermark> overlays) {
        super(muxer, listener, capWidth, capHeight);
        this.width = width;
        this.height = height;
        this.context = context;
        this.overlays = overlays;
        this.orientation = rotation;
        this.projection = projection;
        this.densityDpi = densityDpi;
        this.frameRate = frameRate;
        // A non-positive bitRate falls back to calcBitRate(frameRate).
        this.bitRate = bitRate > 0 ? bitRate : calcBitRate(frameRate);
        // This looper receives SurfaceTexture frame callbacks, virtual display callbacks and the
        // delayed start of the draw loop.
        final HandlerThread thread = new HandlerThread(LOG_TAG);
        thread.start();
        renderHandler = new Handler(thread.getLooper());
    }

    @Override
    void prepare() throws IOException {

        // Must come before the renderer starts, because initialize() wraps this surface in an EGL
        // window surface.
        surface = createEncoderSurface("video/avc", frameRate, bitRate);
        // Set before the thread starts so the first draw pass draws instead of releasing the
        // renderer.
        capturing = true;
        new Thread(renderer, "ScreenCaptureThread").start();
        mediaCodec.start();

        // Listener failures are logged and do not abort preparation.
        if (listener != null) {
            try {
                listener.onPrepared(this);
            } catch (final Exception e) {
                Log.e(LOG_TAG, "prepare:", e);
            }
        }

    }

    /**
     * Rotation at construction; later rotations are compared against it to pick the texture
     * rotation.
     */
    private int orientation = 0;

    /**
     * Only a size change triggers a rebuild; an orientation change at the same size is ignored.
     * The caller blocks inside requestRotation until a draw pass handles the resize.
     */
    public void resize(final int width, final int height, int orientation) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            renderer.requestRotation(orientation);
        }
    }

    private boolean frameAvailable;

    private String outputPath;
    private Handler callbackHandler;
    /**
     * Zero means the 400 ms delay before a still capture has not started.
     */
    private long lastCaptureTime;

    /**
     * Requests one JPEG at outputPath; the handler gets message 0 with the path on success, or
     * empty message 1 if the file cannot be opened.
     */
    public void setOutput(final String outputPath, Handler handler) {
        captureRequested = true;
        this.outputPath = outputPath;
        callbackHandler = handler;
    }

    @Override
    protected void release() {

        renderHandler.getLooper().quit();
        super.release();
    }

    @Override
    void stop() {
        // Notifying under frameLock wakes a pass waiting for a frame, so it sees capturing false
        // and releases the renderer without waiting out the interval.
        synchronized (frameLock) {
            capturing = false;
            frameLock.notifyAll();
        }
        super.stop();
    }

    private final class ScreenCaptureRenderer extends GLRenderThread {
        private SurfaceTexture surfaceTexture;
        private Surface inputSurface;
        private int textureId;
        private EglWindowSurface windowSurface;
        private VirtualDisplay virtualDisplay;
        private GLTextureFilter textureFilter;
        private WatermarkRenderer watermarkRenderer;
        /**
         * Maximum wait for a new frame, truncated from 1000 / frameRate; at 30 fps this is 33 ms.
         */
        private long frameIntervalMs;
        private int rotation;

        /**
         * Refreshed only when a new frame was latched, so passes without one redraw the previous
         * image with the previous transform.
         */
        private final float[] textureMatrix = new float[16];
        private boolean resizePending = false;
        private final Object resizeLock = new Object();
        private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                // Frames arriving after stop() are ignored and no longer wake the draw loop.
                if (capturing) {
                    synchronized (frameLock) {
                        frameAvailable = true;
                        frameLock.notifyAll();
                    }
                }
            }
        };
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                // If no frame arrives within one interval the pass still draws the last image, so
                // the encoder keeps getting frames on a static screen; an interrupt returns
                // without requeuing, which ends the loop.
                boolean local_frame_available;
                synchronized (frameLock) {
                    local_frame_available = frameAvailable;
                    if (!frameAvailable) {
                        try {
                            frameLock.wait(frameIntervalMs);
                            local_frame_available = frameAvailable;
                        } catch (final InterruptedException e) {
                            return;
                        }
                    }
                    // Cleared so the next pass waits for a fresh frame.
                    frameAvailable = false;
                }
                // Everything fed by the virtual display is torn down and rebuilt at the new width
                // and height; the GL texture itself is kept.
                synchronized (resizeLock) {
                    if (resizePending) {
                        if (inputSurface != null) {
                            inputSurface.release();
                            inputSurface = null;
                        }
                        if (surfaceTexture != null) {
                            surfaceTexture.release();
                            surfaceTexture = null;
                        }
                        if (windowSurface != null) {
                            windowSurface.release();
                            windowSurface = null;
                        }

                        if (virtualDisplay != null)
                            virtualDisplay.release();

                        // texture for rendering to can be reused
                        surfaceTexture = new SurfaceTexture(textureId);
                        surfaceTexture.setDefaultBufferSize(width, height);
                        surfaceTexture.setOnFrameAvailableListener(frameListener, renderHandler);

                        inputSurface = new Surface(surfaceTexture);
                        // The encoder input surface is reused; only its EGL wrapper is recreated.
                        windowSurface = getEgl().createFromSurface(surface);
                        virtualDisplay = projection.createVirtualDisplay("Capturing Display",
                                width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                inputSurface, displayCallback, renderHandler);
                        virtualDisplay.resize(width, height, densityDpi);
                        surfaceTexture.setDefaultBufferSize(width, height);

                        // Display size is only passed to the filter when it is not stretching to
                        // fill.
                        if (textureFilter.getFillMode() != VertexHelper.ImageFillMode.kFillModeStretch) {
                            textureFilter.setDisplaySize(width, height);
                        }

                        // The difference rotation - orientation is read in quarter turns:
                        // orientation 0 and rotation 1 give 1, and orientation 3 and rotation 0
                        // give -3, both mapping to kRotateLeft; equal values or differences
                        // outside -3..3 leave kNoRotation.
                        TextureCoordinateHelper.RotationMode rot = TextureCoordinateHelper.RotationMode.kNoRotation;
                        Logger.debug("=>  orientation %d", rotation);
                        if (rotation != orientation) {
                            final int r = rotation - orientation;
                            switch (r) {
                                case -3:
                                case 1:
                                    rot = TextureCoordinateHelper.RotationMode.kRotateLeft;
                                    break;
                                case -2:
                                case 2:
                                    rot = TextureCoordinateHelper.RotationMode.kRotate180;
                                    break;
                                case -1:
                                case 3:
                                    rot = TextureCoordinateHelper.RotationMode.kRotateRight;
                                    break;
                                default:
                                    break;
                            }
                        }
                        textureFilter.setRotationMode(rot);
                    }
                    // Cleared and notified on every pass, which releases any thread blocked in
                    // requestRotation.
                    resizePending = false;
                    resizeLock.notifyAll();
                }
                if (capturing) {
                    if (local_frame_available) {
                        surfaceTexture.updateTexImage();
                        surfaceTexture.getTransformMatrix(textureMatrix);
                    }
                    // draw to screencapture encoder
                    windowSurface.makeCurrent();
                    GLES20.glDisable(GLES20.GL_BLEND);

                    textureFilter.draw(textureId, textureMatrix, 0);

                    if (watermarkRenderer != null) {
                        watermarkRenderer.draw();
                    }
                    windowSurface.swap();

                    // The first pass after a request starts the timer and the first pass more than
                    // 400 ms later takes the still, so the image is captured at least 400 ms after
                    // setOutput().
                    if (captureRequested) {
                        final long t = System.currentTimeMillis();
                        if (lastCaptureTime == 0) {
                            lastCaptureTime = t;
                        } else if (t - lastCaptureTime > 400) {
                            captureRequested = false;
                            lastCaptureTime = 0;
                            // One int per RGBA pixel, read back from the just-drawn encoder
                            // surface at the video size.
                            final IntBuffer pixelBuffer = IntBuffer.allocate(videoWidth * videoHeight);
                            pixelBuffer.position(0);
                            GLES20.glReadPixels(0, 0, videoWidth, videoHeight, GLES20.GL_RGBA,
                                    GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                            // Conversion and JPEG writing run on their own thread so the draw loop
                            // keeps its frame rate.
                            new Thread() {
                                @Override
                                public void run() {
                                    int[] pixelSource = pixelBuffer.array();
                                    int[] pixelDest = new int[pixelSource.length];

                                    // SOURCE: RGBA        OPENGL
                                    // TARGET: ARGB        BITMAP

                                    for (int y = 0; y < videoHeight; y++) {
                                        int srcOffset = y * videoWidth;
                                        // GL rows start at the bottom, so rows are flipped: with a
                                        // height of 720, source row 0 becomes row 719.
                                        int destOffset = (videoHeight - y - 1) * videoWidth;
                                        for (int x = 0; x < videoWidth; x++) {
                                            final int pixel = pixelSource[srcOffset + x];
                                            // swap R and B
                                            pixelDest[destOffset + x] = (pixel & 0xFF00FF00) | ((pixel << 16) & 0x00FF0000) | ((pixel >> 16) & 0x000000FF);
                                        }
                                    }

                                    Bitmap bitmap = Bitmap.createBitmap(pixelDest, videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                                    try {
                                        // Only a failure to open the file is caught and reported
                                        // as message 1.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(outputPath));
                                        bitmap.recycle();
                                        pixelBuffer.clear();
                                        Message message = callbackHandler.obtainMessage();
                                        message.what = 0;
                                        message.obj = outputPath;
                                        callbackHandler.sendMessage(message);
                                    } catch (FileNotFoundException e) {
                                        callbackHandler.sendEmptyMessage(1);
                                    }
                                }
                            }.start();
                        }
                    }
                    // The renderer's own context is made current again and cleared, leaving the
                    // encoder surface alone until the next pass.
                    ScreenCaptureRenderer.this.makeCurrent();
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glFlush();

                    // notify the encoder of a new frame
                    ScreenCaptureEncoder.this.frameAvailableSoon();

                    // Requeuing itself keeps the loop running as long as capturing is true.
                    queueEvent(this);

                } else {
                    // Reached on the first pass after stop(); the renderer releases its resources.
                    ScreenCaptureRenderer.this.releaseSelf();
                }
            }
        };

        public ScreenCaptureRenderer(EglContext sharedContext, int flags) {
            super(sharedContext, flags);
        }

        @Override
        protected void initialize() {
            textureFilter = new GLTextureFilter(true);
            textureId = textureFilter.createTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            // The first buffer uses the video size, while a rebuild after resize uses the display
            // width and height.
            surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);

            inputSurface = new Surface(surfaceTexture);
            surfaceTexture.setOnFrameAvailableListener(frameListener, renderHandler);
            windowSurface = getEgl().createFromSurface(surface);

            // Starting equal to orientation means no texture rotation until requestRotation() sets
            // another value.
            rotation = orientation;

            // Watermarks are only drawn when both context and overlays are non-null.
            if (context != null && overlays != null) {
                watermarkRenderer = new WatermarkRenderer(videoWidth, videoHeight);
                watermarkRenderer.setWatermarks(overlays);
            }
            frameIntervalMs = (long) (1000f / frameRate);
            virtualDisplay = projection.createVirtualDisplay("Capturing Display",
                    width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, displayCallback, renderHandler);

            // start drawing after a short delay
            renderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed post hands the first draw pass to the renderer thread; from then
                    // on each pass requeues itself.
                    queueEvent(drawRunnable);
                }
            }, 100);
        }

        @Override
        protected Object onMessage(final int what, final int arg1, final int arg2, final Object obj) {
            return null;
        }

        /**
         * Marks a resize as pending, passes the rotation to the watermarks, then waits until a
         * draw pass clears the flag; if interrupted it returns with the resize still pending.
         */
        public void requestRotation(int rotation) {
            synchronized (resizeLock) {
                resizePending = true;
                this.rotation = rotation;
                if (watermarkRenderer != null) {
                    watermarkRenderer.setRotation(rotation);
                }
                try {
                    resizeLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected boolean onError(Exception e) {
            return false;
        }

        @Override
        protected void releaseResources() {
            if (textureFilter != null) {
                textureFilter.release();
                textureFilter = null;
            }
            if (watermarkRenderer != null) {
                watermarkRenderer.release();
                watermarkRenderer = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            makeCurrent();

            if (virtualDisplay != null)
                virtualDisplay.release();
            if (projection != null) {
                projection.stop();
                projection = null;
            }

        }
    }
}
