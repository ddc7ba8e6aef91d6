/*
 * Rotation animation that can be frozen mid-turn. While paused, each frame moves the start time
 * forward so the elapsed time stays fixed, which keeps the drawn angle unchanged. After resume,
 * the rotation continues from that angle.
 */
package com.ralderex.utils;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class PausableRotateAnimation extends RotateAnimation {
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;

    public PausableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // The first frame after pause records the elapsed time. For example, if pause happens 300
        // ms in, later frames set start to currentTime minus 300, so progress stays at 300 ms.
        if(mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        if(mPaused) {
            setStartTime(currentTime - mElapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        mElapsedAtPause = 0;
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }
}
