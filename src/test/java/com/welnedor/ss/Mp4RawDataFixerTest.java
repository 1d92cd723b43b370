/*
 * Checks Mp4RawDataFixer's parameter checks and its raw stream extraction, both judged by return
 * codes: 0 for success, -1 for refusal. The extracted H.264 file holds the SPS as given, with its
 * own start code, then the PPS behind a 0,0,0,1 start code, then the sample from the mdat box with
 * its 4-byte length replaced by a start code.
 */
package com.welnedor.ss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Mp4RawDataFixerTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0a, (byte) 0xda, 0x10, (byte) 0x99};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};

    @Test
    public void parametersThatAreNotTheirKindAreRefused() {
        Mp4RawDataFixer fixer = new Mp4RawDataFixer();
        // Swapped parameters and a null first argument are refused; a one-byte audio config is
        // refused, and of the two two-byte configs only {0x12, 0x08} is accepted.
        assertEquals(-1, fixer.setAVCParameters(PPS, SPS));
        assertEquals(-1, fixer.setAVCParameters(null, PPS));
        assertEquals(-1, fixer.setAACAudioSpecificConfig(new byte[]{0x12}));
        assertEquals(-1, fixer.setAACAudioSpecificConfig(new byte[]{(byte) 0xf8, 0x08}));
        assertEquals(0, fixer.setAACAudioSpecificConfig(new byte[]{0x12, 0x08}));
    }

    /** A file without media data gives nothing; one whose mdat size was written is read only to it. */
    @Test
    public void onlyTheMediaDataIsTaken() throws Exception {
        File dir = Files.createTempDirectory("fix").toFile();
        String mp4 = new File(dir, "a.mp4").getPath();
        String h264 = new File(dir, "a.h264").getPath();
        String aac = new File(dir, "a.aac").getPath();
        Mp4RawDataFixer fixer = new Mp4RawDataFixer();
        // A missing input file gives -1.
        assertEquals(-1, fixer.extractAVStream(mp4, h264, aac));
        fixer.setAVCParameters(SPS, PPS);
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // A file holding only a free box and no mdat also gives -1.
            out.write(new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        }
        assertEquals(-1, fixer.extractAVStream(mp4, h264, aac));

        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // The mdat header declares 18 bytes: its 8-byte header, a 2-byte sample with its
            // 4-byte length, and four more bytes; the second sample starts past byte 18, outside
            // the box.
            out.write(new byte[]{0, 0, 0, 18, 'm', 'd', 'a', 't', 0, 0, 0, 2, 0x65, 0x11, 0x21, 0x21, 0x21, 0x21,
                    0, 0, 0, 2, 0x65, 0x22});
        }
        assertEquals(0, fixer.extractAVStream(mp4, h264, aac));
        // Only the first sample, 0x65 0x11, follows the parameters; the bytes after it inside the
        // box and the sample past the box are not written.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0a, (byte) 0xda, 0x10, (byte) 0x99,
                0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80, 0, 0, 0, 1, 0x65, 0x11}, Files.readAllBytes(new File(h264).toPath()));
        // Without an audio config the audio bytes are left out.
        assertEquals(0, new File(aac).length());
    }
}
