/*
 * Writes the SoundFile's samples, either the whole file or only the start-to-end selection, as a
 * WAV file through WavWriter. Any file already at outFile is kept as a backup until writing ends.
 * The constructor moves the existing output to an unused .temp name. doInBackground creates the
 * WAV file and registers a block listener that passes each byte block from the SoundFile to the
 * writer. It then runs the read. On success the backup is deleted; on failure the partial output
 * is deleted and the backup is renamed back to the original path.
 */
package com.ixvovio.export.wav;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

/**
 * Сохранение с формате Wav
 */
public class WavEncodeTask extends EncodeTask {

    private String fileName;
    private String tempFileName;

    public WavEncodeTask(Activity activity, SoundFile soundFile, File outFile,
                         int start, int end, boolean saveSelection) {
        super(activity, soundFile, outFile, start, end, saveSelection);

        fileName = outFile.getAbsolutePath();
        // The name search matches the Vorbis task: out.wav.temp first, then out.wav.temp1,
        // out.wav.temp2 and so on, until one doesn't exist.
        tempFileName = outFile.getAbsolutePath() + ".temp";
        File tempFile = new File(tempFileName);

        int counter = 1;
        while (tempFile.exists()) {
            tempFileName = outFile.getAbsolutePath() + ".temp" + counter;
            tempFile = new File(tempFileName);
            counter++;
        }
        // Keep the existing file as a backup until encoding succeeds
        if (outFile.exists()) {
            // When no file exists at outFile, no backup is made; the later deletes and renames of
            // tempFileName then act on a missing path.
            outFile.renameTo(new File(tempFileName));
        }

        // mOutFile and mEncodedFile both point at the original path, which holds no file after the
        // backup rename.
        mEncodedFile = mOutFile = new File(fileName);
    }

    @Override
    protected boolean isSaveMetadataAllowed() { return false; }

    @Override
    protected Void doInBackground(Void... voids) {
        // Report progress
        mSoundFile.setProgressListener(progress -> {
            publishProgress(progress);
            return mKeepGoing;
        });

        // Start writer
        WavWriter writer = new WavWriter(mOutFile, mSoundFile.getSampleRate(),
                mChannels, mSoundFile.getBitDepth());
        try {
            // If the file can't be created, nothing has been written, so only the backup is
            // renamed back over mOutFile.
            writer.createWaveFile();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionIO;
            new File(tempFileName).renameTo(mOutFile);   // restore the backup
            return null;
        }

        // Setup block listener
        mSoundFile.setReadFloatBlockListener((byteBuf, floatBuf, byteCount,
                                              frameCount, totalFrames, byteWidth,
                                              frameBytes, channels) -> {
            // A byteCount of -1 or a failed write ends the read, because the listener returns
            // false.
            if (byteCount == -1) {
                return false;
            } else {
                try {
                    writer.write(byteBuf, 0, byteCount);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // For example, a frameCount of 44100 with a totalFrames of 441000 reports progress
            // 0.1.
            double progress = frameCount * 1.0 / totalFrames;
            publishProgress(progress);
            if (!mKeepGoing) {
                return false;
            }
            return true;
        });

        // START read-write
        try {
            boolean success;
            if (!mSaveSelectionOnly) {
                // Both read calls drive the block listener. For a selection, a copy of the block
                // list limited to mStartFrame..mEndFrame is read instead of the full list.
                success = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
            } else {
                success = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
            }
            if (!success) {
                errorCode = SaveErrorType.ErrorEncodeIO;
            }

            // The writer is closed on both outcomes before any file is deleted or renamed.
            writer.closeWaveFile();

            // Завершаем кодирование
            if (success) {
                File tempFile = new File(tempFileName);
                // Success: the new file stays at fileName and the old copy is discarded.
                tempFile.delete();
            } else {
                File tempFile = new File(tempFileName);                 // file which backup
                File trueFile = new File(fileName);                     // file which write
                // The partial output is deleted first so that the backup can be renamed onto a
                // free path.
                trueFile.delete();
                tempFile.renameTo(trueFile);
            }
        } catch (IOException e) {
            errorCode = SaveErrorType.ErrorEncodeIO;
            try {
                // A close error is ignored here because the output file is deleted right after and
                // the backup is restored.
                writer.closeWaveFile();
            } catch (IOException ignored) {
            }
            mOutFile.delete();
            new File(tempFileName).renameTo(mOutFile);   // restore the backup
            return null;
        }
        return null;
    }
}
