/*
 * Runs the floating recorder controls, which are drawn as overlay windows: a draggable ball that
 * shows a recording timer, an action menu anchored to the ball, a close target shown while
 * dragging, and also an optional camera bubble, a drawing overlay, a countdown and a 1-pixel
 * window. One lazily built instance creates the ball, menu and close target in its constructor,
 * and show() adds them. The ball's touch listener drags it, snaps it to the nearest screen edge
 * and saves its position for each orientation; a tap opens the menu. Menu taps store pendingAction
 * through handleAction, and when the menu reports GONE that value decides how the ball hides.
 * setRecordState followed by updateTimerState drives the timer and blink loops, which share one
 * Handler with the auto-hide runnable.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.SystemServiceUtils;
import com.fenmeza.jbase.util.VibrateUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaMuxerWrapper;
import com.pelvalix.recorder.videorecorder.screenshot.recorder.view.FloatActionCenterView;
import com.pelvalix.recorder.videorecorder.screenshot.recorder.view.FloatActionCloseView;
import com.pelvalix.recorder.videorecorder.screenshot.recorder.view.FloatActionMenuView;
import com.pelvalix.recorder.videorecorder.screenshot.recorder.view.FloatWindowPreview;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.PermissionRequestActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SplashActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.TimeSettingsActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.TimerView;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti.GraffitiGroupView;

import java.io.File;

public class FloatWindowManager {

    /**
     * Built on first getInstance() and cleared by release(), so the next getInstance() after a
     * release constructs new views.
     */
    private static FloatWindowManager instance;
    private WindowManager windowManager;

    /**
     * 悬浮窗
     */
    private FloatActionCenterView centerView;
    /**
     * Menu of record, home, camera, shot and paint items; each item is told apart by its String
     * tag in onItemClick.
     */
    private FloatActionMenuView menuView;
    /**
     * Drop target shown while the ball is dragged when nothing is being recorded; releasing the
     * ball over it closes the service.
     */
    private FloatActionCloseView closeView;
    private WindowManager.LayoutParams centerLayoutParams;
    private WindowManager.LayoutParams menuLayoutParams;
    private WindowManager.LayoutParams closeLayoutParams;

    /**
     * Static, so the flag survives release(); action 0 sets it the first time the menu closes
     * after a record tap.
     */
    static public boolean isGuideShown = false;
    /**
     * Screen edge the center view sticks to: 0 left, 1 right, 2 top, 3 bottom.
     */
    private int defaultPosition = 0;
    /**
     * Current edge, set by loadSavedPosition, snapToEdge and computeEdge's callers, and written
     * back by savePosition under "portrait_position" for both orientations.
     */
    private int edgePosition = defaultPosition;
    /**
     * Duration in milliseconds of the snap animation in snapToEdge.
     */
    private int animDuration = 200;

    /**
     * Taken from the recording drawable's intrinsic size in refreshCenterView, not from the
     * measured view, and used only to place the menu anchor.
     */
    private int centerIconWidth;
    private int centerIconHeight;

    /**
     * Ball position at ACTION_DOWN; moveBy adds the drag offset to it, so the ball moves by the
     * finger's total travel rather than step by step.
     */
    private int startPosX;
    private int startPosY;

    private WindowManager.LayoutParams previewLayoutParams;
    private FloatWindowPreview cameraPreview;

    private TextView timerText;
    private ImageView centerImage;

    /**
     * 保活View
     */
    private View keepAliveView;
    /**
     * Guards showKeepAliveView so at most one 1-pixel view is added at a time.
     */
    private boolean keepAliveShowing;

    /*
     * 涂鸦view
     */
    private GraffitiGroupView graffitiView;
    /**
     * True only after addView of the drawing overlay succeeded; hideGraffiti clears it together
     * with the view.
     */
    private boolean graffitiShowing;

    /**
     * 录制状态
     */
    private volatile MediaMuxerWrapper.RecordState recordState;

    /**
     * Created with the looper of the thread that first calls getInstance(); the timer, blink and
     * auto-hide runnables all run on it.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds of inactivity before the ball tucks into its edge; it is rescheduled after each
     * show, snap, rotation and menu change.
     */
    private long autoHideDelay = 3000;
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Action 8 goes through the same path as a menu action, so the menu collapses first
            // when it is open, or else the ball hides to its edge directly.
            handleAction(8);
        }
    };

    private TimerView countdownView;

    /**
     * startTime marks the start of the current recording segment, and accumulatedTime holds the
     * milliseconds of earlier segments that ended in a pause.
     */
    private long startTime;
    private long accumulatedTime;
    private boolean timerRunning;
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps at most one pending copy, so a second post from
            // updateTimerState cannot double the tick rate.
            handler.removeCallbacks(this);
            // Example: 65000 ms accumulated before a pause plus 10000 ms since resume gives 75000
            // ms, so totalSeconds is 75, m is 1 and s is 15.
            long ms = accumulatedTime + System.currentTimeMillis() - startTime;
            long totalSeconds = ms / 1000;
            int s = (int) (totalSeconds % 60);
            int m = (int) (totalSeconds / 60);
            String time = String.format("", m, s);
            timerText.setText(time);
            // Once elapsed minutes exceed 99, the text shrinks from 10sp to 8sp.
            if (m > 99) {
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            } else {
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

            RecordingStore.getInstance().setRecordDuration(ms);
            // The limit is stored in seconds, with 0 meaning no limit; a value of 30 finishes the
            // recording on the first tick where ms reaches 30000.
            final long stop_time = PrefUtils.get("timer_stop_time", 0L);
            if (stop_time > 0 && ms >= stop_time * 1000) {
                handler.removeCallbacks(this);
                CoreService.finishRecord(ViewUtils.getContext(), 0);
            } else if (timerRunning) {
                // Keeps ticking about once a second only while timerRunning; updateTimerState
                // clears the flag and removes the callback on pause or stop.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private boolean blinkRunning;
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            // Flips the timer text between visible and invisible every 500 ms while paused;
            // updateTimerState stops the loop on start, resume or stop.
            timerText.setVisibility(timerText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            if (blinkRunning) {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Set by moveBy while the ball is over the close target; it is reset on each ACTION_DOWN and
     * read on release.
     */
    private boolean overCloseArea;
    private float touchDownRawX;
    private float touchDownRawY;
    /**
     * Scaled system touch slop in pixels; a movement below it in both axes still counts as a tap.
     */
    private int touchSlop;
    /**
     * Action that is waiting for the menu to close: 0 record, 1 pause, 2 resume, 3 stop,
     * 4 home, 5 camera, 6 screenshot, 7 outside touch, 8 auto hide, 9 paint; -1 none.
     */
    private int pendingAction;

    /**
     * The method is synchronized, so the inner check and block under the same class lock only
     * repeat the outer guard.
     */
    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    private FloatWindowManager() {
        // The window service is fetched once; every add, update and remove in this class goes
        // through it.
        if (windowManager == null) windowManager = (WindowManager) SystemServiceUtils.getService("window");
        if (centerLayoutParams == null) {
            centerLayoutParams = createLayoutParams();
            // FLAG_LAYOUT_NO_LIMITS lets the ball window extend past the screen, which the
            // hide-to-edge movement of the center view can need.
            centerLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            Drawable drawable = ViewUtils.getDrawable(R.drawable.ic_float_window_default);
            // The initial window size comes from the default ball drawable; refreshCenterView
            // later reads sizes from the recording drawable instead.
            centerLayoutParams.width = drawable.getIntrinsicWidth();
            centerLayoutParams.height = drawable.getIntrinsicHeight();
        }
        if (closeLayoutParams == null) {
            closeLayoutParams = createLayoutParams();
        }

        if (menuLayoutParams == null) {
            menuLayoutParams = createLayoutParams();
            // The menu starts out watching outside touches and dimming behind it; toggleMenuDim
            // swaps these flags each time the menu opens or closes.
            menuLayoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }

        closeView = new FloatActionCloseView(ViewUtils.getContext());
        centerView = (FloatActionCenterView) ViewUtils.inflate(R.layout.layout_float_window_center);
        // The layout is expected to hold the icon as child 0 and the timer text as child 1; the
        // casts fail if that order changes.
        centerImage = (ImageView) centerView.getChildAt(0);
        timerText = (TextView) centerView.getChildAt(1);
        // Passes false because the ball is not attached to a window yet, so there is no layout to
        // push.
        refreshCenterView(false);

        centerView.setOnConfigurationChangedListener(new FloatActionCenterView.OnConfigurationChangedListener() {
            @Override
            public void onConfigChanged(Configuration newConfig) {
                // On rotation the open menu is hidden and the auto hide is rescheduled at the end,
                // once the ball has its new position.
                handler.removeCallbacks(autoHideRunnable);
                menuView.hide();
                closeView.placeAtBottom(closeLayoutParams);
                closeView.updatePosition(windowManager, closeLayoutParams);

                int width = ViewUtils.getDisplayMetrics().widthPixels;
                int height = ViewUtils.getDisplayMetrics().heightPixels;

                if (cameraPreview != null) {
                    // Width and height have swapped, so x is scaled by new width over new height;
                    // for example, portrait 1080x1920 to landscape 1920x1080 maps x 540 to
                    // 540*1920/1080 = 960.
                    previewLayoutParams.x = Math.round((float) width * previewLayoutParams.x / height);
                    previewLayoutParams.y = Math.round((float) height * previewLayoutParams.y / width);
                    placeViewInScreen(cameraPreview, previewLayoutParams);
                    cameraPreview.updateLayout(windowManager, previewLayoutParams);
                }

                // Also reloads edgePosition from preferences, and the switch below depends on that
                // value.
                int[] intPosition = loadSavedPosition(newConfig);
                int x = intPosition[0];
                int y = intPosition[1];

                // No position has been saved for the new orientation, so the ball keeps its edge
                // and its place along that edge is rescaled proportionally; the return value of
                // computeEdge is not used.
                if (x == -1 || y == -1) {
                    computeEdge(centerLayoutParams.x, centerLayoutParams.y);
                    switch (edgePosition) {
                        case 3: // bottom
                            x = Math.round((float) width * centerLayoutParams.x / height);
                            y = height - centerView.getMeasuredHeight();
                            break;
                        case 2: // top
                            x = Math.round((float) width * centerLayoutParams.x / height);
                            y = 0;
                            break;
                        case 1: // right
                            x = width - centerView.getMeasuredWidth();
                            y = Math.round((float) height * centerLayoutParams.y / width);
                            break;
                        case 0: // left
                            x = 0;
                            y = Math.round((float) height * centerLayoutParams.y / width);
                            break;
                    }
                }
                centerLayoutParams.x = x;
                centerLayoutParams.y = y;
                placeViewInScreen(centerView, centerLayoutParams);
                // Undoes any scale and alpha left by a hide-to-edge state, so the ball appears
                // whole after rotation.
                centerView.setScaleX(1);
                centerView.setScaleY(1);
                centerLayoutParams.alpha = 1;
                centerView.refresh(windowManager, centerLayoutParams);
                layoutMenu();
                handler.postDelayed(autoHideRunnable, autoHideDelay);
            }
        });

        centerView.setOnTouchListener(new View.OnTouchListener() {
            // Kept across gestures: a drag sets it false, and the release branch resets it to true
            // for the next gesture.
            private boolean isClick = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        startPosX = centerLayoutParams.x;
                        startPosY = centerLayoutParams.y;
                        overCloseArea = false;
                        // A touch first brings a tucked ball back out, and the auto hide is
                        // cancelled until the gesture ends.
                        centerView.showFromEdge(windowManager, centerLayoutParams, edgePosition);
                        handler.removeCallbacks(autoHideRunnable);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - touchDownRawX;
                        float dy = event.getRawY() - touchDownRawY;
                        // The offset is measured from ACTION_DOWN, so once the slop is passed,
                        // each later move event moves the ball, even a small one.
                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            isClick = false;
                            moveBy(dx, dy);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like up, so a cancelled gesture that never passed the slop
                    // still opens the menu.
                    case MotionEvent.ACTION_UP:
                        if (isClick) {
                            // Moving the ball so the menu fits on screen invalidates the menu
                            // anchor, so the menu is laid out again before it is shown.
                            if (keepInsideScreen()) {
                                layoutMenu();
                            }
                            updateMenuIcons(true);
                            menuView.show();
                            toggleMenuDim();
                        } else {
                            isClick = true;
                            if (overCloseArea) {
                                // Releasing over the close target removes every overlay and asks
                                // CoreService to close itself.
                                removeViews();
                                Context context = ViewUtils.getContext();
                                Intent intent = new Intent(context, CoreService.class);
                                intent.setAction(CoreService.ACTION_CLOSE);
                                context.startService(intent);
                            } else {
                                closeView.hide();
                                snapToEdge();
                            }
                        }
                        break;
                }
                return true;
            }
        });
        menuView = (FloatActionMenuView) ViewUtils.inflate(R.layout.layout_float_window_menu);
        menuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The menu window receives ACTION_OUTSIDE only while FLAG_WATCH_OUTSIDE_TOUCH is
                // set, which toggleMenuDim keeps on while the menu is open.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    handleAction(7);
                    return true;
                }
                return false;
            }
        });
        menuView.setMenuListener(new FloatActionMenuView.MenuListener() {
            @Override
            public void onStatusChanged(int status) {
                // GONE means the menu has finished closing; the action stored by handleAction then
                // decides what happens to the ball.
                if (status == View.GONE) {
                    switch (pendingAction) {
                        case 0:
                            // Action 0 never moves the ball; it only marks the guide as shown the
                            // first time, and handleAction(0) has already hidden the ball through
                            // hideMenu.
                            if (isGuideShown) {
                                return;
                            }
                            isGuideShown = true;
                            pendingAction = -1;
                            return;
                        case 4:
                            if (!PrefUtils.get("", false) || PrefUtils.get("show_ad", true)) {
                                SplashActivity.launch(ViewUtils.getContext(), true, true);
                            } else {
                                HomeActivity.launch(ViewUtils.getContext(), true, true);
                            }
                            // then hide the center view like the other actions
                        case 1:
                        case 2:
                        case 3:
                        case 7:
                        case 8:
                            // The ball is brought out first if it is already tucked, so hideToEdge
                            // always starts from a fully shown ball.
                            if (centerView.isHiddenToEdge())
                                centerView.showFromEdge(windowManager, centerLayoutParams, edgePosition);
                            centerView.hideToEdge(windowManager, centerLayoutParams, edgePosition);
                            break;
                        case 5:
                            // After a camera tap the camera icon is refreshed from "camera_open"
                            // before the ball tucks away.
                            updateMenuIcons(true);
                            centerView.hideToEdge(windowManager, centerLayoutParams, edgePosition);
                            break;
                        // Covers -1, 6 and 9, and any other value, which leave the ball as it is.
                        default:
                            pendingAction = -1;
                            return;
                    }
                } else {
                    // Any other status pushes the current menu params and restarts the auto-hide
                    // countdown.
                    windowManager.updateViewLayout(menuView, menuLayoutParams);
                    handler.postDelayed(autoHideRunnable, autoHideDelay);
                }
                pendingAction = -1;
            }

            @Override
            public void onItemClick(View child) {
                String tag = (String) child.getTag();
                Context context;
                String action;
                if ("record".equals(tag)) {
                    int mode = PrefUtils.get("record_mode", 1);
                    // A null state counts as idle, so the first tap before any setRecordState
                    // starts a recording.
                    if (recordState == null || recordState == MediaMuxerWrapper.RecordState.INIT || recordState == MediaMuxerWrapper.RecordState.STOP) {
                        handleAction(0);
                        // A plain start clears any stop limit left by the time settings screen, so
                        // the timer loop never finishes this recording on its own.
                        PrefUtils.put("timer_stop_time", 0L);
                        context = ViewUtils.getContext();
                        action = CoreService.ACTION_START_RECORD;
                    } else if (mode == 1 && (recordState == MediaMuxerWrapper.RecordState.START || recordState == MediaMuxerWrapper.RecordState.RESUME)) {
                        handleAction(1);
                        CoreService.pauseRecord(ViewUtils.getContext());
                        return;
                    } else if (mode == 1 && recordState == MediaMuxerWrapper.RecordState.PAUSE) {
                        handleAction(2);
                        CoreService.resumeRecord(ViewUtils.getContext());
                        return;
                    } else
                        return;
                } else if ("home".equals(tag)) {
                    // While idle, this item goes home once the menu closes (action 4); while
                    // recording it acts as stop.
                    if (recordState == null || recordState == MediaMuxerWrapper.RecordState.INIT || recordState == MediaMuxerWrapper.RecordState.STOP) {
                        handleAction(4);
                        return;
                    } else {
                        handleAction(3);
                        CoreService.stopRecord(ViewUtils.getContext());
                        return;
                    }
                } else if ("camera".equals(tag)) {
                    handleAction(5);
                    context = ViewUtils.getContext();
                    action = CoreService.ACTION_CAMERA;
                } else if ("shot".equals(tag)) {
                    handleAction(6);
                    context = ViewUtils.getContext();
                    action = CoreService.ACTION_SCREENSHOT;
                } else if ("paint".equals(tag)) {
                    handleAction(9);
                    showGraffiti();
                    return;
                } else
                    return;

                // Start recording, camera and screenshot all go through PermissionRequestActivity
                // with the chosen action, and the activity is passed the finish flag set to true.
                PermissionRequestActivity.startWithFinishFlag(context, action, true);
            }

            @Override
            public boolean onItemLongClick(View child) {
                String tag = (String) child.getTag();
                if ("record".equals(tag)) {
                    // A long press on record opens the timer settings for a delayed or limited
                    // recording; every other long press is left unconsumed.
                    TimeSettingsActivity.launch(ViewUtils.getContext(), CoreService.ACTION_START_RECORD, true);
                    return true;
                }
                return false;
            }
        });

        touchSlop = ViewConfiguration.get(ViewUtils.getContext()).getScaledTouchSlop();

    }

    public void release() {
        instance = null;
    }

    /**
     * Clamps the window so the whole measured view stays on screen; with a 1080-pixel-wide screen
     * and a 120-pixel view, x is kept within 0 to 960.
     */
    public static void placeViewInScreen(View centerView, WindowManager.LayoutParams layoutParams) {
        int[] comp = new int[]{layoutParams.x, layoutParams.y};
        final DisplayMetrics displayMetrics = ViewUtils.getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        clampPoint(comp, 0, 0, screenWidth - centerView.getMeasuredWidth(), screenHeight - centerView.getMeasuredHeight());
        layoutParams.x = comp[0];
        layoutParams.y = comp[1];
    }

    /**
     * 坐标约束
     */
    public static void clampPoint(int[] comp, int min_x, int min_y, int max_x, int max_y) {
        // The minimum is applied before the maximum, so when the view is larger than the screen
        // (max below min) the result is the maximum, which can be negative.
        if (comp[0] < min_x)
            comp[0] = min_x;
        if (comp[0] > max_x)
            comp[0] = max_x;

        if (comp[1] < min_y)
            comp[1] = min_y;
        if (comp[1] > max_y)
            comp[1] = max_y;
    }

    /**
     * Returns {-1, -1} when no position is saved or the orientation is neither portrait nor
     * landscape; in that last case edgePosition stays unchanged.
     */
    private int[] loadSavedPosition(Configuration newConfig) {
        int x = -1;
        int y = -1;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x = PrefUtils.get("landscape_x", -1);
            y = PrefUtils.get("landscape_y", -1);
            edgePosition = PrefUtils.get("portrait_position", defaultPosition);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            x = PrefUtils.get("portrait_x", -1);
            y = PrefUtils.get("portrait_y", -1);
            edgePosition = PrefUtils.get("portrait_position", defaultPosition);
        }
        return new int[]{x, y};
    }

    /**
     * Picks the screen edge closest to the point within its quadrant. On a 1080x1920 screen, (900,
     * 300) has 180 to the right and 300 to the top, so it returns 1 (right); (600, 100) has 480
     * against 100, so it returns 2 (top).
     */
    private int computeEdge(int x, int y) {
        int screenWidth = ViewUtils.getDisplayMetrics().widthPixels;
        int screenHeight = ViewUtils.getDisplayMetrics().heightPixels;

        int dx = x - screenWidth / 2;
        int dy = y - screenHeight / 2;

        if (dx >= 0) {// right half
            if (dy >= 0) {// lower half
                if (screenWidth - x > screenHeight - y) {
                    return 3;
                } else {
                    return 1;
                }
            } else {// upper half
                if (screenWidth - x > y) {
                    return 2;
                } else {
                    return 1;
                }

            }
        } else {// left half
            if (dy >= 0) {
                if (x > screenHeight - y) {
                    return 3;
                } else {
                    return 0;
                }
            } else {
                if (x > y) {
                    return 2;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Anchor point for the menu on the ball's side facing away from its edge: the middle of the
     * left or right side for edges 0 and 1, and the middle of the top or bottom side for edges 2
     * and 3.
     */
    private void computeMenuPosition(int[] comp) {
        switch (edgePosition) {
            case 0:
                comp[0] = centerLayoutParams.x;
                comp[1] = centerLayoutParams.y + centerIconHeight / 2;
                break;
            case 1:
                comp[0] = centerLayoutParams.x + centerIconWidth;
                comp[1] = centerLayoutParams.y + centerIconHeight / 2;
                break;
            case 2:
                comp[0] = centerLayoutParams.x + centerIconWidth / 2;
                comp[1] = centerLayoutParams.y;
                break;
            case 3:
                comp[0] = centerLayoutParams.x + centerIconWidth / 2;
                comp[1] = centerLayoutParams.y + centerIconHeight;
                break;
        }
    }

    /**
     * In any orientation other than portrait or landscape, nothing is saved, not even the edge.
     */
    private void savePosition() {
        int orientation = ViewUtils.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            PrefUtils.put("portrait_x", centerLayoutParams.x);
            PrefUtils.put("portrait_y", centerLayoutParams.y);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            PrefUtils.put("landscape_x", centerLayoutParams.x);
            PrefUtils.put("landscape_y", centerLayoutParams.y);
        } else {
            return;
        }
        PrefUtils.put("portrait_position", edgePosition);
    }

    public void moveBy(float dx, float dy) {
        // Dragging while the menu is open closes it and clears its dim and outside-touch flags.
        if (menuView.isExpanded()) {
            toggleMenuDim();
        }
        int[] comp = new int[]{startPosX + (int) dx, startPosY + (int) dy};
        clampCenterPosition(comp);
        // The close target and its hit test apply only while nothing is being recorded; during a
        // recording overCloseArea stays false from ACTION_DOWN and dragging cannot close.
        if (recordState == null || recordState == MediaMuxerWrapper.RecordState.STOP || recordState == MediaMuxerWrapper.RecordState.INIT) {
            closeView.show();
            boolean close = isInCloseArea(comp[0] + centerView.getMeasuredWidth() / 2, comp[1] + centerView.getMeasuredHeight() / 2);
            overCloseArea = close;
        }

        // Over the close target the ball sticks to the target's center instead of following the
        // finger.
        if (overCloseArea) {
            int[] lay = closeView.getCenterPoint();
            centerLayoutParams.x = lay[0] - centerView.getMeasuredWidth() / 2;
            centerLayoutParams.y = lay[1] - centerView.getMeasuredHeight() / 2;
        } else {
            centerLayoutParams.x = comp[0];
            centerLayoutParams.y = comp[1];
        }
        windowManager.updateViewLayout(centerView, centerLayoutParams);
    }

    /**
     * The action is stored before anything is hidden, so onStatusChanged can read it once the menu
     * reports GONE.
     */
    public void handleAction(int action) {
        handler.removeCallbacks(autoHideRunnable);
        pendingAction = action;
        // Record (0) and screenshot (6) hide the ball and menu completely through hideMenu; other
        // actions only collapse the menu or tuck the ball.
        if (action == 0 || action == 6) {
            hideMenu();
        } else {
            if (menuView.isExpanded()) {
                toggleMenuDim();
            } else if (!centerView.isHiddenToEdge()) {
                centerView.hideToEdge(windowManager, centerLayoutParams, edgePosition);
            }
        }
    }

    public void clampCenterPosition(int[] comp) {
        int screenWidth = ViewUtils.getDisplayMetrics().widthPixels;
        int screenHeight = ViewUtils.getDisplayMetrics().heightPixels;

        clampPoint(comp, 0, 0, screenWidth - centerView.getMeasuredWidth(), screenHeight - centerView.getMeasuredHeight());
    }

    /**
     * Vibrates for 100 ms on every call made inside the radius, which means on each move event
     * while the ball is held over the target.
     */
    public boolean isInCloseArea(int x, int y) {
        boolean inCloseArea = closeView.isWithinRadius(x, y);
        if (inCloseArea) {
            VibrateUtils.vibrate(100L);
        }
        return inCloseArea;
    }

    /**
     * Only stores the state; updateTimerState and updateMenuIcons(false) must be called to show
     * it.
     */
    public void setRecordState(MediaMuxerWrapper.RecordState recordState) {
        this.recordState = recordState;
    }

    public void refreshCenterView(boolean isUpdate) {
        // Alpha defaults to 1 when no preference is saved.
        centerView.setAlpha(PrefUtils.get("float_window_alpha", 1f));
        String backgroundPath = PrefUtils.get("float_window_bg", "");
        Drawable rec = ViewUtils.getDrawable(R.drawable.ic_float_window_center_recording);
        centerIconWidth = rec.getIntrinsicWidth();
        centerIconHeight = rec.getIntrinsicHeight();
        // A saved background image that still exists replaces the recording drawable and hides the
        // icon; otherwise the recording drawable is the background and the icon shows.
        if (!TextUtils.isEmpty(backgroundPath) && new File(backgroundPath).exists()) {
            Drawable drawable = Drawable.createFromPath(backgroundPath);
            centerView.setBackground(drawable);
            centerImage.setVisibility(View.INVISIBLE);
        } else {
            centerView.setBackground(rec);
            centerImage.setVisibility(View.VISIBLE);
        }
        if (isUpdate) {
            centerView.refresh(windowManager, centerLayoutParams);
        }
    }

    public void show() {
        // The close target is added here but stays hidden until moveBy calls closeView.show().
        closeView.addToWindow(windowManager, closeLayoutParams);

        int[] intPosition = loadSavedPosition(ViewUtils.getResources().getConfiguration());
        int x = intPosition[0];
        int y = intPosition[1];
        // On first use, or after a rotation to a new orientation, the ball takes its initial spot
        // on the current edge and that spot is saved.
        if (x == -1 || y == -1) {
            centerView.initPosition(centerLayoutParams, edgePosition);
            savePosition();
        } else {
            centerLayoutParams.x = x;
            centerLayoutParams.y = y;
        }
        int[] comp = new int[2];
        computeMenuPosition(comp);
        menuView.addToWindow(windowManager, menuLayoutParams, edgePosition, comp[0], comp[1]);
        centerView.addToWindow(windowManager, centerLayoutParams);
        // If the menu would fall off screen, keepInsideScreen moves the ball and the menu is laid
        // out again around it.
        if (keepInsideScreen()) {
            layoutMenu();
        }
        handler.postDelayed(autoHideRunnable, autoHideDelay);
    }

    public void showPreview() {
        // Inverted toggle: when "camera_open" is already true the bubble is detached; otherwise it
        // is created once and attached at (0, 0).
        if (PrefUtils.get("camera_open", false)) {
            if (cameraPreview != null) cameraPreview.detach(windowManager);
        } else {
            if (cameraPreview == null) {
                cameraPreview = new FloatWindowPreview(ViewUtils.getContext());
            }
            if (previewLayoutParams == null) {
                previewLayoutParams = createLayoutParams();
                previewLayoutParams.x = previewLayoutParams.y = 0;
            }
            // Measuring with 0 specs (UNSPECIFIED) gives the bubble its natural size before it is
            // added as a window.
            cameraPreview.measure(0, 0);
            cameraPreview.attach(windowManager, previewLayoutParams);
        }
    }

    public void updateMenuIcons(boolean isNeedUpdate) {
        // True refreshes only the camera icon; false refreshes the record and home icons from
        // recordState.
        if (isNeedUpdate) {
            ImageView camera = (ImageView) menuView.findViewByTag("camera");
            int iconRes = PrefUtils.get("camera_open", false) ? R.drawable.ic_float_window_camera_enable
                    : R.drawable.ic_float_window_camera_disable;
            camera.setImageResource(iconRes);
        } else {
            ImageView imageView = (ImageView) menuView.findViewByTag("record");
            ImageView homeButton = (ImageView) menuView.findViewByTag("home");
            // A null recordState makes this switch throw NullPointerException, so the false branch
            // needs setRecordState to have been called.
            switch (recordState) {
                case START:
                    // On START the record item shows pause only in mode 1, while the home item
                    // always becomes stop; RESUME and PAUSE leave the home icon as set by START.
                    if (PrefUtils.get("record_mode", 1) == 1)
                        imageView.setImageResource(R.drawable.ic_float_window_record_pause);
                    homeButton.setImageResource(R.drawable.ic_float_window_record_stop);
                    break;
                case RESUME:
                    imageView.setImageResource(R.drawable.ic_float_window_record_pause);
                    break;
                case STOP:
                case INIT:
                    imageView.setImageResource(R.drawable.ic_float_window_record_start);
                    homeButton.setImageResource(R.drawable.ic_float_window_home);
                    break;
                case PAUSE:
                    imageView.setImageResource(R.drawable.ic_float_window_record_continue);
                    break;
            }
        }
        menuView.updateLayout(windowManager, menuLayoutParams);
    }

    public void removeViews() {
        menuView.removeFromWindow(windowManager);
        centerView.removeFromWindow(windowManager);
        closeView.removeFromWindow(windowManager);
        if (cameraPreview != null) cameraPreview.detach(windowManager);
    }

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside each window reach the apps below; LEFT|TOP gravity
     * makes x and y offsets from the top-left corner. The 0.4 dim only takes effect on windows
     * that also set FLAG_DIM_BEHIND.
     */
    public WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                RecorderUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.RGBA_8888);
        layoutParams.dimAmount = 0.4f;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        return layoutParams;
    }

    /**
     * 显示一个保活view
     */
    public void showKeepAliveView() {
        if (!keepAliveShowing) {
            WindowManager.LayoutParams params = createLayoutParams();

            keepAliveView = new View(ViewUtils.getContext());

            // A 1-pixel window at the top-left corner.
            params.height = params.width = 1;
            params.x = params.y = 0;

            try {
                windowManager.addView(keepAliveView, params);
            } catch (Throwable e) {
            }
            // Set after the try whatever its outcome, so a failed addView is not retried by a
            // later call.
            keepAliveShowing = true;
        }
    }

    /**
     * 隐藏保活view
     */
    public void hideKeepAliveView() {
        try {
            // On an exception from removeView, the view and flag keep their values.
            if (keepAliveView != null && keepAliveShowing) {
                windowManager.removeView(keepAliveView);
                keepAliveView = null;
                keepAliveShowing = false;
            }
        } catch (Throwable e) {
        }
    }

    public void showGraffiti() {
        if (!graffitiShowing) {
            WindowManager.LayoutParams params = createLayoutParams();
            graffitiView = new GraffitiGroupView(ViewUtils.getContext());

            graffitiView.setFocusable(true);
            graffitiView.setFocusableInTouchMode(true);

            graffitiView.setOnCloseListener(new GraffitiGroupView.OnCloseListener() {
                @Override
                public void onClose(GraffitiGroupView gv) {
                    hideGraffiti();
                }
            });

            graffitiView.setOnScreenshotClickListener(new GraffitiGroupView.OnScreenshotClickListener() {
                @Override
                public void onScreenshotClick() {
                    //短按屏幕的话，屏幕截图
                    PrefUtils.put("screenshot_from_graffiti", true);
                    // Action 6 hides the ball and menu completely before PermissionRequestActivity
                    // starts the screenshot.
                    handleAction(6);

                    PermissionRequestActivity.startWithFinishFlag(ViewUtils.getContext(), CoreService.ACTION_SCREENSHOT, true);
                }
            });

            params.width = ViewUtils.getDisplayMetrics().widthPixels;
            params.height = ViewUtils.getDisplayMetrics().heightPixels;
            params.x = params.y = 0;
            // Unlike the other overlays, the full-screen drawing window can take focus.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            try {
                windowManager.addView(graffitiView, params);

                graffitiShowing = true;
                // Runs only when addView succeeded, and calls onGraffitiShown on the manager held
                // by ScreenshotApp.
                ScreenshotApp.getInstance().getFloatWindowManager().onGraffitiShown();
            } catch (Throwable e) {
            }
        }
    }

    public void hideGraffiti() {
        try {
            if (graffitiView != null && graffitiShowing) {
                windowManager.removeView(graffitiView);
                graffitiView = null;
                graffitiShowing = false;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Called when the drawing overlay has been added: the ball goes to its edge, as after the
     * other menu actions.
     */
    public void onGraffitiShown() {
        if (!centerView.isHiddenToEdge()) {
            centerView.hideToEdge(windowManager, centerLayoutParams, edgePosition);
        }
    }

    /**
     * Called when the camera bubble has been added: the menu's camera icon follows "camera_open".
     */
    public void onCameraPreviewShown() {
        updateMenuIcons(true);
    }

    public void removeTimer() {
        // countdownView is assigned only by showCountdown, so this must not run before a countdown
        // has been shown.
        if (windowManager != null && countdownView.isAttachedToWindow()) {
            windowManager.removeView(countdownView);
        }
    }

    public void showGraffitiView() {
        if (graffitiView != null) {
            graffitiView.setVisibility(View.VISIBLE);
        }
    }

    public void showCountdown(final int resultCode, final Intent data) {
        final Context context = ViewUtils.getContext();

        // A new timer view is inflated on each call and centered on screen.
        countdownView = (TimerView) LayoutInflater.from(context).inflate(R.layout.layout_float_window_timer, null);
        countdownView.setMaxCount(RecorderUtils.getMaxTimerCount());
        final WindowManager.LayoutParams params = createLayoutParams();
        params.gravity = Gravity.CENTER;

        countdownView.setOnTimeOverListener(new TimerView.OnTimeOverListener() {
            @Override
            public void onTimeOver() {
                removeTimer();
                CoreService.startRecord(context, resultCode, data);
            }
        });

        windowManager.addView(countdownView, params);
        countdownView.start();
    }

    public void hideMenu() {
        if (menuLayoutParams != null) {
            // Clears the dim at once, even when the menu stays attached.
            menuLayoutParams.dimAmount = 0;
        }
        if (menuView != null) {
            menuView.updateLayout(windowManager, menuLayoutParams);
        }
        // The ball and menu are hidden only when the ball is not already hidden, and the auto hide
        // is cancelled so it cannot act on hidden views.
        if (centerView != null && !centerView.isHidden()) {
            handler.removeCallbacks(autoHideRunnable);
            menuView.hide();
            centerView.hide();
        }
    }

    public void restoreMenu() {
        if (centerView.isHidden()) {
            handler.removeCallbacks(autoHideRunnable);
            // A ball that was tucked before it was hidden is brought out of its edge first, and
            // then shown.
            if (centerView.isHiddenToEdge()) {
                centerView.showFromEdge(windowManager, centerLayoutParams, edgePosition);
            }
            centerView.show();
            handler.postDelayed(autoHideRunnable, autoHideDelay);
        }
        // Also brings back the drawing overlay's bottom menu when the overlay exists.
        if (graffitiView != null) {
            graffitiView.setBottomMenuVisibility(View.VISIBLE);
        }
    }

    public void updateTimerState() {
        // START resets only startTime; accumulatedTime already starts from 0 because STOP and INIT
        // clear it.
        if (recordState == MediaMuxerWrapper.RecordState.START) {
            startTime = System.currentTimeMillis();
            blinkRunning = false;
            handler.removeCallbacks(blinkRunnable);
            timerText.setVisibility(View.VISIBLE);
            if (centerImage.getVisibility() == View.VISIBLE) {
                centerImage.setVisibility(View.GONE);
            }
            timerRunning = true;
            handler.post(timerRunnable);
        } else if (recordState == MediaMuxerWrapper.RecordState.RESUME) {
            startTime = System.currentTimeMillis();
            blinkRunning = false;
            handler.removeCallbacks(blinkRunnable);
            timerRunning = true;
            timerText.setVisibility(View.VISIBLE);
            handler.post(timerRunnable);
        } else {
            timerRunning = false;
            handler.removeCallbacks(timerRunnable);
            if (recordState == MediaMuxerWrapper.RecordState.PAUSE) {
                // Adds the finished segment before blinking starts, so the next RESUME continues
                // from the paused total.
                accumulatedTime = accumulatedTime + System.currentTimeMillis() - startTime;
                blinkRunning = true;
                handler.post(blinkRunnable);
            }
            // STOP and INIT clear the total, stop blinking, hide the timer and show the icon again
            // unless a custom background is in use.
            if (recordState == MediaMuxerWrapper.RecordState.STOP
                    || recordState == MediaMuxerWrapper.RecordState.INIT) {
                accumulatedTime = 0L;
                handler.removeCallbacks(blinkRunnable);
                timerText.setVisibility(View.GONE);
                String backgroundPath = PrefUtils.get("float_window_bg", "");
                if (TextUtils.isEmpty(backgroundPath) || !new File(backgroundPath).exists()) {
                    centerImage.setVisibility(View.VISIBLE);
                }
            }
        }
        centerView.refresh(windowManager, centerLayoutParams);
    }

    /**
     * The edge is chosen from the ball's center point rather than its top-left corner.
     */
    public void snapToEdge() {
        edgePosition = computeEdge(centerLayoutParams.x + centerView.getMeasuredWidth() / 2,
                centerLayoutParams.y + centerView.getMeasuredHeight() / 2);
        int startX = centerLayoutParams.x;
        int startY = centerLayoutParams.y;
        int endX = 0;
        int endY = 0;
        int screenWidth = ViewUtils.getDisplayMetrics().widthPixels;
        int screenHeight = ViewUtils.getDisplayMetrics().heightPixels;
        int width = centerView.getMeasuredWidth();
        int height = centerView.getMeasuredHeight();
        // The coordinate along the edge stays as it is: left and right keep startY, and top and
        // bottom keep startX.
        switch (edgePosition) {
            case 0:
                endY = startY;
                break;
            case 1:
                endX = screenWidth - width;
                endY = startY;
                break;
            case 2:
                endX = startX;
                break;
            case 3:
                endX = startX;
                endY = screenHeight - height;
                break;
        }
        // Only one axis moves, so one animated int is enough; for a ball already at y 0 on the top
        // edge this is false and x animates from startX to itself.
        final boolean verticalSnap = endY != startY;
        ValueAnimator animator = ValueAnimator.ofInt(verticalSnap ? startY : startX,
                verticalSnap ? endY : endX);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int margin = (int) animation.getAnimatedValue();
                if (verticalSnap) {
                    centerLayoutParams.y = margin;
                } else {
                    centerLayoutParams.x = margin;
                }
                // Exceptions from updateViewLayout are ignored, for example when the ball is
                // removed during the animation.
                try {
                    windowManager.updateViewLayout(centerView, centerLayoutParams);
                } catch (Exception e) {
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The menu is re-anchored and the position saved only once the ball has reached
                // the edge.
                layoutMenu();
                savePosition();
                handler.postDelayed(autoHideRunnable, autoHideDelay);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Reads menuLayoutParams as left by the last layout and moves the ball by half the size gap to
     * keep the menu on screen; true tells the caller to lay out the menu again.
     */
    public boolean keepInsideScreen() {
        int screenWidth = ViewUtils.getDisplayMetrics().widthPixels;
        int screenHeight = ViewUtils.getDisplayMetrics().heightPixels;

        int deviationX = 0;
        int deviationY = 0;
        int menuWidth = menuView.getMeasuredWidth();
        int menuHeight = menuView.getMeasuredHeight();

        int maxRight = screenWidth - menuWidth;
        int maxBottom = screenHeight - menuHeight;

        boolean changed = false;
        if (menuLayoutParams.x < deviationX) {
            changed = true;
            centerLayoutParams.x += (menuView.getMeasuredWidth() - centerView
                    .getMeasuredWidth()) / 2;
        }
        if (menuLayoutParams.x > maxRight) {
            changed = true;
            centerLayoutParams.x -= (menuView.getMeasuredWidth() + centerView
                    .getMeasuredWidth()) / 2;
        }
        if (menuLayoutParams.y < deviationY) {
            changed = true;
            centerLayoutParams.y += (menuView.getMeasuredHeight() - centerView
                    .getMeasuredHeight()) / 2;
        }
        if (menuLayoutParams.y > maxBottom) {
            changed = true;
            centerLayoutParams.y -= (menuView.getMeasuredHeight() + centerView
                    .getMeasuredHeight()) / 2;
        }
        if (changed) {
            centerView.updateLayout(windowManager, centerLayoutParams);
            savePosition();
        }
        return changed;
    }

    public void layoutMenu() {
        int[] comp = new int[2];
        computeMenuPosition(comp);
        // The anchor depends on edgePosition, so this must run after any edge or position change.
        menuView.updatePosition(windowManager, menuLayoutParams, edgePosition, comp[0], comp[1]);
    }

    public void toggleMenuDim() {
        if (menuView != null && menuLayoutParams != null) {
            // A closing menu drops dimming and outside-touch watching, so touches pass through
            // again; an opening menu turns both on with a 0.4 dim before it toggles.
            if (menuView.isExpanded()) {
                menuLayoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                menuLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                menuLayoutParams.dimAmount = 0f;
            } else {
                menuLayoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                menuLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                menuLayoutParams.dimAmount = 0.4f;
            }
            // The params are pushed before toggle so the flags are in place as the menu expands or
            // collapses; exceptions are ignored.
            try {
                windowManager.updateViewLayout(menuView, menuLayoutParams);
                menuView.toggle(edgePosition);
            } catch (Exception e) {
            }
        }
    }
}
