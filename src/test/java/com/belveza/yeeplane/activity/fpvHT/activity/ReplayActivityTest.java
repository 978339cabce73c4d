/*
 * Robolectric tests that replay a 20-frame AVI made by MediaListActivityTest.video, drawing into a
 * BitmapHolder handed to surfaceCreated. They drive play and pause, seeking, stop, share, and an
 * activity pause and resume while the surface is destroyed and then made again. Progress is read
 * from the SeekBar, the state from the play/pause icon's resource id, and drawing from the
 * holder's posted count. Playback runs off the main thread, so the checks rely on waitFor and on
 * sleeps.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import static com.belveza.yeeplane.activity.fpvHT.activity.MediaListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belveza.yeeplane.BitmapHolder;
import com.belveza.yeeplane.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Replay of a recorded AVI. Robolectric's SurfaceView never creates its surface, so the test hands
 * ReplayActivity a holder that draws into a Bitmap, as the host would call surfaceCreated.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ReplayActivityTest {
    /**
     * Reads the resource id the drawable was made from through its Robolectric shadow, which tells
     * the replay_play icon from the replay_pause icon.
     */
    private int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Pauses with the button; then no more frames are drawn. */
    private int pauseStopsDrawing(ImageView playPause, BitmapHolder holder) throws Exception {
        // The first 300 ms sleep lets any frame already in flight finish. After that, the posted
        // count must not change for another 300 ms. The count is returned so later checks can
        // compare against it.
        playPause.performClick();
        assertEquals(R.mipmap.replay_play, image(playPause));
        Thread.sleep(300);
        int drawn = holder.posted;
        Thread.sleep(300);
        assertEquals(drawn, holder.posted);
        return drawn;
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        // Needed because video() returns the first file in the Video folder.
        MediaListActivityTest.emptyFolders();
        String avi = MediaListActivityTest.video(20);
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", avi)).setup();
        ReplayActivity replay = controller.get();
        BitmapHolder holder = new BitmapHolder();
        replay.surfaceCreated(holder);
        SeekBar seekBar = replay.findViewById(R.id.seekbar);
        // The maximum equals the 20 frames once the file has been opened.
        waitFor(() -> seekBar.getMax() == 20);
        assertEquals("/00:01", ((TextView) replay.findViewById(R.id.duration)).getText().toString());
        // Exactly one frame is drawn before play is pressed, and the pixel check shows that frame
        // is the green one.
        assertEquals(1, holder.posted);
        assertTrue(Color.green(holder.bitmap.getPixel(320, 180)) > 200);

        ImageView playPause = replay.findViewById(R.id.play_pause);
        // While playing, the button shows the pause icon.
        playPause.performClick();
        assertEquals(R.mipmap.replay_pause, image(playPause));
        waitFor(() -> seekBar.getProgress() >= 3);
        int drawn = pauseStopsDrawing(playPause, holder);

        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand,
        // as the end of a user drag would call it.
        seekBar.setProgress(15);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The icon stays on pause after the seek, so playback goes on from frame 15. It reaches
        // 19, the last index of 20 frames, and then the icon returns to play.
        assertEquals(R.mipmap.replay_pause, image(playPause));
        waitFor(() -> seekBar.getProgress() == 19);
        waitFor(() -> image(playPause) == R.mipmap.replay_play);
        assertEquals("00:01", ((TextView) replay.findViewById(R.id.time)).getText().toString());

        replay.findViewById(R.id.stop).performClick();
        // Stop rewinds to 0. posted is now larger than the count at the earlier pause because
        // frames were drawn after the seek.
        assertEquals(0, seekBar.getProgress());
        assertTrue(holder.posted > drawn);

        replay.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(replay).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(new File(avi)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Runs the rest of the lifecycle so the activity ends its playback work before the next
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void returnFromTheBackgroundGoesOnWithTheSameDecoder() throws Exception {
        MediaListActivityTest.emptyFolders();
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", MediaListActivityTest.video(20))).setup();
        ReplayActivity replay = controller.get();
        BitmapHolder holder = new BitmapHolder();
        replay.surfaceCreated(holder);
        SeekBar seekBar = replay.findViewById(R.id.seekbar);
        waitFor(() -> seekBar.getMax() == 20);
        ImageView playPause = replay.findViewById(R.id.play_pause);
        playPause.performClick();
        waitFor(() -> seekBar.getProgress() >= 3);

        // The host pauses, destroys the surface, resumes and only then makes the surface again.
        controller.pause();
        // The flag is set before surfaceDestroyed, so the holder already counts as destroyed while
        // the activity reacts.
        holder.destroyed = true;
        replay.surfaceDestroyed(holder);
        controller.resume();
        // For 300 ms the activity is resumed but has no surface.
        Thread.sleep(300);
        holder.destroyed = false;
        replay.surfaceCreated(holder);
        int drawn = holder.posted;
        // Frames are drawn again without pressing play, so playback resumes on its own once the
        // surface returns. A working pause then shows the controls still act on that same
        // playback.
        waitFor(() -> holder.posted > drawn);
        pauseStopsDrawing(playPause, holder);
        controller.pause().stop().destroy();
    }
}
