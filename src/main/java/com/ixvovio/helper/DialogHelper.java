/*
 * Shows a titled warning dialog whose only button, OK, just closes it.
 */
package com.ixvovio.helper;

import android.app.AlertDialog;
import android.content.Context;

public class DialogHelper {

    /**
     * EncodeTask calls this from onPostExecute with its Activity, so it runs on the UI thread.
     */
    public static void showWarning(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
