/*
 * Estimates the video frame rate from the timestamps of the last ten frames and reports it to
 * listeners. Each received frame calls onFrame, which writes a ring buffer under lock. The started
 * thread polls every 50 ms and, once ten frames have arrived, computes the rate and calls the
 * listeners on its own thread. restart also clears the count, and close or an interrupt ends the
 * loop.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @name FpsSupervisor.java
 * @class FPS监听
 */
public class FpsSupervisor extends Thread{
	public interface FpsUpdateListener {
		void onFpsUpdate(float fps);
	}

	private final static int RECORD_NUM = 10;//记录的帧数
	private final static int INTERVAL = 50;//刷新检测的间隔

	private final Object lock = new Object();//锁
	private volatile boolean running;//运行标志位
	private boolean pause;//暂停标志位
	private long[] frameRecords = new long[RECORD_NUM];//存储时间戳
	private List<FpsUpdateListener> listeners;//监听列表
	private int cursor = 0;//数组偏移
	private int frameCnt = 0;//帧计数

	public FpsSupervisor() {
		// Listeners are added and removed on the UI thread while the supervisor thread reports.
		listeners = new CopyOnWriteArrayList<>();
		cursor = 0;
		frameCnt = 0;
	}

	public void addListener(FpsUpdateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(FpsUpdateListener listener) {
		listeners.remove(listener);
	}

	//被调用意味着收到一帧
	public void onFrame() {
		synchronized (lock) {
			frameCnt++;
			// Once the ring is full, cursor points at the oldest timestamp after this step.
			frameRecords[cursor] = System.currentTimeMillis();
			cursor = (cursor + 1) % RECORD_NUM;
		}
	}

	public void pause() {
		pause = true;
	}

	public void restart() {
		pause = false;
		synchronized (lock) {
			cursor = 0;
			frameCnt = 0;
		}
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			if (!pause) {
				synchronized (lock) {
					if (frameCnt >= RECORD_NUM) {
						// The newest stamp sits just before cursor and the oldest at cursor, which
						// spans nine intervals. Stamps 40 ms apart give 360 / 9 = 40 ms, or 25
						// fps. Ten frames in the same millisecond give avgInt 0 and an infinite
						// fps.
						float avgInt = (float) (frameRecords[(cursor + RECORD_NUM - 1) % RECORD_NUM] - frameRecords[cursor]) / (float) (RECORD_NUM - 1);
						float fps = 1000 / avgInt;
						// Listeners run while lock is held, so onFrame waits until they return.
						for (FpsUpdateListener l : listeners) {
							l.onFpsUpdate(fps);
						}
					}
				}
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				running = false;
				e.printStackTrace();
			}
		}
	}

	public synchronized void close(){
		running = false;
		synchronized (lock) {
			listeners.clear();
		}
	}
}
