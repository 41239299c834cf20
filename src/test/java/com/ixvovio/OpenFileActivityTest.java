package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Joins the adapter entries with spaces, for example ".. a b".
     */
    private static String items(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(list.getAdapter().getItem(i)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void picksAFolder() throws Exception {
        folder.newFolder("b", "inner");
        folder.newFolder("a");
        // A plain file, which must not appear because only folders are listed.
        folder.newFile("c.wav");
        Intent intent = new Intent().setData(Uri.parse("file://" + folder.getRoot()))
                .putExtra("title", "Select folder");
        Activity activity = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
        assertEquals("Select folder", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.list);
        // "a" comes before "b" though it was made later, which shows the sort. ".." appears
        // because the temporary root has a parent.
        assertEquals(".. a b", items(list));

        // Position 2 of ".. a b" is "b".
        list.performItemClick(null, 2, 2);
        assertEquals(".. inner", items(list));
        // Position 0 is "..", back to the root.
        list.performItemClick(null, 0, 0);
        assertEquals(".. a b", items(list));
        // Position 1 opens "a", and select then returns it.
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("file://" + new File(folder.getRoot(), "a"), shadowOf(activity).getResultIntent().getDataString());
    }
}
