/*
 * Bitmap helpers built on OpenCV's Android bridge. resize stretches to an exact size, cropResize
 * center-crops to the target aspect ratio before scaling, and smooth applies a Gaussian blur with
 * an optional detail boost. Each helper converts the bitmap to a Mat, works on it, and writes the
 * result into a new ARGB_8888 bitmap. init and release create and destroy a RenderScript context
 * and blur intrinsic held in static fields.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageUtil {

    private static RenderScript rs;
    private static ScriptIntrinsicBlur blurScript;

    public static void init(Context context) {
        rs = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    }


    /**
     * Each field is nulled after destroy, so a second release, or one without init, does nothing.
     */
    public static void release() {
        if (rs != null) {
            rs.destroy();
            rs = null;
        }

        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
    }

    public static Bitmap resize(Bitmap origin, int w, int h) {
        int originW = origin.getWidth();
        int originH = origin.getHeight();

        // Each axis is scaled on its own, so the aspect ratio is not kept: 1280×720 to 320×320
        // gives ratioW 0.25 and ratioH about 0.444.
        double ratioW = (double) w / originW;
        double ratioH = (double) h / originH;

        Log.d("Bitmap", "originW: " + originW + ", originH = " + originH + ", ratioW = " + ratioW + ", ratioH = " + ratioH);

        Mat rawMat = new Mat();
        Utils.bitmapToMat(origin, rawMat);

        Mat target = new Mat();
        Imgproc.resize(rawMat, target, new Size(w, h), ratioW, ratioH, Imgproc.INTER_LINEAR);

        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(target, res);

        return res;
    }

    public static Bitmap cropResize(Bitmap origin, int w, int h) {
        int originW = origin.getWidth();
        int originH = origin.getHeight();

        double originRatio = ((double) originW) / originH;
        double targetRatio = ((double) w) / h;

        Mat rawMat = new Mat();
        Mat target = new Mat();

        // Only the too-long axis is trimmed, and the cast rounds the crop down. Example: 1280×720
        // to 200×200 (ratio 1.0) takes cropW 720 at x = 280, while 1280×720 to 400×200 (ratio 2.0)
        // takes the next branch with cropH 640 at y = 40.
        if (originRatio > targetRatio) {
            int cropW = (int) (originH * targetRatio);
            Bitmap cropped = Bitmap.createBitmap(origin, (originW - cropW) / 2, 0, cropW, originH);
            Utils.bitmapToMat(cropped, rawMat);
            Imgproc.resize(rawMat, target, new Size(w, h));
        } else if (originRatio < targetRatio) {
            int cropH = (int) (originW / targetRatio);
            Bitmap cropped = Bitmap.createBitmap(origin, 0, (originH - cropH) / 2, originW, cropH);
            Utils.bitmapToMat(cropped, rawMat);
            Imgproc.resize(rawMat, target, new Size(w, h));
        } else {
            // Equal ratios need no crop, so the whole bitmap is scaled.
            Utils.bitmapToMat(origin, rawMat);
            Imgproc.resize(rawMat, target, new Size(w, h), (double) w / originW, (double) h / originH, Imgproc.INTER_LINEAR);
        }

        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(target, res);

        return res;
    }


    public static Bitmap smooth(Bitmap origin, boolean select, float smoothRadius, float amountLow, float amountHigh, int thresholdLow, int thresholdHigh) {
        int cols = origin.getWidth();
        int rows = origin.getHeight();

        Mat rawMat = new Mat();
        Utils.bitmapToMat(origin, rawMat);
        // With a whole-number radius r the kernel is 2r+1 wide, which is odd as GaussianBlur
        // needs. Sigma 0 makes OpenCV derive sigma from the kernel size, so radius 2 gives a 5×5
        // kernel.
        Mat blurMat = new Mat();

        //blur
        Imgproc.GaussianBlur(rawMat, blurMat, new Size(smoothRadius * 2 + 1, smoothRadius * 2 + 1), 0, 0);

        //sharpen
        if (select) {
            Mat deepBlurMat = new Mat();
            // This wider blur (4r+1, so 9 for r = 2) is taken of the already blurred image. Its
            // difference from blurMat marks edges and detail.
            Imgproc.GaussianBlur(blurMat, deepBlurMat, new Size(smoothRadius * 4 + 1, smoothRadius * 4 + 1), 0, 0);

            // A Mat from a bitmap holds 4 bytes per pixel (RGBA), read with idx = (i*cols + j)*ch;
            // the alpha byte is left as it is.
            int ch = blurMat.channels();
            byte[] blurData = new byte[cols * rows * ch], deepBlurData = new byte[cols * rows * ch];
            blurMat.get(0, 0, blurData);
            deepBlurMat.get(0, 0, deepBlurData);
            for (int i = 0; i != rows; ++i) {
                for (int j = 0; j != cols; ++j) {
                    int idx = i * cols * ch + j * ch;

                    int r1 = blurData[idx] & 0xff, r2 = deepBlurData[idx] & 0xff, g1 = blurData[idx + 1] & 0xff,
                            g2 = deepBlurData[idx + 1] & 0xff, b1 = blurData[idx + 2] & 0xff, b2 = deepBlurData[idx + 2] & 0xff;


                    // Only pixels where some color channel differs from the deep blur by more than
                    // thresholdLow change. Each channel of such a pixel is then pushed further
                    // from the deep blur by amountHigh times the difference.
                    if (Math.abs(r1 - r2) > thresholdLow || Math.abs(g1 - g2) > thresholdLow
                            || Math.abs(b1 - b2) > thresholdLow) {
                        // The += with a float truncates toward zero: r1 120, r2 100, amountHigh
                        // 0.5 gives 130, while r1 250, r2 200 gives 275, clamped to 255.
                        r1 += (r1 - r2) * amountHigh;
                        if (r1 > 255) {
                            r1 = 255;
                        } else if (r1 < 0) {
                            r1 = 0;
                        }
                        g1 += (g1 - g2) * amountHigh;
                        if (g1 > 255) {
                            g1 = 255;
                        } else if (g1 < 0) {
                            g1 = 0;
                        }
                        b1 += (b1 - b2) * amountHigh;
                        if (b1 > 255) {
                            b1 = 255;
                        } else if (b1 < 0) {
                            b1 = 0;
                        }

                        // Clamping must come first because the byte cast wraps, which would turn
                        // 256 into 0.
                        blurData[idx] = (byte) (r1 & 0xff);
                        blurData[idx + 1] = (byte) (g1 & 0xff);
                        blurData[idx + 2] = (byte) (b1 & 0xff);
                    }
                }
            }
            // Pixels under the threshold keep their plain blurred values.
            blurMat.put(0, 0, blurData);
            deepBlurMat.release();
        }


        Bitmap blur = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(blurMat, blur);
        rawMat.release();
        blurMat.release();

        return blur;
    }
}
