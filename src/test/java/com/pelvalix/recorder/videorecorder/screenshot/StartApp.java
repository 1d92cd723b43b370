package com.pelvalix.recorder.videorecorder.screenshot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenmeza.jbase.util.FileUtils;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.welnedor.paylib.PayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import device.Microphone;
import device.ShadowMp4Metadata;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): launches an activity in Robolectric, follows the screens
 * it opens while the main looper runs, writes target/screen.png and prints the texts on screen,
 * the files in the app's folders, the last toast and the preferences.
 * System properties: start.activity (class name, default the manifest's launcher; several,
 * comma-separated, are started one after the other in the same app), start.extras
 * (key=value,... as string extras; bool:true gives a boolean), start.overlay (true grants the
 * overlay permission),
 * start.files (files copied into the app's video or screenshot folder before the start; an extra
 * naming one of them gets the copy's path), start.apps (labels of apps on the phone that take
 * shared images or videos, one or several),
 * start.seconds (how long the looper runs, default 10), start.clicks (what the user then does, in
 * turn, each followed for 2 seconds, see {@link #tap}), start.action (the intent's action),
 * start.send (SECONDS:ACTION,...: at that second the action goes to the app's CoreService, as its
 * notification buttons send it). The screen-capture consent is answered "start now", and started
 * services run, in real time; a bound billing service hands over its binder. start.alarms (true
 * fires the scheduled alarms at the end, as if their time had come); the scheduled alarms and the
 * posted notifications are printed. The overlay windows that show are drawn over the picture and
 * printed.
 * The JVM has no media decoder: a video's length is read from its MP4 header and handed to
 * Robolectric's media shadows, and a video view that was given a file is told it is prepared.
 * start.intExtras (key=value,... as int extras), start.video (a path: a 10 s 640x360 video is made
 * there first, which TestMedia's shadows read and write as a device would), start.after (how long
 * the looper runs after the taps, default 0, for the work they start).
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
        for (String label : System.getProperty("start.apps", "").split(",")) {
            if (!label.isEmpty()) {
                Screen.installShareApp(Intent.ACTION_SEND, "*/*", label);
                Screen.installShareApp(Intent.ACTION_SEND_MULTIPLE, "*/*", label);
            }
        }

        // Binding the billing service creates it and hands over its binder, as Android does.
        PayService pay = Robolectric.buildService(PayService.class).create().get();
        services.put(PayService.class.getName(), pay);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PayService.class), pay.onBind(null));

        ShadowAudioRecord.setSource(new Microphone(44100));
        // A sound the app makes itself (a voice-over) plays on a device; here it plays as empty.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        Map<String, String> copies = new HashMap<>();
        for (String path : System.getProperty("start.files", "").split(",")) {
            if (!path.isEmpty()) {
                copies.put(path, copyIntoApp(new File(path)));
            }
        }
        String video = System.getProperty("start.video", "");
        if (!video.isEmpty()) {
            TestMedia.makeVideo(video, 10000, 640, 360);
        }
        for (String name : System.getProperty("start.activity", "").split(",", -1)) {
            Intent intent = new Intent();
            if (name.isEmpty()) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                intent.setComponent(new ComponentName(app, name.startsWith(".") ? app.getPackageName() + name : name));
            }
            intent.setAction(System.getProperty("start.action", intent.getAction()));
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                int eq = pair.indexOf('=');
                String value = eq > 0 ? copies.getOrDefault(pair.substring(eq + 1), pair.substring(eq + 1)) : "";
                if (value.startsWith("bool:")) {
                    intent.putExtra(pair.substring(0, eq), Boolean.parseBoolean(value.substring(5)));
                } else if (eq > 0) {
                    intent.putExtra(pair.substring(0, eq), value);
                }
            }
            for (String pair : System.getProperty("start.intExtras", "").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(pair.substring(0, eq), Integer.parseInt(pair.substring(eq + 1)));
                }
            }
            launch(intent);
            follow(app, Long.getLong("start.seconds", 10));
        }
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (!click.isEmpty()) {
                tap(screens.peek().get(), click);
                follow(app, 2);
            }
        }
        follow(app, Long.getLong("start.after", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            System.out.println("alarm: " + new Date(alarm.getTriggerAtMs()) + (Boolean.getBoolean("start.alarms") ? ", fired" : ""));
            if (Boolean.getBoolean("start.alarms")) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        Activity top = screens.peek().get();

        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas); // the first frame starts the fade-ins (a loaded image's); the picture is a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
        for (String dir : new String[]{ScreenshotApp.getVideoDir(), ScreenshotApp.getImageDir()}) {
            for (File file : new File(dir).listFiles()) {
                if (file.isFile()) {
                    System.out.println("file: " + file.getParentFile().getName() + "/" + file.getName());
                }
            }
        }
        OverlayWindows.print();
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("prefs: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Set<VideoView> preparedVideos = new HashSet<>();
    /** The screens started for a result, which they hand back when they close. */
    private final Set<Intent.FilterComparison> awaitingResults = new HashSet<>();

    private void launch(Intent intent) {
        System.out.println("started: " + intent.getComponent().getClassName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        screens.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
    }

    private final Map<String, Service> services = new HashMap<>();
    private long elapsed;

    /**
     * Lets the main looper run for some seconds while following the app: screens that are started
     * open on top and finished ones close, the screen-capture consent is answered "start now",
     * started services run (and get start.send's actions), other intents are printed.
     */
    private void follow(Application app, long seconds) throws Exception {
        Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        for (long s = 0; s < seconds; s++, elapsed++) {
            Thread.sleep(500); // the app's own threads (image loading) and server answers get real time
            for (String send : System.getProperty("start.send", "").split(",")) {
                if (send.startsWith(elapsed + ":")) {
                    System.out.println("sent to service: " + send);
                    app.startService(new Intent(app, CoreService.class).setAction(send.substring(send.indexOf(':') + 1)));
                }
            }
            for (int step = 0; step < 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    if (!services.containsKey(type.getName())) {
                        services.put(type.getName(), Robolectric.buildService(type, next).create().get());
                    }
                    services.get(type.getName()).onStartCommand(next, 0, 1);
                }
                List<Intent> started = new ArrayList<>();
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    started.add(0, next); // the latest comes first: the screens open in the order started
                }
                ShadowActivity.IntentForResult forResult;
                while ((forResult = shadowOf(screens.peek().get()).getNextStartedActivityForResult()) != null) {
                    awaitingResults.add(new Intent.FilterComparison(forResult.intent));
                }
                for (Intent screen : started) {
                    if (screen.getComponent() != null && app.getPackageName().equals(screen.getComponent().getPackageName())) {
                        launch(screen);
                    } else if (consent.getComponent().equals(screen.getComponent())) {
                        System.out.println("screen capture: start now");
                        shadowOf(screens.peek().get()).receiveResult(screen, Activity.RESULT_OK, new Intent());
                    } else {
                        System.out.println("intent sent: " + screen);
                    }
                }
                if (!services.isEmpty()) {
                    Thread.sleep(100); // the recorder's threads work in real time
                }
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                Activity done = screens.pop().pause().stop().destroy().get();
                System.out.println("finished: " + done.getClass().getName());
                if (awaitingResults.remove(new Intent.FilterComparison(done.getIntent()))) {
                    shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
            prepareVideos(screens.peek().get().getWindow().getDecorView());
        }
    }

    /** What a device's media player does once a video view has a file: it reports it prepared. */
    private void prepareVideos(View view) throws IOException {
        if (view instanceof VideoView && shadowOf((VideoView) view).getVideoPath() != null && preparedVideos.add((VideoView) view)) {
            String path = shadowOf((VideoView) view).getVideoPath();
            MediaPlayer player = new MediaPlayer();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(videoLength(new File(path.replaceFirst("^file://", ""))), 0));
            player.setDataSource(path);
            player.prepare();
            shadowOf((VideoView) view).getOnPreparedListener().onPrepared(player);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                prepareVideos(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A video goes to the app's video folder, an image to its screenshot folder, a WAV (music) to
     * the device's Music folder; the file keeps its time. TestMedia reads a video as one of its own
     * (its length and size from its MP4 headers, its bytes in timed samples), and the media shadows
     * learn a WAV's length and its PCM as a raw audio track, under the copy's path and the original's.
     */
    private static String copyIntoApp(File source) throws IOException {
        boolean video = FileUtils.isVideoFile(source.getPath());
        boolean music = source.getName().endsWith(".wav");
        if (music) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        File dir = music ? new File(Environment.getExternalStorageDirectory(), "Music")
                : new File(video ? ScreenshotApp.getVideoDir() : ScreenshotApp.getImageDir());
        dir.mkdirs();
        File target = new File(dir, source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        for (File file : new File[]{source, target}) {
            if (video) {
                TestMedia.readVideo(file.getPath(), videoLength(file), header(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                        header(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else if (music) {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                String text = new String(wav.array(), StandardCharsets.ISO_8859_1);
                int fmt = text.indexOf("fmt ");
                int channels = wav.getShort(fmt + 10);
                int rate = wav.getInt(fmt + 12);
                int data = text.indexOf("data", fmt);
                byte[] pcm = Arrays.copyOfRange(wav.array(), data + 8, data + 8 + wav.getInt(data + 4));
                int length = (int) (pcm.length / 2L / channels * 1000 / rate);
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(length));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(length, 0));
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                        MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm);
            }
        }
        System.out.println("copied: " + target.getParentFile().getName() + "/" + target.getName());
        return target.getPath();
    }

    /** The length in ms of a video that TestMedia holds, or that the MP4's headers give (0 for another file). */
    private static int videoLength(File file) {
        TestMedia.Video video = TestMedia.get(file.getPath());
        if (video != null) {
            return (int) video.durationMs();
        }
        return header(file, MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    /** The duration (ms) or video size that the MP4's headers give (0 for another file). */
    private static int header(File file, int key) {
        String value = ShadowMp4Metadata.fromHeaders(file.getPath(), key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * One user action: "up" taps the toolbar's up arrow; a view of the app's overlay windows is
     * touched through its window (see {@link OverlayWindows#touch}); "swipe:name" drags a finger
     * leftwards across the view's middle; "drag:name>X:Y" drags one from the view's middle (or from
     * the point before ">") to that point of the screen; a drawer item or a menu item not shown as a view is chosen by its
     * id name;
     * anything else goes to {@link Screen#act} in the topmost window ("name" taps the view with that
     * id name or text, "~name" long-presses it, "name=text" types into it).
     */
    private static void tap(Activity activity, String click) {
        System.out.println("click: " + click);
        if (click.equals("up")) {
            ArrayList<View> arrows = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(arrows, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            arrows.get(0).performClick();
            return;
        }
        if (OverlayWindows.find(click.replaceFirst("^(swipe:|drag:|~)", "").split(">")[0]) != null) {
            OverlayWindows.touch(click);
            return;
        }
        if (click.startsWith("swipe:")) {
            View view = Screen.find(click.substring(6));
            stroke(view, new float[]{view.getWidth() * 3 / 4f, view.getHeight() / 2f}, new float[]{view.getWidth() / 4f, view.getHeight() / 2f});
            return;
        }
        if (click.startsWith("drag:")) {
            String[] ends = click.substring(5).split(">");
            View window = ends[0].contains(":") ? activity.getWindow().getDecorView() : Screen.find(ends[0]).getRootView();
            stroke(window, point(ends[0]), point(ends[1]));
            return;
        }
        int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
        NavigationView drawer = findNavigationView(activity.getWindow().getDecorView());
        if (id != 0 && drawer != null && drawer.getMenu().findItem(id) != null) {
            // A drawer item's action view carries the item's id too.
            drawer.getMenu().performIdentifierAction(id, 0);
        } else if (id != 0 && Screen.find(click) == null) {
            shadowOf(activity).clickMenuItem(id);
        } else {
            Screen.act(click);
        }
    }

    /** A finger put down on the view at one point, moved to the other in 10 steps and lifted. */
    private static void stroke(View view, float[] from, float[] to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** The point X:Y of the screen (of screen.png), or the middle of the view of that name in its window. */
    private static float[] point(String name) {
        String[] xy = name.split(":");
        if (xy.length == 2) {
            return new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
        }
        View view = Screen.find(name);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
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
