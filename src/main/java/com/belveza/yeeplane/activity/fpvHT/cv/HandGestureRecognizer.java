/*
 * Runs hand detection on camera bitmaps on a fixed pool of worker threads and reports HI and OK
 * gestures through a callback. Each frame borrows a reusable task from a queue sized to the thread
 * count. The task runs HandRecognizer without holding the lock. Then, under the recognizer's
 * monitor, it feeds the raw hits to one shared RecognitionResultAnalyzer and throttles confirmed
 * gestures per type before calling back. The task returns itself to the queue when it is done, and
 * after shutdown recognize starts no new work.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.core.Rect;

public class HandGestureRecognizer {

    private RecognitionResultAnalyzer recognitionResultAnalyzer;
    private RecognitionCallback recognitionCallback;
    private long lastHiTime;
    private long lastOKTime;
    private long HIRecognizeInterval;
    private long OKRecognizeInterval;

    private ExecutorService executor;
    private Queue<RecognitionTask> taskPool;
    private int capacity;

    /**
     * taskPoolCapacity sets both the thread count and the number of tasks, so at most that many
     * frames are out of the pool at once. Executors.newFixedThreadPool throws
     * IllegalArgumentException for zero or less.
     */
    public HandGestureRecognizer(int taskPoolCapacity, long HIRecognizeInterval, long OKRecognizeInterval, RecognitionCallback recognitionCallback) {
        capacity = taskPoolCapacity;
        this.HIRecognizeInterval = HIRecognizeInterval;
        this.OKRecognizeInterval = OKRecognizeInterval;
        executor = Executors.newFixedThreadPool(taskPoolCapacity);
        recognitionResultAnalyzer = new RecognitionResultAnalyzer();
        this.recognitionCallback = recognitionCallback;
        taskPool = new LinkedBlockingQueue<>();

        for (int i = 0; i != taskPoolCapacity; ++i) {
            taskPool.offer(new RecognitionTask());
        }
    }

    /**
     * Frames that arrive while every task is busy, or after shutdown, are dropped, not queued.
     * This keeps latency bounded.
     */
    public void recognize(Bitmap image) {
        RecognitionTask task = taskPool.poll();
        if (task != null && !executor.isShutdown()) {
            // The image is set before execute, and submitting a task happens-before it runs, so
            // the worker sees this bitmap.
            task.image = image;
            executor.execute(task);
        }
    }

    private class RecognitionTask implements Runnable {
        private Bitmap image;

        @Override
        public void run() {
            // The task goes back to the pool even when a frame throws, so the pool never shrinks.
            try {
                // Detection runs outside the lock so frames are analyzed in parallel. With more
                // than one thread, frames can reach the analyzer in a different order than they
                // arrived.
                List<HandRecognizer.RecognitionResult> res = HandRecognizer.recognizeInHSVSpace(image);

                // The analyzer and the throttle times are shared by all worker threads, so one
                // worker at a time updates them.
                synchronized (HandGestureRecognizer.this) {
                    List<HandRecognizer.RecognitionResult> result = recognitionResultAnalyzer.updateAndAnalyze(res);

                    if (result.size() > 0) {
                        for (HandRecognizer.RecognitionResult r : result) {
                            long now = System.currentTimeMillis();
                            if (r.type == HandRecognizer.RecognitionResult.HI) {
                                // lastHiTime starts at 0, so the first HI always passes. With an
                                // interval of 2000 ms, an HI reported at time t is next reported
                                // only after t + 2000.
                                if (now - lastHiTime > HIRecognizeInterval) {
                                    lastHiTime = now;
                                    if (recognitionCallback != null) {
                                        // The callback runs on the worker thread while the lock is
                                        // held, so a slow callback stalls every other worker at
                                        // this step.
                                        recognitionCallback.onHandGestureRecognized(HandRecognizer.RecognitionResult.HI, r.bounding);
                                    }
                                }
                            } else if (r.type == HandRecognizer.RecognitionResult.OK) {
                                if (now - lastOKTime > OKRecognizeInterval) {
                                    lastOKTime = now;
                                    if (recognitionCallback != null) {
                                        recognitionCallback.onHandGestureRecognized(HandRecognizer.RecognitionResult.OK, r.bounding);
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                taskPool.offer(this);
            }
        }
    }

    /**
     * Ends the worker threads once the frames in flight are done.
     */
    public void shutdown() {
        executor.shutdown();
    }

    public interface RecognitionCallback {
        void onHandGestureRecognized(int gestureType, Rect bounding);
    }
}
