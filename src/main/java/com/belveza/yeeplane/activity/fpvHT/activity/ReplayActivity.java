/*
 * Plays the file named by the "path" extra through AviDecoder on a SurfaceView, with play/pause,
 * stop, a seek bar and a share action. The decoder is made and prepared asynchronously in
 * surfaceCreated. onPrepared sizes the seek bar to the frame count, shows the duration, sets ready
 * and starts decoding. After that, onProgress callbacks feed frame and time into one reused
 * ProgressUpdateTask, which is run on the UI thread. Until ready is set, the controls leave the
 * decoder alone.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.util.AviDecoder;
import com.belveza.yeeplane.activity.fpvHT.util.TransformUtil;

import java.io.File;

public class ReplayActivity extends Activity implements View.OnClickListener,
		AviDecoder.AviDecoderListener, SurfaceHolder.Callback {

	private AviDecoder decoder;

	private String filename;

	private View navigationBar, controlBar;

	// Progress control
	private TextView duration, progress;
	private ImageView playPause, stop;
	private SeekBar seekBar;
	private ProgressUpdateTask progressUpdateTask;
	/**
	 * ready becomes true in onPrepared. isPlayingBeforePause carries the playing state from
	 * onPause to onResume.
	 */
	private boolean ready, isPlayingBeforePause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replay_layout);
		init();
	}

	private void init() {
		filename = getIntent().getStringExtra("path");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		((TextView) findViewById(R.id.filename)).setText(filename);
		navigationBar = findViewById(R.id.navigation_bar);
		controlBar = findViewById(R.id.control_bar);

		duration = (TextView) findViewById(R.id.duration);
		progress = (TextView) findViewById(R.id.time);
		playPause = (ImageView) findViewById(R.id.play_pause);
		playPause.setOnClickListener(this);
		stop = (ImageView) findViewById(R.id.stop);
		stop.setOnClickListener(this);
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user seek; updates posted from onProgress also reach this
				// callback, with fromUser false.
				if (fromUser && ready)
					decoder.seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Pauses while the thumb is held, so incoming progress does not move it under the
				// finger.
				if (ready && decoder.isPlaying())
					decoder.pause();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release it seeks to the chosen frame and always resumes playing. Before
				// preparation the thumb snaps back to 0.
				if (ready) {
					decoder.seekTo(seekBar.getProgress());
					decoder.play();
					playPause.setImageResource(R.mipmap.replay_pause);
				} else
					seekBar.setProgress(0);
			}
		});

		((SurfaceView) findViewById(R.id.screen)).getHolder().addCallback(this);
		findViewById(R.id.screen).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		if (isPlayingBeforePause)
			decoder.play();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The state is stored before pausing, so returning resumes only playback that was running.
		isPlayingBeforePause = decoder.isPlaying();
		if (isPlayingBeforePause)
			decoder.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decoder.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* Navigation bar */
		case R.id.back:
			finish();
			break;
		// Offers the file to other apps as a file Uri through a chooser.
		case R.id.share:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(filename)));
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.shareto)));
			break;
		/* End of navigation bar */
		case R.id.screen:
			// One tap hides or shows both bars together, keyed on the navigation bar's state.
			if (navigationBar.getVisibility() == View.GONE) {
				navigationBar.setVisibility(View.VISIBLE);
				controlBar.setVisibility(View.VISIBLE);
			} else {
				navigationBar.setVisibility(View.GONE);
				controlBar.setVisibility(View.GONE);
			}
			break;
		case R.id.play_pause:
			// Play needs ready; pause only checks whether the decoder is playing.
			if (ready && !decoder.isPlaying()) {
				decoder.play();
				playPause.setImageResource(R.mipmap.replay_pause);
			} else if (decoder.isPlaying()) {
				decoder.pause();
				playPause.setImageResource(R.mipmap.replay_play);
			}
			break;
		case R.id.stop:
			if (ready) {
				// Stop rewinds the decoder, draws frame 0 and resets the seek bar.
				decoder.reset();
				decoder.showFirstFrame();
				seekBar.setProgress(0);
				playPause.setImageResource(R.mipmap.replay_play);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCompletion(AviDecoder decoder) {
		Log.e("replay", "complete");
		// The icon change is posted with runOnUiThread because views must be changed on the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				playPause.setImageResource(R.mipmap.replay_play);
			}
		});
	}

	@Override
	public void onPrepared(final AviDecoder aviDecoder) {

		Log.e("AviDecoder", "onPrepared");

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The seek bar counts frames, not milliseconds: a 300-frame file gives a range of
				// 0 to 300, matching progressFrame in onProgress and the value passed to seekTo.
				seekBar.setMax(aviDecoder.getFrameNum());
				seekBar.setProgress(0);
				// Replay time
				duration.setText("/"
						+ TransformUtil.ms2sec(aviDecoder.getDuration()));
			}
		});
		// ready is set right after the UI update is posted, and start is called on the same thread
		// that delivered this callback.
		ready = true;
		decoder.start();
	}

	@Override
	public void onProgress(AviDecoder decoder, int progressMs, int progressFrame) {
		// One shared task holds the latest values; if several callbacks arrive before the UI
		// thread runs it, only the newest frame and time are shown.
		progressUpdateTask.progressFrame = progressFrame;
		progressUpdateTask.progressTime = TransformUtil.ms2sec(progressMs);
		runOnUiThread(progressUpdateTask);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The decoder is created only once the surface exists, so onPause, onResume and onDestroy
		// reach it only after surfaceCreated has run. A surface made again on return from the
		// background keeps that decoder, which draws on the same holder.
		if (decoder != null)
			return;
		decoder = new AviDecoder(this);
		decoder.setAviDecoderListener(this);
		decoder.setDataSource(filename);
		decoder.setDisplay(holder);
		decoder.prepareAsync();
		// Created together with the decoder, so it exists before the first onProgress.
		progressUpdateTask = new ProgressUpdateTask();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Copies the last reported frame and time onto the seek bar and the time label.
	 */
	class ProgressUpdateTask implements Runnable {

		int progressFrame;
		String progressTime;

		@Override
		public void run() {
			seekBar.setProgress(progressFrame);
			progress.setText(progressTime);
		}
	}
}
