/*
 * Each constant is an ad slot with an ordered list of AdUnits. load tries them in turn and falls
 * back to the next unit when one cannot load or fails. failCount counts failures since the last
 * success and is also the index of the next unit to try. unitIndex marks the unit that createView,
 * render, pause, resume, clear and destroy act on. A sort order is applied once on the first load,
 * and a success sets the expiry that hasExpired checks. Enum constants are single instances, so
 * all of this state is shared by every caller of a slot.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.welnedor.adlib.AdManager;
import com.welnedor.adlib.R;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public enum Placement {
    /**
     * Only two units, so canRetry turns false after two failures rather than three.
     */
    SPLASH(new AdUnit("FACEBOOK_PLACEMENT_ID_SPLASH", null, R.layout.layout_native_splash_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_SPLASH", "启动页", R.layout.layout_native_splash_flurry, new FlurryNativeSource())
    ),
    VIDEO_LIST_2(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_LIST_2", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_LIST_2", "视频列表2", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_LIST_2", null, 0, new ViewSource())
    ),
    VIDEO_LIST_6(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_LIST_6", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_LIST_6", "视频列表6", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_LIST_6", null, 0, new ViewSource())
    ),
    VIDEO_LIST_10(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_LIST_10", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_LIST_10", "视频列表10", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_LIST_10", null, 0, new ViewSource())
    ),
    IMAGE_LIST_TOP(new AdUnit("FACEBOOK_PLACEMENT_ID_IMAGE_LIST_TOP", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_IMAGE_LIST_TOP", "图片列表顶部", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_IMAGE_LIST_TOP", null, 0, new ViewSource())
    ),
    RECORD_RESULT(new AdUnit("FACEBOOK_PLACEMENT_ID_RECORD_RESULT", null, R.layout.layout_native_splash_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_RECORD_RESULT", "录制结果", R.layout.layout_native_splash_flurry, new FlurryNativeSource())
    ),
    /**
     * Every unit here has layout 0 and a source whose createView returns null, so this slot yields
     * no view from createView.
     */
    SHARE(new AdUnit("FACEBOOK_PLACEMENT_ID_SHARE", null, 0, new FacebookNativeSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_SHARE", "分享插屏", 0, new FlurryEventSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_SHARE", null, 0, new EmptySource())
    ),
    VIDEO_PLAY_OVER(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_PLAY_OVER", null, 0, new FacebookNativeSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_PLAY_OVER", "视频播放结束", 0, new FlurryEventSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_PLAY_OVER", null, 0, new EmptySource())
    ),
    SETTINGS1(new AdUnit("FACEBOOK_PLACEMENT_ID_SETTINGS1", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_SETTINGS1", "设置1", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_SETTINGS1", null, 0, new ViewSource())
    ),
    SETTINGS2(new AdUnit("FACEBOOK_PLACEMENT_ID_SETTINGS2", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_SETTINGS2", "设置2", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_SETTINGS2", null, 0, new ViewSource())
    ),
    IMAGE_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_IMAGE_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_IMAGE_SELECT", "图片选择", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_IMAGE_SELECT", null, 0, new ViewSource())
    ),
    VIDEO_EDIT_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_EDIT_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_EDIT_SELECT", "视频编辑选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_EDIT_SELECT", null, 0, new ViewSource())
    ),
    VIDEO_CUT_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_CUT_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_CUT_SELECT", "视频剪切选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_CUT_SELECT", null, 0, new ViewSource())
    ),
    SOUND_EFFECT_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_SOUND_EFFECT_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_SOUND_EFFECT_SELECT", "配音变音选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_SOUND_EFFECT_SELECT", null, 0, new ViewSource())
    ),
    ADD_MUSIC_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_ADD_MUSIC_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_ADD_MUSIC_SELECT", "添加音乐选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_ADD_MUSIC_SELECT", null, 0, new ViewSource())
    ),
    VIDEO_CONCAT_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_CONCAT_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_CONCAT_SELECT", "视频拼接选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_CONCAT_SELECT", null, 0, new ViewSource())
    ),
    VIDEO_COMPRESS_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_COMPRESS_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_COMPRESS_SELECT", "视频压缩选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_COMPRESS_SELECT", null, 0, new ViewSource())
    ),
    VIDEO2GIF_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO2GIF_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO2GIF_SELECT", "转GIF选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO2GIF_SELECT", null, 0, new ViewSource())
    ),
    VIDEO_ROTATE_SELECT(new AdUnit("FACEBOOK_PLACEMENT_ID_VIDEO_ROTATE_SELECT", null, R.layout.layout_native_big_facebook, new FacebookViewSource()),
            new AdUnit("FLURRY_AD_SPACE_ID_VIDEO_ROTATE_SELECT", "视频旋转选择-v4", R.layout.layout_native_big_normal, new FlurryNativeSource()),
            new AdUnit("ADMOB_AD_UNIT_ID_VIDEO_ROTATE_SELECT", null, 0, new ViewSource())
    ),
    ;

    /**
     * Replaced by the sorted array on the first load after setSortIndex. From then on, failCount
     * and unitIndex index into the sorted order.
     */
    private AdUnit[] units;
    /**
     * Failures since the last success. It is also the position in units that load tries next, and
     * canRetry compares it with units.length.
     */
    private AtomicInteger failCount = new AtomicInteger();
    private AtomicInteger unitIndex = new AtomicInteger();
    /**
     * Starts at construction time, so hasExpired is true until the first successful load moves it
     * 30 minutes ahead.
     */
    private long expireTime = System.currentTimeMillis();
    /**
     * Positions into the declared units. sortApplied stops any later setSortIndex from taking
     * effect.
     */
    private int[] sortIndex;
    private boolean sortApplied;
    /**
     * Passed to each unit's load; zero until setSize is called.
     */
    private int width;
    private int height;

    Placement(AdUnit... units) {
        this.units = units;
    }

    /**
     * Maps list positions to slots: 0, 4 and 15 give VIDEO_LIST_2, VIDEO_LIST_6 and VIDEO_LIST_10.
     * Any other position gives null.
     */
    public static Placement get(int position) {
        switch (position) {
            case 0:
                return VIDEO_LIST_2;
            case 4:
                return VIDEO_LIST_6;
            case 15:
                return VIDEO_LIST_10;
        }
        return null;
    }

    /**
     * True while some unit is still untried. With three units it stays true after two failures and
     * turns false at the third.
     */
    public boolean canRetry() {
        return failCount.get() < units.length;
    }

    /**
     * Resets failCount but keeps unitIndex, so the next load starts again at the first unit while
     * view calls still reach the current one.
     */
    public void clear(View view) {
        units[unitIndex.get()].clear(view);
        failCount.set(0);
    }

    public View createView(Context context, ViewGroup parent) {
        return units[unitIndex.get()].createView(context, parent);
    }

    /**
     * Destroys only the current unit, then resets both counters so later calls target the first
     * unit.
     */
    public void destroy() {
        units[unitIndex.get()].destroy();
        failCount.set(0);
        unitIndex.set(0);
    }

    public boolean hasExpired() {
        return System.currentTimeMillis() >= expireTime;
    }

    public boolean isLoaded() {
        return units[unitIndex.get()].isLoaded();
    }

    /**
     * Reports the current unit's isCacheable. This is true for ViewSource, FlurryNativeSource and
     * FacebookViewSource, and false for EmptySource, FacebookNativeSource and FlurryEventSource.
     */
    public boolean isView() {
        return units[unitIndex.get()].isCacheable();
    }

    public void load(final Context context, final AdManager.AdListener listener) {
        // Reorder the units once according to the configured sort index
        if (sortIndex != null && sortIndex.length > 0 && !sortApplied) {
            // The sorted array keeps the original length. Out-of-range entries are skipped and the
            // units left out follow in their declared order. With A,B,C, {2,0,1} gives C,A,B, while
            // {2,5} gives C,A,B too.
            AdUnit[] sorted = new AdUnit[units.length];
            // A repeated index uses up a place: with A,B,C, {0,0} fills A,A,B and C is left out.
            // contains compares with equals, which AdUnit does not override, so it matches only
            // the same instance.
            int filled = 0;
            for (int index : sortIndex) {
                if (index >= 0 && index < units.length && filled < units.length) {
                    sorted[filled++] = units[index];
                }
            }
            for (AdUnit unit : units) {
                if (filled < units.length && !Arrays.asList(sorted).contains(unit)) {
                    sorted[filled++] = unit;
                }
            }
            units = sorted;
            sortApplied = true;
        }
        // Once every unit has been tried, both counters are reset and load returns without calling
        // the listener.
        int failed = failCount.get();
        if (failed >= units.length) {
            failCount.set(0);
            unitIndex.set(0);
            return;
        }
        final AdUnit unit = units[failed];

        // A unit whose canLoad is false counts as a failure, and the next unit is tried at once;
        // the recursion goes at most units.length deep. Example: with three units and the first
        // not installed, failCount becomes 1 and units[1] loads.
        if (!unit.canLoad(context)) {
            failCount.incrementAndGet();
            load(context, listener);
            return;
        }
        // Records the unit before its load starts, because its callbacks can run inside that call,
        // as FlurryEventSource's doLoad does.
        unitIndex.set(failCount.get());
        unit.load(context, width, height, new BaseSource.LoadCallbackAdapter() {
            @Override
            public void onLoaded() {
                // Clears failCount but leaves unitIndex, so view calls keep using this unit while
                // the next load starts from the first unit again.
                failCount.set(0);
                // a loaded ad stays valid for 30 minutes
                expireTime = System.currentTimeMillis() + 1800000L;
                if (listener != null) {
                    listener.onRefresh();
                }
            }

            @Override
            public void onViewReady(View view) {
                if (listener != null) {
                    // Passes the view's parent rather than the view itself, or null when no view
                    // came.
                    listener.onLoaded(view != null ? view.getParent() : null);
                }
            }

            @Override
            public void onFailed() {
                // Only counts the failure and tells the listener. Trying the next unit waits for
                // another load call.
                failCount.incrementAndGet();
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onReload() {
                // Restarts from the first unit through reload, with the same context and listener.
                reload(context, listener);
            }
        });
    }

    /**
     * True only when the current source is neither a SessionSource nor an AppInstalledSource.
     * Among the shown sources, that leaves ViewSource and EmptySource.
     */
    public boolean needCache() {
        BaseSource source = units[unitIndex.get()].source;
        return !(source instanceof SessionSource) && !(source instanceof AppInstalledSource);
    }

    public void pause() {
        units[unitIndex.get()].pause();
    }

    /**
     * Discards the progress through the fallback list and loads from the first unit.
     */
    public void reload(Context context, AdManager.AdListener listener) {
        failCount.set(0);
        unitIndex.set(0);
        load(context, listener);
    }

    public void render() {
        units[unitIndex.get()].render();
    }

    public void resume() {
        units[unitIndex.get()].resume();
    }

    /**
     * Returns this so the call can be chained before load.
     */
    public Placement setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Has no effect once a load has applied a sort order.
     */
    public void setSortIndex(int[] sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public String toString() {
        // Joins the units' toString results with semicolons after the constant's name.
        return String.format("%s{%s}", name(), TextUtils.join(";", units));
    }
}
