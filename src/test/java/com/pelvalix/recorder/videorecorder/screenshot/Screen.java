package com.pelvalix.recorder.videorecorder.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user sees and touches: the app's windows (screens, dialogs, popups), topmost first,
 * searched for a shown view by its id name or by its text.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * The topmost shown view whose id has this name or whose text is this, or null; "name#N" is the
     * N-th shown row or cell (from 1) of the list or grid of that id, or else the N-th such view.
     */
    public static View find(String idOrText) {
        Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(idOrText);
        String name = nth.matches() ? nth.group(1) : idOrText;
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> found = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            find(roots.get(i), id, name, found);
        }
        if (nth.matches() && !found.isEmpty() && (found.get(0) instanceof AdapterView || found.get(0) instanceof RecyclerView)) {
            return ((ViewGroup) found.get(0)).getChildAt(n - 1);
        }
        return found.size() < n ? null : found.get(n - 1);
    }

    private static void find(View view, int id, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (id != 0 ? view.getId() == id : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), id, text, found);
            }
        }
    }

    /**
     * One step of a user: "name" taps the view (or the nearest clickable view around it), "~name"
     * long-presses it, "hold:name" keeps a finger on it for a second, "name=text" types text into
     * it; then the main looper runs.
     */
    public static void act(String step) {
        boolean hold = step.startsWith("hold:");
        boolean longPress = step.startsWith("~");
        String name = hold ? step.substring(5) : longPress ? step.substring(1) : step;
        int eq = name.indexOf('=');
        View view = find(eq > 0 ? name.substring(0, eq) : name);
        if (view == null) {
            throw new IllegalStateException("nothing shown for " + step);
        }
        if (hold) {
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            for (int i = 0; i < 20; i++) { // the second passes on the clock and in real time
                LockSupport.parkNanos(50_000_000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        } else if (eq > 0) {
            ((TextView) view).setText(name.substring(eq + 1));
        } else {
            tap(view, longPress);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list row is tapped through its list; any other view through itself or its container. */
    private static void tap(View view, boolean longPress) {
        while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        if (!view.isEnabled()) {
            // A finger on a disabled view does nothing.
            System.out.println("disabled: " + view.getClass().getSimpleName());
            return;
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    /** An app on the device that takes what is sent to it with this action and MIME type. */
    public static void installShareApp(String action, String mimeType, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.share";
        info.activityInfo.name = "org.example.share.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action).setType(mimeType), info);
    }
}
