/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: the copy behind trimming, joining, transcoding and saving an edit.
 * Copies the samples of [beginMs, endMs] of each source, the sources one after the other, into a new
 * MP4 with Android's MediaExtractor and MediaMuxer. Nothing is encoded again: the output keeps the
 * sources' frame size and bitrate (a new size or drawn overlays would need a device's codecs and a
 * renderer). The first source gives the output its video and audio tracks and its rotation, to
 * which the job adds its own.
 */
package com.qiniu.pili.droid.shortvideo;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RemuxJob extends MediaJob {
    private final List<String> sources;
    private final long beginUs;
    private final long endUs;
    private final int rotation;

    RemuxJob(List<String> sources, long beginMs, long endMs, int rotation, String destPath,
             PLVideoSaveListener listener) {
        super(destPath, listener);
        this.sources = sources;
        this.beginUs = beginMs * 1000;
        this.endUs = endMs == Long.MAX_VALUE ? Long.MAX_VALUE : endMs * 1000;
        this.rotation = rotation;
    }

    @Override
    void work() throws IOException {
        MediaMuxer muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // The output track of each kind ("video", "audio"), from the first source.
            Map<String, Integer> outputTracks = new HashMap<>();
            long offsetUs = 0;
            for (int s = 0; s < sources.size() && !canceled; s++) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(sources.get(s));
                    int count = extractor.getTrackCount();
                    if (s == 0) {
                        addTracks(extractor, muxer, outputTracks);
                    }
                    long spanUs = 0;
                    for (int t = 0; t < count && !canceled; t++) {
                        Integer output = outputTracks.get(kind(extractor.getTrackFormat(t)));
                        if (output != null) {
                            float done = s + t / (float) count;
                            spanUs = Math.max(spanUs, copyTrack(extractor, t, muxer, output, offsetUs,
                                    done / sources.size(), 1f / count / sources.size()));
                        }
                    }
                    offsetUs += spanUs;
                } finally {
                    extractor.release();
                }
            }
            muxer.stop();
        } finally {
            muxer.release();
        }
        progress(1);
    }

    private void addTracks(MediaExtractor extractor, MediaMuxer muxer, Map<String, Integer> outputTracks)
            throws IOException {
        for (int t = 0; t < extractor.getTrackCount(); t++) {
            MediaFormat format = extractor.getTrackFormat(t);
            String kind = kind(format);
            if (kind != null && !outputTracks.containsKey(kind)) {
                outputTracks.put(kind, muxer.addTrack(format));
                if ("video".equals(kind)) {
                    int degrees = format.containsKey(MediaFormat.KEY_ROTATION)
                            ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
                    muxer.setOrientationHint((degrees + rotation) % 360);
                }
            }
        }
        if (outputTracks.isEmpty()) {
            throw new IOException("no video or audio track in " + sources.get(0));
        }
        muxer.start();
    }

    /**
     * Copies one track from the sync sample before the begin up to the end, shifted to start at
     * offsetUs, and returns the time it spans.
     */
    private long copyTrack(MediaExtractor extractor, int track, MediaMuxer muxer, int output, long offsetUs,
                           float progressFrom, float progressShare) {
        MediaFormat format = extractor.getTrackFormat(track);
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
        long spanUs = Math.min(endUs, durationUs) - beginUs;
        ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastUs = 0;
        extractor.selectTrack(track);
        extractor.seekTo(beginUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        while (!canceled) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            long timeUs = extractor.getSampleTime();
            if (size < 0 || timeUs > endUs) {
                break;
            }
            lastUs = Math.max(0, timeUs - beginUs);
            info.set(0, size, offsetUs + lastUs, extractor.getSampleFlags());
            muxer.writeSampleData(output, buffer, info);
            if (spanUs > 0) {
                progress(progressFrom + progressShare * Math.min(1f, lastUs / (float) spanUs));
            }
            extractor.advance();
        }
        extractor.unselectTrack(track);
        return spanUs > 0 ? spanUs : lastUs + 1;
    }

    private static String kind(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null) {
            return null;
        }
        return mime.startsWith("video/") ? "video" : mime.startsWith("audio/") ? "audio" : null;
    }
}
