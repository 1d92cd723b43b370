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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * it opens while the main looper runs, writes target/screen.png and prints the texts on screen.
 * System properties: start.activity (class name, default the manifest's launcher), start.extras
 * (key=value,... as string extras), start.overlay (true grants the overlay permission),
 * start.seconds (how long the looper runs, default 10), start.clicks (view or menu item id names
 * tapped in turn on the first screen; "swipe:id" drags a finger across the view's middle, "up" taps
 * the toolbar's up arrow), start.input (id=text,... typed into the first screen's fields before the
 * taps), start.touches (the user then touches the app's overlay windows in turn, one second apart,
 * see OverlayWindows.touch). The services that the app starts run; the overlay windows are drawn
 * over the picture and printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

        Activity top = launch(intent);
        for (String pair : System.getProperty("start.input", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                ((TextView) top.findViewById(top.getResources().getIdentifier(pair.substring(0, eq), "id", top.getPackageName()))).setText(pair.substring(eq + 1));
            }
        }
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (!click.isEmpty()) {
                tap(top, click);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        top = follow(app, top, Long.getLong("start.seconds", 10));
        for (String touch : System.getProperty("start.touches", "").split(",")) {
            if (!touch.isEmpty()) {
                System.out.println("touch: " + touch);
                OverlayWindows.touch(touch);
                top = follow(app, top, 1);
            }
        }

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
        OverlayWindows.draw(canvas);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + top.getClass().getName() + " -> " + png.getAbsolutePath());
        for (String text : texts) {
            System.out.println("text: " + text);
        }
        OverlayWindows.print();
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("prefs: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }

    /**
     * Lets the main looper run for some seconds while following the app: the services it starts
     * run, the screens it starts open on top (one that finishes at once leaves the one below on
     * top), other intents are printed.
     */
    private static Activity follow(Application app, Activity top, long seconds) throws Exception {
        for (long s = 0; s < seconds; s++) {
            Thread.sleep(100); // answers from the server arrive in real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            OverlayWindows.runServices(app);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    Activity started = launch(next);
                    top = started.isFinishing() ? top : started;
                } else {
                    System.out.println("intent sent: " + next);
                }
            }
        }
        return top;
    }

    private static Activity launch(Intent intent) {
        System.out.println("started: " + intent.getComponent().getClassName());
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
        if (view == null) {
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
