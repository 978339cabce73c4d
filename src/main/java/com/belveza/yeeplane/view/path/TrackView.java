/*
 * The finger's points form a polyline. On lift, the walk Runnable reposts itself on the view every
 * 20 ms, advancing 3 px times the speed level. segment and along are shared by the walk, onDraw
 * and getCurrentTouchPoint, all on the UI thread. A new touch or reset() cancels any walk.
 */
package com.belveza.yeeplane.view.path;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Path flight: the finger draws a path, and when it lifts a point walks along it, faster for a
 * higher speed level. While it walks, getCurrentTouchPoint() gives the heading as a unit vector,
 * x to the right and y up.
 */
public class TrackView extends View {
    private static final int TICK_MS = 20;
    private static final float STEP_PX = 3f;

    private final List<PointF> points = new ArrayList<>();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int speedLevel = 1;
    private boolean moving;
    /** The walk is on the segment that ends at points[segment], this far from its start. */
    private int segment;
    private float along;

    private final Runnable walk = new Runnable() {
        @Override
        public void run() {
            // A speed level of 2 moves 6 px per tick, about 300 px per second.
            along += STEP_PX * speedLevel;
            // Carries the leftover distance into the next segment and skips any segment shorter
            // than one step. With along 4 on a 5 px segment followed by an 8 px segment, a 6 px
            // step gives 10, then 5 on the 8 px segment.
            while (segment < points.size() && along >= length(segment)) {
                along -= length(segment);
                segment++;
            }
            // Past the last point the walk ends and is not posted again; isMove() then reports
            // false.
            if (segment >= points.size()) {
                moving = false;
            } else {
                postDelayed(this, TICK_MS);
            }
            invalidate();
        }
    };

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
    }

    public boolean isMove() {
        return moving;
    }

    public PointF getCurrentTouchPoint() {
        // The min keeps the index on the last segment after the walk ends. This needs at least two
        // points, which a started walk always has.
        int i = Math.min(segment, points.size() - 1);
        PointF from = points.get(i - 1);
        PointF to = points.get(i);
        float length = length(i);
        // Divided by the length to give a unit vector, with y flipped because screen y grows
        // downward. From (0,0) to (3,-4) the length is 5, giving (0.6, 0.8): right and up.
        return new PointF((to.x - from.x) / length, (from.y - to.y) / length);
    }

    public void reset() {
        // Removes a pending tick, so an old walk cannot run on the cleared list.
        removeCallbacks(walk);
        moving = false;
        points.clear();
        path.reset();
        invalidate();
    }

    private float length(int i) {
        PointF from = points.get(i - 1);
        PointF to = points.get(i);
        return (float) Math.hypot(to.x - from.x, to.y - from.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch replaces the old path and stops its walk.
                reset();
                points.add(new PointF(x, y));
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                PointF last = points.get(points.size() - 1);
                // Repeated coordinates are skipped, so no segment has length 0;
                // getCurrentTouchPoint divides by that length.
                if (last.x != x || last.y != y) {
                    points.add(new PointF(x, y));
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap without movement leaves one point, and no walk starts.
                if (points.size() > 1) {
                    segment = 1;
                    along = 0;
                    moving = true;
                    postDelayed(walk, TICK_MS);
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        if (moving) {
            PointF from = points.get(segment - 1);
            PointF heading = getCurrentTouchPoint();
            paint.setColor(Color.rgb(255, 160, 0));
            // The dot is at the segment start plus the heading times along; y is subtracted to go
            // back to screen coordinates.
            canvas.drawCircle(from.x + heading.x * along, from.y - heading.y * along, 10, paint);
        }
    }
}
