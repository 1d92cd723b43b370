package com.welnedor.ss;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Takes the raw H.264 and AAC streams out of an MP4 that was not finished (its recording was cut
 * off), using the stream parameters the recorder kept. Each call returns 0 on success.
 * Without the file's index, the samples in its media data are told apart by their form: a video
 * sample is a run of length-prefixed NAL units; the bytes between video samples are audio.
 */
public class Mp4RawDataFixer {
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int ADTS_HEADER = 7;
    private static final int ADTS_MAX_FRAME = 0x1FFF;

    private byte[] sps;
    private byte[] pps;
    private byte[] adtsHeader;

    /**
     * The parameter sets as the encoder gave them, with or without their start codes.
     */
    public int setAVCParameters(byte[] sps, byte[] pps) {
        this.sps = stripStartCode(sps);
        this.pps = stripStartCode(pps);
        return this.sps.length > 0 && this.pps.length > 0
                && (this.sps[0] & 0x1f) == 7 && (this.pps[0] & 0x1f) == 8 ? 0 : -1;
    }

    /**
     * The AAC AudioSpecificConfig (object type, sampling frequency index, channels), from which
     * each audio frame gets its ADTS header.
     */
    public int setAACAudioSpecificConfig(byte[] adts) {
        if (adts == null || adts.length < 2) {
            return -1;
        }
        int objectType = (adts[0] & 0xff) >> 3;
        int frequencyIndex = ((adts[0] & 0x07) << 1) | ((adts[1] & 0xff) >> 7);
        int channels = (adts[1] >> 3) & 0x0f;
        if (objectType < 1 || objectType > 4 || frequencyIndex > 12) {
            return -1;
        }
        adtsHeader = new byte[]{(byte) 0xFF, (byte) 0xF1,
                (byte) (((objectType - 1) << 6) | (frequencyIndex << 2) | (channels >> 2)),
                (byte) ((channels & 3) << 6), 0, 0x1F, (byte) 0xFC};
        return 0;
    }

    /**
     * Writes the video as an Annex-B stream (parameter sets first) to h264Path and the audio as
     * ADTS frames to aacPath (none without an audio config).
     */
    public int extractAVStream(String mp4Path, String h264Path, String aacPath) {
        if (sps == null || pps == null) {
            return -1;
        }
        try (OutputStream h264 = new FileOutputStream(h264Path); OutputStream aac = new FileOutputStream(aacPath)) {
            byte[] file = readFile(mp4Path);
            long[] mdat = findMediaData(file);
            if (mdat == null) {
                return -1;
            }
            writeNal(h264, sps, 0, sps.length);
            writeNal(h264, pps, 0, pps.length);
            int pos = (int) mdat[0];
            int end = (int) mdat[1];
            int audioStart = -1;
            while (pos < end) {
                int length = nalLength(file, pos, end);
                if (length > 0) {
                    writeAudio(aac, file, audioStart, pos);
                    audioStart = -1;
                    writeNal(h264, file, pos + 4, length);
                    pos += 4 + length;
                } else {
                    if (audioStart < 0) {
                        audioStart = pos;
                    }
                    pos++;
                }
            }
            writeAudio(aac, file, audioStart, end);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static byte[] stripStartCode(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        int skip = 0;
        while (skip < data.length - 1 && data[skip] == 0) {
            skip++;
        }
        if (skip >= 2 && data[skip] == 1) {
            skip++;
        } else {
            skip = 0;
        }
        byte[] out = new byte[data.length - skip];
        System.arraycopy(data, skip, out, 0, out.length);
        return out;
    }

    private static byte[] readFile(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        }
    }

    private static long readInt(byte[] data, int pos) {
        return ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xffL) << 16) | ((data[pos + 2] & 0xffL) << 8) | (data[pos + 3] & 0xffL);
    }

    /**
     * {start, end} of the 'mdat' box's data. An unfinished file has no final size in its header
     * (0), or one past the file's end: the data then runs to the end.
     */
    private static long[] findMediaData(byte[] file) {
        int pos = 0;
        while (pos + 8 <= file.length) {
            long size = readInt(file, pos);
            int header = 8;
            if (size == 1 && pos + 16 <= file.length) {
                size = (readInt(file, pos + 8) << 32) | readInt(file, pos + 12);
                header = 16;
            }
            if (size == 0 || pos + size > file.length) {
                size = file.length - pos;
            }
            if ("mdat".equals(new String(file, pos + 4, 4))) {
                return new long[]{pos + header, pos + size};
            }
            if (size < header) {
                return null;
            }
            pos += (int) size;
        }
        return null;
    }

    /**
     * The length of the NAL unit whose 4-byte length prefix is at pos, or 0 when the bytes there
     * are not one (a length that does not fit, a set forbidden bit, an unknown unit type).
     */
    private static int nalLength(byte[] file, int pos, int end) {
        if (pos + 5 > end) {
            return 0;
        }
        long length = readInt(file, pos);
        int header = file[pos + 4];
        int type = header & 0x1f;
        if (length < 1 || length > end - pos - 4 || (header & 0x80) != 0 || type < 1 || type > 12) {
            return 0;
        }
        return (int) length;
    }

    private static void writeNal(OutputStream out, byte[] data, int offset, int length) throws IOException {
        out.write(START_CODE);
        out.write(data, offset, length);
    }

    /**
     * Audio bytes [start, end) as ADTS frames, split where a frame would be too long for its header.
     */
    private void writeAudio(OutputStream out, byte[] file, int start, int end) throws IOException {
        if (adtsHeader == null || start < 0) {
            return;
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int pos = start; pos < end; ) {
            int length = Math.min(end - pos, ADTS_MAX_FRAME - ADTS_HEADER);
            int frameLength = length + ADTS_HEADER;
            byte[] header = adtsHeader.clone();
            header[3] |= (byte) (frameLength >> 11);
            header[4] = (byte) (frameLength >> 3);
            header[5] |= (byte) ((frameLength & 7) << 5);
            frames.write(header);
            frames.write(file, pos, length);
            pos += length;
        }
        frames.writeTo(out);
    }
}
