/*
 * Draws a round play or stop button on the canvas instead of using image resources. setStop picks
 * the symbol and redraws only when the value changes. The view is exposed to accessibility
 * services as a button, and an oval ripple is drawn over it on touch.
 */
package de.privabex.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

final class PlaybackButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private boolean stop;

    PlaybackButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Radio starten");
        // Keeps forced dark mode from recoloring the fixed light circle and dark symbol on API 29
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setForceDarkAllowed(false);

        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(Color.WHITE);
        setForeground(new RippleDrawable(ColorStateList.valueOf(0x22000000), null, mask));
    }

    void setStop(boolean value) {
        if (stop != value) {
            stop = value;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle fits the shorter side and stays centered, so a 200 by 120 view draws a circle
        // of radius 60.
        float size = Math.min(getWidth(), getHeight());
        float center = getWidth() / 2f;
        float middle = getHeight() / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F5F7);
        canvas.drawCircle(center, middle, size / 2f, paint);

        paint.setColor(0xFF101012);
        if (stop) {
            // The stop square spans 34 percent of the diameter, 68 pixels across on a 200-pixel
            // button, with slightly rounded corners.
            float square = size * 0.17f;
            float radius = size * 0.035f;
            canvas.drawRoundRect(center - square, middle - square, center + square, middle + square, radius, radius, paint);
            return;
        }

        triangle.reset();
        // The triangle's tip lies further from the center than its base, at 0.23 of the size
        // against 0.12.
        triangle.moveTo(center - size * 0.12f, middle - size * 0.22f);
        triangle.lineTo(center + size * 0.23f, middle);
        triangle.lineTo(center - size * 0.12f, middle + size * 0.22f);
        triangle.close();
        canvas.drawPath(triangle, paint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports the Button class so that screen readers announce the view as a button.
        info.setClassName("android.widget.Button");
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
