/*
 * Small helpers for view animation: settle snaps a view to its resting state, and enter animates
 * it in from transparent and slightly lowered.
 */
package de.privabex.radio;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.PathInterpolator;

final class Motion {
    private Motion() {
    }

    static void settle(View view) {
        view.animate().cancel();
        view.animate().setStartDelay(0);
        view.setAlpha(1f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    static void enter(View view, long delay, boolean lift) {
        settle(view);
        // With animations disabled, the view stays settled.
        if (!ValueAnimator.areAnimatorsEnabled()) return;

        view.setAlpha(0f);
        // Starts 12 dp below its rest position, which is 24 pixels at density 2.0. lift also
        // starts the view at 96 percent scale.
        view.setTranslationY(12f * view.getResources().getDisplayMetrics().density);
        if (lift) {
            view.setScaleX(.96f);
            view.setScaleY(.96f);
        }
        view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(delay).setDuration(520)
                .setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f))
                .withEndAction(() -> view.animate().setStartDelay(0))
                .start();
    }
}
