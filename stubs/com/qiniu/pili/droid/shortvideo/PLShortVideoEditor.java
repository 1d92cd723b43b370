/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Previews a video on a GLSurfaceView with overlays and saves the edited result.
 */
package com.qiniu.pili.droid.shortvideo;

import android.opengl.GLSurfaceView;
import android.view.View;

public class PLShortVideoEditor {
    private final GLSurfaceView surfaceView;
    private final PLVideoEditSetting setting;
    private PLVideoPlayerListener playerListener;
    private PLVideoSaveListener saveListener;
    private PLVideoEncodeSetting encodeSetting;

    public PLShortVideoEditor(GLSurfaceView surfaceView, PLVideoEditSetting setting) {
        this.surfaceView = surfaceView;
        this.setting = setting;
    }

    public void setVideoPlayerListener(PLVideoPlayerListener listener) {
        playerListener = listener;
    }

    public void setVideoSaveListener(PLVideoSaveListener listener) {
        saveListener = listener;
    }

    public void setVideoEncodeSetting(PLVideoEncodeSetting setting) {
        encodeSetting = setting;
    }

    public void setBuiltinFilter(String filter) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void setMVEffect(String mvPath, String maskPath) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void setAudioMixFile(String path) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public long getDurationMs() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public long getCurrentPosition() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void seekTo(int positionMs) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void setVideoRange(long beginMs, long endMs) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void addImageView(PLImageView view) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void removeImageView(PLImageView view) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void removeTextView(PLTextView view) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void removePaintView(PLPaintView view) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void setViewTimeline(View view, long beginMs, long durationMs) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void startPlayback() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void resumePlayback() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void pausePlayback() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void stopPlayback() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void save() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void cancelSave() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }
}
