/*
 * Spins a view through one full turn in 600 ms about a fixed point, clockwise or
 * counter-clockwise.
 */
package com.brimevik.radio;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of a view about the given centre, clockwise or counter-clockwise.
 */
public class RotateAnimation extends Animation {
    private static final long DURATION = 600;

    private final float mCenterX;
    private final float mCenterY;
    private final boolean mClockwise;

    public RotateAnimation(float centerX, float centerY, boolean clockwise) {
        mCenterX = centerX;
        mCenterY = centerY;
        mClockwise = clockwise;
        setDuration(DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime runs 0 to 1, so 0.25 gives 90 degrees, negated to -90 for
        // counter-clockwise; setRotate replaces the matrix on each frame.
        float degrees = 360f * interpolatedTime;
        t.getMatrix().setRotate(mClockwise ? degrees : -degrees, mCenterX, mCenterY);
    }
}
