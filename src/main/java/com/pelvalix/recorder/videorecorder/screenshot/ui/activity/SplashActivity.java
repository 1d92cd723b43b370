/*
 * Adds a static handle on the live instance to MainActivity's behaviour. onCreate sets the handle
 * before the parent's startup runs, and onDestroy clears it only if it still points to the
 * instance being destroyed. launch starts the screen in a new task, either directly or by sending
 * a PendingIntent when restart is set.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's way in from outside its screens (the floating menu's home item): the startup gate of
 * MainActivity, which Home closes once it is up.
 */
public class SplashActivity extends MainActivity {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static SplashActivity INSTANCE;

    public static SplashActivity getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SplashActivity();
        }
        return INSTANCE;
    }

    public static void launch(Context context, boolean restart, boolean isHomeKeyUp) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (restart) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
            // its extras. A send that fails because the intent was cancelled is ignored.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // nothing
            }
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the parent's startup can already reach the instance.
        INSTANCE = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // When a newer instance has already replaced the handle, it keeps it.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }
}
