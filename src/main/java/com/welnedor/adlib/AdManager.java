/*
 * Singleton that loads, caches and shows ads per Placement, and reloads them on a timer. init sets
 * placement sizes from the screen width, then preload calls loadPlacement for each placement that
 * is not yet cached or has expired. loadPlacement wires an internal listener that forwards results
 * to any listener stored by setListener. On a refresh callback it schedules a RefreshTask on a
 * background HandlerThread, which thirty minutes later posts placement.reload to the main thread.
 * showInContainer reuses or creates a placement's view and attaches it to a container, while
 * release stops the refresh thread and drops the cached views.
 */
package com.welnedor.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welnedor.adlib.source.Placement;

import java.util.HashMap;

public class AdManager {
    private static AdManager instance;

    private Context context;
    private Activity activity;

    public static class EmptyAdListener implements AdListener {

        @Override
        public void onLoaded(ViewParent adView) {
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onFailed() {

        }
    }

    private AdManager() {

    }

    public static AdManager getInstance() {
        // The check is repeated under the class lock, so two threads that both saw null do not
        // each construct an instance.
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public interface AdListener {
        void onLoaded(ViewParent adView);

        void onRefresh();

        void onFailed();
    }

    /**
     * Cached view per placement, held statically. A key mapped to null, as set by onRefresh, still
     * counts as present for preload, but it makes showInContainer create a fresh view.
     */
    static HashMap<Placement, View> placedViews = new HashMap<>();

    /**
     * Passed to each placement at the start of loadPlacement, so setSortIndex affects only
     * placements loaded after it.
     */
    private int[] sortIndex;

    private Object lock = new Object();
    private HandlerThread refreshThread;
    private Handler refreshHandler;
    private Handler mainHandler;

    private HashMap<Placement, AdListener> listeners = new HashMap<>();
    private HashMap<Placement, RefreshTask> refreshTasks = new HashMap<>();

    private boolean sizesInitialized;

    /**
     * The sizesInitialized flag and synchronized keep repeated init calls from computing sizes
     * more than once. Example: widthPixels 1080 at density 3.0 gives dpWidth 360, so the three
     * video list slots get 350 by 85 and IMAGE_LIST_TOP gets 360 by 85.
     */
    private synchronized void initSizes(Context context) {
        if (sizesInitialized) {
            return;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        Placement.VIDEO_LIST_2.setSize(dpWidth - 10, 85);
        Placement.VIDEO_LIST_6.setSize(dpWidth - 10, 85);
        Placement.VIDEO_LIST_10.setSize(dpWidth - 10, 85);

        Placement.IMAGE_LIST_TOP.setSize(dpWidth, 85);

        Placement.RECORD_RESULT.setSize(232, 85);

        sizesInitialized = true;
    }

    /**
     * Runs on the refresh HandlerThread and does no loading there itself. It hands
     * placement.reload to the main looper, passing the internal listener from loadPlacement so
     * that results flow through the same callbacks.
     */
    public class RefreshTask implements Runnable {

        Context context;
        Placement placement;
        AdListener listener;

        public RefreshTask(Context context, Placement placement, AdListener listener) {
            this.context = context;
            this.placement = placement;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Created here on demand because release() clears it; read once, since release() may
            // clear it meanwhile on the main thread.
            Handler handler = mainHandler;
            if (handler == null) {
                handler = mainHandler = new Handler(Looper.getMainLooper());
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    placement.reload(context, listener);
                }
            });
        }
    }

    public void init(Context context) {
        initSizes(context);

        preload(context, Placement.SPLASH);
        preload(context, Placement.VIDEO_LIST_2, Placement.VIDEO_LIST_6, Placement.VIDEO_LIST_10);
        preload(context, Placement.IMAGE_LIST_TOP);
        preload(context, Placement.RECORD_RESULT);
        preload(context, Placement.SHARE);
        preload(context, Placement.VIDEO_PLAY_OVER);
        preload(context, Placement.SETTINGS1);
        preload(context, Placement.IMAGE_SELECT);
        preload(context, Placement.VIDEO_EDIT_SELECT);
        preload(context, Placement.VIDEO_CUT_SELECT, Placement.SOUND_EFFECT_SELECT, Placement.ADD_MUSIC_SELECT);
        preload(context, Placement.VIDEO_CONCAT_SELECT,  Placement.VIDEO_COMPRESS_SELECT, Placement.VIDEO2GIF_SELECT);
        preload(context, Placement.VIDEO_ROTATE_SELECT);
    }

    public void show(Context context, Placement placement, ViewGroup container) {
        showWithParams(context, placement, container, null);
    }

    public void showWithParams(Context context, Placement placement, ViewGroup container, ViewGroup.LayoutParams params) {
        showInContainer(context, placement, true, container, params);
    }

    /**
     * With bReset true the container is emptied before the view is added. show and showWithParams
     * always pass true.
     */
    public void showInContainer(Context context, Placement placement, boolean bReset, ViewGroup container, ViewGroup.LayoutParams params) {
        if (container == null && placement.isView()) {
            throw new IllegalArgumentException("parent must not be null");
        }

        View view = placedViews.get(placement);

        if (view == null) {
            view = placement.createView(context, container);
            placedViews.put(placement, view);
        }

        if (view != null) {
            // A View can belong to only one parent, and addView throws for a view that is still
            // attached elsewhere, so the cached view is detached first.
            ViewParent parent = view.getParent();
            if (parent != null) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            }

            activity = null;

            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (bReset) {
                container.removeAllViews();
            }

            container.addView(view, params);
        } else {
            // A view placement with no view returns here without rendering. Other placements fall
            // through to render even when no view was created.
            if (placement.isView()) {
                handleFailure();

                return;
            }
        }

        placement.render();
    }

    private void handleFailure() {
    }

    private void loadPlacement(final Context context, final Placement placement) {
        placement.setSortIndex(sortIndex);

        // This clears any listener set earlier, so setListener must be called after init, preload
        // or reload for callbacks to reach the caller.
        listeners.put(placement, null);

        placement.load(context, new EmptyAdListener() {
            @Override
            public void onLoaded(ViewParent adView) {
                // The loaded ad view is detached from its parent so that showInContainer can later
                // add it to a new container.
                if (adView != null && adView instanceof View) {
                    ViewParent parent = adView.getParent();

                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView((View) adView);
                    }
                }

                AdListener listener = listeners.get(placement);
                if (listener != null) {
                    listener.onLoaded(adView);
                }
            }

            @Override
            public void onRefresh() {
                placedViews.put(placement, null);//清空view的引用，强制下次重新创建

                // The refresh thread is started lazily on the first refresh. The repeated null
                // check under lock keeps two concurrent refreshes from starting two threads.
                if (refreshHandler == null) {
                    synchronized (lock) {
                        if (refreshHandler == null) {
                            refreshThread = new HandlerThread("ad-refresh");

                            refreshThread.start();

                            refreshHandler = new Handler(refreshThread.getLooper());
                        }

                        lock.notifyAll();
                    }
                }

                RefreshTask refreshTask = refreshTasks.get(placement);

                // One task is kept per placement, and any pending run is removed before reposting.
                // Repeated refreshes therefore push the reload back by 1,800,000 ms each time
                // rather than stacking runs.
                if (refreshTask != null) {
                    refreshHandler.removeCallbacks(refreshTask);//先清除
                } else {
                    refreshTask = new RefreshTask(context, placement, this);

                    refreshTasks.put(placement, refreshTask);
                }

                refreshHandler.postDelayed(refreshTask, 30 * 60 * 1000);//half an hour

                AdListener listener = listeners.get(placement);
                if (listener != null) {
                    listener.onRefresh();
                }
            }

            @Override
            public void onFailed() {
                // A retry goes through loadPlacement again, which registers a fresh internal
                // listener. The caller's listener hears of the failure only once canRetry returns
                // false.
                if (placement.canRetry()) {
                    loadPlacement(context, placement);
                } else {
                    AdListener listener = listeners.get(placement);
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }
        });
    }

    public void preload(Context context, Placement... pArray) {
        this.context = context;

        for (Placement placement : pArray) {
            // A placement is loaded when it has never been cached in placedViews or its ad has
            // expired. A cached placement that has not expired is skipped.
            if (!placedViews.containsKey(placement) || placement.hasExpired()) {
                loadPlacement(context, placement);
            }
        }
    }

    public void setListener(Placement placement, AdListener listener) {
        listeners.put(placement, listener);
    }

    public void setSortIndex(int[] sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isLoaded(Placement placement) {
        return placement.isLoaded();
    }

    public void release() {
        // On API 18 and later, quitSafely lets messages that are already due finish and drops
        // delayed ones, so pending RefreshTasks never run; older versions fall back to quit. Once
        // the handlers are nulled, the next refresh starts a new thread and the next RefreshTask
        // builds a new main handler.
        if (refreshThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                refreshThread.quitSafely();
            } else {
                refreshThread.quit();
            }

            refreshThread = null;

            if (refreshHandler != null) {
                refreshHandler = null;
            }

            if (mainHandler != null) {
                mainHandler = null;
            }
        }

        placedViews.clear();
    }

    public void reload(Context context, Placement... pArray) {
        for (Placement placement : pArray) {
            placement.destroy();
            listeners.remove(placement);

            loadPlacement(context, placement);
        }
    }
}
