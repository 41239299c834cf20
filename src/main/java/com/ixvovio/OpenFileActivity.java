/*
 * Lists the subfolders of one folder at a time so the user can walk up and down the tree, and
 * returns the folder on screen when select is pressed. The start folder is the path of the
 * intent's data, or "/" when there is no data or its path is null or empty. A tap on ".." opens
 * the parent, and a tap on any other entry opens that child. mFolder is the folder whose children
 * the adapter shows and is what select returns, so openFolder always sets both together.
 */
package com.ixvovio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The folder picker: it opens at the folder in the intent's file:// data and returns the chosen
 * folder the same way. Back returns RESULT_CANCELED.
 */
public class OpenFileActivity extends Activity {

    /**
     * Shown first only when the folder has a parent, so a tap on it never opens a null parent.
     */
    private static final String PARENT = "..";

    private File mFolder;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = mAdapter.getItem(position);
            // Tapping ".." goes up through getParentFile() rather than opening a child with that
            // name.
            openFolder(PARENT.equals(name) ? mFolder.getParentFile() : new File(mFolder, name));
        });

        findViewById(R.id.select).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mFolder)));
            finish();
        });

        Uri data = getIntent().getData();
        String path = data == null ? null : data.getPath();
        // An intent with no data, or with a URI that has no path, starts at the root.
        openFolder(new File(path == null || path.isEmpty() ? "/" : path));
    }

    private void openFolder(File folder) {
        mFolder = folder;
        List<String> names = new ArrayList<String>();
        // listFiles gives null for an unreadable folder or a non-folder, which leaves only "..".
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                names.add(dir.getName());
            }
        }
        // Sorting happens before ".." is added, so ".." stays at index 0. The order is plain
        // String order, so "B" comes before "a".
        Collections.sort(names);
        if (folder.getParentFile() != null) {
            names.add(0, PARENT);
        }
        mAdapter.clear();
        mAdapter.addAll(names);
    }
}
