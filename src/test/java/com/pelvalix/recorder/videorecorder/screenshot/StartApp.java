package com.pelvalix.recorder.videorecorder.screenshot;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): launches an activity in Robolectric, follows the screens
 * it opens while the main looper runs, writes target/screen.png and prints the texts on screen
 * and the last toast.
 * System properties: start.activity (class name, default the manifest's launcher), start.extras
 * (key=value,... as string extras), start.overlay (true grants the overlay permission),
 * start.seconds (how long the looper runs, default 10), start.clicks (taps in turn on the screen
 * then shown, each followed for 2 seconds: a view, menu item or drawer item id name, "swipe:id"
 * drags a finger across the view's middle, "up" taps the toolbar's up arrow, anything else is a
 * text on screen; an id not on the screen is looked up in the dialog it shows), start.input
 * (id=text,... typed into that screen's fields before the taps), start.intExtras (key=value,... as
 * int extras), start.video (a path: a 10 s 640x360 video is made there first, see TestMedia),
 * start.after (how long the looper runs after the taps, default 0).
 * The looper's seconds are real ones, as the app's worker threads need them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("start.overlay"));
        grantRequestedPermissions(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b6a7");

        Intent intent = new Intent();
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent.setComponent(new ComponentName(app, name.startsWith(".") ? app.getPackageName() + name : name));
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        for (String pair : System.getProperty("start.intExtras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), Integer.parseInt(pair.substring(eq + 1)));
            }
        }
        String video = System.getProperty("start.video", "");
        if (!video.isEmpty()) {
            TestMedia.makeVideo(video, 10000, 640, 360);
        }

        Activity top = follow(app, launch(intent), Long.getLong("start.seconds", 10));
        for (String pair : System.getProperty("start.input", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                ((TextView) top.findViewById(top.getResources().getIdentifier(pair.substring(0, eq), "id", top.getPackageName()))).setText(pair.substring(eq + 1));
            }
        }
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (!click.isEmpty()) {
                tap(top, click);
                top = follow(app, top, 2);
            }
        }
        top = follow(app, top, Long.getLong("start.after", 0));

        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            texts.add("[dialog]");
            collectTexts(dialogRoot, texts);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + top.getClass().getName() + " -> " + png.getAbsolutePath());
        for (String text : texts) {
            System.out.println("text: " + text);
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("prefs: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }

    /** Lets the main looper run, launching the app's screens that are started and printing other intents. */
    private static Activity follow(Application app, Activity top, long seconds) {
        for (long s = 0; s < seconds; s++) {
            try {
                Thread.sleep(1000); // answers from the server and the media jobs come in real time
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    top = launch(next);
                } else {
                    System.out.println("intent sent: " + next);
                }
            }
        }
        return top;
    }

    /**
     * Taps the view that shows the text as a user would: its nearest clickable ancestor, or the
     * list item that holds it.
     */
    private static void clickText(View root, String label) {
        View view = findText(root, label);
        if (view == null) {
            throw new IllegalArgumentException("no text on screen: " + label);
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (child.isClickable()) {
                child.performClick();
                return;
            } else if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static NavigationView findNavigationView(View view) {
        if (view instanceof NavigationView) {
            return (NavigationView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NavigationView found = findNavigationView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity launch(Intent intent) {
        System.out.println("started: " + intent.getComponent().getClassName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    private static void tap(Activity activity, String click) {
        boolean swipe = click.startsWith("swipe:");
        String name = swipe ? click.substring(6) : click;
        System.out.println((swipe ? "swipe: " : "click: ") + name);
        if (name.equals("up")) {
            ArrayList<View> arrows = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(arrows, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            arrows.get(0).performClick();
            return;
        }
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        NavigationView drawer = findNavigationView(activity.getWindow().getDecorView());
        if (id == 0) {
            Dialog shown = ShadowDialog.getLatestDialog();
            clickText(shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView(), name);
        } else if (drawer != null && drawer.getMenu().findItem(id) != null) {
            // A drawer item's action view carries the item's id too.
            drawer.getMenu().performIdentifierAction(id, 0);
        } else if (view == null) {
            shadowOf(activity).clickMenuItem(id);
        } else if (!swipe) {
            view.performClick();
        } else {
            float y = view.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, y, 0));
            for (int i = 1; i <= 10; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, view.getWidth() / 4f + i * view.getWidth() / 20f, y, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, view.getWidth() * 3 / 4f, y, 0));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new user answers "allow" to each runtime permission the app asks for.
     */
    private static void grantRequestedPermissions(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
