/*
 * Feeds every touch to a ScaleGestureDetector. Each pinch step is applied to one Matrix around the
 * fingers' focus point, and the running total zoom is kept in mScale.
 */
package com.evnovo.hogtools;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms its image with a pinch, between its own size and five times that.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;

    private final Matrix mMatrix = new Matrix();
    private float mScale = 1f;
    private final ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(mMatrix);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps this step so the total stays between 1 and 5. At mScale 4, a factor of 2
                // becomes 1.25, reaching 5. At 1.2, a factor of 0.5 becomes 1/1.2, back to 1.
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                mScale *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Always claims the event so the detector receives the whole gesture.
        return true;
    }
}
