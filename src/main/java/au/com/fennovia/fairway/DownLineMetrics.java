/*
 * Turns a swing filmed down the line into named torso and hip measurements, each taken relative to
 * the address frame. measure checks the setup, picks one leg as reference and fixes a body length
 * from it. It then walks every frame, collecting torso inclination and the hip's horizontal shift.
 * put keeps only finite values, and range turns each series into a trimmed spread.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Down-the-line torso and hip screens derived from tracked keypoints and the address setup. */
public final class DownLineMetrics {
    /**
     * torsoFrames counts frames that gave a finite inclination; fixedLegSide is 0 for legs
     * 23/25/27, 1 for 24/26/28, and -1 when the setup could not be used.
     */
    public record Report(Map<String, Double> values, int torsoFrames, int totalFrames, int fixedLegSide) {}

    public static Report measure(List<SwingEngine.Frame> frames, SwingEngine.Frame setup) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (setup == null || frames.isEmpty() || !TrackingQuality.visible(setup.points(), 11, 12, 23, 24)) {
            return new Report(out, 0, frames.size(), -1);
        }
        SwingEngine.Point[] s = setup.points();
        // Use the leg whose hip, knee and ankle chain is tracked with the higher minimum confidence.
        int side = chainConfidence(s, 24, 26, 28) >= chainConfidence(s, 23, 25, 27) ? 1 : 0;
        // A tie in chain confidence selects side 1, and the indices then shift by one: side 1
        // gives hip 24, knee 26, ankle 28.
        int h = 23 + side, k = 25 + side, a = 27 + side;
        // body is the vertical gap from the 11/12 midpoint to the chosen ankle and later divides
        // every hip value, so an unseen ankle or a gap under 0.20 returns no values but still
        // reports the side.
        double body = s[a].y() - ((s[11].y() + s[12].y()) / 2);
        if (!TrackingQuality.visible(s, a) || body < .20) {
            return new Report(out, 0, frames.size(), side);
        }
        put(out, "dtl_torso_inclination_setup_deg", inclination(setup));
        put(out, "dtl_visible_knee_setup_deg", TrackingQuality.angle(setup, h, k, a));
        // Frame offsets are taken relative to this address offset of the hip midpoint from the
        // ankle, so the address pose itself scores 0.
        double setupHip = (s[23].x() + s[24].x()) / 2 - s[a].x();
        ArrayList<Double> lean = new ArrayList<>(), hip = new ArrayList<>();
        for (SwingEngine.Frame f : frames) {
            double l = inclination(f);
            if (Double.isFinite(l)) lean.add(l);
            SwingEngine.Point[] p = f.points();
            if (TrackingQuality.visible(p, 23, 24, a)) {
                // Example: setup offset 0.05, frame offset 0.08, aspect 0.5625, body 0.5 gives
                // 0.03 × 100 × 0.5625 / 0.5 = 3.375 percent of body length.
                double pct = (((p[23].x() + p[24].x()) / 2 - p[a].x() - setupHip) * 100 * f.aspect()) / body;
                hip.add(pct);
            }
        }
        // With fewer than five samples the key is left absent rather than reporting a spread from
        // too little data.
        if (lean.size() >= 5) put(out, "dtl_torso_inclination_range_deg", range(lean));
        if (hip.size() >= 5) {
            put(out, "dtl_hip_horizontal_range_pct", range(hip));
            // The end change comes from the last frame with hips and ankle visible, which need not
            // be the final frame.
            put(out, "dtl_hip_horizontal_end_change_pct", hip.get(hip.size() - 1));
        }
        return new Report(out, lean.size(), frames.size(), side);
    }

    private static double inclination(SwingEngine.Frame frame) {
        SwingEngine.Point[] p = frame.points();
        if (!TrackingQuality.visible(p, 11, 12, 23, 24)) return Double.NaN;
        // The 11/12 midpoint minus the 23/24 midpoint gives the torso direction, with only x
        // scaled by aspect; atan2 of |dx| over dy gives degrees from vertical on either lean side,
        // so dx 0.1 and dy 0.1 gives 45, while dy under 0.04 is too short or inverted to measure.
        double dx = (((p[11].x() + p[12].x()) - (p[23].x() + p[24].x())) / 2) * frame.aspect();
        double dy = ((p[23].y() + p[24].y()) - (p[11].y() + p[12].y())) / 2;
        if (dy < .04) return Double.NaN;
        return Math.toDegrees(Math.atan2(Math.abs(dx), dy));
    }
    private static double chainConfidence(SwingEngine.Point[] p, int hip, int knee, int ankle) {
        // Any unseen point scores the chain 0, so a fully tracked chain wins over it.
        return TrackingQuality.visible(p, hip, knee, ankle)
                ? Math.min(p[hip].confidence(), Math.min(p[knee].confidence(), p[ankle].confidence())) : 0;
    }
    private static void put(Map<String, Double> values, String key, double value) {
        if (Double.isFinite(value)) values.put(key, value);
    }
    private static double range(List<Double> values) {
        ArrayList<Double> sorted = new ArrayList<>(values); Collections.sort(sorted);
        // This trims about five percent at each end: 21 values give hi 19 and lo 1, while 5 values
        // give hi 4 and lo 0, the full spread.
        int hi = (int) Math.ceil((sorted.size() - 1) * .95), lo = (int) Math.floor((sorted.size() - 1) * .05);
        return sorted.get(hi) - sorted.get(lo);
    }
}
