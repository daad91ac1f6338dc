/*
 * Asks the user to rate the app; "Rate now" opens the store page for this app's own package name
 * through AppUtils, and "Not now" just closes.
 */
package com.obsalio.chatenglish.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;

public class RateDialogs {
    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enjoying Chat English");
        builder.setMessage("Please take a moment to rate us on Google Play. It helps us provide free updates");
        builder.setNegativeButton("Not now", null);
        builder.setPositiveButton("Rate now", (dialog, which) -> {
            AppUtils.openPlayStore(context, context.getPackageName());
        });
        builder.show();
    }
}
