/*
 * Robolectric tests drive the editor settings screen and its static preference helpers against the
 * app's default shared preferences. They check the defaults, the temp-folder modes (cache, custom
 * folder, SD card), the folder picker round trip, the fall back to cache and the directory checks.
 * Each test either builds a fresh activity through open() or calls the static getters and setters
 * with the application context. A temporary folder supplies real directories and plain files, and
 * tearDown removes the SD card directory after every test.
 */
package com.ixvovio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorPreferenceActivityTest {

    /** The SD card that surefire names in SECONDARY_STORAGE. */
    private static final File SD_CARD = new File(System.getenv("SECONDARY_STORAGE"));
    /**
     * Suffix appended under any chosen base folder, so stored, shown and returned paths are
     * compared as base + TEMP.
     */
    private static final String TEMP = "/" + EditorPreferenceActivity.PATH_TEMP_ON_DIR;

    /**
     * Gives each test a fresh root; newFile makes plain files that stand where a folder is
     * expected, so folder creation or writes must fail.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static helpers read and write the default shared preferences of this context, which is the
     * same store the activity uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // File.delete removes only an empty directory, so anything the SD test creates inside must
        // be deleted before this runs.
        SD_CARD.delete();
    }

    private EditorPreferenceActivity open() {
        // setup drives the activity through create, start and resume, so the toolbar and
        // preference views exist before a test reads them.
        return Robolectric.buildActivity(EditorPreferenceActivity.class).setup().get();
    }

    @Test
    public void opensWithToolbarAndPreferences() {
        EditorPreferenceActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Editor settings", toolbar.getTitle().toString());
        // With an empty preference store, the loop button and undo/redo start checked and the temp
        // mode shows "Cache".
        assertTrue(((CheckBoxPreference) activity.findPreference("loop_button")).isChecked());
        assertTrue(((CheckBoxPreference) activity.findPreference("undo_redo_enable")).isChecked());
        assertEquals("Cache", activity.findPreference("temp_dir_mode").getSummary().toString());
        // Clicks every ImageButton child of the toolbar and expects one of them to finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tempDirModeSetsSummaryFolderAndPicker() {
        EditorPreferenceActivity activity = open();
        ListPreference mode = (ListPreference) activity.findPreference("temp_dir_mode");
        Preference picker = activity.findPreference("custom_folder_select");
        // Without the SD card directory the mode list has two entries, and the folder picker stays
        // disabled while the mode is cache.
        assertEquals(2, mode.getEntries().length);
        assertFalse(picker.isEnabled());

        // Switching to custom folder builds the summary from the picker's path, creates that
        // folder, enables the picker and shows no warning dialog.
        mode.setValue(EditorPreferenceActivity.Modes.CUSTOM_FOLDER);
        String custom = picker.getSummary().toString();
        assertEquals("Custom folder \"" + custom + "\"", mode.getSummary().toString());
        assertTrue(new File(custom).isDirectory());
        assertTrue(picker.isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        mode.setValue(EditorPreferenceActivity.Modes.CACHE);
        assertEquals("Cache", mode.getSummary().toString());
        assertFalse(picker.isEnabled());
    }

    @Test
    public void sdCardModeIsOfferedWhenFound() {
        // mkdirs returning true proves the directory did not exist before, so the activity must
        // discover it at open time.
        assertTrue(SD_CARD.mkdirs());
        ListPreference mode = (ListPreference) open().findPreference("temp_dir_mode");
        assertEquals("SD card", mode.getEntries()[2].toString());
        mode.setValue(EditorPreferenceActivity.Modes.SD_CARD);
        assertEquals("SD card \"" + SD_CARD + TEMP + "\"", mode.getSummary().toString());
        assertTrue(new File(SD_CARD + TEMP).isDirectory());
        assertEquals(SD_CARD + TEMP, EditorPreferenceActivity.getTempPath(context));
        // The created temp folder is deleted before its parent, because each delete needs an empty
        // directory.
        new File(SD_CARD + TEMP).delete();
        new File(SD_CARD + TEMP).getParentFile().delete();
    }

    @Test
    public void missingCustomFolderShowsWarning() throws Exception {
        // The target sits under a plain file, so it can never be created. The mode is still saved
        // as custom folder, and an alert reports the missing folder.
        EditorPreferenceActivity.setCustomFolder(context, folder.newFile("file").getPath() + TEMP);
        ListPreference mode = (ListPreference) open().findPreference("temp_dir_mode");
        mode.setValue(EditorPreferenceActivity.Modes.CUSTOM_FOLDER);
        assertEquals(EditorPreferenceActivity.Modes.CUSTOM_FOLDER, EditorPreferenceActivity.getTempDirMode(context));
        assertEquals("The folder does not exist.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pickedFolderIsStoredShownAndMade() {
        EditorPreferenceActivity activity = open();
        Preference picker = activity.findPreference("custom_folder_select");
        // Runs the picker's click listener directly, so the test can read the intent it starts for
        // a result.
        picker.getOnPreferenceClickListener().onPreferenceClick(picker);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OpenFileActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("folderPicker", false));
        String parent = picker.getSummary().toString().replace(TEMP, "");
        assertEquals("file://" + parent, started.getDataString());

        // Returning the temp root from the picker stores root + TEMP under editor_custom_folder,
        // shows it as the summary and creates it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(folder.getRoot())));
        String stored = folder.getRoot() + TEMP;
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("editor_custom_folder", null));
        assertEquals(stored, picker.getSummary().toString());
        assertTrue(new File(stored).isDirectory());
    }

    @Test
    public void tempPathFallsBackToCache() throws Exception {
        // In the default mode getTempPath returns the cache path and that directory exists
        // afterwards.
        String cache = EditorPreferenceActivity.getTempDirAsCache(context);
        assertEquals(cache, EditorPreferenceActivity.getTempPath(context));
        assertTrue(new File(cache).isDirectory());

        String custom = folder.getRoot() + TEMP;
        EditorPreferenceActivity.setTempDirMode(context, EditorPreferenceActivity.Modes.CUSTOM_FOLDER);
        EditorPreferenceActivity.setCustomFolder(context, custom);
        assertEquals(custom, EditorPreferenceActivity.getTempPathSimple(context));
        assertEquals(custom, EditorPreferenceActivity.getTempPath(context));

        // Once the custom folder cannot be created, getTempPath returns the cache path, resets the
        // mode to cache and shows a toast.
        EditorPreferenceActivity.setCustomFolder(context, folder.newFile("file").getPath() + TEMP);
        assertEquals(cache, EditorPreferenceActivity.getTempPath(context));
        assertEquals(EditorPreferenceActivity.Modes.CACHE, EditorPreferenceActivity.getTempDirMode(context));
        assertEquals(context.getString(R.string.dir_was_changed_to_cache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loopCountsOnlyWithItsButton() {
        // Loop starts off. It counts as enabled only while loop_button is also true, so clearing
        // the button makes it read false again.
        assertFalse(EditorPreferenceActivity.getIsLoopEnabled(context));
        EditorPreferenceActivity.setLoopEnabled(context, true);
        assertTrue(EditorPreferenceActivity.getIsLoopEnabled(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("loop_button", false).apply();
        assertFalse(EditorPreferenceActivity.getIsLoopButtonEnabled(context));
        assertFalse(EditorPreferenceActivity.getIsLoopEnabled(context));
        // Undo/redo and holding the selection range on start move both default to true.
        assertTrue(EditorPreferenceActivity.getIsUndoRedoEnabled(context));
        assertTrue(EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(context));
        EditorPreferenceActivity.setHoldSelRangeOnStartMove(context, false);
        assertFalse(EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(context));
    }

    @Test
    public void pathChecksNameTheFirstFailure() throws Exception {
        String dir = folder.getRoot().getPath() + "/";
        // One CheckData is shared across the checks: passing calls leave title null, and each
        // failing call replaces the title with its own reason.
        CheckData data = new CheckData();
        assertTrue(EditorPreferenceActivity.checkDirExist(context, dir, data));
        assertTrue(EditorPreferenceActivity.checkAccess(context, dir, data));
        assertTrue(EditorPreferenceActivity.checkSpace(context, dir, 0, data));
        assertNull(data.title);

        assertFalse(EditorPreferenceActivity.checkDirExist(context, dir + "none", data));
        assertEquals("Warning", data.title);
        assertFalse(EditorPreferenceActivity.checkAccess(context, folder.newFile().getPath(), data));
        assertEquals("No write access", data.title);
        // Asking for Long.MAX_VALUE bytes exceeds any real free space, so the message begins with
        // "Only " followed by the amount available.
        assertFalse(EditorPreferenceActivity.checkSpace(context, dir, Long.MAX_VALUE, data));
        assertEquals("Low space", data.title);
        assertTrue(data.message.startsWith("Only "));
    }
}
