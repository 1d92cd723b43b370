package com.welnedor.ss;

/**
 * Takes the raw H.264 and AAC streams out of an MP4 that was not finished (its recording was cut
 * off), using the stream parameters the recorder kept. Each call returns 0 on success.
 */
public class Mp4RawDataFixer {

    public int setAVCParameters(byte[] sps, byte[] pps) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public int setAACAudioSpecificConfig(byte[] adts) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public int extractAVStream(String mp4Path, String h264Path, String aacPath) {
        throw new UnsupportedOperationException("not yet: recording");
    }
}
