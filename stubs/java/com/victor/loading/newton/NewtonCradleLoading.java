// Stand-in for com.victor:lib's NewtonCradleLoading (no registry serves it): a plain view that
// draws five dots and, between start() and stop(), swings the outer two like a Newton's cradle.
package com.victor.loading.newton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class NewtonCradleLoading extends View {

    private static final int DOTS = 5;
    private static final long FRAME_MS = 40;
    private static final long SWING_MS = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private long startTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (started) {
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public NewtonCradleLoading(Context context) {
        this(context, null);
    }

    public NewtonCradleLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A mid grey shows on light and dark backgrounds alike.
        paint.setColor(Color.GRAY);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        startTime = SystemClock.uptimeMillis();
        removeCallbacks(frame);
        post(frame);
    }

    public void stop() {
        started = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) {
            post(frame);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (120 * density), widthMeasureSpec);
        int height = resolveSize((int) (40 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float radius = Math.min(width / (DOTS * 2 + 4), height / 2);
        float centerY = getPaddingTop() + height / 2;
        float firstX = getPaddingLeft() + width / 2 - (DOTS - 1) * radius;

        // One full cycle: the left dot swings out and back, then the right one.
        float leftOffset = 0;
        float rightOffset = 0;
        if (started) {
            long t = (SystemClock.uptimeMillis() - startTime) % (2 * SWING_MS);
            float swing = (float) Math.sin(Math.PI * (t % SWING_MS) / SWING_MS) * 2 * radius;
            if (t < SWING_MS) {
                leftOffset = -swing;
            } else {
                rightOffset = swing;
            }
        }
        for (int i = 0; i < DOTS; i++) {
            float x = firstX + i * 2 * radius;
            if (i == 0) {
                x += leftOffset;
            } else if (i == DOTS - 1) {
                x += rightOffset;
            }
            canvas.drawCircle(x, centerY, radius * 0.9f, paint);
        }
    }
}
