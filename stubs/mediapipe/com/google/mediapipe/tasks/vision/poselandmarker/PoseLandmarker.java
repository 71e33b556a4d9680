/*
 * Stand-in for MediaPipe's pose landmarker (no registry serves MediaPipe here). It is a marker
 * tracker, not a pose model: each of the 33 landmarks is a dot of its own colour, and the tracker
 * reports each dot's centroid in normalised image coordinates.
 *
 * Palette: landmark i (0..32) has colour code c = i + 1, and each channel takes one of the levels
 * 0, 85, 170, 255 by the base-4 digits of c: red = LEVELS[c / 16], green = LEVELS[c / 4 % 4],
 * blue = LEVELS[c % 4]. Landmark 0 is (0, 0, 85), landmark 15 is (85, 0, 0), landmark 32 is
 * (170, 0, 85). Black (code 0) is the background and is never a landmark.
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;

public final class PoseLandmarker implements AutoCloseable {
    public static final int LANDMARKS = 33;
    private static final int[] LEVELS = {0, 85, 170, 255};
    /** A channel matches a level within this distance, less than half the level spacing. */
    private static final int TOLERANCE = 40;
    /**
     * A pixel counts for a dot only when the pixels this far away on all four sides have the
     * same colour. Lossy video blends colours at a dot's edge; those rings are thinner than this
     * and so never count, while the dot's core stays centred.
     */
    private static final int CORE = 2;

    private final float minConfidence;
    private boolean closed;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        minConfidence = Math.max(options.minPoseDetectionConfidence, options.minTrackingConfidence);
    }

    /** The colour of landmark index as 0xAARRGGBB. */
    public static int color(int index) {
        int c = index + 1;
        return 0xff000000 | LEVELS[c / 16] << 16 | LEVELS[c / 4 % 4] << 8 | LEVELS[c % 4];
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        return new PoseLandmarker(options);
    }

    public PoseLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("PoseLandmarker is closed");
        Bitmap bitmap = image.bitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] codes = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) codes[i] = code(pixels[i]);
        double[] sumX = new double[LANDMARKS], sumY = new double[LANDMARKS];
        int[] count = new int[LANDMARKS];
        for (int y = CORE; y < height - CORE; y++) {
            for (int x = CORE; x < width - CORE; x++) {
                int c = codes[y * width + x];
                if (c < 1 || c > LANDMARKS || codes[y * width + x - CORE] != c
                        || codes[y * width + x + CORE] != c || codes[(y - CORE) * width + x] != c
                        || codes[(y + CORE) * width + x] != c) continue;
                sumX[c - 1] += x;
                sumY[c - 1] += y;
                count[c - 1]++;
            }
        }
        // A found dot scores 1 and a missing one 0; a score under the minimum counts as missing.
        float found = 1f >= minConfidence ? 1f : 0f;
        List<NormalizedLandmark> pose = new ArrayList<>();
        boolean any = false;
        for (int i = 0; i < LANDMARKS; i++) {
            if (count[i] == 0 || found == 0f) {
                pose.add(new NormalizedLandmark(0f, 0f, 0f, 0f));
                continue;
            }
            any = true;
            // Pixel centres sit at +0.5, so a dot centred on pixel 10 of 100 gives 0.105.
            pose.add(new NormalizedLandmark((float) ((sumX[i] / count[i] + 0.5) / width),
                    (float) ((sumY[i] / count[i] + 0.5) / height), found, found));
        }
        return new PoseLandmarkerResult(any ? List.of(pose) : List.of());
    }

    /** The colour code of a pixel, or -1 when a channel is not near any level. */
    private static int code(int argb) {
        int code = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int value = argb >> shift & 0xff, level = (value + 42) / 85;
            if (Math.abs(value - LEVELS[level]) > TOLERANCE) return -1;
            code = code * 4 + level;
        }
        return code;
    }

    @Override
    public void close() {
        closed = true;
    }

    public static final class PoseLandmarkerOptions {
        private final float minPoseDetectionConfidence, minTrackingConfidence;

        private PoseLandmarkerOptions(Builder builder) {
            minPoseDetectionConfidence = builder.minPoseDetectionConfidence;
            minTrackingConfidence = builder.minTrackingConfidence;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private float minPoseDetectionConfidence = 0.5f, minTrackingConfidence = 0.5f;

            private Builder() {}

            public Builder setBaseOptions(BaseOptions options) { return this; }

            public Builder setRunningMode(RunningMode mode) { return this; }

            /** The marker tracker finds one pose at most, whatever is asked. */
            public Builder setNumPoses(int poses) { return this; }

            public Builder setMinPoseDetectionConfidence(float value) {
                minPoseDetectionConfidence = value;
                return this;
            }

            public Builder setMinTrackingConfidence(float value) {
                minTrackingConfidence = value;
                return this;
            }

            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(this); }
        }
    }
}
