package com.pelvalix.recorder.videorecorder.screenshot.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes the recording's encoded tracks into the MP4 file. The muxer starts once every encoder has
 * its track, and stops when the last one has released. While the recording runs, the stream
 * parameters sit beside the file (path + ".sps", ".pps", ".adts"), so that an interrupted
 * recording can be rebuilt (RecordingStore); a finished one removes them.
 */
public class MediaMuxerWrapper {

    /**
     * The state of a recording, as the floating window and the notification show it.
     */
    public enum RecordState {
        INIT, START, PAUSE, RESUME, STOP
    }

    private final String outputPath;
    private final MediaMuxer muxer;
    private final ArrayList<MediaEncoder> encoders = new ArrayList<>();
    private int trackCount;
    private int stoppedCount;
    private boolean started;
    private RecordState state = RecordState.INIT;
    private long pauseStartUs;
    private long resumeUs;
    private long pausedUs;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        this.outputPath = outputPath;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return outputPath;
    }

    public RecordState getState() {
        return state;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        state = RecordState.START;
        for (MediaEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        state = RecordState.STOP;
        for (MediaEncoder encoder : encoders) {
            encoder.stop();
        }
    }

    public synchronized void pauseRecording() {
        state = RecordState.PAUSE;
        pauseStartUs = System.nanoTime() / 1000;
    }

    /**
     * The pause is cut out of the timeline: later samples are moved back by its length.
     */
    public synchronized void resumeRecording() {
        state = RecordState.RESUME;
        resumeUs = System.nanoTime() / 1000;
        pausedUs += resumeUs - pauseStartUs;
    }

    synchronized int addTrack(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video/")) {
            writeSideFile(".sps", format.getByteBuffer("csd-0"));
            writeSideFile(".pps", format.getByteBuffer("csd-1"));
        } else {
            writeSideFile(".adts", format.getByteBuffer("csd-0"));
        }
        trackCount++;
        return muxer.addTrack(format);
    }

    /**
     * Starts the muxer once every encoder has added its track.
     */
    synchronized boolean start() {
        if (!started && trackCount == encoders.size()) {
            muxer.start();
            started = true;
        }
        return started;
    }

    /**
     * Every encoder has released: the file is complete.
     */
    public synchronized boolean isFinished() {
        return !encoders.isEmpty() && stoppedCount == encoders.size();
    }

    synchronized boolean isStarted() {
        return started;
    }

    /**
     * Samples made while paused, or before the resume, are dropped.
     */
    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (state == RecordState.PAUSE || info.presentationTimeUs < resumeUs) {
            return;
        }
        info.presentationTimeUs -= pausedUs;
        muxer.writeSampleData(track, data, info);
    }

    /**
     * Called by each encoder as it releases; the last one finishes the file.
     */
    synchronized void stop() {
        if (++stoppedCount < encoders.size()) {
            return;
        }
        if (started) {
            try {
                muxer.stop();
            } catch (IllegalStateException noSamples) {
                // a recording stopped before its first sample has no playable file
            }
            started = false;
        }
        muxer.release();
        for (String ext : new String[]{".sps", ".pps", ".adts"}) {
            new File(outputPath + ext).delete();
        }
    }

    private void writeSideFile(String ext, ByteBuffer data) {
        if (data == null) {
            return;
        }
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        try (FileOutputStream out = new FileOutputStream(outputPath + ext)) {
            out.write(bytes);
        } catch (IOException ignored) {
            // without it the recording can't be rebuilt after a crash, but it records
        }
    }
}
