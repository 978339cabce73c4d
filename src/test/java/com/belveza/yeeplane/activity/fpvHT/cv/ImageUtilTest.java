package com.belveza.yeeplane.activity.fpvHT.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The blur and sharpen that the HT video can run on each frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {
    @Test
    public void sharpenWorksOnEveryRowOfAnRgbaBitmap() {
        // ImageUtil's OpenCV calls need the native library loaded before the first of them runs.
        OpenCVLoader.initDebug();
        // A dark left half and a light right half, the same in every row.
        Bitmap edge = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(edge);
        canvas.drawColor(Color.rgb(40, 40, 40));
        // The clip keeps the light fill to columns 20 to 39, so the edge lies between x 19 and 20.
        canvas.clipRect(20, 0, 40, 40);
        canvas.drawColor(Color.rgb(220, 220, 220));
        Bitmap blurred = ImageUtil.smooth(edge, false, 1, 0.5f, 1.5f, 5, 10);
        Bitmap sharpened = ImageUtil.smooth(edge, true, 1, 0.5f, 1.5f, 5, 10);
        for (int x = 0; x < 40; x++) {
            assertEquals(sharpened.getPixel(x, 5), sharpened.getPixel(x, 35));
        }
        // Column 21 sits beside the edge, where blurring and sharpening give different values.
        assertNotEquals(blurred.getPixel(21, 35), sharpened.getPixel(21, 35));
    }
}
