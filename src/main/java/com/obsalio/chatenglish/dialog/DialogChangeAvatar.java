/*
 * Lets the user view the current avatar and replace it with a square crop of an image from the
 * gallery or the camera. showAvatarDialog is the entry point: it passes the current avatar URL in
 * the arguments and registers the calling fragment and request code as the target. setupViews
 * shows the remote avatar preview, or the crop view when there is no URL. The pick button opens a
 * source chooser, and the resulting pick or capture returns through onActivityResult as request
 * code 1 (gallery) or 2 (camera). There the bitmap is loaded into the crop view and the preview is
 * hidden. The Done button crops into a cache file, and saveCallback sends that file's Uri to the
 * target fragment's onActivityResult with RESULT_OK. The host activity must be a ChatActivity.
 */
package com.obsalio.chatenglish.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;

import app.util.AppLog;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.BitmapLoader;
import app.util.ImageLoaderProvider;
import app.util.StringUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.activity.ChatActivity;

import java.io.File;

public class DialogChangeAvatar extends BaseDialogFragment {

    @BindView(R.id.crop_image_view)
    CropImageView mCropView;
    @BindView(R.id.img_avatar_view)
    NetworkImageView imgAvatarView;
    @BindView(R.id.layout_root)
    LinearLayout mRootLayout;
    @BindView(R.id.btn_rotate_right)
    View btnRotateRight;
    @BindView(R.id.btn_rotate_left)
    View btnRotateLeft;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Does nothing. startCrop still requires a load callback.
     */
    private final CropCallback loadCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap loadedBitmap) {

        }

        @Override
        public void onError(Throwable e) {

        }
    };
    private final SaveCallback saveCallback = new SaveCallback() {
        @Override
        public void onSuccess(Uri outputUri) {
            // Runs the hook and dismisses before delivering the result. The Uri then reaches the
            // target as the data of an Intent, tagged with the target's own request code.
            onCropFinished();
            dismiss();
            if (getTargetFragment() != null) {
                Intent intent = new Intent();
                intent.setData(outputUri);
                getTargetFragment().onActivityResult(getTargetRequestCode(), android.app.Activity.RESULT_OK, intent);
            } else {
                Toast.makeText(getActivity(), "Sorry, there is something wrong", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Throwable e) {
            // A failed save only runs the hook, so the dialog stays open for another attempt.
            onCropFinished();
        }
    };
    /**
     * Set in setupViews. It is used for storage permission requests and for the package manager
     * lookup.
     */
    private ChatActivity activity;

    /**
     * Private, so callers go through showAvatarDialog, which sets the arguments and target.
     */
    private static DialogChangeAvatar newInstance() {
        return new DialogChangeAvatar();
    }

    private void initToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setTitle("Your avatar");
    }

    private void onNavigationClick(View view) {
        dismiss();
    }

    /**
     * Callback from ChatActivity.requestStoragePermission. A denial is only logged, and nothing is
     * shown to the user.
     */
    private void onPermissionResult(boolean isGranted) {
        if (isGranted) {
            pickFromGallery();
        } else {
            AppLog.logInfo("EditProfile", "Don't have permission");
        }
    }

    // index 0 is "Gallery", index 1 is "Camera"
    private void onSourceSelected(Context context, DialogInterface dialog, int index) {
        if (index == 0) {
            startImageSelection(context);
        } else if (index == 1) {
            // From API 24 on, the camera writes a full-size image to a FileProvider Uri. Older
            // versions use a capture without EXTRA_OUTPUT, which returns only a small bitmap in
            // the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                captureFromCamera();
            } else {
                captureLowResCamera();
            }
        }
        // The chooser is dismissed whichever index was chosen.
        dialog.dismiss();
    }

    private void startImageSelection(Context context) {
        // The storage permission is only checked on Marshmallow and later. On earlier versions the
        // gallery opens directly.
        if (AppUtils.isAtLeastMarshmallow() && !AppUtils.hasStoragePermission(context)) {
            activity.requestStoragePermission(this::onPermissionResult);
        } else {
            pickFromGallery();
        }
    }

    public static DialogChangeAvatar showAvatarDialog(Fragment fragment, int requestCode, String value) {
        // Any dialog already shown under "dialog_avatar" is removed in the same transaction, so at
        // most one is open. The back stack entry lets Back close it.
        final FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        final Fragment prev = fragment.getFragmentManager().findFragmentByTag("dialog_avatar");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogChangeAvatar alert = newInstance();
        Bundle args = new Bundle();
        args.putString("avatar_url", value);
        alert.setArguments(args);
        alert.setTargetFragment(fragment, requestCode);
        alert.show(ft, "dialog_avatar");
        return alert;
    }

    private void showSourceDialog() {
        // The Gallery/Camera chooser only appears when some app handles ACTION_IMAGE_CAPTURE.
        // Otherwise the flow goes straight to the gallery path, including its permission check.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = activity.getPackageManager();
        Context context = getContext();
        if (intent.resolveActivity(packageManager) != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"Gallery", "Camera"})
                    , (dialog, index) -> onSourceSelected(context, dialog, index));
            builder.show();
        } else {
            startImageSelection(context);
        }
    }

    private void pickFromGallery() {
        AnalyticsHelper.logEvent("change_avatar", "dialog", "gallery");
        // The previous bitmap is recycled and cleared before a new one is loaded, to free its
        // memory.
        if (mCropView.getImageBitmap() != null) {
            mCropView.getImageBitmap().recycle();
            mCropView.setImageBitmap(null);
        }
        // The crop view stays hidden until onActivityResult loads a picked image. If the pick is
        // cancelled, the dialog stays in preview mode.
        showPreview(true);
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(pickIntent, 1);
        } catch (Exception pickFailure) {
            Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            documentIntent.setType("image/*");
            try {
                startActivityForResult(documentIntent, 1);
            } catch (Exception ex) {
                AnalyticsHelper.logException(ex);
                showMessage("Your device don't support this feature.");
            }
        }
    }

    private void captureFromCamera() {
        AnalyticsHelper.logEvent("change_avatar", "dialog", "camera");
        if (mCropView.getImageBitmap() != null) {
            mCropView.getImageBitmap().recycle();
            mCropView.setImageBitmap(null);
        }

        // Any stale capture is deleted first, so onActivityResult cannot load an old photo.
        File tempFile = getTempFile();
        if (tempFile.exists()) {
            tempFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            File file = getTempFile();
            if (file != null) {
                // The provider authority must match the one used in onActivityResult, because both
                // resolve the same temp file.
                Uri imgUri = FileProvider.getUriForFile(getContext(), "com.obsalio.chatenglish.provider",
                        file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                if (mCropView.getImageBitmap() != null) {
                    mCropView.getImageBitmap().recycle();
                    mCropView.setImageBitmap(null);
                }
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Without EXTRA_OUTPUT, the image comes back inside the result Intent. This shares request
     * code 2 with captureFromCamera.
     */
    private void captureLowResCamera() {
        if (mCropView.getImageBitmap() != null) {
            mCropView.getImageBitmap().recycle();
            mCropView.setImageBitmap(null);
        }
        AnalyticsHelper.logEvent("change_avatar", "dialog", "camera_low");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 2);
    }

    /**
     * With true, the remote avatar is shown and the crop view and rotate buttons are hidden; false
     * does the reverse. onClick uses the crop view's visibility to decide what Done does.
     */
    private void showPreview(boolean preview) {
        if (preview) {
            mCropView.setVisibility(View.GONE);
            imgAvatarView.setVisibility(View.VISIBLE);

            btnRotateRight.setVisibility(View.GONE);
            btnRotateLeft.setVisibility(View.GONE);
        } else {
            mCropView.setVisibility(View.VISIBLE);
            imgAvatarView.setVisibility(View.GONE);

            btnRotateRight.setVisibility(View.VISIBLE);
            btnRotateLeft.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupViews() {
        // The cast throws ClassCastException if the host activity is not a ChatActivity.
        activity = (ChatActivity) getActivity();
        initToolbar();
        mCropView.setCropMode(CropImageView.CropMode.SQUARE);
        String url = null;
        if (getArguments() != null) {
            url = getArguments().getString("avatar_url");
        }
        // With no avatar URL there is nothing to preview, so the empty crop view is shown instead.
        if (StringUtils.isBlank(url)) {
            showPreview(false);
        } else {
            showPreview(true);
            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader(getContext(), false);
            imgAvatarView.setImageUrl(url, imageLoader);
        }
    }

    /**
     * The file name in the cache directory is fixed, so each save overwrites the previous crop.
     */
    public Uri getOutputUri() {
        return Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
    }

    public void cropAndSave() {
        // The crop runs asynchronously. The outcome arrives through saveCallback, which closes the
        // dialog on success.
        mCropView.startCrop(getOutputUri(), loadCallback, saveCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only RESULT_OK is handled. A cancelled pick or capture leaves the view as it was.
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (requestCode == 1 && data != null) {
                    AnalyticsHelper.logEvent("change_avatar", "dialog", "load_image_gallery");
                    Bitmap bitmap = BitmapLoader.loadFromIntent(getContext(), data);
                    mCropView.setImageBitmap(bitmap);
                    showPreview(false);
                } else if (requestCode == 2) {
                    Bitmap bitmap;
                    // This version check must match the one in onSourceSelected, because both
                    // capture paths share request code 2 and each stores its image differently.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AnalyticsHelper.logEvent("change_avatar", "dialog", "load_image_camera");
                        Uri tempUri = FileProvider.getUriForFile(getContext(), "com.obsalio.chatenglish.provider",
                                getTempFile());
                        bitmap = BitmapLoader.loadFromUri(getContext(), tempUri);
                        mCropView.setImageBitmap(bitmap);
                    } else {
                        AnalyticsHelper.logEvent("change_avatar", "dialog", "load_image_camera_low");
                        bitmap = BitmapLoader.loadFromResult(getContext(), resultCode, data);
                        mCropView.setImageBitmap(bitmap);
                    }
                    showPreview(false);
                }
            }
        } catch (Exception ex) {
            AnalyticsHelper.logException(ex);
            showMessage("Sorry, there is something wrong");
        }
    }

    // Hook run when cropping has finished or failed.
    public void onCropFinished() {

    }

    /**
     * Returns the same path on every call, so the capture and the later load refer to one file.
     * mkdirs makes sure the external cache directory exists.
     */
    private File getTempFile() {
        File file = new File(getContext().getExternalCacheDir(),
                "tempImage");
        file.getParentFile().mkdirs();
        return file;
    }

    @OnClick({R.id.btn_rotate_left, R.id.btn_rotate_right, R.id.btn_done, R.id.btn_pick_image})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_rotate_left:
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                break;
            case R.id.btn_rotate_right:
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                break;
            case R.id.btn_done:
                // Done crops only while the crop view is showing. In preview mode it closes the
                // dialog without sending a result.
                if (mCropView.getVisibility() == View.VISIBLE) {
                    cropAndSave();
                } else {
                    dismiss();
                }
                break;
            case R.id.btn_pick_image:
                showSourceDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so its fields survive while a
        // pick or capture is in progress.
        setRetainInstance(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_new_change_avatar;
    }
}
