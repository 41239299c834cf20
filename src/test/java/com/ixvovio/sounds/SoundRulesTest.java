/*
 * Plain JUnit tests check WavReader.byte2f_array for sample widths of one to four bytes, plus the
 * rejection of width five. They also check that Blocks.copy keeps only the requested frame range
 * and leaves its source unchanged.
 */
package com.ixvovio.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvovio.sounds.wav.WavReader;

import org.junit.Test;

public class SoundRulesTest {

    @Test
    public void byte2fArrayReadsEachWidth() {
        float[] out = new float[3];
        assertTrue(WavReader.byte2f_array(1, new byte[]{0, (byte) 128, (byte) 192}, 3, out, 0));
        assertArrayEquals(new float[]{-1f, 0f, 0.5f}, out, 0f);
        // The last argument is the output start index. With 1, out[0] keeps the -1 from the
        // previous call and the two 16-bit samples fill out[1] and out[2].
        assertTrue(WavReader.byte2f_array(2, new byte[]{0, (byte) 0x80, 0, 0x40}, 4, out, 1));
        assertArrayEquals(new float[]{-1f, -1f, 0.5f}, out, 0f);
        assertTrue(WavReader.byte2f_array(3, new byte[]{0, 0, (byte) 0xC0}, 3, out, 0));
        assertEquals(-0.5f, out[0], 0f);
        assertTrue(WavReader.byte2f_array(4, new byte[]{0, 0, 0, 0x40}, 4, out, 0));
        assertEquals(0.5f, out[0], 0f);
        assertFalse(WavReader.byte2f_array(5, new byte[5], 5, out, 0));
    }

    @Test
    public void copyKeepsJustTheRangeAndLeavesTheOriginal() {
        Blocks blocks = new Blocks(1000);
        Blocks selection = blocks.copy(100, 600);
        assertEquals(500, selection.getNumFrames());
        // A copy's ranges stay in the source's frame numbers. Copying 50..10000 of the 100..600
        // selection gives 150..600: the start is shifted by 100 and the end is cut to the
        // selection's end.
        Blocks inner = selection.copy(50, 10000);
        assertArrayEquals(new int[]{150, 600}, inner.getRanges().get(0));
        // The original still holds one 0..1000 range after both copies.
        assertEquals(1, blocks.getRanges().size());
        assertArrayEquals(new int[]{0, 1000}, blocks.getRanges().get(0));
    }
}
