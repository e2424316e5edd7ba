/*
 * Draws its drawable through one Matrix. fitImage rebuilds the matrix as a centred fit whenever
 * the bitmap or the view size changes, and each pinch step multiplies it by the relative zoom
 * around the focus point. currentScale tracks the product of the steps, so the total stays between
 * the fitted size and MAX_SCALE.
 */
package com.veltefen.identitysdk.pdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap fitted to the view and zooms it with a pinch, around the
 * point between the fingers, from the fitted size up to MAX_SCALE times it.
 */
public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image; 1 is the fitted size.
     */
    private float currentScale = 1f;

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw with the matrix passed to setImageMatrix instead of scaling
        // by itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // At 3.5, a pinch factor of 1.5 asks for 5.25, which is clamped to 4, so the
                // matrix grows by 4 / 3.5, about 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                float factor = target / currentScale;
                currentScale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Every touch goes to the detector and is consumed, so one-finger drags do nothing.
        return true;
    }

    /**
     * Centers the image in the view at the largest size that fits, and resets the zoom.
     */
    private void fitImage() {
        // Before layout the size is 0; onSizeChanged calls this again once the size is known.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        currentScale = 1f;
        setImageMatrix(matrix);
    }
}
