/*
 * Encodes a SoundFile into an MP3 file through native lame calls keyed by an int handle.
 * Initialize must come first: it stores the channel count and creates the handle. Encode registers
 * a listener that converts each read block to floats, encodes it into mMp3Buf and writes it to a
 * temp file. Encode then flushes the encoder once and swaps the temp file in on success. Cleanup
 * closes the stream and releases the native encoder.
 */
package com.ixvovio.sounds.mp3;

import android.util.Log;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Encoder{

    private SoundFile mSoundFile;
    private File mOutFile, mTempOutFile;
    private int mStartFrame, mEndFrame;
    private boolean mSaveSelectionOnly;

    private int handle;

    /**
     * 1 for mono and 0 otherwise; set at the start of Encode and passed on every float encode
     * call.
     */
    private int isMono;
    private BufferedOutputStream mOutStream;

    /**
     * Serves as both the output stream's buffer size and the length of mMp3Buf.
     */
    private int mCurBufLength;

    private int mChannels;

    private byte[] mMp3Buf;

    public MP3Encoder(){
    }

    public MP3Encoder(SoundFile sf, File outfile, int startframe, int endframe, boolean selectionOnly) {
        mSoundFile = sf;
        mOutFile = outfile;
        mTempOutFile = new File(outfile.getAbsolutePath() + ".temp");

        int i = 1;
        // Tries out.mp3.temp, then out.mp3.temp1, out.mp3.temp2, until a name is unused.
        while (mTempOutFile.exists()) {
            mTempOutFile = new File(outfile.getAbsolutePath() + ".temp" + i);
            i++;
        }

        mStartFrame = startframe;
        mEndFrame = endframe;
        mSaveSelectionOnly = selectionOnly;
    }

    private static final String LOG_TAG = "MP3Encoder";

    SoundFile.SoundFileProgressListener mProgressListener;

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        mProgressListener = listener;
    }

    public boolean Encode() throws IOException {
        // Depends on Initialize having stored mChannels; if it has not run, mChannels is 0 and
        // isMono becomes 0.
        isMono = mChannels == 1 ? 1 : 0;
        mSoundFile.setReadFloatBlockListener((byteBuf, floatBuf, byteCount, frameCount, totalFrames, byteWidth, frameBytes, channels) -> {

            if(byteCount == -1){
                return false;
            }
            // The raw bytes are converted into floatBuf first, because the native encode takes
            // floats.
            boolean result = WavReader.byte2f_array(byteWidth, byteBuf, byteCount, floatBuf, 0);
            if(!result)
                return false;
            Log.i(LOG_TAG, "reportReadBlock: readCount = " + byteCount + " framebytes = " + frameBytes + " bytewidth = " + byteWidth);
            // Passes frames per channel, computed as bytes over frame bytes: 4608 bytes of 16-bit
            // stereo gives 1152, and these are read from the floats converted above.
            int len = encode(floatBuf, byteCount / frameBytes, mMp3Buf, mCurBufLength);

            try{
                mOutStream.write(mMp3Buf, 0, len);
            }catch (IOException e){
                e.printStackTrace();
                return false;
            }

            // Progress is frames read over total frames; with no listener every block returns
            // true.
            return mProgressListener == null || mProgressListener.reportProgress(frameCount * 1.0 / totalFrames);

        });

        // Output room grows with the input: a current buffer length of 4096 gives 7200 + 5120 =
        // 12320 bytes, truncated to int.
        mCurBufLength = (int)(7200 + 1.25 * mSoundFile.getCurBufferLen());

        mOutStream = new BufferedOutputStream(new FileOutputStream(mTempOutFile), mCurBufLength);
        mMp3Buf = new byte[mCurBufLength];

        boolean result = false;
        if (!mSaveSelectionOnly) {
            result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        } else {
            result = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
        }

        // Writes the encoder's remaining output once, after reading, whether or not reading
        // succeeded; the stream is flushed but stays open until Cleanup.
        int len = flushEncoder(mMp3Buf, mMp3Buf.length);
        mOutStream.write(mMp3Buf, 0, len);
        mOutStream.flush();

        // Only a successful read deletes the old target and renames the temp file; otherwise the
        // temp file is deleted.
        if(result){
            mOutFile.delete();
            mTempOutFile.renameTo(mOutFile);
            return true;
        }else{
            mTempOutFile.delete();
            return false;
        }

    }

    public void Cleanup(){
        // A close failure is printed rather than thrown, so closeEncoder still runs.
        try{
            if(mOutStream != null){
                mOutStream.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        closeEncoder();
    }

    public boolean Initialize(int sampleRate, int channelCount, int mode, int quality, int routine, int bitrate) {
        Log.i(LOG_TAG, "Initialize: numChannels = " + channelCount);
        mChannels = channelCount;
        handle = initializeEncoder(sampleRate, channelCount, mode, quality, routine, bitrate);
        return (handle != 0);
    }

    /**
     * Supplies the handle and isMono, so callers pass only buffer data.
     */
    public int encode(float[] buffer, int read, byte[] mp3buf, int mp3bufSize) {
        return encode(handle, buffer, read, mp3buf, mp3bufSize, isMono);
    }

    /**
     * Takes left and right channels as separate short arrays and sends no isMono flag.
     */
    public int encodeShort(short[] buffer_l, short[] buffer_r, int read, byte[] mp3buf, int mp3bufSize) {
        return encodeShort(handle, buffer_l, buffer_r, read, mp3buf, mp3bufSize);
    }

    public int flushEncoder(byte[] mp3buf, int mp3bufSize) {
        return flushEncoder(handle, mp3buf, mp3bufSize);
    }

    public int closeEncoder() {
        return closeEncoder(handle);
    }

    private native int encode(int handle, float[] buffer, int samplesRead, byte[] mp3buf, int mp3bufSize, int isMono);

    private native int encodeShort(int handle, short[] buffer_l, short[] buffer_r, int samplesRead, byte[] mp3buf, int mp3bufSize);

    private native int flushEncoder(int handle, byte[] mp3buf, int mp3bufSize);

    private native int closeEncoder(int handle);

    private native int initializeEncoder(int sampleRate, int channelCount, int mode, int quality, int routine, int bitrate);

    static {
        // Runs once when the class loads, so the native methods above are bound before use.
        System.loadLibrary("lame");
    }

}
