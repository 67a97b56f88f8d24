/*
 * Draws five rounded bars as a playback indicator: while playing, their heights follow a sine wave
 * that a looping animator shifts over time, and otherwise they sit short and grey. The setters and
 * the attach, window-visibility and aggregated-visibility callbacks all call sync. sync discards
 * any running animator and starts a new one only when every condition holds, so these events can
 * arrive in any order and still end in the same state.
 */
package de.privabex.radio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class SignalView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator animator;

    private boolean playing;

    private boolean foreground;

    private boolean visible;

    private float phase;



    SignalView(Context context) {

        super(context);

        // Screen readers skip this view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);


    }



    void setPlaying(boolean enabled) {

        // Returning early keeps a repeated call from rebuilding the animator, which would restart
        // the phase at zero.
        if (playing == enabled) {

            return;

        }



        playing = enabled;

        sync();

        invalidate();


    }

    /**
     * There is no equality check here, so each call rebuilds the animator even when the value is
     * unchanged.
     */
    void setForeground(boolean enabled) {

        foreground = enabled;

        sync();


    }

    // Runs the bar animation only while playing and actually shown on screen.
    private void sync() {

        if (animator != null) {

            animator.cancel();

            animator = null;


        }

        if (playing && foreground && visible && isAttachedToWindow() && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled()) {

            // The value runs from 0 to 2π, one full sine period, so each 1800 ms loop wraps around
            // without a visible jump.
            animator = ValueAnimator.ofFloat(0f, 6.283185f);

            animator.setDuration(1800L);

            animator.setRepeatCount(ValueAnimator.INFINITE);

            animator.setInterpolator(new LinearInterpolator());

            animator.addUpdateListener(value -> {

                // If animations are switched off system-wide while this one runs, sync cancels it
                // from inside its own callback and the bars stop moving.
                if (!ValueAnimator.areAnimatorsEnabled()) {

                    sync();

                    return;


                }

                phase = (Float) value.getAnimatedValue();

                invalidate();


            });

            animator.start();


        }

        invalidate();


    }

    @Override

    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        sync();


    }

    @Override

    protected void onDetachedFromWindow() {

        // The animator is cancelled directly, so it stops whatever the other flags say.
        if (animator != null) {

            animator.cancel();

            animator = null;


        }

        super.onDetachedFromWindow();


    }

    @Override

    protected void onWindowVisibilityChanged(int windowVisibility) {

        super.onWindowVisibilityChanged(windowVisibility);

        sync();


    }

    @Override

    public void onVisibilityAggregated(boolean isVisible) {

        super.onVisibilityAggregated(isVisible);

        visible = isVisible;

        sync();


    }

    @Override

    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Each bar gets a fifth of the width as its slot and fills 48% of it; a 100 px view gives
        // 20 px slots and 9.6 px bars.
        float width = getWidth() / 5f;

        float barWidth = width * 0.48f;

        for (int i = 0; i < 5; i++) {

            // Each bar is offset by 0.8 rad, and its height stays between 25% and 90% of the view.
            // For example, with phase 0 and i = 2, sin(1.6) ≈ 1.0 gives a level of about 0.90.
            // When idle, every bar is 16% of the height.
            float level = playing ? 0.25f + (float) Math.abs(Math.sin(phase + i * 0.8)) * 0.65f : 0.16f;

            float height = getHeight() * level;

            float left = i * width;

            float top = (getHeight() - height) / 2f;

            paint.setColor(playing ? 0xFF8AB8FF : 0xFF62626A);

            // A corner radius equal to the bar width rounds the ends fully.
            canvas.drawRoundRect(left, top, left + barWidth, top + height, barWidth, barWidth, paint);


        }


    }


}
