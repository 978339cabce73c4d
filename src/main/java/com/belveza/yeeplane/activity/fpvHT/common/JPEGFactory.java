/*
 * Rebuilds JPEG frames from a stream of video packets and passes each complete frame to a callback
 * in a pooled buffer. A two-state machine first scans for the JPEG start marker, then copies bytes
 * until an end marker. A frame is passed on only if its total length equals the size given with
 * the packet. The last byte of each packet is kept so a marker split over two packets is still
 * found. setCallback must come before the first complete frame, because callback is used without a
 * null check.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.util.Log;

/**
 * @name JPEGFactory.java
 * @class JPEG拼接工厂类
 */
public class JPEGFactory {

    private static final int BUFFER_SIZE = 60 * 1024;

    private static final byte[] JPEG_HEAD_SEG = new byte[]{-1, -40};//JPEG头矢量
    private static final byte[] JPEG_TAIL_SEG = new byte[]{-1, -39};//JPEG尾矢量
    private static final byte[] DUMMY_SEG = new byte[]{-1, -2};//不完整矢量
    private static final byte INCOMPLETE_BYTE = -1;
    private static final int WAITING_FOR_HEAD = 0;
    private static final int WAITING_FOR_TAIL = 1;
    /**
     * Up to twenty frame buffers can be out at once; when all are held, fetch blocks the thread
     * that feeds packets.
     */
    private static final int MAX_FRAME_BUFFER_NUM = 20;

    private byte[] buffer;//数据缓冲区，最大为BUFFER_SIZE
    private int size;//数组缓冲区中的size是当前填充的数据大小
    private int status;//WAITING_FOR_HEAD状态要等待找到包含帧的头，而找到后直接进入WAITING_FOR_TAIL状态等待有效数据到达并合并
    private byte lastByte;//从未处理的数据包保留最后一个byte供下一帧处理，方便作为第一个byte进入缓冲区

    private JPEGCallback callback;
    private FrameBufferPool frameBufferPool;
    private int supposedSize;//视频包传来的帧大小

    public JPEGFactory() {
        buffer = new byte[BUFFER_SIZE];
        frameBufferPool = new FrameBufferPool(5, MAX_FRAME_BUFFER_NUM);
    }

    /**
     * Buffers freed after this are not requeued, because the pool's queue is gone.
     */
    public void close() {
        frameBufferPool.release();
    }

    /*设置帧合并完毕时的处理回调*/
    public void setCallback(JPEGCallback callback) {
        this.callback = callback;
    }

    public void reset() {
        size = 0;
        status = WAITING_FOR_HEAD;
    }

    /**
     * The third argument is used as an exclusive end index, not a count, so it equals the length
     * only when offset is 0.
     */
    public void processRawData(byte[] src, int offset, int len, int supposedSize) {
        this.supposedSize = supposedSize;
        switch (status) {
            case WAITING_FOR_HEAD:
                searchHead(src, offset, len);
                break;
            case WAITING_FOR_TAIL:
                searchTail(src, offset, len);
                break;
        }
    }

    private void searchHead(byte[] src, int offset, int end) {
        status = WAITING_FOR_HEAD;
        if (offset >= end - 1)//至少要留有2字节才能进行完整的查找，防止越界
            return;

        if (lastByte == JPEG_HEAD_SEG[0] && src[offset] == JPEG_HEAD_SEG[1]) {//如果在上一帧处理结束的地方找到了JPEG帧头
            buffer[0] = lastByte;
            buffer[1] = lastByte = src[offset];
            size = 2;
            status = WAITING_FOR_TAIL;
            searchTail(src, offset + 1, end);
            return;
        }

        // Scanning stops one byte short of end so src[i + 1] stays in range; after a match, the
        // rest of the same packet goes straight to searchTail.
        for (int i = offset; i != end - 1; ++i) {
            if (src[i] == JPEG_HEAD_SEG[0] && src[i + 1] == JPEG_HEAD_SEG[1]) {
                buffer[0] = src[i];
                buffer[1] = lastByte = src[i + 1];
                size = 2;
                status = WAITING_FOR_TAIL;
                searchTail(src, i + 2, end);
                return;
            }
        }
        // Kept for a head whose two bytes are split over two packets.
        lastByte = src[end - 1];
    }

    private void searchTail(byte[] src, int offset, int end) {
        if (offset >= end - 1)//至少要留有2字节才能进行完整的查找，防止越界
            return;

        if (lastByte == JPEG_TAIL_SEG[0] && (src[offset] == JPEG_TAIL_SEG[1] || src[offset] == JPEG_HEAD_SEG[1])) {//如果在上一包数据中找到了JPEG帧尾
            // The 0xFF before this byte was already stored as the previous packet's last byte, so
            // only the second marker byte is added here.
            if (size < BUFFER_SIZE) {
                buffer[size++] = src[offset];
                // A frame counts only when an end marker closes it and the length matches; with
                // supposedSize 1000 and size 998, it is logged and dropped.
                if (src[offset] == JPEG_TAIL_SEG[1] && size == supposedSize) {
                    FrameBufferPool.FrameBuffer frameBuffer = frameBufferPool.fetch();
                    // The frame is copied into a pooled buffer with a count of 1, so the callback
                    // owns that buffer and must free it. An interrupted fetch gives none.
                    if (frameBuffer != null) {
                        frameBuffer.alloc(buffer, 0, size);
                        callback.yield(frameBuffer);
                    }
                } else {
                    // A start marker seen before an end marker discards the partial frame and
                    // starts a new one from this marker.
                    if (src[offset] == JPEG_HEAD_SEG[1]) {
                        size = 2;
                        buffer[0] = JPEG_HEAD_SEG[0];
                        buffer[1] = JPEG_HEAD_SEG[1];
                        lastByte = JPEG_HEAD_SEG[1];
                        searchTail(src, offset + 1, end);
                        return;
                    }
                    Log.e("size", size + " " + supposedSize);
                }
                searchHead(src, offset + 1, end);
                return;
            } else {
                reset();
                return;
            }
        }

        // Each restart or completed frame recurses on the rest of the packet, so the recursion
        // depth grows with the number of markers in one packet.
        for (int i = offset; i != end - 1; ++i) {
            // A frame larger than 60 KB is abandoned and the head search starts again.
            if (size >= BUFFER_SIZE) {
                reset();
                return;
            }

            buffer[size++] = src[i];

            if (src[i] == JPEG_TAIL_SEG[0] && (src[i + 1] == JPEG_TAIL_SEG[1] || src[i + 1] == JPEG_HEAD_SEG[1])) {
                if (size < BUFFER_SIZE) {
                    buffer[size++] = src[i + 1];
                    if (src[i + 1] == JPEG_TAIL_SEG[1] && size == supposedSize) {
                        FrameBufferPool.FrameBuffer frameBuffer = frameBufferPool.fetch();
                        if (frameBuffer != null) {
                            frameBuffer.alloc(buffer, 0, size);
                            callback.yield(frameBuffer);
                        }
                    } else {
                        if (src[i + 1] == JPEG_HEAD_SEG[1]) {
                            size = 2;
                            buffer[0] = JPEG_HEAD_SEG[0];
                            buffer[1] = JPEG_HEAD_SEG[1];
                            lastByte = JPEG_HEAD_SEG[1];
                            searchTail(src, i + 2, end);
                            return;
                        }

                        Log.e("size", size + " " + supposedSize + " " + buffer[0] + " " + buffer[1] +" "+ buffer[size-2] + " " + buffer[size-1]);
                    }
                    searchHead(src, i + 2, end);
                    return;
                } else {
                    reset();
                    return;
                }
            }
        }

        // The packet's last byte is stored now and remembered, so the split-marker check can pair
        // it with the next packet's first byte.
        if (size < BUFFER_SIZE) {
            buffer[size++] = src[end - 1];
            lastByte = src[end - 1];
        } else {
            reset();
        }
    }

    public static String bytesToHexString(byte[] src, int offset, int len) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        // Reads len bytes from offset without checking them against the length of src.
        for (int i = 0; i < len; i++) {
            int v = src[offset + i] & 0xFF;
            // Each byte is masked to 0–255 and padded to two lowercase digits plus a space; {0x0A,
            // -1} gives "0a ff ".
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    public interface JPEGCallback {
        /**
         * The frame fills the first size() bytes of the array returned by bytes().
         */
        void yield(FrameBufferPool.FrameBuffer data);
    }
}
