package com.brisatix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brisatix.R;

/**
 * Circular progress: a faint full ring with an arc over it. Progress is given in degrees,
 * 0 (empty) to 360 (full circle), drawn clockwise from 12 o'clock.
 */
public class ProgressWheel extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bar and rim width is 3 dp converted to pixels, e.g. 6 px at density 2.0.
        float barWidth = 3 * getResources().getDisplayMetrics().density;

        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(getResources().getColor(R.color.blue_text_color));

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(barWidth);
        rimPaint.setColor(0x33000000);
    }

    /**
     * Sets the arc length in degrees (values outside 0..360 are clamped) and redraws.
     */
    public void setProgress(int degrees) {
        // Clamping keeps the sweep within one turn, e.g. 400 becomes 360 and -5 becomes 0.
        progress = Math.max(0, Math.min(360, degrees));
        // Callers may be on a background thread (SingleItemDownloadWidget.initFileState).
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so half of it is inset to stay inside the view.
        float inset = barPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring is the largest square inside the padding, centred on the longer side, e.g.
        // 100x60 content gives size 60 and a left offset of 20.
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        // The rim is a full circle, drawn first so the bar lies over it.
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // At 0 only the rim is drawn.
        if (progress > 0) {
            // drawArc measures angles clockwise from 3 o'clock, so -90 starts the bar at 12
            // o'clock.
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
