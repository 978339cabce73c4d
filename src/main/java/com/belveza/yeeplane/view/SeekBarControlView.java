/*
 * The parent sets max and progress. Each setter redraws the view, and onDraw places the cursor at
 * progress/max of the width.
 */
package com.belveza.yeeplane.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A trim bar: a track with a cursor at the progress (0..max). Its parent turns it for the
 * front/back trim.
 */
public class SeekBarControlView extends View {
    private int max = 100;
    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SeekBarControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    /**
     * Not clamped: progress below 0 or above max draws the cursor off the track.
     */
    public void setCurrentProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getCurrentProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        // A track 4 px tall, centred vertically, across the full width.
        canvas.drawRect(0, middle - 2, getWidth(), middle + 2, paint);
        // Float division keeps the fraction. Width 300, max 66 and progress 33 give x = 150.
        float x = getWidth() * progress / (float) max;
        paint.setColor(Color.rgb(255, 160, 0));
        // The cursor is 8 px wide and spans the full height.
        canvas.drawRect(x - 4, 0, x + 4, getHeight(), paint);
    }
}
