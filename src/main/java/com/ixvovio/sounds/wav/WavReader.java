/*
 * Parses a RIFF WAVE header one chunk at a time until the data chunk. It takes the format from the
 * fmt chunk and records where the PCM data starts and how long it is. WAV fields are little-endian
 * but DataInputStream reads big-endian, so each number is byte-reversed after it is read.
 * byte2f_array is a separate static helper that turns raw PCM bytes into floats for the encoders.
 */
package com.ixvovio.sounds.wav;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the header of a PCM WAV file: the format and where the data lies.
 */
public class WavReader {

    private int mSampleRate;
    private int mChannels;
    private int mBitsPerSample;
    private long mDataStart;
    private long mDataLength;

    public WavReader(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                throw new IOException("Not a RIFF file: " + file);
            }
            // The RIFF size field is read and ignored.
            in.readInt();
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                throw new IOException("Not a WAVE file: " + file);
            }
            // Bytes consumed so far: "RIFF", the size and "WAVE". position tracks the file offset
            // as chunks are passed.
            long position = 12;
            // The loop ends only at a data chunk. A file that ends first makes readFully throw
            // EOFException.
            while (true) {
                in.readFully(id);
                // Chunk sizes are unsigned 32-bit values, and the mask keeps, for example,
                // 0x80000000 positive.
                long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                position += 8;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("data")) {
                    mDataStart = position;
                    // Clamped to the bytes actually present. For example, a 1000-byte file with
                    // data at 44 and size 0xFFFFFFFF gives 956.
                    mDataLength = Math.min(size, file.length() - position);
                    break;
                }
                if (chunk.equals("fmt ")) {
                    int format = Short.reverseBytes(in.readShort());
                    mChannels = Short.reverseBytes(in.readShort());
                    mSampleRate = Integer.reverseBytes(in.readInt());
                    // Skips the 4-byte byte rate and the 2-byte block align.
                    in.skipBytes(6);
                    mBitsPerSample = Short.reverseBytes(in.readShort());
                    // Format codes are read as signed shorts; only 1 and -2 pass.
                    if ((format != 1 && format != -2) || mChannels < 1) {
                        throw new IOException("Not a PCM WAV file: " + file);
                    }
                    // 16 bytes of fmt have been read, so the rest plus any pad byte is skipped.
                    // For example, size 18 skips 2.
                    in.skipBytes((int) (size - 16 + (size & 1)));
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
                // Chunks are padded to an even length, so size 7 advances 8.
                position += size + (size & 1);
            }
        }
        // A fmt chunk that comes after data is never read, which also leaves the rate at 0.
        if (mSampleRate <= 0) {
            throw new IOException("No fmt chunk in " + file);
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public long getDataStart() {
        return mDataStart;
    }

    public long getDataLength() {
        return mDataLength;
    }

    /**
     * Little-endian PCM of byteWidth bytes a sample (1 is unsigned) to floats in -1..1, written
     * from outOffset on. False for another width.
     */
    public static boolean byte2f_array(int byteWidth, byte[] in, int byteCount, float[] out, int outOffset) {
        if (byteWidth < 1 || byteWidth > 4) {
            return false;
        }
        // A trailing partial sample is ignored.
        int samples = byteCount / byteWidth;
        // The scale is 2^(8×width−1). For width 2 it is 32768, so -32768 maps to -1.0 and 32767 to
        // about 0.99997.
        float scale = 1L << (8 * byteWidth - 1);
        for (int i = 0, b = 0; i < samples; i++, b += byteWidth) {
            int value;
            if (byteWidth == 1) {
                // 8-bit samples are unsigned, so 0 gives -1.0 and 255 gives 127/128.
                value = (in[b] & 0xFF) - 128;
            } else {
                // The top byte keeps its sign; the lower ones are unsigned.
                value = in[b + byteWidth - 1];
                for (int k = byteWidth - 2; k >= 0; k--) {
                    // For example, the 24-bit bytes 00 00 80 give -128, then -32768, then
                    // -8388608, which over 2^23 is -1.0.
                    value = (value << 8) | (in[b + k] & 0xFF);
                }
            }
            out[outOffset + i] = value / scale;
        }
        return true;
    }
}
