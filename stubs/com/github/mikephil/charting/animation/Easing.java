// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/**
 * Easing curves for chart animations.
 */
public class Easing {

    /** A curve mapping elapsed fraction 0..1 to animated fraction 0..1. */
    public interface EasingFunction extends TimeInterpolator {
    }

    /** Quadratic in and out: slow start, fast middle, slow end. */
    public static final EasingFunction EaseInOutQuad = t ->
            t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
}
