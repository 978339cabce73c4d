package com.belveza.yeeplane.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A stick: a base and a handle that a finger drags inside the view. The handle's place is kept as
 * a share of the view's width and height (0..1, from the top left), and read out linearly with X
 * growing to the right and Y growing upward.
 */
public class JoystickControlView extends View {
    private static final int POSITION_CENTER = 1;
    private static final int POSITION_BOTTOM = 2;

    public interface OnMoveChangeListener {
        void onMoveChange(float x, float y);
    }

    /** True while a finger is down. */
    public boolean isTouch;
    private boolean canTouch = true;
    /** A direction stick returns to the centre on release; the throttle stick keeps its height. */
    private boolean direction = true;
    private boolean canReset;
    private int defaultPosition = POSITION_CENTER;
    /**
     * Both shares start at the centre; reset moves the Y share to 1, the bottom, for
     * POSITION_BOTTOM.
     */
    private float shareX = 0.5f;
    private float shareY = 0.5f;
    private OnMoveChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JoystickControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveChangeListener(OnMoveChangeListener listener) {
        this.listener = listener;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    /** With altitude hold the throttle stick too returns to the centre on release. */
    public void setCanReset(boolean canReset) {
        this.canReset = canReset;
    }

    /** 2: the handle rests at the bottom centre; otherwise at the centre. */
    public void setDefaultPosition(int position) {
        // Resets at once, so the handle jumps to its new resting place.
        defaultPosition = position;
        reset();
    }

    public void reset() {
        shareX = 0.5f;
        shareY = defaultPosition == POSITION_BOTTOM ? 1f : 0.5f;
        invalidate();
    }

    /** Puts the handle at these view coordinates, kept inside the view, as a drag does. */
    public void move(float x, float y) {
        // Clamped to 0..1, so a finger that leaves the view pins the handle to the edge.
        shareX = Math.max(0f, Math.min(1f, x / getWidth()));
        shareY = Math.max(0f, Math.min(1f, y / getHeight()));
        invalidate();
        if (listener != null) {
            // Passes the handle's place in pixels from the top left, not the shares, so Y grows
            // downward here, unlike getYValue.
            listener.onMoveChange(getPositionX(), shareY * getHeight());
        }
    }

    public int getXValue(int min, int max) {
        // Linear in the share: with min 0 and max 200, a handle a quarter of the way across gives
        // 50.
        return Math.round(min + (max - min) * shareX);
    }

    public int getYValue(int min, int max) {
        // Y is flipped so that the top edge gives max and the bottom gives min. With min 0 and max
        // 255, the centre gives round(127.5) = 128.
        return Math.round(min + (max - min) * (1f - shareY));
    }

    public float getCenterX() {
        return getWidth() / 2f;
    }

    public float getCenterY() {
        return getHeight() / 2f;
    }

    public float getPositionX() {
        return shareX * getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canTouch) {
            // Returning false on the down event means this view receives none of the rest of that
            // gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouch = true;
                move(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouch = false;
                // On release X always goes back to the centre. Y goes back for a direction stick,
                // or for a throttle with canReset; otherwise the throttle keeps its height.
                // Release does not call the listener, so only getXValue and getYValue show the new
                // place.
                if (direction || canReset) {
                    shareY = 0.5f;
                }
                shareX = 0.5f;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base fills the shorter side. The handle has a third of its radius, and its centre
        // can reach the view's edge, where it is clipped.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.argb(120, 90, 90, 90));
        canvas.drawCircle(getCenterX(), getCenterY(), radius, paint);
        paint.setColor(Color.argb(230, 230, 230, 230));
        canvas.drawCircle(getPositionX(), shareY * getHeight(), radius / 3, paint);
    }
}
