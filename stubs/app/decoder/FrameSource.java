// Stand-in for the GIF frame source (not served by any registry): decoding is handed to Glide's
// gifdecoder, and every frame is drawn in full when the stream is read.
package decoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the whole GIF at once into ARGB_8888 copies of each frame plus their delays. The getters
 * index these arrays, which hold nothing until read succeeds.
 */
public class FrameSource {
    private Bitmap[] frames = new Bitmap[0];
    private int[] delays = new int[0];

    private static class Bitmaps implements GifDecoder.BitmapProvider {
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {
        }

        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        public void release(byte[] bytes) {
        }

        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        public void release(int[] array) {
        }
    }

    /**
     * Reads the whole GIF and closes the stream; throws when it is not a readable GIF.
     */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                data.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new Bitmaps());
        if (decoder.read(data.toByteArray()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            throw new IOException("not a GIF");
        }
        int count = decoder.getFrameCount();
        frames = new Bitmap[count];
        delays = new int[count];
        for (int i = 0; i < count; i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                throw new IOException("frame " + i + " cannot be decoded");
            }
            frames[i] = frame.copy(Bitmap.Config.ARGB_8888, false);
            delays[i] = decoder.getDelay(i);
        }
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getDelay(int index) {
        return delays[index];
    }

    public Bitmap getFrame(int index) {
        return frames[index];
    }
}
