/*
 * Drives the app from its launch intent through each activity it starts, then records the last
 * screen. Each activity is built with the intent that started it and idled for a fixed wall-clock
 * time before its next started intent is taken. The final window, plus any dialog still showing,
 * is then walked for texts and drawn into one bitmap.
 */
package com.obsalio.chatenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start, not a test of the suite: launches the launcher activity as Android would, runs
 * the main looper past the loading delay, follows the activities it starts, and writes what the
 * screen then shows to target/app-screen.txt (texts and their views) and target/app-screen.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Activity activity = null;
        // The loop ends when an activity starts nothing further, or starts an intent with no
        // explicit component, which cannot be turned into a class here.
        while (intent != null && intent.getComponent() != null) {
            // Passing the intent lets each activity read any extras its predecessor set.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            long end = System.currentTimeMillis() + 5000; // past the 3 s loading delay and the fade
            TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View screen = activity.getWindow().getDecorView();
        // Only the most recent dialog is considered; if it is showing, its texts follow the
        // activity's in the text file and it is drawn over the screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sized to the activity's window, so a dialog is drawn inside it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        try (PrintWriter out = new PrintWriter("target/app-screen.txt", "UTF-8")) {
            out.println(activity.getClass().getName());
            write(out, screen);
            screen.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                write(out, window);
                // Centres the dialog before drawing it: a 600 by 400 dialog on a 1080 by 1920
                // screen is drawn from (240, 760).
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
        }
        try (FileOutputStream png = new FileOutputStream("target/app-screen.png")) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void write(PrintWriter out, View view) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips a
        // hidden subtree whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view without an id prints no id part; any other prints its resource entry name
            // after #, as in "android.widget.TextView #tv_title: English - English".
            String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
            out.println(view.getClass().getName() + id + ": " + ((TextView) view).getText());
        }
        // Children are visited depth-first in child order, so texts appear in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                write(out, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
