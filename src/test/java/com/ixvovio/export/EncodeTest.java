/*
 * Robolectric tests of the save tasks and encoders against a one-second, 22050 Hz, 16-bit stereo
 * WAV that setUp writes with WavWriter. run drives a task's AsyncTask phases by hand, so the
 * background step runs on the test thread between UI steps, optionally after pressing the progress
 * dialog's cancel button. Tests check the written bytes: identical WAV data, each format's magic
 * and header fields, and, through openFiles, that no file in the test folder stays open after
 * cancels and failures.
 */
package com.ixvovio.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.ixvovio.export.mp3.MP3EncodeTask;
import com.ixvovio.export.vorbis.VorbisEncodeTask;
import com.ixvovio.export.wav.WavEncodeTask;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.aac.FaacEncoder;
import com.ixvovio.sounds.flac.FlacEncoder;
import com.ixvovio.sounds.mp3.MP3Encoder;
import com.ixvovio.sounds.wav.WavWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EncodeTest {

    private static final int RATE = 22050;
    /**
     * Equal to RATE, so the input lasts one second.
     */
    private static final int FRAMES = 22050;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private File wav;
    private byte[] pcm;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // Two channels of 2 bytes give 4 bytes per frame, 88200 bytes in all.
        pcm = new byte[FRAMES * 4];
        for (int i = 0; i < FRAMES * 2; i++) {
            // i / 2 is the frame index. Even i is the left channel at 440 Hz and odd i the right
            // at 660 Hz, with a peak of 8000.
            short value = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * (i % 2 == 0 ? 440 : 660) / RATE));
            // Low byte first, as WAV stores samples.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        wav = folder.newFile("in.wav");
        WavWriter writer = new WavWriter(wav, RATE, 2, 16);
        writer.createWaveFile();
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();
    }

    /** Runs the task as AsyncTask would, with the background part on this thread. */
    private void run(EncodeTask task, boolean cancel) {
        List<Runnable> background = new ArrayList<Runnable>();
        // The executor only stores the background runnable. onPreExecute has already run, so the
        // dialog is showing.
        task.executeOnExecutor(background::add);
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (cancel) {
            // The button clears mKeepGoing, and idling handles the click before the background
            // step runs, so the task sees the cancel from its start.
            dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        background.get(0).run();
        // Idling delivers onPostExecute, which dismisses the dialog and shows the toast or
        // warning.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** Counts the files in the test folder that this process holds open, as /proc lists them. */
    private int openFiles() throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Compares each descriptor's link target with the folder's real path, since the
                // temporary root may be reached through a symbolic link.
                count += Files.readSymbolicLink(fd.toPath()).startsWith(folder.getRoot().toPath().toRealPath()) ? 1 : 0;
            } catch (IOException closed) {
                // the descriptor that listed the folder is gone
            }
        }
        return count;
    }

    @Test
    public void wavSavesWholeAndSelection() throws Exception {
        File out = new File(folder.getRoot(), "out.wav");
        run(new WavEncodeTask(activity, new SoundFile(wav), out, 0, 0, false), false);
        // The save writes the same 44-byte header and sizes as setUp, so a whole-file save is
        // expected to match the input byte for byte.
        assertArrayEquals(read(wav), read(out));
        assertEquals("Saved out.wav", ShadowToast.getTextOfLatestToast());

        // Frames 100 to 5100 with the selection flag set: 5000 frames.
        run(new WavEncodeTask(activity, new SoundFile(wav), out, 100, 5100, true), false);
        byte[] saved = read(out);
        assertEquals(44 + 5000 * 4, saved.length);
        // Frame 100 starts at byte 100 × 4 = 400 of the PCM.
        assertArrayEquals(Arrays.copyOfRange(pcm, 400, 400 + 5000 * 4), Arrays.copyOfRange(saved, 44, saved.length));
        // No ".temp" file is expected beside the output after a successful save.
        assertFalse(new File(out.getPath() + ".temp").exists());
    }

    @Test
    public void cancelledOrFailedWavSaveRestoresTheBackup() throws Exception {
        File out = folder.newFile("old.wav");
        Files.write(out.toPath(), new byte[]{1, 2, 3});
        // Cancelled before the background step, so the old three bytes are expected to remain.
        run(new WavEncodeTask(activity, new SoundFile(wav), out, 0, 0, false), true);
        assertArrayEquals(new byte[]{1, 2, 3}, read(out));
        assertFalse(new File(out.getPath() + ".temp").exists());

        SoundFile sound = new SoundFile(wav);
        // The header was already parsed, so deleting the file makes the later read fail. The test
        // expects ErrorEncodeIO, the old bytes kept, and nothing left open.
        wav.delete();
        run(new WavEncodeTask(activity, sound, out, 0, 0, false), false);
        assertArrayEquals(new byte[]{1, 2, 3}, read(out));
        assertEquals("Saving failed: ErrorEncodeIO",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, openFiles());
    }

    @Test
    public void cancelledMp3AndVorbisSavesCloseTheirFiles() throws Exception {
        run(new MP3EncodeTask(activity, new SoundFile(wav), new File(folder.getRoot(), "out.mp3"),
                1, 5, 0, 128, 0, FRAMES, false), true);
        assertEquals(0, openFiles());
        run(new VorbisEncodeTask(activity, new SoundFile(wav), new File(folder.getRoot(), "out.ogg"),
                5, 0, FRAMES, false), true);
        assertEquals(0, openFiles());
        // After both cancels, only the input is expected in the folder.
        assertArrayEquals(new String[]{"in.wav"}, folder.getRoot().list());
    }

    @Test
    public void mp3TaskSavesMpegFrames() throws Exception {
        File out = new File(folder.getRoot(), "out.mp3");
        for (boolean selection : new boolean[]{false, true}) {
            // With FRAMES / 4 as the end frame, only the selection save is expected to stay under
            // 8000 bytes.
            run(new MP3EncodeTask(activity, new SoundFile(wav), out, 1, 5, 0, 128, 0, FRAMES / 4, selection), false);
            byte[] mp3 = read(out);
            // 0xFF followed by the top three bits set is the 11-bit MPEG frame sync.
            assertEquals((byte) 0xFF, mp3[0]);
            assertEquals(0xE0, mp3[1] & 0xE0);
            assertEquals(selection, mp3.length < 8000);
        }
    }

    @Test
    public void vorbisTaskSavesOggVorbis() throws Exception {
        File out = new File(folder.getRoot(), "out.ogg");
        run(new VorbisEncodeTask(activity, new SoundFile(wav), out, 5, 0, FRAMES, false), false);
        byte[] ogg = read(out);
        // The first Ogg page has a 27-byte header and one lacing byte. The identification packet
        // therefore starts at 28, with "vorbis" at 29 and the channel count at 39 after the 4-byte
        // version.
        assertEquals("OggS", new String(ogg, 0, 4, "US-ASCII"));
        assertEquals("vorbis", new String(ogg, 29, 6, "US-ASCII"));
        assertEquals(2, ogg[39]);
    }

    @Test
    public void failedInitializeShowsTheError() throws Exception {
        File out = new File(folder.getRoot(), "bad.ogg");
        // The same task with -10 in place of 5 is expected to fail at initialization and leave no
        // file starting with "bad".
        run(new VorbisEncodeTask(activity, new SoundFile(wav), out, -10, 0, FRAMES, false), false);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saving failed: ErrorInitialization", shadowOf(warning).getMessage().toString());
        assertEquals(0, folder.getRoot().list((dir, name) -> name.startsWith("bad")).length);
    }

    @Test
    public void flacHoldsEveryFrame() throws Exception {
        File out = new File(folder.getRoot(), "out.flac");
        FlacEncoder encoder = new FlacEncoder(new SoundFile(wav), out, 0, FRAMES, false, 2);
        assertTrue(encoder.Initialize(5));
        assertTrue(encoder.Encode());
        encoder.Close();
        byte[] flac = read(out);
        assertEquals("fLaC", new String(flac, 0, 4, "US-ASCII"));
        // The 36-bit total sample count in STREAMINFO starts in the low nibble of byte 21. Before
        // it come the 4-byte marker, the 4-byte block header, 10 bytes of block and frame sizes,
        // and 28 bits of rate, channels and depth.
        long total = ((flac[21] & 0x0FL) << 32) | ((flac[22] & 0xFFL) << 24) | ((flac[23] & 0xFF) << 16)
                | ((flac[24] & 0xFF) << 8) | (flac[25] & 0xFF);
        assertEquals(FRAMES, total);
    }

    @Test
    public void aacGivesAdtsFrames() throws Exception {
        File out = new File(folder.getRoot(), "out.aac");
        FaacEncoder encoder = new FaacEncoder(new SoundFile(wav), out, 0, FRAMES, false);
        assertTrue(encoder.Initialize(RATE, 2, 16, true, 128));
        assertTrue(encoder.Encode());
        encoder.Close();
        byte[] aac = read(out);
        int frames = 0;
        // Walks the ADTS frames. Each starts with the 12-bit sync 0xFFF and holds a 13-bit frame
        // length, header included, across bytes 3 to 5, so i jumps to the next frame.
        for (int i = 0; i < aac.length; frames++) {
            assertEquals(0xFFF0, ((aac[i] & 0xFF) << 8 | (aac[i + 1] & 0xF0)));
            i += ((aac[i + 3] & 3) << 11) | ((aac[i + 4] & 0xFF) << 3) | ((aac[i + 5] & 0xFF) >> 5);
        }
        // Each AAC frame carries 1024 samples per channel, so the frames must cover all 22050.
        assertTrue(frames * 1024 >= FRAMES);
    }

    @Test
    public void mp3EncoderEncodesRawBuffers() {
        MP3Encoder encoder = new MP3Encoder();
        assertTrue(encoder.Initialize(RATE, 2, 1, 5, 0, 128));
        short[] left = new short[FRAMES];
        short[] right = new short[FRAMES];
        for (int i = 0; i < FRAMES; i++) {
            // The left sample comes from bytes 4i and 4i+1, and the high byte's sign makes the
            // short signed. Right copies left.
            left[i] = (short) (pcm[4 * i] & 0xFF | pcm[4 * i + 1] << 8);
            right[i] = left[i];
        }
        // Sized at 1.25 bytes per frame plus 7200: 34762 bytes.
        byte[] mp3 = new byte[(int) (7200 + 1.25 * FRAMES)];
        int length = encoder.encodeShort(left, right, FRAMES, mp3, mp3.length);
        length += encoder.flushEncoder(mp3, mp3.length - length);
        encoder.closeEncoder();
        // More than 1000 bytes of MP3 are expected from one second of input.
        assertTrue(length > 1000);
    }
}
