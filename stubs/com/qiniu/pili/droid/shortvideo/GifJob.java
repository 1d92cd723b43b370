/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: the GIF maker behind PLShortVideoComposer.extractVideoToGIF.
 * Takes frameCount frames spread evenly over [beginMs, endMs) with Android's
 * MediaMetadataRetriever, scales each to width x height and writes them as an animated GIF89a, each
 * frame shown 1/fps s, repeated forever when loop is set. Colours go to a fixed palette of 256
 * (3 bits red, 3 green, 2 blue); the frames are LZW-packed as the GIF format requires.
 */
package com.qiniu.pili.droid.shortvideo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class GifJob extends MediaJob {
    private static final int CLEAR = 256;
    private static final int END = 257;

    private final String sourcePath;
    private final long beginMs;
    private final long endMs;
    private final int frameCount;
    private final int width;
    private final int height;
    private final int fps;
    private final boolean loop;

    // The LZW writer's state: bits not yet written and the sub-block being filled.
    private OutputStream out;
    private int codeSize;
    private int bitBuffer;
    private int bitCount;
    private final byte[] block = new byte[255];
    private final int[] table = new int[4096 << 8];
    private int blockLength;

    GifJob(String sourcePath, long beginMs, long endMs, int frameCount, int width, int height, int fps,
           boolean loop, String destPath, PLVideoSaveListener listener) {
        super(destPath, listener);
        this.sourcePath = sourcePath;
        this.beginMs = beginMs;
        this.endMs = endMs;
        this.frameCount = Math.max(frameCount, 1);
        this.width = width;
        this.height = height;
        this.fps = Math.max(fps, 1);
        this.loop = loop;
    }

    @Override
    void work() throws IOException {
        if (width <= 0 || height <= 0 || endMs <= beginMs) {
            throw new IOException("nothing to make a GIF of");
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        out = new BufferedOutputStream(new FileOutputStream(destPath));
        try {
            retriever.setDataSource(sourcePath);
            writeHeader();
            for (int i = 0; i < frameCount && !canceled; i++) {
                long timeMs = beginMs + (endMs - beginMs) * i / frameCount;
                Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    throw new IOException("no frame at " + timeMs + " ms");
                }
                writeFrame(Bitmap.createScaledBitmap(frame, width, height, true));
                progress((i + 1f) / frameCount);
            }
            out.write(0x3B);
        } finally {
            out.close();
            retriever.release();
        }
    }

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        // A global colour table of 256 entries, 8 bits per primary.
        out.write(0xF7);
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            out.write((i >> 5) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        if (loop) {
            out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00});
        }
    }

    private void writeFrame(Bitmap frame) throws IOException {
        // Graphic control: the delay in hundredths of a second.
        out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
        writeShort(Math.round(100f / fps));
        out.write(new byte[]{0x00, 0x00});
        // The image covers the whole screen and uses the global colours.
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0);

        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        out.write(8);
        codeSize = 9;
        // The code of each string, a known code (prefix) followed by one more index; 0 for none.
        Arrays.fill(table, 0);
        int next = END + 1;
        writeCode(CLEAR, false);
        int prefix = paletteIndex(pixels[0]);
        for (int i = 1; i < pixels.length; i++) {
            int index = paletteIndex(pixels[i]);
            int code = table[prefix << 8 | index];
            if (code != 0) {
                prefix = code;
                continue;
            }
            writeCode(prefix, next > (1 << codeSize) - 1);
            if (next < 4096) {
                table[prefix << 8 | index] = next++;
            } else {
                // The table is full: start a new one.
                writeCode(CLEAR, false);
                codeSize = 9;
                Arrays.fill(table, 0);
                next = END + 1;
            }
            prefix = index;
        }
        writeCode(prefix, false);
        writeCode(END, false);
        if (bitCount > 0) {
            writeByte(bitBuffer);
        }
        bitBuffer = 0;
        bitCount = 0;
        if (blockLength > 0) {
            flushBlock();
        }
        out.write(0);
    }

    /** Writes a code at the current width; grow widens the codes after it (up to 12 bits). */
    private void writeCode(int code, boolean grow) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        if (grow && codeSize < 12) {
            codeSize++;
        }
    }

    private void writeByte(int value) throws IOException {
        block[blockLength++] = (byte) value;
        if (blockLength == block.length) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        out.write(blockLength);
        out.write(block, 0, blockLength);
        blockLength = 0;
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static int paletteIndex(int color) {
        return ((color >> 21) & 7) << 5 | ((color >> 13) & 7) << 2 | ((color >> 6) & 3);
    }
}
