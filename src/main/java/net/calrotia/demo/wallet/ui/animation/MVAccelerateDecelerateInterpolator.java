package net.calrotia.demo.wallet.ui.animation;

import android.view.animation.Interpolator;

/**
 * Starts and ends slowly and is fastest in the middle, for the cards sliding in and out.
 */
public class MVAccelerateDecelerateInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0) + 0.5f;
    }
}
