/*
 * Stand-in for the phone's hardware H.264 decoder (Robolectric's MediaCodec shadow has no
 * getOutputImage): decodes each queued sample with JCodec and hands it out as a YUV 4:2:0 Image
 * with three planes in video range, as a phone decoder does.
 */
package media;

import android.graphics.Rect;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaCodec.class)
public class ShadowVideoDecoder {
    private record Output(long timeUs, Picture picture, int flags) {}

    private final ArrayDeque<Output> pending = new ArrayDeque<>();
    private final Map<Integer, Output> dequeued = new HashMap<>();
    private Mp4Video.Decoder decoder;
    private MediaFormat format;
    private ByteBuffer input;
    private boolean inputHeld;
    private int nextIndex;

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
        input = ByteBuffer.allocate(format.getInteger(MediaFormat.KEY_WIDTH)
                * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 + 4096);
    }

    @Implementation
    protected void start() {
        ByteBuffer csd = format.getByteBuffer("csd-0");
        byte[] parameterSets = csd == null ? new byte[0] : Mp4Video.bytes(csd);
        decoder = new Mp4Video.Decoder(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), parameterSets);
    }

    /**
     * timeoutUs is ignored, and only one input buffer exists (index 0); it stays taken until
     * queued, whereas a real codec may offer several.
     */
    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        if (inputHeld) return MediaCodec.INFO_TRY_AGAIN_LATER;
        inputHeld = true;
        return 0;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        input.clear();
        return input;
    }

    /**
     * Each sample is decoded here at once, so its output is ready on the next dequeue; a real
     * decoder works asynchronously and may take several inputs first.
     */
    @Implementation
    protected void queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        inputHeld = false;
        if (size > 0) {
            byte[] sample = new byte[size];
            input.duplicate().position(offset).get(sample);
            // The decoder writes every frame into one buffer, so each queued output gets a copy.
            pending.add(new Output(timeUs, Picture.copyPicture(decoder.decode(sample)), 0));
        }
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            pending.add(new Output(timeUs, null, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    /**
     * INFO_OUTPUT_FORMAT_CHANGED is never returned, unlike a real decoder, which normally reports
     * its output format before the first frame.
     */
    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        Output output = pending.poll();
        if (output == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        Picture picture = output.picture();
        info.set(0, picture == null ? 0 : picture.getWidth() * picture.getHeight() * 3 / 2,
                output.timeUs(), output.flags());
        dequeued.put(nextIndex, output);
        return nextIndex++;
    }

    @Implementation
    protected Image getOutputImage(int index) {
        Output output = dequeued.get(index);
        return output == null || output.picture() == null ? null
                : new YuvImage(output.picture(), output.timeUs() * 1000);
    }

    /**
     * render is ignored; the Surface passed to configure is never drawn to.
     */
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        dequeued.remove(index);
    }

    @Implementation
    protected void stop() {
        pending.clear();
        dequeued.clear();
    }

    @Implementation
    protected void release() {
        stop();
        decoder = null;
    }

    /** Video-range YUV 4:2:0 planes: Y = 16 + 219/255 of full range, chroma 128 ± 224/255. */
    private static final class YuvImage extends Image {
        private final int width, height;
        private final long timestamp;
        private Plane[] planes;

        YuvImage(Picture picture, long timestamp) {
            width = picture.getWidth();
            height = picture.getHeight();
            this.timestamp = timestamp;
            planes = new Plane[3];
            for (int p = 0; p < 3; p++) {
                byte[] source = picture.getPlaneData(p);
                int stride = p == 0 ? width : (width + 1) / 2;
                int rows = p == 0 ? height : (height + 1) / 2;
                byte[] data = new byte[stride * rows];
                for (int i = 0; i < data.length; i++) {
                    int full = source[i] + 128;
                    data[i] = (byte) (p == 0 ? 16 + full * 219 / 255 : 128 + (full - 128) * 224 / 255);
                }
                planes[p] = new YuvPlane(ByteBuffer.wrap(data), stride);
            }
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Closing only drops the planes, so getPlanes then gives null, where a real Image throws
         * IllegalStateException.
         */
        @Override public void close() { planes = null; }
    }

    private static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int stride;

        YuvPlane(ByteBuffer buffer, int stride) {
            this.buffer = buffer;
            this.stride = stride;
        }

        @Override public int getRowStride() { return stride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
