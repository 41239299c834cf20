/*
 * Writes a 44-byte PCM WAV header with zero sizes, appends raw data through write while counting
 * its bytes, and on close seeks back to fill in the RIFF and data sizes. Calls must go
 * createWaveFile, then write any number of times, then closeWaveFile, with the file kept open in
 * between. Numbers are byte-reversed because RandomAccessFile writes big-endian.
 */
package com.ixvovio.sounds.wav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a PCM WAV file: the header first, then the data, then the sizes on close.
 */
public class WavWriter {

    private static final int HEADER_SIZE = 44;

    private final File mFile;
    private final int mSampleRate;
    private final int mChannels;
    private final int mBitsPerSample;
    private RandomAccessFile mOut;
    private long mDataSize;

    public WavWriter(File file, int sampleRate, int channels, int bitsPerSample) {
        mFile = file;
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitsPerSample = bitsPerSample;
    }

    public void createWaveFile() throws IOException {
        mOut = new RandomAccessFile(mFile, "rw");
        // Truncates an existing file so that no tail of a longer old file remains.
        mOut.setLength(0);
        // For stereo at 16 bits, block align is 4 and byte rate is 22050 × 4 = 88200.
        int blockAlign = mChannels * ((mBitsPerSample + 7) / 8);
        mOut.writeBytes("RIFF");
        mOut.writeInt(0);
        mOut.writeBytes("WAVEfmt ");
        mOut.writeInt(Integer.reverseBytes(16));
        mOut.writeShort(Short.reverseBytes((short) 1));
        mOut.writeShort(Short.reverseBytes((short) mChannels));
        mOut.writeInt(Integer.reverseBytes(mSampleRate));
        mOut.writeInt(Integer.reverseBytes(mSampleRate * blockAlign));
        mOut.writeShort(Short.reverseBytes((short) blockAlign));
        mOut.writeShort(Short.reverseBytes((short) mBitsPerSample));
        mOut.writeBytes("data");
        mOut.writeInt(0);
        mDataSize = 0;
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        mOut.write(buffer, offset, length);
        mDataSize += length;
    }

    public void closeWaveFile() throws IOException {
        mOut.seek(4);
        // The RIFF size counts everything after its own field: 36 + data. For example, 20000 data
        // bytes give 20036.
        mOut.writeInt(Integer.reverseBytes((int) (HEADER_SIZE - 8 + mDataSize)));
        // Offset 40 is the data chunk's size field.
        mOut.seek(HEADER_SIZE - 4);
        mOut.writeInt(Integer.reverseBytes((int) mDataSize));
        mOut.close();
    }
}
