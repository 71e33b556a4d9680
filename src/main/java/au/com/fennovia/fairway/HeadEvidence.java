/*
 * Rebuilds frames and an optional setup frame from a saved analysis JSON object and hands them to
 * HeadTracking. plain then words the outcome as a cautious message. Every frame and the setup
 * share one aspect, read once with a 9/16 default.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a saved analysis into head-tracking results; a missing setup frame is treated as unobservable. */
public final class HeadEvidence {
    public static HeadTracking.Observation observe(JSONObject analysis) throws Exception {
        ArrayList<SwingEngine.Frame> frames = new ArrayList<>();
        // Because every frame gets this one value, HeadTracking's aspect-mismatch skip never drops
        // a frame loaded here.
        float aspect = (float) analysis.optDouble("aspect", 9.0 / 16.0);
        // The frames key is required, and each row needs a long t and a p array; a missing key
        // throws.
        JSONArray rows = analysis.getJSONArray("frames");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            frames.add(new SwingEngine.Frame(o.getLong("t"), points(o.getJSONArray("p")), aspect));
        }
        // Without setup, or with setup lacking p, address is null and HeadTracking reports zero
        // usable frames.
        JSONObject setup = analysis.optJSONObject("setup");
        SwingEngine.Frame address = setup != null && setup.has("p")
                ? new SwingEngine.Frame(0, points(setup.getJSONArray("p")), aspect) : null;
        return HeadTracking.observe(frames, address);
    }

    public static String plain(JSONObject analysis) {
        try {
            HeadTracking.Observation h = observe(analysis);
            // Only usableFrames is consulted; the displacement figures are never turned into
            // advice.
            return h.usableFrames() > 0
                    ? "HEAD: I can follow a point on your face in some of this swing. I cannot yet tell whether your head moves too much. Do not try to hold it perfectly still based on this display."
                    : "HEAD: I could not follow your face clearly enough to judge its movement.";
        } catch (Exception ignored) { return "HEAD: I could not assess head movement from this saved analysis."; }
    }

    /**
     * Each entry of a must be an array of at least three numbers, cast to float in order.
     */
    private static SwingEngine.Point[] points(JSONArray a) throws Exception {
        SwingEngine.Point[] out = new SwingEngine.Point[a.length()];
        for (int i = 0; i < out.length; i++) {
            JSONArray p = a.getJSONArray(i);
            out[i] = new SwingEngine.Point((float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2));
        }
        return out;
    }
    private HeadEvidence() {}
}
