/*
 * Every lockCanvas returns a new Canvas over the same bitmap, so what is drawn stays in the bitmap
 * for the test to read. Each post only increments the counter. The remaining SurfaceHolder methods
 * do nothing or return fixed values.
 */
package com.belveza.yeeplane;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** A SurfaceHolder that draws into a Bitmap and counts the frames posted (Robolectric's gives no Canvas). */
public class BitmapHolder implements SurfaceHolder {
    /**
     * A fixed 640x360 ARGB frame. getSurfaceFrame reports the same size.
     */
    public final Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
    /**
     * Volatile so that a test thread sees the count written by the drawing thread.
     */
    public volatile int posted;
    /** Set while the host has destroyed the surface: there is no canvas then. */
    public volatile boolean destroyed;

    @Override
    public Canvas lockCanvas() {
        // null while destroyed, so code under test must handle a missing canvas.
        return destroyed ? null : new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Nothing is copied; the frame is already in bitmap.
        posted++;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        // No real Surface exists here, so callers get null.
        return null;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
