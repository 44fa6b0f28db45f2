/*
 * Draws a stroked circle with a tick that scales with the view's size. startTickAnim runs progress
 * from 0 to 1, and onDraw draws only that fraction of the tick's path length.
 */
package com.talsatra.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle with a tick inside; startTickAnim() draws the tick stroke by stroke.
 */
public class SuccessTickView extends View {

    /**
     * Animation length in milliseconds.
     */
    private static final long TICK_DURATION = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    /**
     * Reused on every frame to hold the part of the tick drawn so far.
     */
    private final Path tickPart = new Path();
    /** How much of the tick is drawn, 0 to 1. */
    private float progress = 1f;

    public SuccessTickView(Context context) {
        this(context, null);
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 4 dp stroke, in pixels: 8 px at density 2.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void startTickAnim() {
        // Each call starts a new animator, so the tick is redrawn from nothing.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(TICK_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // Requests a redraw so onDraw uses the new progress.
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The stroke width is taken off so the circle fits inside the view. A 100 x 80 view at
        // density 2 gives 40 - 8 = 32.
        float radius = Math.min(w, h) / 2 - paint.getStrokeWidth();
        // A view too small for the stroke draws nothing.
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(w / 2, h / 2, radius, paint);

        tick.reset();
        // Points are fractions of the width and height, so the tick scales with the view and
        // stretches if the view is not square.
        tick.moveTo(w * 0.28f, h * 0.52f);
        tick.lineTo(w * 0.44f, h * 0.67f);
        tick.lineTo(w * 0.73f, h * 0.37f);
        PathMeasure measure = new PathMeasure(tick, false);
        tickPart.reset();
        // Copies the first length * progress of the tick. At progress 0.5 only the first half of
        // the stroke is drawn.
        measure.getSegment(0, measure.getLength() * progress, tickPart, true);
        canvas.drawPath(tickPart, paint);
    }
}
