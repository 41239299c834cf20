/*
 * Shows the editor settings screen and offers static getters and setters over the default
 * SharedPreferences for the same keys, so other code can read editor settings without opening the
 * screen. onCreate wraps the preference content with a toolbar and fills the temp-directory mode
 * list. It hides the raw custom-folder text entry behind a folder-picker entry. Mode changes
 * arrive through onSharedPreferenceChanged while the screen is resumed, and a picked folder
 * returns through onActivityResult. Both paths update summaries and validate the path with
 * checkPath. getTempPath resolves the stored mode to a directory and falls back to the app cache
 * when the chosen one can't be created.
 */
package com.ixvovio.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvovio.Analytics;
import com.ixvovio.App;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The preference screen for the editor.
 */
@SuppressWarnings("unused")
public class EditorPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Relative subfolder appended to the cache directory, the SD card root or a picked folder; the
     * picker click handler strips it again to find the folder to start from.
     */
    public static final String PATH_TEMP_ON_DIR = "DoninnAudioCutter/Temp";
    /**
     * Request code matched in onActivityResult to recognize the folder picker's result.
     */
    private static final int REQUEST_CODE_PICK_FOLDER = 343242;

    private static final String GROUP_TEMP_FILES = "group_temp_files";
    private static final String TEMP_DIR_MODE = "temp_dir_mode";
    private static final String HOLD_SEL_RANGE = "hold_sel_range_on_start_move";
    private static final String CUSTOM_FOLDER = "editor_custom_folder";
    private static final String CUSTOM_FOLDER_SELECT = "custom_folder_select";
    private static final String LOOP = "loop_enabled";
    private static final String LOOP_BUTTON = "loop_button";
    private static final String UNDO_REDO_ENABLE = "undo_redo_enable";

    private ListPreference lpTempDirMode;
    private EditTextPreference etTempDir;
    private CheckBoxPreference cbLoopButton;
    private CheckBoxPreference cbUndoRedoEnable;
    private Preference mPrefDirSelect;
    /**
     * Full custom temp path, PATH_TEMP_ON_DIR included; it is kept in step with etTempDir and the
     * picker summary.
     */
    private String mCustomFolder;
    /**
     * Set by setListPreferenceModeData; null when StorageHelper finds no external SD card, in
     * which case the SD option isn't offered.
     */
    private File mExtSDCard;

    /**
     * Defaults to true when the key has never been stored.
     */
    public static boolean getIsHoldSelRangeOnStartMove(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(HOLD_SEL_RANGE, true);
    }

    public static void setHoldSelRangeOnStartMove(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(HOLD_SEL_RANGE, value);
        editor.apply();
    }

    /**
     * With dirPath null the summary is just the entry title; otherwise, for an entry "Custom" and
     * path /x/y, it reads Custom "/x/y".
     */
    private void setSummaryForTempDirMode(ListPreference listPreference, String dirPath) {
        if (dirPath == null) {
            listPreference.setSummary(listPreference.getEntry());
        } else {
            String summary = listPreference.getEntry() + " \"" + dirPath + "\"";
            listPreference.setSummary(summary);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference list is the first child of the content frame. It is moved into the
        // inflated layout so that the toolbar sits above it.
        ViewGroup root = findViewById(android.R.id.content);
        View content = root.getChildAt(0);
        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

        root.removeAllViews();
        toolbarContainer.addView(content);
        root.addView(toolbarContainer);

        Toolbar toolbar = toolbarContainer.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.editor_settings_preferences));
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addPreferencesFromResource(R.xml.editor_preferences);

        lpTempDirMode = (ListPreference) findPreference(TEMP_DIR_MODE);
        // This must run before the mode checks below, because it also sets mExtSDCard, which the
        // SD card branch reads.
        setListPreferenceModeData(lpTempDirMode);

        etTempDir = (EditTextPreference) findPreference(CUSTOM_FOLDER);
        // Used only when CUSTOM_FOLDER has never been stored: the external storage root plus
        // PATH_TEMP_ON_DIR.
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + PATH_TEMP_ON_DIR;
        mCustomFolder = PreferenceManager.getDefaultSharedPreferences(
                this).getString(CUSTOM_FOLDER, defaultPath);
        etTempDir.setText(mCustomFolder);

        PreferenceGroup tempFiles = (PreferenceGroup) findPreference(GROUP_TEMP_FILES);

        String dirPath = null;
        if (lpTempDirMode.getValue().equals(Modes.CUSTOM_FOLDER)) {
            dirPath = etTempDir.getText();
        } else if (lpTempDirMode.getValue().equals(Modes.SD_CARD) && mExtSDCard != null) {
            dirPath = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
        }
        setSummaryForTempDirMode(lpTempDirMode, dirPath);

        // The text entry is removed from the group so the folder can be set only through the
        // picker; etTempDir is still used to hold the path text.
        tempFiles.removePreference(etTempDir);

        mPrefDirSelect = findPreference(CUSTOM_FOLDER_SELECT);
        mPrefDirSelect.setSummary(mCustomFolder);
        // The picker is enabled only in custom folder mode; onSharedPreferenceChanged updates this
        // when the mode changes.
        mPrefDirSelect.setEnabled(lpTempDirMode.getValue().equalsIgnoreCase(Modes.CUSTOM_FOLDER));

        mPrefDirSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference prf) {
                // For /sdcard/Music plus PATH_TEMP_ON_DIR this gives /sdcard/Music as the start
                // folder; a temp path directly under root strips to an empty string, so "/" is
                // used.
                String folder = mCustomFolder.replace("/" + PATH_TEMP_ON_DIR, "");
                if (folder.isEmpty()) {
                    folder = "/";
                }
                pickFolder(folder);
                return false;
            }
        });
    }

    public void pickFolder(String prevFolder) {
        Intent intent = new Intent(EditorPreferenceActivity.this, OpenFileActivity.class);
        // The previous folder is passed as a file URI start point, and the extras ask
        // OpenFileActivity to work as a folder picker with the given title.
        intent.setData(Uri.parse("file://" + prevFolder));
        intent.putExtra("picker", true);
        intent.putExtra("folderPicker", true);
        intent.putExtra("title", getResources().getString(R.string.saveas_select_folder));
        startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
    }

    private void setListPreferenceModeData(ListPreference listPreference) {
        List<String> titles = new ArrayList<String>();
        titles.add( getString(R.string.editor_settings_custom_folder_list_cache) );
        titles.add( getString(R.string.editor_settings_custom_folder_list_folder) );

        List<String> values = new ArrayList<String>();
        values.add(Modes.CACHE);
        values.add(Modes.CUSTOM_FOLDER);

        // The titles and values lists are matched by index, so the SD entry is added to both or to
        // neither.
        mExtSDCard = StorageHelper.getInstance().getExternalSD();
        if (mExtSDCard != null) {
            titles.add(getString(R.string.editor_settings_custom_folder_list_sdcard));
            values.add(Modes.SD_CARD);
        }
        listPreference.setEntries(titles.toArray(new String[0]));
        listPreference.setEntryValues(values.toArray(new String[0]));
    }

    public static void setTempDirToCache(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(TEMP_DIR_MODE, Modes.CACHE);
        editor.apply();
    }

    /**
     * getTempPath only recognizes Modes values; any other stored string resolves to the cache
     * directory.
     */
    public static void setTempDirMode(Context context, String mode) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(TEMP_DIR_MODE, mode);
        editor.apply();
    }

    public static void setCustomFolder(Context context, String folder) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(CUSTOM_FOLDER, folder);
        editor.apply();
    }

    public static String getTempDirAsCache(Context context) {
        // Only builds the path; unlike getTempPath it doesn't create the directory.
        return context.getApplicationContext().getCacheDir().toString() + "/" + PATH_TEMP_ON_DIR;
    }

    public static boolean getIsLoopButtonEnabled(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(LOOP_BUTTON, true);
    }

    public static boolean getIsLoopEnabled(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLoopEnabled = sharedPrefs.getBoolean(LOOP, false);
        // Loop counts as on only when the loop button is enabled too; for example, LOOP true with
        // LOOP_BUTTON false returns false.
        return isLoopEnabled && getIsLoopButtonEnabled(context);
    }

    public static void setLoopEnabled(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(LOOP, value);
        editor.apply();
    }

    public static boolean getIsUndoRedoEnabled(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(UNDO_REDO_ENABLE, true);
    }

    public static String getTempDirMode(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(TEMP_DIR_MODE, Modes.CACHE);
    }

    /**
     * The full path with /DoninnAudioCutter/Temp
     */
    public static String getTempPath(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Resolution order: the stored custom folder, then the SD card subfolder if a card is
        // found. Any other case falls back to the cache subfolder.
        String mode = sharedPrefs.getString(TEMP_DIR_MODE, Modes.CACHE);
        String tempDirPath = null;
        if (mode.equals(Modes.CUSTOM_FOLDER)) {
            tempDirPath = sharedPrefs.getString(CUSTOM_FOLDER, null);
        } else if (mode.equals(Modes.SD_CARD)) {
            File extSDCard = StorageHelper.getInstance().getExternalSD();
            if (extSDCard != null) {
                tempDirPath = extSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
            }
        }
        if (tempDirPath != null) {
            // If the chosen directory can't be created, the stored mode is reset to cache and a
            // toast says so, so later calls skip the failing folder.
            if (!Helper.createDirIfNotExists(new File(tempDirPath))) {
                setTempDirToCache(context);
                Toast.makeText(context, context.getString(R.string.dir_was_changed_to_cache),
                        Toast.LENGTH_SHORT).show(); // No Access. The mode was changed to default one.
                tempDirPath = null;
            }
        }

        if (tempDirPath == null) {
            tempDirPath = context.getApplicationContext().getCacheDir().toString()
                    + "/" + PATH_TEMP_ON_DIR;
        }

        // If even the cache subfolder can't be created, the bare cache directory is returned.
        if (!Helper.createDirIfNotExists(new File(tempDirPath))) {
            tempDirPath = context.getApplicationContext().getCacheDir().toString();
        }
        return tempDirPath;
    }

    /**
     * The full path with /DoninnAudioCutter/Temp
     */
    public static String getTempPathSimple(Context context) {
        // Same resolution as getTempPath, but it creates no directory and never changes the mode,
        // so the returned path may not exist yet.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = sharedPrefs.getString(TEMP_DIR_MODE, Modes.CACHE);
        String tempDirPath = null;
        if (mode.equals(Modes.CUSTOM_FOLDER)) {
            tempDirPath = sharedPrefs.getString(CUSTOM_FOLDER, null);
        } else if (mode.equals(Modes.SD_CARD)) {
            File extSDCard = StorageHelper.getInstance().getExternalSD();
            if (extSDCard != null) {
                tempDirPath = extSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
            }
        }
        if (tempDirPath == null) {
            tempDirPath = getTempDirAsCache(context);
        }
        return tempDirPath;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.sendScreenName("Editor Settings");
        PreferenceScreen root = getPreferenceScreen();
        SharedPreferences sharedPrefs = root.getSharedPreferences();
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is hidden don't reach onSharedPreferenceChanged.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceScreen root = getPreferenceScreen();
        SharedPreferences sharedPrefs = root.getSharedPreferences();
        sharedPrefs
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case UNDO_REDO_ENABLE:
                Analytics.sendCategory("Menu-Settings", "Undo Redo");
                break;

            case LOOP_BUTTON:
                Analytics.sendCategory("Menu-Settings", "Loop");
                break;

            case TEMP_DIR_MODE:
                Analytics.sendCategory("Menu-Settings", "Temp Dir Mode");
                ListPreference mode = (ListPreference) findPreference(TEMP_DIR_MODE);
                String tempFolderPath = null;
                boolean isCustomFolder = false;
                // Each branch computes the directory for the new mode and updates the list
                // summary; the cache mode shows only its entry title.
                if (mode.getValue().equals(Modes.CUSTOM_FOLDER)) {
                    tempFolderPath = etTempDir.getText();
                    setSummaryForTempDirMode(mode, tempFolderPath);
                    isCustomFolder = true;
                } else if (mode.getValue().equals(Modes.SD_CARD)) {
                    tempFolderPath = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
                    setSummaryForTempDirMode(mode, tempFolderPath);
                } else {
                    tempFolderPath = getApplicationContext().getCacheDir().toString()
                            + "/" + PATH_TEMP_ON_DIR;
                    setSummaryForTempDirMode(mode, null);
                }
                // The directory is created first, so checkPath's existence test mostly catches
                // folders that couldn't be created. checkPath then warns if the folder can't be
                // written or has less free space than App.curDirSize.
                Helper.createDirIfNotExists(new File(tempFolderPath)); // May be already created
                checkPath(this, tempFolderPath, App.curDirSize);

                // The picker entry follows the mode, enabled only for a custom folder.
                mPrefDirSelect.setEnabled(isCustomFolder);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent activityData) {
        // Results from other requests, cancelled picks and missing data are ignored.
        if (requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == Activity.RESULT_OK && null != activityData) {
            Analytics.sendCategory("Menu-Settings", "Custom dir");
            String folderName = activityData.getDataString();
            Log.i("prefedit", "get folderName = " + folderName);
            if (folderName != null) {
                if (folderName.startsWith("file://")) {
                    folderName = folderName.substring(7);
                }
                // The check only shows a warning dialog; the folder is saved even when it fails.
                checkPath(this, folderName, App.curDirSize);
                if (!folderName.endsWith("/")) {
                    folderName += "/";
                }
                // Following the example, /sdcard/Music becomes /sdcard/Music/ and then
                // /sdcard/Music/ plus PATH_TEMP_ON_DIR.
                mCustomFolder = (folderName.isEmpty() ? "/" : folderName) + PATH_TEMP_ON_DIR;
                etTempDir.setText(mCustomFolder);
                mPrefDirSelect.setSummary(mCustomFolder);
                setSummaryForTempDirMode(lpTempDirMode, mCustomFolder);
                Helper.createDirIfNotExists(new File(mCustomFolder));
            }
        }
    }

    /**
     * Values are strings because ListPreference stores its entry values as strings; they are the
     * values written under TEMP_DIR_MODE.
     */
    public interface Modes {
        String CACHE = "0";
        String CUSTOM_FOLDER = "1";
        String SD_CARD = "2";
    }

    /**
     * The checks run in order and stop at the first failure, because && short-circuits. That check
     * fills checkData with the title and message the warning dialog shows.
     */
    private boolean checkPath(Context context, String path, long fileSize) {
        CheckData checkData = new CheckData();
        boolean result = checkDirExist(context, path, checkData) &&
                checkAccess(context, path, checkData) && checkSpace(context, path, fileSize, checkData);
        if (!result) {
            DialogHelper.showWarning(context, checkData.title, checkData.message);
        }
        return result;
    }

    public static boolean checkDirExist(Context context, String path, CheckData checkData) {
        // Removing a trailing slash makes /a/b/ and /a/b test the same directory.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            checkData.title = context.getString(R.string.warning);
            checkData.message = context.getString(R.string.saveas_dir_not_exist);
            return false;
        }
        return true;
    }

    public static boolean checkAccess(Context context, String path, CheckData checkData) {
        boolean hasAccess = Helper.isFolderWritable(path);
        if (!hasAccess) {
            checkData.title = context.getString(R.string.saveas_no_write_access);
            checkData.message = context.getString(R.string.saveas_no_write_access_description);
        }
        return hasAccess;
    }

    public static boolean checkSpace(Context context, String path, long fileSize, CheckData checkData) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // For example, 1 MB free against a fileSize of 5 MB fails, and the message shows both
        // sizes formatted by bytes2String.
        float freeSpace = Helper.getBytesAvailable(path);
        if (freeSpace < fileSize) {
            String fileSizeText = Helper.bytes2String(context, fileSize);
            String freeSpaceText = Helper.bytes2String(context, (long) freeSpace);
            checkData.title = context.getString(R.string.saveas_low_space);
            checkData.message = context.getString(R.string.saveas_low_space_description, freeSpaceText, fileSizeText);
            return false;
        }
        return true;
    }
}
