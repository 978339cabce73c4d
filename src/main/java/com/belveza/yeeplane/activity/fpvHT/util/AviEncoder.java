/*
 * Records MJPEG AVI files on its own thread as the status state machine drives it. openNewFile
 * moves the encoder from IDLE to NEW, which wakes run; run then creates a new file, writes the
 * fixed header and moves to ENCODING. feed queues pool buffers while ENCODING, and run decodes
 * each one, optionally rotates it 180 degrees, resizes it to 640x480, re-encodes it as JPEG, pads
 * it and appends it, keeping its padded size in frameSizes. closeFile moves to FINISH_MOVI; the
 * queue is drained, the idx1 index is written, the stream is closed, and the file is reopened to
 * patch the totals in its header before the encoder returns to IDLE.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.cv.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * AVI(MJPEG)编码线程。编码器的状态就像一个状态机:
 * IDLE -> NEW(打开新文件) -> ENCODING(编码帧) -> FINISH_MOVI(写索引) -> IDX_FINISHED(回写文件头) -> IDLE
 */
public class AviEncoder extends Thread {
	public interface AviEncoderListener {
		void onReadyToEncode();

		void onFinishEncoding();

		void onEncodingError(int code);
	}

	/**
	 * Values of status; callers move it from IDLE to NEW and from ENCODING to FINISH_MOVI, and run
	 * makes every other change.
	 */
	private static final int IDLE = 0;
	private static final int NEW = 1;
	private static final int ENCODING = 2;
	private static final int FINISH_MOVI = 3;
	private static final int IDX_FINISHED = 4;

	/**
	 * Codes passed to onEncodingError.
	 */
	private static final int FILE_ALREADY_EXIST = 0;
	private static final int FAIL_TO_OPEN_NEW_FILE = 1;
	private static final int ILLEGAL_ENCODER_STATUS_CHANGE = 2;
	private static final int FAIL_TO_WRITE_FILE = 3;

	/**
	 * Source of padding bytes; a fill never exceeds 255 bytes, so 256 is always enough.
	 */
	private byte[] dummy = new byte[256];

	/**
	 * Static, so every encoder shares them; FRAME_INTERVAL is in microseconds.
	 */
	private static int FPS = 10;
	private static int FRAME_INTERVAL = 100000;

	/**
	 * Byte positions in aviHead, used both to edit the template and to patch the finished file.
	 */
	static final int OFFSET_FILE_SIZE = 0x04;
	static final int OFFSET_HEIGHT_AVIH = 0x44;
	static final int OFFSET_WIDTH_AVIH = 0x40;
	static final int OFFSET_MOVI_SIZE = 0x13E;
	static final int OFFSET_IMAGE_SIZE = 0xC0;
	static final int OFFSET_HEIGHT_STRF = 0xB4;
	static final int OFFSET_WIDTH_STRF = 0xB0;
	static final int OFFSET_FRAME_NUM_STRH = 0x8C;
	static final int OFFSET_FRAME_NUM_AVIH = 0x30;
	static final int OFFSET_FRAMEINTERVAL_AVIH = 0x20;
	static final int OFFSET_FRAMEINTERVAL_STRL = 0x80;

	/**
	 * Written unchanged at the start of each new file; setFrameInterval edits this shared static
	 * array in place, which affects files opened afterwards.
	 */
	static final byte[] aviHead = {
	/* 0x00, */'R', 'I', 'F', 'F',
	/* 0x04, */(byte) 0x26, (byte) 0xA9, 0x09, 0x00,// 文件大小, 不包括8字节:'RIFF'和文件大小
	/* 0x08, */'A', 'V', 'I', ' ',
	/* 0x0C, */'L', 'I', 'S', 'T',
	/* 0x10, */        0x26, 0x01, 0x00, 0x00,// 'hdrl'列表大小
	/* 0x14, */'h', 'd', 'r', 'l',
	/* 0x18, */'a', 'v', 'i', 'h',// avih    表示avi主文件头的结构
	/* 0x1C, */        0x38, 0x00, 0x00, 0x00,// avih结构的长度, 56个字节
	/* 0x20, */        (byte) 0xA0, (byte) 0x86, 0x01, 0x00,// 帧间隔(微秒), 默认10帧/秒
	/* 0x24, */        0x5D, 0x3E, 0x01, 0x00,// 最大数据速率
	/* 0x28, */        0x00, 0x00, 0x00, 0x00,
	/* 0x2C, */        0x10, 0x01, 0x00, 0x00,// 标志
	/* 0x30, */        0x1E, 0x00, 0x00, 0x00,// 总帧数
	/* 0x34, */        0x00, 0x00, 0x00, 0x00,
	/* 0x38, */        0x01, 0x00, 0x00, 0x00,// 流的个数
	/* 0x3C, */        0x00, 0x00, 0x00, 0x00,// 建议缓冲区
	/* 0x40, */        0x00, 0x02, 0x00, 0x00,// 视频帧宽度
	/* 0x44, */        0x20, 0x01, 0x00, 0x00,// 视频帧高度
	/* 0x48, */        0x00, 0x00, 0x00, 0x00,
	/* 0x4C, */        0x00, 0x00, 0x00, 0x00,
	/* 0x50, */        0x00, 0x00, 0x00, 0x00,
	/* 0x54, */        0x00, 0x00, 0x00, 0x00,
	/* 0x58, */        'L', 'I', 'S', 'T',// 视频流列表
	/* 0x5C, */        0x74, 0x00, 0x00, 0x00,// 视频'strl'列表大小
	/* 0x60, */        's', 't', 'r', 'l',
	/* 0x64, */        's', 't', 'r', 'h',// 视频流头
	/* 0x68, */        0x38, 0x00, 0x00, 0x00,// strh长度, 56个字节
	/* 0x6C, */        'v', 'i', 'd', 's',// ‘vids’（表示视频）
	/* 0x70, */        'M', 'J', 'P', 'G',
	/* 0x74, */        0x00, 0x00, 0x00, 0x00,
	/* 0x78, */        0x00, 0x00, 0x00, 0x00,
	/* 0x7C, */        0x00, 0x00, 0x00, 0x00,
	/* 0x80, */        (byte) 0xA0, (byte) 0x86, 0x01, 0x00,// 帧间隔(微秒)
	/* 0x84, */        0x40, 0x42, 0x0F, 0x00,// 1000000
	/* 0x88, */        0x00, 0x00, 0x00, 0x00,
	/* 0x8C, */        0x1E, 0x00, 0x00, 0x00,// 总帧数
	/* 0x90, */        0x00, 0x00, 0x00, 0x00,
	/* 0x94, */        0x00, 0x00, 0x00, 0x00,
	/* 0x98, */        0x00, 0x00, 0x00, 0x00,
	/* 0x9C, */        0x00, 0x00, 0x00, 0x00,
	/* 0xA0, */        0x00, 0x00, 0x00, 0x00,
	/* 0xA4, */        's', 't', 'r', 'f',// 视频流格式
	/* 0xA8, */        0x28, 0x00, 0x00, 0x00,// 0x28,表示长度
	/* 0xAC, */        0x28, 0x00, 0x00, 0x00,// 0x28,表示长度
	/* 0xB0, */        0x00, 0x02, 0x00, 0x00,// 视频帧宽度
	/* 0xB4, */        0x20, 0x01, 0x00, 0x00,// 视频帧高度
	/* 0xB8, */        0x01, 0x00, 0x18, 0x00,// 1个平面, 24位
	/* 0xBC, */        'M', 'J', 'P', 'G',// 视频格式
	/* 0xC0, */        0x00, (byte) 0xC0, 0x06, 0x00,// 图像大小
	/* 0xC4, */        0x00, 0x00, 0x00, 0x00,
	/* 0xC8, */        0x00, 0x00, 0x00, 0x00,
	/* 0xCC, */        0x00, 0x00, 0x00, 0x00,
	/* 0xD0, */        0x00, 0x00, 0x00, 0x00,
	/* 0xD4, */        'L', 'I', 'S', 'T',// 音频流列表
	/* 0xD8, */        0x5E, 0x00, 0x00, 0x00,// 音频'strl'列表大小
	/* 0xDC, */        's', 't', 'r', 'l',
	/* 0xE0, */        's', 't', 'r', 'h',// 音频流头
	/* 0xE4, */        0x38, 0x00, 0x00, 0x00,// strh长度, 56个字节
	/* 0xE8, */        'a', 'u', 'd', 's',// ‘auds’（表示音频）
	/* 0xEC, */        0x01, 0x00, 0x00, 0x00,
	/* 0xF0, */        0x01, 0x00, 0x00, 0x00,
	/* 0xF4, */        0x40, 0x1F, 0x00, 0x00,
	/* 0xF8, */        0x00, 0x00, 0x00, 0x00,
	/* 0xFC, */        0x7D, 0x00, 0x00, 0x00,
	/* 0x100, */       0x40, 0x42, 0x0F, 0x00,
	/* 0x104, */       0x00, 0x00, 0x00, 0x00,
	/* 0x108, */       0x00, 0x00, 0x00, 0x00,
	/* 0x10C, */       0x00, 0x00, 0x00, 0x00,
	/* 0x110, */       0x00, 0x00, 0x00, 0x00,
	/* 0x114, */       0x00, 0x00, 0x00, 0x00,
	/* 0x118, */       0x00, 0x00, 0x00, 0x00,
	/* 0x11C, */       0x00, 0x00, 0x00, 0x00,
	/* 0x120, */       's', 't', 'r', 'f',// 音频流格式
	/* 0x124, */       0x12, 0x00, 0x00, 0x00,// 长度18
	/* 0x128, */       0x01, 0x00, 0x01, 0x00,// PCM, 单声道
	/* 0x12C, */       0x40, 0x1F, 0x00, 0x00,// 采样率8000
	/* 0x130, */       (byte) 0x80, 0x3E, 0x00, 0x00,// 每秒16000字节
	/* 0x134, */       0x02, 0x00, 0x10, 0x00,// 块对齐2, 16位
	/* 0x138, */       0x00, 0x00
	};

	/**
	 * Follows aviHead in the file; its size field sits at OFFSET_MOVI_SIZE, where rewriteAviHead
	 * patches it.
	 */
	static byte[] moviHead = { 'L', 'I', 'S', 'T',// LIST
			0x04, (byte) 0xA6, 0x09, 0x00,// movi总大小
			'm', 'o', 'v', 'i',// movi
	};
	/**
	 * Chunk id written before every frame.
	 */
	static byte[] frameHead = { '0', '0', 'd', 'c' };
	/**
	 * Bytes 4..7 are overwritten by writeIdx with the index length.
	 */
	static byte[] idxHead = { 'i', 'd', 'x', '1', (byte) 0xE0, 0x01, 0x00, 0x00 };
	/**
	 * The first eight bytes of every index entry; writeIdx appends the offset and the size.
	 */
	static byte[] idxEntryHead = { 0x30, 0x30, 0x64, 0x63,// 00dc
			0x10, 0x00, 0x00, 0x00, };

	/**
	 * setFrameInterval copies the 30W set into the header.
	 */
	static final byte[] width_12W = { (byte) 0xC0, 0x01, 0x00, 0x00 }; // 0x01C0
	static final byte[] height_12W = { 0x00, 0x01, 0x00, 0x00 }; // 0x0100
	static final byte[] image_size_12W = { 0x00, 0x40, 0x05, 0x00 }; // 0x00054000
	static final byte[] width_30W = { (byte) 0x80, 0x02, 0x00, 0x00 }; // 0x0280
	static final byte[] height_30W = { (byte) 0xE0, 0x01, 0x00, 0x00 }; // 0x01E0
	static final byte[] image_size_30W = { 0x00, 0x10, 0x0E, 0x00 }; // 0x000E1000
	static final byte[] width_15W = { (byte) 0xC0, 0x02, 0x00, 0x00 };// 0x02C0
	static final byte[] height_15W = { 0x20, 0x01, 0x00, 0x00 };// 0x0120
	static final byte[] image_size_15W = { 0x00, (byte) 0xC0, 0x06, 0x00 }; // 0x0006C000

	/**
	 * Changed by caller threads and by the encoder thread, so it is volatile and is changed under
	 * the monitor where a wakeup is needed.
	 */
	private volatile int status = IDLE;
	private AviEncoderListener listener;
	private Queue<FrameBufferPool.FrameBuffer> frames = new LinkedBlockingQueue<FrameBufferPool.FrameBuffer>(); // 待编码的帧队列
	/**
	 * Padded size of each written frame, in write order; writeIdx and rewriteAviHead rebuild the
	 * index and the header totals from it.
	 */
	private List<Integer> frameSizes = new ArrayList<Integer>();
	private String filename;
	private File file;
	private FileOutputStream fos;
	private volatile boolean running;
	private Matrix reverseMatrix;
	private boolean reversed;

	public AviEncoder() {
		this.reverseMatrix = new Matrix();
		this.reverseMatrix.postRotate(180);
	}

	/**
	 * Only files opened after this call pick up the new rate, because it edits the header
	 * template.
	 */
	public static void setFPS(int fps) {
		FPS = fps;
		setFrameInterval();
	}

	private static void setFrameInterval() {
		Log.e("avi encoder", "fps " + FPS);
		// For example, 10 fps gives 100000 microseconds, which is written little-endian into both
		// interval fields.
		FRAME_INTERVAL = 1000000 / FPS;
		byte[] fib = new byte[4];
		fib[0] = (byte) (FRAME_INTERVAL & 0x000000FF);
		fib[1] = (byte) ((FRAME_INTERVAL & 0x0000FF00) >> 8);
		fib[2] = (byte) ((FRAME_INTERVAL & 0x00FF0000) >> 16);
		fib[3] = (byte) ((FRAME_INTERVAL & 0xFF000000) >> 24);
		int i;
		for (i = 0; i != 4; i++) {
			aviHead[i + OFFSET_FRAMEINTERVAL_AVIH] = fib[i];
			aviHead[i + OFFSET_FRAMEINTERVAL_STRL] = fib[i];
		}

		Log.d("avi head", "setFrameInterval: width_30W = " + width_30W + ", height_30W = " + height_30W);
		for (i = 0; i != 4; i++) {
			aviHead[i + OFFSET_WIDTH_AVIH] = width_30W[i];
			aviHead[i + OFFSET_HEIGHT_AVIH] = height_30W[i];
			aviHead[i + OFFSET_WIDTH_STRF] = width_30W[i];
			aviHead[i + OFFSET_HEIGHT_STRF] = height_30W[i];
			aviHead[i + OFFSET_IMAGE_SIZE] = image_size_30W[i];
		}
	}

	/**
	 * Ignored unless the encoder is IDLE, so a second call while recording has no effect.
	 */
	public void openNewFile() {
		if (this.status == IDLE) {
			synchronized (this) {
				this.status = NEW;
				this.notify();
			}
		}
	}



	/**
	 * Frames offered outside ENCODING are dropped and not marked; use() is balanced by free()
	 * after the frame is written, or by reset or kill.
	 */
	public void feed(FrameBufferPool.FrameBuffer frame) {
		if (this.status == ENCODING) {
			frame.use();
			frames.add(frame);
			synchronized (this) {
				this.notify();
			}
		}
	}
	/**
	 * 设置是否将画面旋转180度
	 */
	public void setReversed(Boolean reversed) {
		this.reversed = reversed;
	}

	/**
	 * 关闭文件标志
	 */
	public void closeFile() {
		// Ignored unless the encoder is ENCODING; run drains the queue before it writes the index.
		if (this.status == ENCODING) {
			synchronized (this) {
				this.status = FINISH_MOVI;
				this.notify();
			}
		}
	}


	/**
	 * Discards the recording: the partial file is deleted and the stream closed, and running is
	 * cleared so that run exits.
	 */
	public synchronized void kill() {
		if (this.status != IDLE) {
			this.status = IDLE;
			// Queued frames were marked in use by feed, so they go back to the pool.
			for (FrameBufferPool.FrameBuffer queued : this.frames) {
				queued.free();
			}
			this.frames.clear();
			try {
				// Before the encoder thread opens the first file, there is none to delete.
				if (this.file != null && this.file.exists()) {
					this.file.delete();
					this.fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.running = false;
		this.notify();
	}

	/**
	 * 恢复初始状态
	 */
	private void reset() {
		synchronized (this) {
			this.status = IDLE;
			for (FrameBufferPool.FrameBuffer queued : this.frames) {
				queued.free();
			}
			this.frames.clear();
			this.frameSizes.clear();
		}
	}

	/**
	 * 编码线程主循环：根据状态打开文件、旋转缩放并编码传入的帧、写入索引并回写文件头。
	 */

	public void run() {
		this.running = true;
		FrameBufferPool.FrameBuffer frameData;// 每一帧画面
		Bitmap origin;
		Bitmap resized;
		Bitmap dim_bmp;
		byte[] byteData;
		ByteArrayOutputStream bos;
		int frameSize;//帧大小
		int frameSizeFilled;//帧填充大小
		int fill;
		while (this.running) {
			try {
				// NEW is handled here too, for an openNewFile that came before this thread waited.
				if (this.status == IDLE || this.status == NEW) {
					synchronized (this) {
						// 等待编码开始通知; checked under the lock, so that notify is not lost
						if (this.status == IDLE && this.running) {
							this.wait();
						}
					}
					if (this.status == NEW) {

						this.filename = FileUtil.generateFilename(1);
						this.file = new File(FileUtil.VIDEO_PATH + "/" + this.filename);

// 检查文件是否已存在
						if (this.file.exists()) {

							if (this.listener != null) {
								this.listener.onEncodingError(FILE_ALREADY_EXIST);
							}
							this.reset();
						} else {
							try {
								this.file.createNewFile();
								this.fos = new FileOutputStream(this.file);
								this.writeHead();

								this.status = ENCODING;// 编码状态

								if (this.listener != null) {
									this.listener.onReadyToEncode();
								}

							} catch (IOException ioe) {
								ioe.printStackTrace();
								if (this.listener != null) {
									this.listener.onEncodingError(FAIL_TO_OPEN_NEW_FILE);// 无法创建avi文件
								}

								this.reset();
							}
						}
					} else {

						if (this.listener != null) {
							this.listener.onEncodingError(ILLEGAL_ENCODER_STATUS_CHANGE);// 非法的编码器状态变化
						}

						this.reset();
					}
				}

				// Frames still queued after closeFile are encoded before the index is written.
				if (this.status == ENCODING || (this.status == FINISH_MOVI && !this.frames.isEmpty())) {
					if (this.frames.isEmpty()) {
						synchronized (this) {
							// Checked again under the lock, so a closeFile just before is not lost.
							if (this.status == ENCODING && this.frames.isEmpty()) {
								this.wait();
							}
						}
					} else {
						frameData = this.frames.poll();
						if (frameData != null) {
							origin = BitmapFactory.decodeByteArray(frameData.bytes(), 0, frameData.size());
							Log.d("resize", "origin: " + origin);
							// Bytes that do not decode are freed and skipped, with no chunk
							// written.
							if (origin == null) {
								frameData.free();
								continue;
							}
							if (reversed) {
								// The frame is rotated first and then scaled to 640x480; the
								// intermediate bitmap is recycled once it has been scaled.
								dim_bmp =Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), this.reverseMatrix, true);
								resized = ImageUtil.resize(dim_bmp, 640, 480);
								dim_bmp.recycle();
							} else {
								resized = ImageUtil.resize(origin, 640, 480);
							}

							bos = new ByteArrayOutputStream();
							resized.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							byteData = bos.toByteArray();

							origin.recycle();
							resized.recycle();

							frameSize = byteData.length;
							// Pads the frame so that the 8-byte chunk header plus the data fills a
							// multiple of 256 bytes.
							fill = calculateBytesToFill(frameSize);
							frameSizeFilled = frameSize + fill;

							this.writeFrameData(byteData, frameSizeFilled, fill);

							frameData.free();
						}
					}
				} else {
					// The queue is empty here, so the index can be written and the stream closed.
					if (this.status == FINISH_MOVI) {
						this.writeIdx();
						this.fos.flush();
						this.fos.close();
					}

					// writeIdx has just set IDX_FINISHED, so the header is patched in the same
					// pass.
					if (this.status == IDX_FINISHED) {
						this.rewriteAviHead();
						this.reset();
						if (this.listener != null) {
							this.listener.onFinishEncoding();
						}
					}
				}
			} catch (InterruptedException ite) {
				ite.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A failed write, as on a full disk, ends this file instead of being retried.
				if (this.listener != null) {
					this.listener.onEncodingError(FAIL_TO_WRITE_FILE);
				}
				this.reset();
			}
		}
	}

	private void writeHead() throws IOException {
		this.fos.write(aviHead);
		this.fos.write(moviHead);
	}
	/**
	 * 帧写入文件流
	 */
	private void writeFrameData(byte[] frameData, int frameSizeFilled, int fill) throws IOException {


// 将帧大小文件添加到列表
		this.frameSizes.add(frameSizeFilled);

		this.fos.write(frameHead); // 写入"00dc"
		this.fos.write(frameSizeFilled & 0x000000FF);
		this.fos.write((frameSizeFilled & 0x0000FF00) >> 8);
		this.fos.write((frameSizeFilled & 0x00FF0000) >> 16);
		this.fos.write((frameSizeFilled & 0xFF000000) >> 24);

		this.fos.write(frameData, 0, frameData.length);// 写入帧数据
		if (fill > 0) {
			this.fos.write(this.dummy, 0, fill);// 写入填充数据
		}
	}

	// 写入'idx1'索引块，每帧16字节: '00dc'、标志、偏移、大小
	private void writeIdx() throws IOException {
		int idxLen = this.frameSizes.size() * 16;
		int offset = 4;
		int s;

		idxHead[4] = (byte) (idxLen & 0x000000FF);
		idxHead[5] = (byte) ((idxLen & 0x0000FF00) >> 8);
		idxHead[6] = (byte) ((idxLen & 0x00FF0000) >> 16);
		idxHead[7] = (byte) ((idxLen & 0xFF000000) >> 24);

		this.fos.write(idxHead);// 写入'idx1'

		byte[] boff = new byte[4];
		byte[] sizeB = new byte[4];

		for (int i = 0; i != this.frameSizes.size(); i++) {
			this.fos.write(idxEntryHead);


			boff[0] = (byte) (offset & 0x000000FF);
			boff[1] = (byte) ((offset & 0x0000FF00) >> 8);
			boff[2] = (byte) ((offset & 0x00FF0000) >> 16);
			boff[3] = (byte) ((offset & 0xFF000000) >> 24);

			s = this.frameSizes.get(i);
			sizeB[0] = (byte) (s & 0x000000FF);
			sizeB[1] = (byte) ((s & 0x0000FF00) >> 8);
			sizeB[2] = (byte) ((s & 0x00FF0000) >> 16);
			sizeB[3] = (byte) ((s & 0xFF000000) >> 24);

			this.fos.write(boff);
			this.fos.write(sizeB);

			offset += s + 8;// 每帧前有8字节: '00dc'和帧大小
		}

		this.status = IDX_FINISHED;
	}
/**
 * 将实际的文件大小、帧数和movi大小写回文件头
 */
	private void rewriteAviHead() throws IOException {

		int i;

		File origin = new File(FileUtil.VIDEO_PATH + "/" + this.filename);
		if (origin.exists()) {
			RandomAccessFile raf = new RandomAccessFile(origin, "rw");

			int moviSize = 0;
			int fileSize;

			for (i = 0; i != this.frameSizes.size(); i++) {
				moviSize += this.frameSizes.get(i);
			}
			moviSize += this.frameSizes.size() * 8;

			fileSize = moviSize + 290 + this.frameSizes.size() * 16 + 32 + 4;

			byte[] fileSizeB = new byte[4];
			fileSizeB[0] = (byte) (fileSize & 0x000000FF);
			fileSizeB[1] = (byte) ((fileSize & 0x0000FF00) >> 8);
			fileSizeB[2] = (byte) ((fileSize & 0x00FF0000) >> 16);
			fileSizeB[3] = (byte) ((fileSize & 0xFF000000) >> 24);

			raf.seek(OFFSET_FILE_SIZE);
			raf.write(fileSizeB);

			int frameNum = this.frameSizes.size();
			byte[] frameNumB = new byte[4];
			frameNumB[0] = (byte) (frameNum & 0x000000FF);
			frameNumB[1] = (byte) ((frameNum & 0x0000FF00) >> 8);
			frameNumB[2] = (byte) ((frameNum & 0x00FF0000) >> 16);
			frameNumB[3] = (byte) ((frameNum & 0xFF000000) >> 24);

			raf.seek(OFFSET_FRAME_NUM_AVIH);
			raf.write(frameNumB);

			raf.seek(OFFSET_FRAME_NUM_STRH);
			raf.write(frameNumB);

			moviSize += 4;
			byte[] moviSizeB = new byte[4];
			moviSizeB[0] = (byte) (moviSize & 0x000000FF);
			moviSizeB[1] = (byte) ((moviSize & 0x0000FF00) >> 8);
			moviSizeB[2] = (byte) ((moviSize & 0x00FF0000) >> 16);
			moviSizeB[3] = (byte) ((moviSize & 0xFF000000) >> 24);
		
			raf.seek(OFFSET_MOVI_SIZE);
			raf.write(moviSizeB);
			raf.close();
		}
	}

	/**
	 * 填充字节的计算，获取帧大小后:frameHead[4] | frameSizeFilled[4] | frameData[frameSize] |
	 * dummy(以256字节为1组) 一定是256整数!!
	 */
	private int calculateBytesToFill(int frameSize) {
		int mod = frameSize % 256;
		int fill = mod - 248;

		if (mod > 248) {
			fill = (256 - mod) + 248;
		} else if (mod < 248) {
			fill = 248 - mod;
		}

		return fill;
	}


	public void setAviEncoderListener(AviEncoderListener listener) {
		this.listener = listener;
	}

	public void setVideoWidth(int width) {
	}

	public void setVideoHeight(int height) {
	}

	public void setFrameRate(int frameRate) {
	}

}
