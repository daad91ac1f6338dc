/*
 * Opens a mail chooser aimed at one fixed support address, with a subject and body chosen by the
 * caller's purpose. General feedback and user reports differ only in those two texts.
 */
package com.obsalio.chatenglish.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackMailer {
    public static void sendFeedback(final Context context, String message) {
        String aEmailSubject = "Feedback to Chat to learn English";
        sendEmail(context, aEmailSubject, message);
    }

    private static void sendEmail(final Context context, String aEmailSubject, String aEmailBody) {
        String aEmailList = "support@mail.example";
        // ACTION_SENDTO with a mailto Uri offers only apps that handle mailto links.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", aEmailList, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, aEmailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, aEmailBody);
        context.startActivity(Intent.createChooser(emailIntent,
                "Send email..."));
    }

    /**
     * The body is empty; the reported id travels in the subject.
     */
    public static void reportUser(final Context context, int userId) {
        String aEmailSubject = "Chat English: User report to me with id = " + userId;
        String aEmailBody = "";
        sendEmail(context, aEmailSubject, aEmailBody);
    }
}
