package com.ixvovio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.ixvovio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditorPreferenceActivityTest {

    @Test
    public void opensWithToolbarAndPreferences() {
        ActivityController<EditorPreferenceActivity> controller =
                Robolectric.buildActivity(EditorPreferenceActivity.class).setup();
        EditorPreferenceActivity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Editor settings", toolbar.getTitle().toString());
        assertTrue(((CheckBoxPreference) activity.findPreference("loop_button")).isChecked());
        assertTrue(((CheckBoxPreference) activity.findPreference("undo_redo_enable")).isChecked());
        assertNotNull(activity.findPreference("temp_dir_mode"));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
