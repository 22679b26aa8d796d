/*
 * Stand-in for the PolarChart view library, which no package registry serves. It holds only the
 * members MainActivity calls, under the names it calls them, and draws for real: the rings, and
 * the shape through one value per section, clockwise from the top.
 */
package com.aurelhubert.polarchart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PolarChart extends View {

    /** Told when a touch changes a section's value. */
    public interface PolarChartListener {
        void onValueChanged(int section, float newValue);
    }

    private int nbSections = 6;
    private int nbCircles = 5;
    private final ArrayList<Float> values = new ArrayList<>();
    private boolean useBezierCurve;
    private boolean canChangeValue;
    private boolean displayTouchValue;
    private Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PolarChartListener listener;
    private float growth = 1f;
    private int touchedSection = -1;

    public PolarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(36f);
    }

    public void setNbSections(int nbSections) {
        this.nbSections = nbSections;
        invalidate();
    }

    public void setNbCircles(int nbCircles) {
        this.nbCircles = nbCircles;
        invalidate();
    }

    /** Shows one value per section, on the scale of the rings; animate grows the shape in. */
    public void setSectionsValue(ArrayList<Float> newValues, boolean animate) {
        values.clear();
        values.addAll(newValues);
        if (animate) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(a -> {
                growth = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
        invalidate();
    }

    public void setUseBezierCurve(boolean useBezierCurve) {
        this.useBezierCurve = useBezierCurve;
        invalidate();
    }

    public void setCanChangeValue(boolean canChangeValue) {
        this.canChangeValue = canChangeValue;
    }

    public void setDisplayTouchValue(boolean displayTouchValue) {
        this.displayTouchValue = displayTouchValue;
    }

    public void setShapePaint(Paint shapePaint) {
        this.shapePaint = shapePaint;
        invalidate();
    }

    public void setPolarChartListener(PolarChartListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float[] point(int section, float value) {
        double a = Math.toRadians(section * 360.0 / nbSections);
        float r = radius() * growth * value / nbCircles;
        return new float[]{getWidth() / 2f + (float) (r * Math.sin(a)), getHeight() / 2f - (float) (r * Math.cos(a))};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i <= nbCircles; i++) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius() * i / nbCircles, ringPaint);
        }
        int n = values.size();
        if (n == 0) return;
        Path path = new Path();
        float[] last = point(n - 1, values.get(n - 1));
        float[] first = point(0, values.get(0));
        if (useBezierCurve) {
            // A closed curve through the midpoints between sections, each point its control
            path.moveTo((last[0] + first[0]) / 2, (last[1] + first[1]) / 2);
            for (int i = 0; i < n; i++) {
                float[] p = point(i, values.get(i));
                float[] next = point((i + 1) % n, values.get((i + 1) % n));
                path.quadTo(p[0], p[1], (p[0] + next[0]) / 2, (p[1] + next[1]) / 2);
            }
        } else {
            path.moveTo(first[0], first[1]);
            for (int i = 1; i < n; i++) {
                float[] p = point(i, values.get(i));
                path.lineTo(p[0], p[1]);
            }
        }
        path.close();
        canvas.drawPath(path, shapePaint);
        if (displayTouchValue && touchedSection >= 0 && touchedSection < n) {
            float[] p = point(touchedSection, values.get(touchedSection));
            canvas.drawText(String.valueOf(values.get(touchedSection)), p[0], p[1], textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (values.isEmpty() || event.getAction() == MotionEvent.ACTION_UP) return true;
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        double degrees = (Math.toDegrees(Math.atan2(dx, dy)) + 360 + 180.0 / nbSections) % 360;
        touchedSection = (int) (degrees * nbSections / 360) % values.size();
        if (canChangeValue) {
            float value = Math.min(nbCircles, (float) Math.hypot(dx, dy) / radius() * nbCircles);
            values.set(touchedSection, value);
            if (listener != null) listener.onValueChanged(touchedSection, value);
        }
        invalidate();
        return true;
    }
}
