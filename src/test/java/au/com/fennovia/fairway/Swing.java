/*
 * Builds a scripted face-on swing for tests. pose(t) finds the two wrist keyframes around t, eases
 * between them, and places the 33 landmarks with a fixed body and elbows derived from shoulder and
 * wrist. frames() samples that pose at a fixed step, draw() paints the listed landmarks as
 * coloured dots, and mp4() encodes those drawings at 30 fps with JCodec. rotate90() then patches
 * an existing file's track matrix in place.
 */
package au.com.fennovia.fairway;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A synthetic face-on swing: address held to 2000 ms, hands up to the top at 2800, back down by
 * 3100, up to a high finish at 3500 that is held to the end. Also drawn as marker dots into an
 * H.264 MP4 for the pose-model stand-in.
 */
final class Swing {
    /**
     * 288 / 384 gives the 0.75 aspect that the tests pass to their frames.
     */
    static final int WIDTH = 288, HEIGHT = 384, FPS = 30;
    /**
     * Only these landmark indices are drawn; the rest stay at confidence 0.
     */
    static final int[] DRAWN = {0, 11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 27, 28};

    /**
     * Wrist keyframes: time, right-wrist x, y; the left wrist sits just below it. The hands
     * pass wide of the hips, so no dot covers another.
     */
    private static final double[][] WRIST = {
            {0, .47, .60}, {2000, .47, .60}, {2400, .28, .52}, {2800, .26, .18},
            {2950, .28, .52}, {3100, .47, .60}, {3300, .72, .54}, {3500, .68, .20},
            {1e9, .68, .20}};

    static SwingEngine.Point[] pose(long t) {
        // The last keyframe row (t = 1e9) keeps k + 1 inside the table for any practical t; k ends
        // on the last keyframe at or before t.
        int k = 0;
        while (WRIST[k + 1][0] <= t) k++;
        // Worked example: t = 2200 gives k = 1 and f = 200 / 400 = 0.5. On held segments such as
        // 0–2000 both ends are equal, so the wrist does not move.
        double f = (t - WRIST[k][0]) / (WRIST[k + 1][0] - WRIST[k][0]);
        // Smoothstep f²(3 − 2f) eases in and out with zero speed at each keyframe; f = 0.5 stays
        // 0.5, so at 2200 the wrist is at (.375, .56).
        f = f * f * (3 - 2 * f);
        double wx = WRIST[k][1] + (WRIST[k + 1][1] - WRIST[k][1]) * f;
        double wy = WRIST[k][2] + (WRIST[k + 1][2] - WRIST[k][2]) * f;
        double[][] xy = new double[33][];
        xy[0] = new double[]{.50, .14};
        xy[11] = new double[]{.58, .28};
        xy[12] = new double[]{.42, .28};
        // Index 16 follows the keyframe exactly, and index 15 sits .02 right of it and .05 below.
        xy[15] = new double[]{wx + .02, wy + .05};
        xy[16] = new double[]{wx, wy};
        // Each elbow is the midpoint of shoulder and wrist, pushed .03 outward and .04 down: 13
        // pairs 11 with 15, and 14 pairs 12 with 16.
        xy[13] = new double[]{(xy[11][0] + xy[15][0]) / 2 + .03, (xy[11][1] + xy[15][1]) / 2 + .04};
        xy[14] = new double[]{(xy[12][0] + xy[16][0]) / 2 - .03, (xy[12][1] + xy[16][1]) / 2 + .04};
        xy[23] = new double[]{.63, .52};
        xy[24] = new double[]{.37, .52};
        xy[25] = new double[]{.57, .70};
        xy[26] = new double[]{.43, .70};
        xy[27] = new double[]{.58, .90};
        xy[28] = new double[]{.42, .90};
        SwingEngine.Point[] points = new SwingEngine.Point[33];
        for (int i = 0; i < 33; i++) {
            // Unset landmarks become (0, 0, 0), and draw() skips them because their confidence is
            // zero.
            points[i] = xy[i] == null ? new SwingEngine.Point(0, 0, 0)
                    : new SwingEngine.Point((float) xy[i][0], (float) xy[i][1], 1f);
        }
        return points;
    }

    /**
     * Times run from 0 up to but not including durationMs; 5000 ms at step 33 gives 152 frames, 0
     * through 4983.
     */
    static List<SwingEngine.Frame> frames(long durationMs, long step) {
        List<SwingEngine.Frame> frames = new ArrayList<>();
        for (long t = 0; t < durationMs; t += step)
            frames.add(new SwingEngine.Frame(t, pose(t), (float) WIDTH / HEIGHT));
        return frames;
    }

    static Bitmap draw(SwingEngine.Point[] points) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        for (int i : DRAWN) {
            if (points[i].confidence() == 0) continue;
            paint.setColor(PoseLandmarker.color(i));
            // Normalised coordinates are scaled to pixels; each dot has a 5 px radius.
            canvas.drawCircle(points[i].x() * WIDTH, points[i].y() * HEIGHT, 5, paint);
        }
        return bitmap;
    }

    /** Writes the swing, durationMs long at 30 fps, as an H.264 MP4. */
    static File mp4(File file, long durationMs) throws Exception {
        file.getParentFile().mkdirs();
        try (SeekableByteChannel out = NIOUtils.writableChannel(file)) {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(FPS, 1));
            int[] pixels = new int[WIDTH * HEIGHT];
            // Frame n is drawn at n·1000/30 ms in integer division, so 5000 ms yields frames 0 to
            // 149, that is 150 frames.
            for (int n = 0; n * 1000L / FPS < durationMs; n++) {
                draw(pose(n * 1000L / FPS)).getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
                Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
                byte[] rgb = picture.getPlaneData(0);
                // JCodec's RGB plane holds signed bytes shifted by −128, so channel values 0..255
                // are stored as −128..127.
                for (int i = 0; i < pixels.length; i++) {
                    rgb[3 * i] = (byte) ((pixels[i] >> 16 & 0xff) - 128);
                    rgb[3 * i + 1] = (byte) ((pixels[i] >> 8 & 0xff) - 128);
                    rgb[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
                }
                encoder.encodeNativeFrame(picture);
            }
            // finish() completes the MP4 container and has to run before the channel is closed.
            encoder.finish();
        }
        return file;
    }

    /** Marks the MP4 as shot rotated: display it turned 90° clockwise (a version-0 tkhd matrix). */
    static void rotate90(File file) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index of the first "tkhd" is also
        // its byte offset.
        int tkhd = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("tkhd");
        // In a version-0 tkhd, the 3×3 matrix begins 44 bytes after the type tag. The first six
        // 16.16 values become 0, 1, 0, −1, 0, 0, while the translation and w entries are left as
        // they were.
        java.nio.ByteBuffer.wrap(bytes, tkhd + 44, 36)
                .putInt(0).putInt(0x10000).putInt(0).putInt(-0x10000).putInt(0).putInt(0);
        java.nio.file.Files.write(file.toPath(), bytes);
    }
}
