/*
 * Encodes a SoundFile's PCM into a FLAC file through native calls on an int handle. The native
 * encoder writes the temp file itself, so no Java stream is involved. Initialize opens it with the
 * temp path, the constructor's channel count, and the SoundFile's sample rate and bit depth.
 * Encode feeds each read block to process and, on success, renames the temp file over the target.
 * Close finishes and then releases the handle.
 */
package com.ixvovio.sounds.flac;

import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

public class FlacEncoder {

    static{
        // Loaded in this order when the class loads, before any native call.
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("FLAC");
    }

    private int handle;

    private boolean mSaveSelectionOnly;

    private SoundFile mSoundFile;
    private File outFile, mTempOutFile;
    private int mStartFrame, mEndFrame;

    SoundFile.SoundFileProgressListener mProgressListener;

    private int mChannels;

    public FlacEncoder(SoundFile sf, File outfile, int startframe, int endframe, boolean selectionOnly, int channels) {
        mSoundFile = sf;
        outFile = outfile;
        mTempOutFile = new File(outfile.getAbsolutePath() + ".temp");

        int i = 1;
        // Same temp naming as the other encoders: out.flac.temp, then out.flac.temp1,
        // out.flac.temp2, until a name is unused.
        while (mTempOutFile.exists()) {
            mTempOutFile = new File(outfile.getAbsolutePath() + ".temp" + i);
            i++;
        }

        mStartFrame = startframe;
        mEndFrame = endframe;
        mSaveSelectionOnly = selectionOnly;
        mChannels = channels;
    }

    public boolean Initialize(int compression){
        // The native side receives the temp path, not the target path, so the target is untouched
        // until Encode renames the temp file.
        handle = initialize(mTempOutFile.getAbsolutePath(), mChannels, mSoundFile.getSampleRate(), mSoundFile.getBitDepth(), compression);
        return (handle != 0);
    }

    public  boolean encode(byte[] data, int numFrames, int sampleWidth, int channels){
        return process(handle, data, numFrames, sampleWidth, channels);
    }

    public void Close(){
        // finish runs before delete, and both get the same handle; handle keeps its value
        // afterward.
        encoder_finish();
        encoder_delete();
    }

    private void encoder_finish(){
        finish(handle);
    }

    private void encoder_delete(){
        delete(handle);
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        mProgressListener = listener;
    }

    public boolean Encode() throws IOException {
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] byteBuf, float[] floatBuf, int byteCount, int frameCount, int totalframes,
                                           int bytewidth, int framebytes, int channels) {
                if(byteCount == -1){
                    return false;
                }
                // Passes frames, not samples: 4096 bytes of 16-bit stereo (4 bytes per frame)
                // gives 1024. The constructor's channel count is passed instead of the block's.
                boolean result = encode(byteBuf, byteCount / framebytes, bytewidth, mChannels);
                // A false result from the native process call makes the listener return false as
                // well.
                if(!result){
                    return false;
                }
                return mProgressListener == null || mProgressListener.reportProgress(frameCount * 1.0 / totalframes);

            }});

        boolean result = false;
        if (!mSaveSelectionOnly) {
            result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        } else {
            result = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
        }

        // On success the temp file replaces the target; on failure the temp file is deleted. Close
        // is not called here, so the caller must run it separately.
        if(result){
            outFile.delete();
            mTempOutFile.renameTo(outFile);
        }else{
            mTempOutFile.delete();
        }

        return result;
    }

    private native int initialize(String outputFile, int channels, int rate, int bitsPerSample, int compression);

    private native boolean process(int handle, byte[] data, int frames, int sampleWidth, int channels);

    private native int finish(int handle);

    private native int delete(int handle);

}
