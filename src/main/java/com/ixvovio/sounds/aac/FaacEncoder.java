/*
 * Encodes a SoundFile's PCM into a compressed file through native faac calls that share one int
 * handle, with the isAAC flag passed straight to init. Initialize must run before Encode, because
 * Encode sizes its output buffer from the handle; Close releases the handle afterward. Encode
 * registers a block listener and lets the SoundFile read either every block or a selected frame
 * range. The listener encodes each block and writes the result to a temp file. Encode then drains
 * the encoder with flush and replaces the target file only when reading succeeded.
 */
package com.ixvovio.sounds.aac;

import com.ixvovio.sounds.SoundFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FaacEncoder {

    final String LOG_TAG = "faac-enc";

    static {
        // Runs once when the class loads, before any of the native methods below can be called.
        System.loadLibrary("faac");
    }

    /**
     * Native encoder handle from init; 0 means init failed, and every wrapper passes it to the
     * native side.
     */
    private int handle;

    private boolean mSaveSelectionOnly;

    private SoundFile mSoundFile;
    private File mOutFile, mTempOutFile;
    private int mStartFrame, mEndFrame;

    SoundFile.SoundFileProgressListener mProgressListener;

    public FaacEncoder(SoundFile sf, File outfile, int startframe, int endframe, boolean selectionOnly) {
        mSoundFile = sf;
        mOutFile = outfile;
        mTempOutFile = new File(outfile.getAbsolutePath() + ".temp");

        int i = 1;
        // Picks a free sibling name: if song.aac.temp exists it tries song.aac.temp1, then
        // song.aac.temp2, until a name is unused.
        while (mTempOutFile.exists()) {
            mTempOutFile = new File(outfile.getAbsolutePath() + ".temp" + i);
            i++;
        }

        mStartFrame = startframe;
        mEndFrame = endframe;
        mSaveSelectionOnly = selectionOnly;
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        mProgressListener = listener;
    }

    BufferedOutputStream mOutStream;
    private static final int OUTPUT_STREAM_BUFFER = 16 * 1024;
    private byte[] mByteBuffer;
    public boolean Encode() throws IOException {
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] byteBuf, float[] floatBuf, int byteCount, int frameCount, int totalframes,
                                           int bytewidth, int framebytes, int channels) {
                // A byte count of -1 makes the listener return false without encoding anything.
                if(byteCount == -1){
                    return false;
                }
                // The count passed is samples across all channels, not frames: 4096 bytes at 2
                // bytes per sample gives 2048.
                int len = encode(byteBuf, byteCount / bytewidth,  mByteBuffer);
                try{
                    mOutStream.write(mByteBuffer, 0, len);
                }catch (IOException e){
                    e.printStackTrace();
                    return false;
                }
                // Progress is frames read over total frames, so 500 of 2000 reports 0.25; with no
                // listener every block returns true.
                return mProgressListener == null || mProgressListener.reportProgress(frameCount * 1.0 / totalframes);
            }});

        // Allocated after the listener is set but before reading starts, so it exists when the
        // first block arrives; its size comes from the native side and needs a valid handle.
        mByteBuffer = new byte[getBufferSize(mSoundFile.getCurBufferLen())];

        FileOutputStream stream = new FileOutputStream(mTempOutFile);
        mOutStream = new BufferedOutputStream(stream, OUTPUT_STREAM_BUFFER);

        boolean result = false;
        if (!mSaveSelectionOnly) {
            result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        } else {
            // Selection mode reads only a copy of the block list cut to mStartFrame through
            // mEndFrame.
            result = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
        }

        // Twice the encoder's maximum output per call, used only by the drain loop below.
        int oBufLen = maxBytesOutput() * 2;
        byte[] oBuf = new byte[oBufLen];

        int len = 0;

        // Drains data the encoder still holds, repeating until flush returns zero or less; it runs
        // whether or not reading succeeded.
        do {
            len = flush(oBuf, oBufLen);

            if(len > 0){
                try{
                    mOutStream.write(oBuf, 0, len);
                }catch (IOException e){
                    stream.close();
                    mTempOutFile.delete();
                    return false;
                }

            }

        }
        while(len > 0);

        mOutStream.close();
        stream.close();

        // Only a successful read replaces the target, by deleting the old file and renaming the
        // temp; otherwise the partial temp file is removed.
        if(result) {
            mOutFile.delete();
            mTempOutFile.renameTo(mOutFile);
            return true;
        } else {
            mTempOutFile.delete();
            return false;
        }

    }

    /**
     * Writes a fixed tag byte sequence through mOutStream, so the stream must already be open.
     */
    private void addEmptyID3tag() throws IOException {
        byte[] id3 = { 0x49, 0x44, 0x33, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0F, 0x54, 0x50, 0x45, 0x31, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x01, (byte) 0xFF, (byte) 0xFE, 0x74, 0x00 };
        mOutStream.write(id3, 0, id3.length);
    }

    public boolean Initialize(int sampleRate, int channelCount, int sampleSize, boolean isAAC, int targetBitrate) {
        handle = init(sampleRate, channelCount, sampleSize, isAAC, targetBitrate);
        return (handle != 0);
    }

    public int encode(byte[] pcmBuffer, int bufSize, byte[] aacBuffer) {
        return encode(handle, pcmBuffer, bufSize, aacBuffer);
    }

    public void Close() {
        close(handle);
    }

    private int flush(byte[] aacBuffer, int bufLen) {
        return flush(handle, aacBuffer, bufLen);
    }

    private int getBufferSize(int bufSize) {
        return getBufferSize(handle, bufSize);
    }

    private int maxBytesOutput(){
        return maxBytesOutput(handle);
    }

    private native int init(int sampleRate, int channelCount, int sampleSize, boolean isAAC, int targetBitrate);

    private native int encode(int handle, byte[] pcmBuffer, int bufSize, byte[] aacBuffer);

    private native void close(int handle);

    private native int flush(int handle, byte[] aacBuffer, int bufLen);

    private native int getBufferSize(int handle, int curBufLength);

    private native int maxBytesOutput(int handle);

}
