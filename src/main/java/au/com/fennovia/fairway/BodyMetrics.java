/*
 * Turns a swing's pose frames into named posture measurements. measure reads four joint angles
 * from the frame nearest the top of the backswing. It then scans all frames for tilt, lean and
 * sway series, which putRange reduces to percentile spreads. A key is left out when its value is
 * not finite or its series is too short, so callers must expect missing keys.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BodyMetrics {
    public static Map<String, Double> measure(
            SwingEngine.Result result, boolean leftHanded) {
        // An empty frame list returns this empty map; the insertion order fixes the order of the
        // keys.
        var values = new LinkedHashMap<String, Double>();
        var frames = result.frames();
        if (frames.isEmpty()) return values;
        // The top time is backswingMs after the first frame; the frame nearest it by absolute
        // distance wins, and the first such frame wins on ties.
        long topTime = frames.get(0).time() + result.backswingMs();
        var top = frames.stream()
                .min(Comparator.comparingLong(frame -> Math.abs(frame.time() - topTime)))
                .orElseThrow();
        var p = top.points();
        float aspect = top.aspect();
        // leftHanded swaps each left and right index, so the lead side follows handedness.
        int leadShoulder = leftHanded ? 12 : 11, leadElbow = leftHanded ? 14 : 13,
                leadWrist = leftHanded ? 16 : 15;
        put(values, "lead_elbow_top_deg", TrackingQuality.angle(top, leadShoulder, leadElbow, leadWrist));
        put(values, "trail_elbow_top_deg",
                TrackingQuality.angle(top, leftHanded ? 11 : 12, leftHanded ? 13 : 14, leftHanded ? 15 : 16));
        put(values, "lead_knee_top_deg",
                TrackingQuality.angle(top, leftHanded ? 24 : 23, leftHanded ? 26 : 25, leftHanded ? 28 : 27));
        put(values, "trail_knee_top_deg",
                TrackingQuality.angle(top, leftHanded ? 23 : 24, leftHanded ? 25 : 26, leftHanded ? 27 : 28));

        var shoulder = new ArrayList<Double>();
        var hips = new ArrayList<Double>();
        var trunk = new ArrayList<Double>();
        var sway = new ArrayList<Double>();
        var points = frames.get(0).points();
        // Stance width and starting hip x come from the first frame, even if that frame fails the
        // visibility check below.
        double stance = Math.abs(points[11].x() - points[12].x());
        double initialHip = (points[23].x() + points[24].x()) / 2;
        for (SwingEngine.Frame frame : frames) {
            points = frame.points();
            aspect = frame.aspect();
            if (!TrackingQuality.visible(points, 11, 12, 23, 24)) continue;
            // Point pairs closer than 0.08 in x (0.06 for the hips) are skipped, since a line
            // angle between them would be unstable.
            if (Math.abs(points[11].x() - points[12].x()) > .08)
                shoulder.add(line(points[11], points[12], aspect));
            if (Math.abs(points[23].x() - points[24].x()) > .06)
                hips.add(line(points[23], points[24], aspect));
            double dx = ((points[11].x() + points[12].x())
                    - (points[23].x() + points[24].x())) / 2 * aspect;
            double dy = (points[23].y() + points[24].y()
                    - (points[11].y() + points[12].y())) / 2;
            // Lean is the angle of the hip-to-shoulder midpoint vector measured from the y axis,
            // kept only when the vertical gap exceeds 0.08.
            if (dy > .08)
                trunk.add(Math.toDegrees(Math.atan2(dx, dy)));
            // Sway is the shift of the hip midpoint as a percent of stance; for example, a stance
            // of 0.2 and a shift of 0.03 give 15.
            if (stance > .08)
                sway.add((((points[23].x() + points[24].x()) / 2) - initialHip)
                        * 100 / stance);
        }
        putRange(values, "shoulder_tilt_range_deg", shoulder);
        putRange(values, "hip_tilt_range_deg", hips);
        putRange(values, "trunk_lean_range_deg", trunk);
        putRange(values, "hip_sway_range_pct", sway);
        return values;
    }

    // Angle of the line through two points, folded into [-90, 90] degrees.
    private static double line(SwingEngine.Point a, SwingEngine.Point b, float aspect) {
        double angle = Math.toDegrees(Math.atan2(b.y() - a.y(), (b.x() - a.x()) * aspect));
        while (angle > 90) angle -= 180;
        while (angle < -90) angle += 180;
        return angle;
    }

    private static void put(Map<String, Double> values, String key, double value) {
        if (Double.isFinite(value)) values.put(key, value);
    }

    // Stores the spread between the 5th and 95th percentile.
    private static void putRange(Map<String, Double> values, String key,
            List<Double> series) {
        // Fewer than five samples give no entry; with 21 sorted samples, low is index 1 and high
        // is index 19.
        if (series.size() < 5) return;
        Collections.sort(series);
        double low = series.get((int) Math.floor((series.size() - 1) * .05));
        double high = series.get((int) Math.ceil((series.size() - 1) * .95));
        put(values, key, high - low);
    }
}
