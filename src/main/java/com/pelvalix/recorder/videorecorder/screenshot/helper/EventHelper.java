package com.pelvalix.recorder.videorecorder.screenshot.helper;

/**
 * Sends the app's numbered events (65538: the camera bubble was closed).
 */
public class EventHelper {

    private static final EventHelper INSTANCE = new EventHelper();

    public static EventHelper getInstance() {
        return INSTANCE;
    }

    public void sendEvent(int event) {
        throw new UnsupportedOperationException("not yet: overlay");
    }
}
