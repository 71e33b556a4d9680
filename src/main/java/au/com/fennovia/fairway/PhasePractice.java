/*
 * Turns a saved analysis into a short plain-language summary of what was observed. It falls back
 * to fixed messages when there is no measurement or when its confidence is below 0.80. The
 * optional lead-arm and head sentences come from a try block whose failures are ignored, so a
 * malformed analysis still yields the opening, finish and closing text.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local observation summary. It deliberately does not prescribe unsupported corrections. */
public final class PhasePractice {
    private PhasePractice() { }

    public static String describe(JSONObject analysis) {
        JSONObject measurement = analysis == null ? null
                : analysis.optJSONObject("measurement");
        if (measurement == null) return "No body analysis is saved for this clip yet. "
                + "Re-analyse the saved video to recover supported phases.";
        // A missing confidence counts as 0.0 and so always takes this branch.
        if (measurement.optDouble("confidence", 0.0) < 0.80) {
            return "Tracking was not reliable enough to describe this swing. "
                    + "Your saved video remains available; no technique change is prescribed.";
        }
        StringBuilder report = new StringBuilder("What this swing shows\n\n");
        report.append("Your hands travel back, change direction and return toward their "
                + "starting height.\n\n");
        try {
            // Handedness "left" selects the 12/14/16 joint indices for the angle; any other or
            // missing value uses 11/13/15.
            boolean left = "left".equals(measurement.optString("handedness"));
            long top = measurement.getLong("backswing_ms");
            float aspect = (float) analysis.getDouble("aspect");
            JSONArray frames = analysis.getJSONArray("frames");
            List<Double> leadArmAngles = new ArrayList<>();
            for (int i = 0; i < frames.length(); i++) {
                JSONObject frame = frames.getJSONObject(i);
                // Only frames within 66 ms of the estimated top are measured; frame t and
                // backswing_ms share the analysis-relative time base.
                if (Math.abs(frame.getLong("t") - top) > 66L) continue;
                // Each p entry is decoded in order as a point built from its first three numbers.
                JSONArray encoded = frame.getJSONArray("p");
                SwingEngine.Point[] joints = new SwingEngine.Point[encoded.length()];
                for (int j = 0; j < joints.length; j++) {
                    JSONArray point = encoded.getJSONArray(j);
                    joints[j] = new SwingEngine.Point((float) point.getDouble(0),
                            (float) point.getDouble(1), (float) point.getDouble(2));
                }
                double angle = TrackingQuality.angle(
                        new SwingEngine.Frame(frame.getLong("t"), joints, aspect),
                        left ? 12 : 11, left ? 14 : 13, left ? 16 : 15);
                // Non-finite angles are skipped so they cannot distort the max and min checks
                // below.
                if (Double.isFinite(angle)) leadArmAngles.add(angle);
            }
            // The bent-arm note needs at least three angles, all under 160 degrees and spanning at
            // most 20: 150, 145 and 140 qualify, while 170, 150 and 155 fail on the maximum.
            if (leadArmAngles.size() >= 3
                    && Collections.max(leadArmAngles) < 160.0
                    && (Collections.max(leadArmAngles)
                    - Collections.min(leadArmAngles)) <= 20.0) {
                report.append("Your lead arm is visibly bent near the top in several "
                        + "neighbouring frames. This is an observation, not proof that you "
                        + "should straighten it.\n\n");
            }
            HeadTracking.Observation head = HeadEvidence.observe(analysis);
            // The head note needs usable frames in at least 80% of all frames; the > 0 check stops
            // an observation with no frames from passing as 0 >= 0.
            if (head.usableFrames() > 0
                    && head.usableFrames() >= head.totalFrames() * 0.80) {
                report.append("Head tracking is available through most of this movement. "
                        + "Whether the movement is excessive has not been established.\n\n");
            }
        } catch (Exception ignored) { }
        // Any status other than partial, including a missing one, gets the settled-finish
        // sentence.
        report.append("partial".equals(analysis.optString("analysis_status"))
                ? "The earlier phases were retained even though a settled finish could not "
                + "be verified.\n\n"
                : "A settled finish passed the body-tracking check. This is not a balance "
                + "or strike assessment.\n\n");
        report.append("Next: watch the saved clip and use the phase comparisons to inspect "
                + "these observations.\n\n"
                + "A personalised technique change and matching drill are not available yet. "
                + "The app has not established a fault to correct.");
        return report.toString();
    }
}
