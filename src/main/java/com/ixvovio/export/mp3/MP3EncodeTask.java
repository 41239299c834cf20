package com.ixvovio.export.mp3;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.mp3.MP3Encoder;

import java.io.File;
import java.io.IOException;

/**
 * Сохранение в формате MP3
 */
public class MP3EncodeTask extends EncodeTask {

    private int mMode;
    private int mQuality;
    private int mRoutine;
    private int mBitrate;
    private MP3Encoder mLameEncoder;

    public MP3EncodeTask(Activity activity, SoundFile soundFile, File outFile, int mode,
                         int quality, int routine, int bitrate, int start, int end, boolean saveSelection) {
        super(activity, soundFile, outFile, start, end, saveSelection);

        mMode = mode;
        mQuality = quality;
        mRoutine = routine;
        mBitrate = bitrate;
        // MP3Encoder renames its temporary file to outFile once encoding succeeds, so the encoded
        // file is the output path itself.
        mEncodedFile = outFile;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Create the MP3 file
        mLameEncoder = new MP3Encoder(mSoundFile, mOutFile, mStartFrame, mEndFrame, mSaveSelectionOnly);
        // The listener returns mKeepGoing, so clearing that flag stops the encoder at its next
        // progress report.
        mLameEncoder.setProgressListener(fractionComplete -> {
            publishProgress(fractionComplete);
            return mKeepGoing;
        });

        if (!mLameEncoder.Initialize(
                mSoundFile.getSampleRate(),
                mChannels,
                mMode, mQuality, mRoutine, mBitrate)) {

            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }

        try {
            if (!mLameEncoder.Encode()) {
                errorCode = SaveErrorType.ErrorEncode;
                mLameEncoder.Cleanup();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionEncode;
            mLameEncoder.Cleanup();
            return null;
        }
        // Reached only after Encode succeeds. The failure paths call Cleanup themselves before they
        // return.
        mLameEncoder.Cleanup();
        return null;
    }
}
