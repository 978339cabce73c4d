/*
 * Pools reusable 60 KB frame buffers and counts references to them. fetch hands out a buffer with
 * its count raised: it takes a queued one first, otherwise creates one while under capacity, and
 * otherwise waits. Holders call use and free. The free that brings the count to zero empties the
 * buffer and hands it back through recycle, which wakes one waiting fetch.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameBufferPool {
	
	public static class FrameBuffer {
		public static final int MAX_BUFFER_SIZE = 60 * 1024;

		byte[] buffer;
		/**
		 * The pool is held weakly so a buffer does not keep it alive; once the pool is gone, freed
		 * buffers are dropped.
		 */
		WeakReference<FrameBufferPool> owner;
		int size;
		int count;

		private FrameBuffer(FrameBufferPool owner) {
			this.owner = new WeakReference<>(owner);
			buffer = new byte[MAX_BUFFER_SIZE];
			size = 0;
			count = 0;
		}

		public void alloc(byte[] data, int offset, int size) {
			// size must not exceed MAX_BUFFER_SIZE, or arraycopy throws.
			System.arraycopy(data, offset, buffer, 0, size);
            this.size = size;
        }

		public synchronized void use() {
			count++;
		}

		public synchronized void free() {
			count--;
			if (count <= 0) {
				size = 0;
				FrameBufferPool p = owner.get();
				if (p != null) {
					p.recycle(this);
				}
			}
		}

		public byte[] bytes(){
			return buffer;
		}

		public int size(){
			return size;
		}

	}

	private List<FrameBuffer> bufferList;
	private Queue<FrameBuffer> bufferQueue;
	private int capacity;
	private int size;

	/**
	 * initSize buffers are made up front. With (5, 20), five are ready, fifteen more can be
	 * created on demand, and the next fetch after that waits.
	 */
	public FrameBufferPool(int initSize, int capacity) {
		this.capacity = capacity;
		bufferList = new ArrayList<>();
		bufferQueue = new LinkedBlockingQueue<>();
		size = initSize;
		FrameBuffer fb;
		for (int i = 0; i != size; ++i) {
			fb = new FrameBuffer(this);
			bufferList.add(fb);
			bufferQueue.offer(fb);
		}
	}

	public synchronized FrameBuffer fetch() {
		FrameBuffer fb = null;
		if (!bufferQueue.isEmpty()) {
			fb = bufferQueue.poll();
		} else if (size < capacity) {
			fb = new FrameBuffer(this);
			size++;
			bufferList.add(fb);
		} else {
			try {
				while (bufferQueue.isEmpty()) {
					wait();
				}
				fb = bufferQueue.poll();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (fb != null)
			fb.use();
		return fb;
	}

	public synchronized void recycle(FrameBuffer frameBuffer) {
		// After release the queue is null, so recycled buffers are no longer kept.
		if (bufferQueue != null) {
			bufferQueue.offer(frameBuffer);
			notify();
		}
	}

	public void release() {
		bufferList.clear();
		bufferList = null;
		bufferQueue.clear();
		bufferQueue = null;
	}
}
