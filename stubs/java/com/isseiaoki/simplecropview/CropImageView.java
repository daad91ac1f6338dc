// Stand-in for simplecropview's CropImageView (no registry serves com.isseiaoki:simplecropview):
// an ImageView that shows a bitmap with its square crop frame, rotates the bitmap by quarter
// turns, and crops the centred square and writes it (PNG) to a Uri.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    /**
     * Only SQUARE exists here; simplecropview also offers free, fixed-ratio and circle modes.
     */
    public enum CropMode {
        SQUARE
    }

    public enum RotateDegrees {
        /**
         * Only quarter turns exist here; simplecropview also has half and three-quarter turns.
         */
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /** Replaces the shown bitmap with a copy turned by the given quarter turn. */
    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * Crops the shown bitmap on a background thread, then writes it to saveUri. Both callbacks run
     * on the main thread; a failed crop is reported to both.
     */
    public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
        final Bitmap source = bitmap;
        final CropMode mode = cropMode;
        new Thread(() -> {
            final Bitmap cropped;
            try {
                if (source == null || source.isRecycled()) {
                    throw new IllegalStateException("No image to crop");
                }
                // The frame cannot be dragged or resized here, so the crop is always the centred
                // square; in simplecropview the user moves the frame.
                Rect rect = cropRect(source.getWidth(), source.getHeight(), mode);
                cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
            } catch (final Exception e) {
                mainHandler.post(() -> {
                    if (cropCallback != null) cropCallback.onError(e);
                    if (saveCallback != null) saveCallback.onError(e);
                });
                return;
            }
            Exception saveError = null;
            try (OutputStream out = openOutput(saveUri)) {
                if (out == null || !cropped.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Cannot write " + saveUri);
                }
            } catch (Exception e) {
                saveError = e;
            }
            final Exception error = saveError;
            mainHandler.post(() -> {
                if (cropCallback != null) cropCallback.onSuccess(cropped);
                if (saveCallback == null) return;
                if (error == null) {
                    saveCallback.onSuccess(saveUri);
                } else {
                    saveCallback.onError(error);
                }
            });
        }, "crop-image").start();
    }

    /**
     * A file Uri is written directly (as ContentResolver itself reads one); any other Uri goes
     * through ContentResolver.
     */
    private OutputStream openOutput(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return getContext().getContentResolver().openOutputStream(uri, "wt");
    }

    /** The centred largest square in SQUARE mode, else the whole image (bitmap coordinates). */
    static Rect cropRect(int width, int height, CropMode mode) {
        if (mode != CropMode.SQUARE) {
            return new Rect(0, 0, width, height);
        }
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (bitmap == null || drawable == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        // Bitmap pixels -> drawable units -> view pixels.
        RectF frame = new RectF(cropRect(bitmap.getWidth(), bitmap.getHeight(), cropMode));
        Matrix toView = new Matrix();
        toView.setScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(),
                (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
        toView.postConcat(getImageMatrix());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        toView.mapRect(frame);
        canvas.drawRect(frame, framePaint);
    }
}
