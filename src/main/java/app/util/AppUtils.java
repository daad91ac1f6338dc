/*
 * Groups stateless static Android helpers: runtime permission requests and checks for audio
 * recording and storage, expand and collapse height animations, dp-to-pixel conversion, resource
 * lookup by name, and opening an app's Play Store page. Permission results come back to the
 * activity's onRequestPermissionsResult under the given requestCode.
 */
package app.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AppUtils {

    @TargetApi(23)
    public static void requestRecordAudioPermission(final Activity activity, int requestCode) {
        final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        // The rationale check is true when the user declined before without blocking further
        // prompts; then a dialog that back or outside taps cannot dismiss explains the need, and
        // OK issues the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Enable record feature")
                    .setMessage("If you want to record your voice, you should allow app to record!")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
            builder.setCancelable(false);
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    @TargetApi(23)
    public static void requestStoragePermission(final Activity activity, int requestCode) {
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The explanation is shown if either storage permission needs one, and both are then
        // requested together.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Enable download feature")
                    .setMessage("If you want to download lessons, you should allow app to read and write your storage!")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
            builder.setCancelable(false);
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void collapse(final View view) {
        // Uses the last measured height, so the view must already have been measured.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets GONE instead of height 0; the layout height keeps its last
                // animated value, and expand re-measures anyway.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration is 4 ms per dp of height: a 300 px view at density 2.0 is 150 dp, so the
        // collapse takes 600 ms.
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) * 4);
        view.startAnimation(a);
    }

    public static float dpToPx(float valueInDp, Context context) {
        Resources r = context.getResources();
        // 160 dpi is the baseline: 10 dp at 480 dpi gives 10 * 3 = 30 px.
        return valueInDp * (r.getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * The view's parent must already be laid out, because the target height is measured at the
     * parent's current width.
     */
    public static void expand(final View view) {
        // As wide as the parent, as tall as the content wants.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Starting at 1 px keeps the view from appearing at its old height before the first frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Frames scale the measured target, e.g. 200 px at time 0.25 gives 50 px; the last
                // frame switches to WRAP_CONTENT so later content changes still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density) * 4);
        view.startAnimation(a);
    }

    public static int getResourceId(Context context, String pVariableName, String pResourcename) {
        try {
            // pResourcename is the resource type, such as "drawable"; a name that is not found
            // yields 0 from getIdentifier, and -1 comes only from an exception.
            return context.getResources().getIdentifier(pVariableName, pResourcename, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static boolean hasReadStoragePermission(Context context) {
        int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return hasReadStoragePermission(context) && hasWriteStoragePermission(context);
    }

    private static boolean hasWriteStoragePermission(Context context) {
        int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(23)
    public static boolean hasRecordAudioPermission(Activity activity) {
        int perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Open app on play store
     *
     * @param context app Context
     * @param appId   App ID
     */
    public static void openPlayStore(Context context, String appId) {
        try {
            // Any failure to start the activity, such as no app handling the link, is printed and
            // ignored.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open app on play store with ref id
     *
     * @param context        app Context
     * @param appId          App ID
     * @param referrerSource utm source of the referrer
     */
    public static void openPlayStoreWithReferrer(Context context, String appId, String referrerSource) {
        try {
            // "%3D" is an encoded '=', so the store receives the referrer
            // utm_source=<referrerSource>; referrerSource itself is appended as given.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appId + "&referrer=utm_source%3D" + referrerSource)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
