package com.taltevo.android.media;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Muxes a raw H.264 stream and an optional raw AAC stream into an MP4.
 */
public class AudioFileUtils {

    /**
     * Returns the output path, or null when the streams could not be read. aacPath may be null
     * for a video without sound. The frames are spread evenly over durationSeconds.
     */
    public static String muxAudioVideo(String h264Path, double durationSeconds, String aacPath, String outputPath) {
        try {
            int frames;
            try (FileDataSourceImpl source = new FileDataSourceImpl(h264Path)) {
                frames = new H264TrackImpl(source).getSamples().size();
            }
            Movie movie = new Movie();
            // Each frame lasts frametick / timescale = (duration in ms) / (frames * 1000) seconds.
            movie.addTrack(new H264TrackImpl(new FileDataSourceImpl(h264Path), "eng",
                    frames * 1000L, (int) Math.round(durationSeconds * 1000)));
            if (aacPath != null) {
                movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aacPath)));
            }
            Container mp4 = new DefaultMp4Builder().build(movie);
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                mp4.writeContainer(out.getChannel());
            }
            return outputPath;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
