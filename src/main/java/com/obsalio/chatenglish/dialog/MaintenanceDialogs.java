/*
 * Shows a maintenance notice that cannot be dismissed with Back or an outside tap. Its only button
 * finishes the activity passed in.
 */
package com.obsalio.chatenglish.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.obsalio.chatenglish.R;

public class MaintenanceDialogs {
    public static void showMaintenanceDialog(final Activity context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.dialog_maintain_title);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.dialog_maintain_message);

        // On pressing OK, close the activity
        alertDialog.setPositiveButton("OK", (dialog, which) -> {
            context.finish();
        });

        alertDialog.setCancelable(false);

        // Showing Alert Message
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
