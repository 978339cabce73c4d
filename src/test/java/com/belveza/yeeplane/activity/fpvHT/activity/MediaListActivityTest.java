/*
 * Robolectric tests that put JPEG photos and an AVI written by the app's AviEncoder into the Photo
 * and Video folders, then open MediaListActivity with an intent "type" extra (0 for photos, 1 for
 * videos). They check the grid contents and the intent each tap starts, and they check edit mode,
 * which selects files and deletes them through a confirm dialog. Every test begins from emptied
 * folders. Work done off the main thread is awaited by polling with waitFor, which also runs the
 * paused main looper. ReplayActivityTest reuses the static helpers emptyFolders, waitFor and
 * video.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.util.AviEncoder;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The HT photo and video lists on files in the Photo and Video folders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class MediaListActivityTest {
    /** Empty Photo and Video folders. */
    @Before
    public void setUp() {
        // Files left by an earlier test would change the grid counts and the file that video()
        // returns.
        emptyFolders();
    }

    /**
     * Public and static so ReplayActivityTest can call it too. The folders are created first
     * because File.listFiles returns null for a path that is not a directory. Only the direct
     * entries of each folder are deleted.
     */
    public static void emptyFolders() {
        FileUtil.checkAndCreateFolder();
        for (String folder : new String[]{FileUtil.PHOTO_PATH, FileUtil.VIDEO_PATH}) {
            for (File f : new File(folder).listFiles()) {
                f.delete();
            }
        }
    }

    /**
     * Tries at most 150 times. Each try sleeps 20 ms of real time, so other threads get about 3 s
     * in all, and advances the main looper by 50 ms, so posted and delayed UI work also runs. The
     * condition is checked once more at the end, and the test fails if it still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Compresses a bitmap of one solid colour at quality 90. The result is used both for photo
     * files and as every frame fed to the encoder.
     */
    public static byte[] jpeg(int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The returned path is compared with the "path" extra of the started intent, and the 64-pixel
     * width is checked again in the preview.
     */
    private static String photo(String name, int color) throws Exception {
        File file = new File(FileUtil.PHOTO_PATH, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(color, 64, 48));
        }
        return file.getPath();
    }

    /** An AVI of this many frames, written by the app's AviEncoder. */
    static String video(int frames) throws Exception {
        // Loads OpenCV's native library before the encoder is created.
        OpenCVLoader.initDebug();
        // Released by onFinishEncoding and awaited for up to 10 s after closeFile, so the method
        // returns only when the file is complete.
        CountDownLatch done = new CountDownLatch(1);
        AviEncoder encoder = new AviEncoder();
        encoder.setAviEncoderListener(new AviEncoder.AviEncoderListener() {
            @Override
            public void onReadyToEncode() {
            }

            @Override
            public void onFinishEncoding() {
                done.countDown();
            }

            @Override
            public void onEncodingError(int code) {
            }
        });
        // The pauses and the wait keep the calls in order: frames are fed only after the new file
        // exists. Because the Video folder was emptied, a count of exactly 1 means the file has
        // appeared.
        encoder.start();
        Thread.sleep(100);
        encoder.openNewFile();
        waitFor(() -> new File(FileUtil.VIDEO_PATH).list().length == 1);
        Thread.sleep(100);
        FrameBufferPool pool = new FrameBufferPool(1, 2);
        // Every frame is the same green 160x120 JPEG, so any drawn frame should be green, as
        // ReplayActivityTest checks.
        byte[] jpeg = jpeg(Color.GREEN, 160, 120);
        // Each frame is fetched, filled with the whole JPEG (offset 0, full length), fed, and
        // freed right after the feed.
        for (int i = 0; i < frames; i++) {
            FrameBufferPool.FrameBuffer frame = pool.fetch();
            frame.alloc(jpeg, 0, jpeg.length);
            encoder.feed(frame);
            frame.free();
        }
        encoder.closeFile();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        encoder.kill();
        // Returns the only file in the Video folder, which is the one this encoder wrote.
        return new File(FileUtil.VIDEO_PATH).listFiles()[0].getPath();
    }

    /**
     * setup() runs the create, start and resume steps of the lifecycle. Idling the main looper
     * then runs the work those steps posted.
     */
    private static MediaListActivity open(int type) {
        MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * getChildAt indexes the laid-out children, so it matches the adapter position only while the
     * grid is not scrolled.
     */
    private static View item(MediaListActivity list, int position) {
        return ((GridView) list.findViewById(R.id.list_holder)).getChildAt(position);
    }

    private static void tap(MediaListActivity list, int position) {
        GridView grid = list.findViewById(R.id.list_holder);
        // The id argument is set to the position. Idling afterwards lets the click's posted work
        // finish before the asserts run.
        grid.performItemClick(item(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoListShowsNewestFirstAndOpensThePreview() throws Exception {
        photo("PIC_2026-01-01_10-00-00.jpg", Color.RED);
        String newest = photo("PIC_2026-02-01_10-00-00.jpg", Color.BLUE);
        // A file that is not a picture, which the expected count of 2 shows is left out of the
        // list.
        new File(FileUtil.PHOTO_PATH, "notes.txt").createNewFile();
        MediaListActivity list = open(0);
        assertEquals(2, ((GridView) list.findViewById(R.id.list_holder)).getAdapter().getCount());
        // Thumbnails arrive asynchronously, so each of the two images is polled until it has a
        // drawable.
        for (int i = 0; i < 2; i++) {
            ImageView image = item(list, i).findViewById(R.id.image);
            waitFor(() -> image.getDrawable() != null);
        }
        // Position 0 must be the February file, because the list shows the newest first.
        tap(list, 0);
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(newest, preview.getStringExtra("path"));

        // Builds the preview from the very intent the list started. A width of 64 shows that the
        // photo at that path is the one loaded.
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        ImageView image = shown.findViewById(R.id.image);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        shown.findViewById(R.id.back).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void videoListShowsThumbnailAndLengthAndOpensReplay() throws Exception {
        // A 10-frame video, whose length the list shows as "00:01".
        String avi = video(10);
        MediaListActivity list = open(1);
        assertEquals(list.getString(R.string.videos), ((TextView) list.findViewById(R.id.title)).getText().toString());
        View item = item(list, 0);
        // The video_entry row is visible only for video items, and it holds the length and the
        // thumbnail.
        assertEquals(View.VISIBLE, item.findViewById(R.id.video_entry).getVisibility());
        assertEquals("00:01", ((TextView) item.findViewById(R.id.video_length)).getText().toString());
        assertNotNull(((ImageView) item.findViewById(R.id.image)).getDrawable());
        tap(list, 0);
        Intent replay = shadowOf(list).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(avi, replay.getStringExtra("path"));
    }

    @Test
    public void editSelectsAndDeletesExactlyTheSelectedFiles() throws Exception {
        String a = photo("PIC_1.jpg", Color.RED);
        String b = photo("PIC_2.jpg", Color.GREEN);
        String c = photo("PIC_3.jpg", Color.BLUE);
        MediaListActivity list = open(0);
        TextView selected = list.findViewById(R.id.selected);
        // Edit mode shows the edit bar and a selected/total counter.
        list.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.edit_bar).getVisibility());
        assertEquals("0/3", selected.getText().toString());
        // Select all works as a toggle: the first click selects all three and the second clears
        // them.
        list.findViewById(R.id.select_all).performClick();
        assertEquals("3/3", selected.getText().toString());
        list.findViewById(R.id.select_all).performClick();
        assertEquals("0/3", selected.getText().toString());
        // In edit mode a tap selects an item instead of opening it. Positions 0 and 2 are the
        // outer files, PIC_1 and PIC_3 in either order, so PIC_2 stays.
        tap(list, 0);
        tap(list, 2);
        assertEquals("2/3", selected.getText().toString());

        list.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button cancels, and all three files must remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, new File(FileUtil.PHOTO_PATH).list().length);

        // The second click on delete is confirmed through the same dialog reference taken above.
        list.findViewById(R.id.delete).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(c).exists());
        assertTrue(new File(b).exists());
        assertFalse(new File(a).exists());
        // After the delete, edit mode ends with the bar set INVISIBLE rather than GONE, and only
        // PIC_2 is left in the grid.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.edit_bar).getVisibility());
        assertEquals(1, ((GridView) list.findViewById(R.id.list_holder)).getAdapter().getCount());
    }
}
