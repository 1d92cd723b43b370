package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmeza.jbase.util.ViewUtils;

/**
 * Sends the app's numbered events (65538: the camera bubble was closed) as local broadcasts of
 * ACTION_EVENT with the number in EXTRA_EVENT, for any part of the app that registers for them.
 */
public class EventHelper {

    public static final String ACTION_EVENT = "com.pelvalix.recorder.action.EVENT";
    public static final String EXTRA_EVENT = "event";

    private static final EventHelper INSTANCE = new EventHelper();

    public static EventHelper getInstance() {
        return INSTANCE;
    }

    public void sendEvent(int event) {
        LocalBroadcastManager.getInstance(ViewUtils.getContext())
                .sendBroadcast(new Intent(ACTION_EVENT).putExtra(EXTRA_EVENT, event));
    }
}
