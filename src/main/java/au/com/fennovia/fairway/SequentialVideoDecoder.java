/*
 * Decodes the first video track of a file with MediaCodec in a synchronous polling loop. Decoded
 * YUV frames are turned into downscaled, upright ARGB bitmaps, and a Consumer receives at most one
 * frame per stepMs of presentation time. Each bitmap is recycled as soon as the consumer returns,
 * so it must not be kept beyond the call. The loop stops with an exception on a missing video
 * track, interruption, a decoder with no image output, or 15 s without output.
 */
package au.com.fennovia.fairway;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;

public final class SequentialVideoDecoder {
    public interface Consumer {
        /**
         * The bitmap is valid only during this call. timeMs is the frame's presentation time and
         * durationMs is the track length, both in milliseconds.
         */
        void frame(Bitmap bitmap, long timeMs, long durationMs) throws Exception;
    }

    /**
     * All three times are elapsed milliseconds, and samples is the number of frames passed to the
     * consumer.
     */
    public record Stats(long loopMs, long conversionMs, long consumerMs, int samples) {}

    public static Stats decode(File video, long stepMs, Consumer consumer) throws Exception {
        long start = SystemClock.elapsedRealtime();
        long conversion = 0;
        long consumerMs = 0;
        int samples = 0;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(video.getAbsolutePath());
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                        .startsWith("video/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) throw new IllegalArgumentException("No video track");
            MediaFormat format = extractor.getTrackFormat(track);
            // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds.
            long duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
            // Rotation is read from the container and applied later by convert, so it is set to 0
            // in the decoder's format.
            int rotation = format.containsKey(MediaFormat.KEY_ROTATION)
                    ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
            format.setInteger(MediaFormat.KEY_ROTATION, 0);
            // Flexible YUV 4:2:0 output lets getOutputImage return the three-plane Image that
            // convert reads.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            extractor.selectTrack(track);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            boolean inputEnded = false, outputEnded = false;
            // next is the earliest presentation time, in milliseconds, that will be sampled;
            // starting at 0 means the first frame with data is always taken.
            long next = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputEnded) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (!inputEnded) {
                    // A 1_000 µs timeout keeps both input and output polled in the same loop
                    // without blocking for long.
                    int input = decoder.dequeueInputBuffer(1_000);
                    if (input >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(input);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor has no more samples; an empty
                        // end-of-stream buffer lets the decoder flush and later flag end of stream
                        // on output.
                        if (size < 0) {
                            decoder.queueInputBuffer(input, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            decoder.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int output = decoder.dequeueOutputBuffer(info, 1_000);
                if (output >= 0) {
                    lastProgress = SystemClock.elapsedRealtime();
                    long time = info.presentationTimeUs / 1000;
                    try {
                        // With a 33 ms step and frames at 0, 16, 33, 50 and 66 ms, the loop takes
                        // 0 (next 33), skips 16, takes 33 (next 66), skips 50 and takes 66. Empty
                        // buffers are never sampled.
                        if (info.size > 0 && time >= next) {
                            Image image = decoder.getOutputImage(output);
                            if (image == null) throw new IllegalStateException("Decoder did not expose a YUV image");
                            long convertStart = SystemClock.elapsedRealtime();
                            Bitmap bitmap;
                            try {
                                bitmap = convert(image, rotation);
                            } finally {
                                // The image is closed right after conversion, before its output
                                // buffer is released.
                                image.close();
                            }
                            conversion += SystemClock.elapsedRealtime() - convertStart;
                            long consumerStart = SystemClock.elapsedRealtime();
                            try {
                                consumer.frame(bitmap, time, duration);
                            } finally {
                                bitmap.recycle();
                            }
                            consumerMs += SystemClock.elapsedRealtime() - consumerStart;
                            samples++;
                            next = time + stepMs;
                        }
                        // End of stream is checked after sampling, so a final buffer that carries
                        // data is still considered.
                        outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } finally {
                        // The output buffer goes back to the codec even when conversion or the
                        // consumer throws.
                        decoder.releaseOutputBuffer(output, false);
                    }
                } else if (SystemClock.elapsedRealtime() - lastProgress > 15_000) {
                    throw new IllegalStateException("Video decoder stalled");
                }
            }
            return new Stats(SystemClock.elapsedRealtime() - start, conversion, consumerMs, samples);
        } finally {
            if (decoder != null) {
                // stop errors are ignored so that release still runs for both the codec and the
                // extractor.
                try { decoder.stop(); } catch (Exception ignored) { }
                decoder.release();
            }
            extractor.release();
        }
    }

    // Downscales to at most 640 px on the long side and converts YUV 4:2:0 to ARGB.
    private static Bitmap convert(Image image, int rotation) {
        Rect crop = image.getCropRect();
        int sourceWidth = crop.width(), sourceHeight = crop.height();
        // For example, a 1920×1080 crop gives a scale of 1/3 and a 640×360 output; smaller frames
        // keep their size.
        double scale = Math.min(1.0, 640.0 / Math.max(sourceWidth, sourceHeight));
        int width = Math.max(1, (int) (sourceWidth * scale));
        int height = Math.max(1, (int) (sourceHeight * scale));
        int[] pixels = new int[width * height];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        // The planes are copied through duplicates, so the buffers' own positions are left
        // untouched.
        byte[] yData = new byte[yBuffer.remaining()];
        byte[] uData = new byte[uBuffer.remaining()];
        byte[] vData = new byte[vBuffer.remaining()];
        yBuffer.duplicate().get(yData);
        uBuffer.duplicate().get(uData);
        vBuffer.duplicate().get(vData);
        int yStride = planes[0].getRowStride(), uStride = planes[1].getRowStride();
        int vStride = planes[2].getRowStride(), yPixel = planes[0].getPixelStride();
        int uPixel = planes[1].getPixelStride(), vPixel = planes[2].getPixelStride();
        for (int y = 0; y < height; y++) {
            // Nearest-neighbour sampling maps each output pixel back into the crop rectangle.
            int sy = crop.top + y * sourceHeight / height;
            for (int x = 0; x < width; x++) {
                int sx = crop.left + x * sourceWidth / width;
                int yy = (yData[sy * yStride + sx * yPixel] & 0xff) - 16;
                // Chroma is subsampled 2×2, so halved coordinates are used. Row and pixel strides
                // cover both planar and interleaved layouts.
                int uu = (uData[(sy / 2) * uStride + (sx / 2) * uPixel] & 0xff) - 128;
                int vv = (vData[(sy / 2) * vStride + (sx / 2) * vPixel] & 0xff) - 128;
                // These are BT.601 limited-range integer coefficients scaled by 256; adding 128
                // before the shift rounds the result.
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                pixels[y * width + x] = Color.rgb(r, g, b);
            }
        }
        Bitmap raw = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (rotation == 0) return raw;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Rotating by 90 or 270 swaps width and height. createBitmap may return the source itself,
        // so raw is recycled only when a new bitmap was made.
        Bitmap oriented = Bitmap.createBitmap(raw, 0, 0, width, height, matrix, true);
        if (oriented != raw) raw.recycle();
        return oriented;
    }

    /**
     * Limits a channel value to 0–255, since the integer conversion can overshoot at either end.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
