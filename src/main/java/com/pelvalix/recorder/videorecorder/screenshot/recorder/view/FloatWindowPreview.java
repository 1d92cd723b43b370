/*
 * Shows a camera preview in its own floating window that the user can move, resize and close.
 * attach adds this view to a WindowManager, updateLayout repositions it and detach removes it, and
 * the open state is stored under the "camera_open" preference. Dragging the body moves the whole
 * window by editing layoutParams.x and y. A tap without movement toggles three overlay buttons,
 * and every release schedules them to hide after three seconds. The scale button resizes only the
 * inner camera view. onTouchEvent reads layoutParams, so attach must have supplied them before the
 * first touch.
 */
package com.pelvalix.recorder.videorecorder.screenshot.recorder.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.EventHelper;

public class FloatWindowPreview extends FrameLayout implements View.OnClickListener {
    private CameraView cameraView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private float downRawX;
    private float downRawY;
    private float downLayoutX;
    private float downLayoutY;
    private int touchSlop;
    private boolean moved;
    /**
     * Guards against adding or removing the view twice; attach, detach and updateLayout each check
     * it first.
     */
    private boolean attached;
    /**
     * Kept in step with the buttons' visibility by both toggleControls and hideControlsTask, so a
     * tap after an auto-hide shows them again.
     */
    private boolean controlsVisible;
    /**
     * Set once a scale drag passes the touch slop.
     */
    private boolean resized;
    /**
     * Camera view size captured at the scale button's ACTION_DOWN; every move is measured against
     * it rather than against the previous move.
     */
    private int startWidth;
    private int startHeight;
    private ImageView closeButton;
    private ImageView switchCameraButton;
    private ImageView scaleButton;
    /**
     * Bound to the main looper so the delayed hide touches the buttons on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleHideControls and removed by cancelHideControls, so any new press keeps the
     * controls on screen.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(GONE);
            switchCameraButton.setVisibility(GONE);
            scaleButton.setVisibility(GONE);
            controlsVisible = false;
        }
    };

    public FloatWindowPreview(@NonNull Context context) {
        this(context, null);
    }

    public FloatWindowPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWindowPreview(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void toggleControls() {
        if (controlsVisible) {
            closeButton.setVisibility(GONE);
            switchCameraButton.setVisibility(GONE);
            scaleButton.setVisibility(GONE);
            controlsVisible = false;
        } else {
            closeButton.setVisibility(VISIBLE);
            switchCameraButton.setVisibility(VISIBLE);
            scaleButton.setVisibility(VISIBLE);
            controlsVisible = true;
        }
    }

    private void setup(@NonNull Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Distance in pixels a pointer must travel before a press counts as a drag rather than a
        // tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflating with attach set to true makes the layout's views children of this frame, which
        // the findViewById calls below rely on.
        ViewUtils.inflate(R.layout.layout_float_window_preview, this, true);
        cameraView = findViewById(R.id.float_window_preview);
        closeButton = findViewById(R.id.float_window_preview_close);
        switchCameraButton = findViewById(R.id.float_window_preview_switch_camera);
        scaleButton = findViewById(R.id.float_window_preview_scale);
        // Only close and switch get click listeners; the scale button is driven by its touch
        // listener instead.
        closeButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        // Dragging the scale handle resizes the camera view by the larger of the two offsets
        scaleButton.setOnTouchListener(new OnTouchListener() {
            private float startRawX;
            private float startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        // Stops a pending hide so the controls stay visible while the user
                        // resizes.
                        cancelHideControls();
                        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
                        startWidth = params.width;
                        startHeight = params.height;
                        break;
                    case MotionEvent.ACTION_UP:
                        scheduleHideControls();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        float dx = rawX / startRawX;
                        float dy = rawY / startRawY;
                        dx = Math.abs(dx);
                        dy = Math.abs(dy);
                        // Offsets from the press point.
                        dx = rawX - startRawX;
                        dy = rawY - startRawY;
                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            resized = true;
                            // The signed larger offset is added to both width and height, so both
                            // grow or shrink by the same amount; e.g. start 300x400 with dx 50 and
                            // dy 20 gives 350x450.
                            float delta = dx > dy ? dx : dy;
                            ViewGroup.LayoutParams resizedParams = cameraView.getLayoutParams();
                            resizedParams.width = (int) (startWidth + delta);
                            resizedParams.height = (int) (startHeight + delta);
                            cameraView.setLayoutParams(resizedParams);
                        }
                        break;
                }
                // Consuming every event keeps MOVE and UP coming to this listener and keeps the
                // resize gesture from reaching the window drag in onTouchEvent.
                return true;
            }
        });
    }

    private void scheduleHideControls() {
        // Three-second delay after the last release before the controls disappear.
        handler.postDelayed(hideControlsTask, 3000);
    }

    private void cancelHideControls() {
        handler.removeCallbacks(hideControlsTask);
    }

    private void switchCamera() {
        cameraView.switchCamera();
    }

    /**
     * A non-null manager that differs from the stored one replaces it, while null keeps the stored
     * one; the preference and flag are cleared even when no manager exists to remove the view
     * from.
     */
    public void detach(WindowManager windowManager) {
        if (attached) {
            if (this.windowManager != windowManager) {
                if (windowManager == null) {

                } else {
                    this.windowManager = windowManager;
                }
            }
            if (this.windowManager != null) {
                this.windowManager.removeView(this);
            }
            PrefUtils.put("camera_open", false);
            attached = false;
        }
    }

    /**
     * The params are stored even if adding fails; only when both manager and params are non-null
     * is the view added, the flag set, the preference written and the app's float-window manager
     * told the preview is shown.
     */
    public void attach(WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        if (!attached) {
            if (this.windowManager != windowManager) {
                if (windowManager == null) {

                } else {
                    this.windowManager = windowManager;
                }
            }
            this.layoutParams = layoutParams;
            if (this.windowManager != null && this.layoutParams != null) {
                this.windowManager.addView(this, layoutParams);
                PrefUtils.put("camera_open", true);
                attached = true;
                ScreenshotApp.getInstance().getFloatWindowManager().onCameraPreviewShown();
            }
        }
    }

    /**
     * Does nothing unless attached; replaces the stored manager and params by the same rule as
     * attach.
     */
    public void updateLayout(WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        if (!attached) {
            return;
        }
        if (this.windowManager != windowManager) {
            if (windowManager == null) {

            } else {
                this.windowManager = windowManager;
            }
        }
        this.layoutParams = layoutParams;
        if (this.windowManager != null && this.layoutParams != null) {
            this.windowManager.updateViewLayout(this, layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.float_window_preview_close:
                // Closes through the stored manager and then sends event 65538 through
                // EventHelper.
                detach(windowManager);
                EventHelper.getInstance().sendEvent(65538);
                break;
            case R.id.float_window_preview_switch_camera:
                switchCamera();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The window position at the press; moves are applied from this point instead of
                // adding up per-event steps, so rounding cannot drift.
                downLayoutX = layoutParams.x;
                downLayoutY = layoutParams.y;
                cancelHideControls();
                break;
            case MotionEvent.ACTION_UP:
                // A release without a drag counts as a tap and toggles the controls; in both cases
                // the hide is scheduled and moved is reset for the next gesture.
                if (!moved) {
                    toggleControls();
                }
                scheduleHideControls();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float dx = rawX - downRawX;
                float dy = rawY - downRawY;
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                    // E.g. window x 100, pressed at rawX 500, pointer now at 560: dx 60 passes the
                    // slop and x becomes 160.
                    layoutParams.x = (int) (downLayoutX + dx);
                    layoutParams.y = (int) (downLayoutY + dy);
                    if (windowManager != null && layoutParams != null) {
                        windowManager.updateViewLayout(this, layoutParams);
                    }
                }
                break;
        }
        // Hands the event to FrameLayout so its default touch handling still runs.
        return super.onTouchEvent(event);
    }
}
