/*
 * Shared base of the save tasks, built on AsyncTask. onPreExecute shows a progress dialog on the
 * UI thread. Subclasses encode in the background and publish fractions from 0 to 1. onPostExecute
 * then dismisses the dialog and reports the outcome. mKeepGoing is volatile because the dialog's
 * cancel button clears it on the UI thread while background work reads it. errorCode, when a
 * subclass sets it, makes the result a warning instead of the saved-file toast.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.sounds.SoundFile;

import java.io.File;

/**
 * The base of the save tasks: a progress dialog whose cancel button stops the save, then a
 * warning naming the error or a toast naming the saved file.
 */
public abstract class EncodeTask extends AsyncTask<Void, Double, Void> {

    protected Activity mActivity;
    protected SoundFile mSoundFile;
    protected File mOutFile;
    protected File mEncodedFile;
    protected int mStartFrame;
    protected int mEndFrame;
    protected boolean mSaveSelectionOnly;
    protected int mChannels;
    /**
     * Cleared by the cancel button; once false, onPostExecute shows nothing.
     */
    protected volatile boolean mKeepGoing = true;
    protected SaveErrorType errorCode;
    private ProgressDialog mProgressDialog;

    public EncodeTask(Activity activity, SoundFile soundFile, File outFile, int start, int end,
                      boolean saveSelection) {
        mActivity = activity;
        mSoundFile = soundFile;
        mOutFile = outFile;
        // The success toast names mEncodedFile, which starts out as the output file.
        mEncodedFile = outFile;
        mStartFrame = start;
        mEndFrame = end;
        mSaveSelectionOnly = saveSelection;
        mChannels = soundFile.getChannels();
    }

    protected boolean isSaveMetadataAllowed() {
        return true;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setTitle(R.string.saveas_saving);
        // Back and outside touches cannot close the dialog, so the cancel button is the only way
        // to stop the save from here.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mActivity.getString(android.R.string.cancel), (dialog, which) -> mKeepGoing = false);
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // For example, 0.5 gives 50 of the maximum 100. The cast truncates, so 0.999 shows 99.
        mProgressDialog.setProgress((int) (values[0] * 100));
    }

    @Override
    protected void onPostExecute(Void result) {
        mProgressDialog.dismiss();
        // A cancelled save ends silently, even if errorCode was set.
        if (!mKeepGoing) {
            return;
        }
        if (errorCode != null) {
            // The message carries the enum constant's name, for example "Saving failed:
            // ErrorEncodeIO".
            DialogHelper.showWarning(mActivity, mActivity.getString(R.string.warning),
                    mActivity.getString(R.string.saveas_error, errorCode.name()));
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.saveas_saved, mEncodedFile.getName()),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
