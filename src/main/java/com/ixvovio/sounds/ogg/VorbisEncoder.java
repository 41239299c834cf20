/*
 * Wraps a native Ogg Vorbis encoder reached through an int handle. Initialize opens it, Encode
 * streams the sound's PCM into it as floats, and Close releases it, in that order. Encode installs
 * a block listener on the SoundFile that converts each block with WavReader.byte2f_array, passes
 * it to the native encode, and then forwards progress. A handle of 0 means Initialize failed.
 */
package com.ixvovio.sounds.ogg;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.IOException;

/**
 * The native library writes the Ogg Vorbis file itself, at the path given to Initialize.
 */
public class VorbisEncoder {

    static {
        // Loading happens when the class is first used, so a missing library fails there rather
        // than at the first native call.
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
    }

    private int handle;

    private boolean mSaveSelectionOnly;

    private SoundFile mSoundFile;
    private int mStartFrame, mEndFrame;

    SoundFile.SoundFileProgressListener mProgressListener;

    public VorbisEncoder(SoundFile sf, int startframe, int endframe, boolean selectionOnly) {
        mSoundFile = sf;
        mStartFrame = startframe;
        mEndFrame = endframe;
        mSaveSelectionOnly = selectionOnly;
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * The quality is 0..10.
     */
    public boolean Initialize(File outFile, int channels, int sampleRate, int quality) {
        // Quality from 0 to 10 is scaled to the native range 0..1; for example, 5 becomes 0.5.
        handle = init(outFile.getAbsolutePath(), channels, sampleRate, quality / 10f);
        return (handle != 0);
    }

    /**
     * Initialize must have succeeded first. Close is not called here, so the caller must end the
     * stream.
     */
    public boolean Encode() throws IOException {
        mSoundFile.setReadFloatBlockListener((byteBuf, floatBuf, byteCount, frameCount, totalFrames,
                                              byteWidth, frameBytes, channels) -> {
            // A short read from the file ends encoding with false.
            if (byteCount == -1) {
                return false;
            }
            // The frame count is bytes over frame size; for example, 16384 / 4 = 4096 frames of
            // interleaved floats.
            if (!WavReader.byte2f_array(byteWidth, byteBuf, byteCount, floatBuf, 0)
                    || !encode(handle, floatBuf, byteCount / frameBytes)) {
                return false;
            }
            // With no progress listener, encoding always continues.
            return mProgressListener == null || mProgressListener.reportProgress(frameCount * 1.0 / totalFrames);
        });

        if (!mSaveSelectionOnly) {
            return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        }
        // A selection copies only frames from start to end out of the sound's current blocks, so
        // it keeps their play order.
        return mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
    }

    public void Close() {
        close(handle);
    }

    private native int init(String path, int channels, int rate, float quality);

    private native boolean encode(int handle, float[] interleaved, int frames);

    private native void close(int handle);
}
