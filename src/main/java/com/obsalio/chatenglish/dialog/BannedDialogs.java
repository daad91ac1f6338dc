package com.obsalio.chatenglish.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.obsalio.chatenglish.R;

public class BannedDialogs {
    /**
     * Shows the ban notice. Contact Us opens a mail whose subject carries the user id.
     */
    public static void showBannedDialog(final Context context, int userId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.dialog_banned_title);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.dialog_banned_message);

        // Contact Us sends a report mail with the user id
        alertDialog.setNegativeButton("OK", null);
        alertDialog.setPositiveButton("Contact Us", (dialog, which) -> {
            FeedbackMailer.reportUser(context, userId);
        });

        // Showing Alert Message
        try {
            // Errors while showing, such as a context that can no longer host a window, are logged
            // and swallowed.
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
