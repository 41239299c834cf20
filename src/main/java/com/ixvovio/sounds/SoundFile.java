/*
 * Opens a WAV file through WavReader and streams its PCM data in the frame order that a Blocks
 * gives, up to 4096 frames per read. Each block read goes first to the ReadFloatBlockListener,
 * which converts and consumes it, and then its progress goes to the progress listener. A false
 * from either listener, or a short read, stops the stream and makes ReadFileFloatBlocks return
 * false. Both listeners are stored on the instance, so callers set them before reading, and a
 * later setter replaces the earlier listener for every later read.
 */
package com.ixvovio.sounds;

import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A sound opened from a PCM WAV file. Its blocks are read in order, one read block of
 * getCurBufferLen() frames at a time, and handed to the block listener.
 */
public class SoundFile {

    public interface SoundFileProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    /**
     * byteBuf holds byteCount bytes of PCM (-1 when the file ends before the block does),
     * floatBuf has room for one read block for the listener to fill, and frameCount frames of
     * totalFrames have been read so far. Returning false stops the read.
     */
    public interface ReadFloatBlockListener {
        boolean reportReadBlock(byte[] byteBuf, float[] floatBuf, int byteCount, int frameCount,
                                int totalFrames, int byteWidth, int frameBytes, int channels);
    }

    /**
     * For 16-bit stereo, frameBytes is 4, so byteBuf holds 16384 bytes and floatBuf holds 8192
     * floats.
     */
    private static final int BUFFER_FRAMES = 4096;

    private final File mFile;
    private final WavReader mHeader;
    private final Blocks mBlocks;
    private SoundFileProgressListener mProgressListener;
    private ReadFloatBlockListener mReadFloatBlockListener;

    public SoundFile(File file) throws IOException {
        mFile = file;
        mHeader = new WavReader(file);
        // Any partial frame at the end is dropped. For example, 88203 data bytes of 16-bit stereo
        // give 88203 / 4 = 22050 frames.
        mBlocks = new Blocks((int) (mHeader.getDataLength() / getFrameBytes()));
    }

    public int getSampleRate() {
        return mHeader.getSampleRate();
    }

    public int getChannels() {
        return mHeader.getChannels();
    }

    public int getBitDepth() {
        return mHeader.getBitsPerSample();
    }

    /**
     * The frames in one read block.
     */
    public int getCurBufferLen() {
        return BUFFER_FRAMES;
    }

    public Blocks getBlocks() {
        return mBlocks;
    }

    public void setProgressListener(SoundFileProgressListener listener) {
        mProgressListener = listener;
    }

    public void setReadFloatBlockListener(ReadFloatBlockListener listener) {
        mReadFloatBlockListener = listener;
    }

    private int getFrameBytes() {
        // Bytes per sample round up, so 12 bits take 2 bytes and 24 bits take 3, and the result is
        // multiplied by the channel count.
        return getChannels() * ((getBitDepth() + 7) / 8);
    }

    public boolean ReadFileFloatBlocks(Blocks blocks) throws IOException {
        int byteWidth = (getBitDepth() + 7) / 8;
        int frameBytes = getFrameBytes();
        int totalFrames = blocks.getNumFrames();
        byte[] byteBuf = new byte[BUFFER_FRAMES * frameBytes];
        float[] floatBuf = new float[BUFFER_FRAMES * getChannels()];
        int frameCount = 0;
        try (RandomAccessFile in = new RandomAccessFile(mFile, "r")) {
            for (int[] range : blocks.getRanges()) {
                // Each range seeks to its own start, so ranges can be in any file order. The long
                // cast keeps frame × frameBytes from overflowing int on large files.
                in.seek(mHeader.getDataStart() + (long) range[0] * frameBytes);
                // The last read of a range can be shorter. For example, range 100..5100 reads 4096
                // frames and then 904.
                for (int frame = range[0]; frame < range[1]; frame += BUFFER_FRAMES) {
                    int want = Math.min(BUFFER_FRAMES, range[1] - frame) * frameBytes;
                    int byteCount = 0;
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // block is full or the file ends.
                    while (byteCount < want) {
                        int read = in.read(byteBuf, byteCount, want - byteCount);
                        if (read < 0) {
                            break;
                        }
                        byteCount += read;
                    }
                    if (byteCount < want) {
                        // A short block is flagged as -1 and not counted. The listener still sees
                        // it before the method returns false.
                        byteCount = -1;
                    } else {
                        frameCount += byteCount / frameBytes;
                    }
                    if (mReadFloatBlockListener != null && !mReadFloatBlockListener.reportReadBlock(byteBuf,
                            floatBuf, byteCount, frameCount, totalFrames, byteWidth, frameBytes, getChannels())) {
                        return false;
                    }
                    if (byteCount == -1) {
                        return false;
                    }
                    if (mProgressListener != null
                            && !mProgressListener.reportProgress(frameCount * 1.0 / totalFrames)) {
                        return false;
                    }
                }
            }
        }
        // Reached only when every range was read in full and no listener asked to stop.
        return true;
    }

    public boolean ReadFileFloatBlocksActive(Blocks blocks) throws IOException {
        return ReadFileFloatBlocks(blocks);
    }
}
