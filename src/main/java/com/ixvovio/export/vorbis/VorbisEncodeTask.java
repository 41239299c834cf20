/*
 * Encodes a SoundFile, either whole or only the start-to-end frame selection, to Ogg Vorbis
 * through a VorbisEncoder. The encoder writes to a temporary sibling file rather than to outFile.
 * The constructor picks a temporary name that doesn't exist yet. doInBackground then initializes,
 * encodes and closes the encoder, and moves the temporary file over outFile only when encoding
 * succeeds. Progress flows from the encoder's listener to publishProgress, and failures are
 * recorded in errorCode rather than thrown.
 */
package com.ixvovio.export.vorbis;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.ogg.VorbisEncoder;

import java.io.File;
import java.io.IOException;

/**
 * Сохранение в формате Ogg Vorbis
 */
public class VorbisEncodeTask extends EncodeTask {

    private boolean keepGoing = true;
    private int mQuality;
    private File mTempOutFile;
    private VorbisEncoder mVorbisEncoder;


    public VorbisEncodeTask(Activity activity, SoundFile soundFile, File outFile, int quality,
                            int start, int end, boolean saveSelection) {
        super(activity, soundFile, outFile, start, end, saveSelection);
        mQuality = quality;
        mEncodedFile = outFile;

        // For an outFile of song.ogg this tries song.ogg.temp, then song.ogg.temp1, song.ogg.temp2
        // and so on, stopping at the first path that doesn't exist when the task is built.
        mTempOutFile = new File(outFile.getAbsolutePath() + ".temp");
        int counter = 1;
        while (mTempOutFile.exists()) {
            mTempOutFile = new File(outFile.getAbsolutePath() + ".temp" + counter);
            counter++;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Create the OGG file
        mVorbisEncoder = new VorbisEncoder(mSoundFile, mStartFrame, mEndFrame, mSaveSelectionOnly);
        // The listener hands each fraction to publishProgress and returns the base task's
        // mKeepGoing flag, so the encoder can learn whether the task should keep going.
        mVorbisEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                publishProgress(fractionComplete);
                return mKeepGoing;
            }
        });

        if (!mVorbisEncoder.Initialize(
                mTempOutFile,
                mChannels,
                mSoundFile.getSampleRate(), mQuality)) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }

        try {
            if (!mVorbisEncoder.Encode()) {
                errorCode = SaveErrorType.ErrorEncode;
                // A failed Encode ends the stream, deletes the partial temporary file and leaves
                // outFile as it was.
                mVorbisEncoder.Close();
                mTempOutFile.delete();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionEncode;
            mVorbisEncoder.Close();
            mTempOutFile.delete();
            return null;
        }
        // Close runs before the delete and rename, so the stream is finished in the temporary file
        // before it takes outFile's place.
        mVorbisEncoder.Close();
        mOutFile.delete();   // if a file with the same name exists it gives error during renameTo
        mTempOutFile.renameTo(mOutFile);
        return null;
    }
}
