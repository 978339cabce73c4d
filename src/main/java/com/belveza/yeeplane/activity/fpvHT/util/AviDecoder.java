/*
 * Plays back an MJPEG AVI file onto a SurfaceHolder, drawing one JPEG frame per frame interval.
 * prepareAsync reads the header fields and the frame index on a separate thread, sizes a shared
 * buffer for the largest frame, draws frame 0 and then marks the decoder prepared. The thread's
 * own run loop waits while paused, takes the frame at nextFrame, decodes it, letterboxes it into
 * dstRect, paces itself, reports progress and rewinds at the end. Callers set the source and
 * display, call prepareAsync and start(), and only then play; release stops the loop, which then
 * closes the file.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AviDecoder extends Thread {

	public interface AviDecoderListener {
		void onPrepared(AviDecoder decoder);
		void onProgress(AviDecoder decoder, int time, int frameIndex);
		void onCompletion(AviDecoder decoder);
	}
	
	/**
	 * Frame offsets read from the index are relative; this value is added to them, and to the movi
	 * size, to get absolute file positions.
	 */
	private static final int MOVI_START	= 330;
	private static final int IDX_SIZE_OFFSET = 326; 

	/**
	 * One JPEG frame: its absolute position in the file and its length in bytes.
	 */
	private static class FrameIndex {
		int offset;
		int size;
	}

	private int frameNum;// 视频总帧数
	private int frameRate;// 视频帧率
	private int frameInterval;// 视频帧间隔
	private int maxFrameSize = 0;// 最大帧大小
	private Rect dstRect;
	private volatile boolean playing;
	private RandomAccessFile raf;
	private String sourceFilePath;
	private AviDecoderListener listener;
	private SurfaceHolder holder;

	// Set here rather than in run, so a release() before the thread starts is kept.
	private volatile boolean running = true;
	private byte[] frameBuffer;
	private ArrayList<FrameIndex> frameIndices;
	private Paint paint;
	private int vWidth;
	private int vHeight;
	private boolean prepared;
	/**
	 * Written by seekTo and reset from caller threads and read by the decoding loop.
	 */
	private int nextFrame;
	private long lastFramePlayTime;
	private Context context;

	public AviDecoder(Context context) {
		this.context=context;
		this.paint = new Paint();
	}

	public void setAviDecoderListener(AviDecoderListener listener) {
		this.listener = listener;
	}

	public void setDisplay(SurfaceHolder holder) {
		this.holder = holder;
	}

	/**
	 * Calls made before preparation has finished are ignored; the notify wakes run if it is
	 * blocked in wait.
	 */
	public void play() {
		if (!prepared) {
			return;
		}
		synchronized (this) {
			this.playing = true;
			// 唤醒解码线程
			this.notify();
		}
	}

	/**
	 * The loop only checks playing at the top of an iteration, so a frame already being decoded is
	 * still drawn.
	 */
	public void pause() {
		if (!prepared) {
			return;
		}
		synchronized (this) {
			this.playing = false;
		}
	}

	public boolean isPlaying() {
		return this.playing;
	}
/**
 * 设置下一个播放的帧序号
 */
	public void seekTo(int frameIdx) {
		// Any index at or past frameNum lands on the last frame.
		if (frameIdx >= this.frameNum) {
			this.nextFrame = this.frameNum  - 1;
		} else {
			this.nextFrame = frameIdx;
		}
	}

	/**
	 * Milliseconds at which the last frame starts; for example, 30 frames at 100 ms give 2900.
	 */
	public int getDuration() {
		return ((this.frameNum  - 1) * this.frameInterval);
	}

	public int getFrameNum() {
		return this.frameNum ;
	}

	public void setDataSource(String path) {
		this.sourceFilePath = path;
	}

	/**
	 * 预处理函数，主要做两件事:
	 * (1) 获取该文件的视频参数，比如帧尺寸、总帧数、帧率等
	 * (2) 获取每一帧的文件偏移和大小，初始化视频索引
	 */
	public void prepareAsync() {
		new Thread() {
			public void run() {
				int v;
				File sourceFile = new File(sourceFilePath);
				// If the file is missing, nothing is opened and onPrepared is never called.
				if (sourceFile.exists()) {
					try {
						raf = new RandomAccessFile(sourceFile, "r");
						byte[] buffer = new byte[4];
						// 获取视频帧尺寸
						raf.seek(0x40);
						raf.read(buffer);
						// Header integers are little-endian, so buffer[0] is the lowest byte.
						vWidth = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8
								| (buffer[0] & 0xFF);
						raf.read(buffer);
						vHeight = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8
								| (buffer[0] & 0xFF);
						Log.d("v size", vWidth + " " + vHeight);
						int[] screenSize = UIUtil.getScreenSize(context);
						double screenRatio = screenSize[0] * 1.0 / screenSize[1];
						double videoRatio = vWidth * 1.0 / vHeight;
						// 比较真实屏幕和视频帧的比率
						if (screenRatio > videoRatio) {
							// 左右留边
							int theW = (screenSize[0] - (int) (screenSize[1] * videoRatio)) / 2;
							dstRect = new Rect(theW, 0, (screenSize[0] - theW), screenSize[1]);
						} else if (screenRatio < videoRatio) {
							// 上下留边
							int theH = (screenSize[1] - (int) (screenSize[0] / videoRatio)) / 2;
							dstRect = new Rect(0, theH, screenSize[0], (screenSize[1] - theH));
						} else {
							dstRect = new Rect(0, 0, screenSize[0], screenSize[1]);
						}
						// 获取每帧间隔，并换算成毫秒数
						raf.seek(0x20);
						raf.read(buffer);
						v = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8
								| (buffer[0] & 0xFF);
						// The header stores the interval in microseconds; 100000 becomes 100 ms,
						// which gives frameRate 10.
						frameInterval = v / 1000;
						frameRate = 1000 / frameInterval;

						// 获取视频总帧数
						raf.seek(0x30);
						raf.read(buffer);
						v = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8
								| (buffer[0] & 0xFF);
						frameNum  = v;
						frameIndices = new ArrayList<FrameIndex>();
						// 获取mjpg数据区间大小
						raf.seek(0x13E);
						raf.read(buffer);
						v = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8
								| (buffer[0] & 0xFF);
						// 通过mjpg数据区间的大小获取idx偏移
						int idxOff = MOVI_START + v;
						raf.seek(idxOff);
						byte[] idxbuf = new byte[16];
						int offset;
						FrameIndex fidx;
						// Each 16-byte index entry holds the frame offset in bytes 8..11 and the
						// frame size in bytes 12..15.
						for (int i = 0; i != frameNum; i++) {
							raf.read(idxbuf);
							fidx = new FrameIndex();
							offset = (idxbuf[11] & 0xFF) << 24 | (idxbuf[10] & 0xFF) << 16 | (idxbuf[9] & 0xFF) << 8
									| (idxbuf[8] & 0xFF);
							fidx.offset = MOVI_START + offset;
							fidx.size = (idxbuf[15] & 0xFF) << 24 | (idxbuf[14] & 0xFF) << 16
									| (idxbuf[13] & 0xFF) << 8 | (idxbuf[12] & 0xFF);
							if (fidx.size > maxFrameSize) {
								maxFrameSize = fidx.size;
							}
							frameIndices.add(fidx);
						}
						// Sized to the largest frame, so every later read fits without
						// reallocating.
						frameBuffer = new byte[maxFrameSize];
						// Runs on this preparing thread and needs setDisplay to have been called
						// already.
						showFirstFrame();
						nextFrame = 0;
						// Set only after the index and the buffer exist, so play and pause do
						// nothing until then.
						prepared = true;
						if (listener != null) {
							listener.onPrepared(AviDecoder.this);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}


	/**
	 * 显示第一帧画面
	 */
	public void showFirstFrame(){
		try {
			FrameIndex fidx = frameIndices.get(0);
			raf.seek(fidx.offset);
			raf.read(frameBuffer, 0, fidx.size);
			Bitmap frame = BitmapFactory.decodeByteArray(frameBuffer, 0, fidx.size);
			Canvas c = holder.lockCanvas();
			Rect rect=new Rect(0,0,frame.getWidth(),frame.getHeight());
			c.drawBitmap(frame, rect,dstRect, paint);
			holder.unlockCanvasAndPost(c);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示视频画面解码
	 */
	public void run() {
		FrameIndex fidx;
		Bitmap frame;
		Canvas c;
		long v;
		lastFramePlayTime=0;
		while (this.running) {
			try {
				if (!this.playing) {
					synchronized (this) {
						// 等待解码通知; checked under the lock, so a play() or release() just
						// before is not missed
						while (this.running && !this.playing) {
							this.wait();
						}
					}
				}

				// release() clears running and then notifies, so a woken thread leaves here
				// instead of decoding. The index is read under the lock that release() clears it
				// under.
				synchronized (this) {
					if (!running) {
						break;
					}
					// Read under the same lock release() clears the list under, so the lookup
					// never sees it half-cleared.
					fidx = this.frameIndices.get(this.nextFrame);
				}
				if(running) {
					raf.seek(fidx.offset);
					raf.read(frameBuffer, 0, fidx.size);
					frame = BitmapFactory.decodeByteArray(frameBuffer, 0, fidx.size);
					// A destroyed surface gives no canvas; the frame is then counted but not drawn.
					c = holder.lockCanvas();
					Rect src=new Rect(0, 0, frame.getWidth(), frame.getHeight());
					if (c != null)
						c.drawBitmap(frame, src,dstRect, paint);

					// v is the time since the last frame was posted; with a 100 ms interval and 30
					// ms spent decoding, the loop sleeps 70 ms. For the first frame
					// lastFramePlayTime is 0, so it never sleeps.
					v=System.currentTimeMillis()-lastFramePlayTime;
					if (v < frameInterval) {
						sleep(frameInterval-v);
					}

					// The canvas is posted after the sleep, so each frame appears on schedule and
					// not as soon as it is decoded.
					lastFramePlayTime = System.currentTimeMillis();
					if (c != null)
						holder.unlockCanvasAndPost(c);
					if (listener != null) {
						listener.onProgress(this, this.nextFrame * this.frameInterval, this.nextFrame);
					}

					this.nextFrame++;

					// After the last frame, reset clears playing and rewinds to 0, so the loop
					// goes back to waiting instead of spinning.
					if (this.nextFrame  >= this.frameNum) {
						if (this.listener != null) {
							this.listener.onCompletion(this);
						}
						reset();
					}
				}else {
					break;
				}
			} catch (InterruptedException ite) {
				ite.printStackTrace();
			} catch (IOException e) {
				// A frame that cannot be read ends playback as the last frame does, instead of
				// being read again and again.
				if (this.listener != null) {
					this.listener.onCompletion(this);
				}
				reset();
			}
		}
		// The file is closed once the thread leaves after release().
		try {
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release(){
		this.context=null;
		// running is cleared before the notify, so the woken thread sees it and leaves.
		this.running=false;
		synchronized (this){
			notify();
			if(frameIndices!=null){
				frameIndices.clear();
			}
		}
	}

	/**
	 * 复位解码线程
	 */
	public void reset() {
		// Leaves the thread paused at frame 0; it does not stop the thread.
		this.playing = false;
		this.nextFrame = 0;
	}

}
