/*
 * Stand-in for FFmpegMediaMetadataRetriever (its served build loads Android-only native code): it
 * reads MJPEG AVI files, giving the first frame and the length.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";

    private String path;

    public void setDataSource(String path) {
        this.path = path;
    }

    /** The first video frame, or null when the file holds none. */
    public Bitmap getFrameAtTime() {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            byte[] tag = new byte[4];
            // Walks the RIFF chunks: lists are entered, other chunks skipped, up to the first frame.
            long pos = 12;
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(tag);
                int size = readInt(raf);
                String id = new String(tag, "US-ASCII");
                if (id.equals("LIST")) {
                    pos += 12;
                } else if (id.endsWith("dc")) {
                    byte[] jpeg = new byte[size];
                    raf.readFully(jpeg);
                    return BitmapFactory.decodeByteArray(jpeg, 0, size);
                } else {
                    pos += 8 + size + (size & 1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** METADATA_KEY_DURATION: frames times the frame interval of the main AVI header, in ms. */
    public String extractMetadata(String key) {
        // Every other key gives null here, where FFmpegMediaMetadataRetriever answers those the
        // file holds.
        if (!METADATA_KEY_DURATION.equals(key)) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            raf.seek(0x20);
            long microSecPerFrame = readInt(raf) & 0xffffffffL;
            raf.seek(0x30);
            long frames = readInt(raf) & 0xffffffffL;
            return String.valueOf(frames * microSecPerFrame / 1000);
        } catch (IOException e) {
            return null;
        }
    }

    private static int readInt(RandomAccessFile raf) throws IOException {
        return Integer.reverseBytes(raf.readInt());
    }
}
