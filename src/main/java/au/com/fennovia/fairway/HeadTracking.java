/*
 * Measures how far head point 0 drifts from its address offset relative to the 27/28 midpoint, as
 * a percent of the scale from SkeletonAlignment. observe fixes that address offset once. For each
 * usable frame it then widens a bounding box and tracks the largest distance, and the ranges and
 * maximum come from these. With no usable frames all three figures are NaN.
 */
package au.com.fennovia.fairway;

import java.util.List;

/** Measures movement of head point 0 relative to the ankle midpoint, scaled by the address skeleton. */
public final class HeadTracking {
    public record Observation(int usableFrames, int totalFrames, double maxDisplacementPct,
                              double horizontalRangePct, double verticalRangePct) {}

    public static boolean visible(SwingEngine.Point[] p) {
        return TrackingQuality.visible(p, 0);
    }

    public static Observation observe(List<SwingEngine.Frame> frames, SwingEngine.Frame setup) {
        // At address, points 11 and 12 must also be seen, while later frames need only 0, 27 and
        // 28.
        if (setup == null || !TrackingQuality.visible(setup.points(), 0, 11, 12, 27, 28)) {
            return new Observation(0, frames.size(), Double.NaN, Double.NaN, Double.NaN);
        }
        SkeletonAlignment.Transform calibration = SkeletonAlignment.fromAddress(setup.points(), setup.aspect());
        // A null transform gives no scale to divide by, so the result is reported as unobservable.
        if (calibration == null) return new Observation(0, frames.size(), Double.NaN, Double.NaN, Double.NaN);
        SwingEngine.Point[] s = setup.points();
        double nx0 = s[0].x() - (s[27].x() + s[28].x()) / 2;
        double ny0 = s[0].y() - (s[27].y() + s[28].y()) / 2;
        int usable = 0;
        double maxDisplacement = 0, left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY,
                top = Double.POSITIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
        for (SwingEngine.Frame frame : frames) {
            SwingEngine.Point[] p = frame.points();
            // Frames whose aspect differs from the setup's by more than 0.001 are skipped, since
            // their x scaling would not match.
            if (!TrackingQuality.visible(p, 0, 27, 28) || Math.abs(frame.aspect() - setup.aspect()) > .001)
                continue;
            // Example: point 0 shifted 0.02 in x from its address offset, aspect 0.5625, scale 0.5
            // gives 0.02 × 100 × 0.5625 / 0.5 = 2.25.
            double nx = (p[0].x() - (p[27].x() + p[28].x()) / 2 - nx0) * 100 * frame.aspect()
                    / calibration.scale();
            double ny = (p[0].y() - (p[27].y() + p[28].y()) / 2 - ny0) * 100 / calibration.scale();
            left = Math.min(left, nx); right = Math.max(right, nx);
            top = Math.min(top, ny); bottom = Math.max(bottom, ny);
            // maxDisplacement starts at 0, so it is never negative, and the first usable frame
            // replaces the infinite box corners.
            maxDisplacement = Math.max(maxDisplacement, Math.hypot(nx, ny)); usable++;
        }
        return new Observation(usable, frames.size(), usable == 0 ? Double.NaN : maxDisplacement,
                usable == 0 ? Double.NaN : right - left, usable == 0 ? Double.NaN : bottom - top);
    }

    private HeadTracking() {}
}
