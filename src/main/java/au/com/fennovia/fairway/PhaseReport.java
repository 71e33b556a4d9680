/*
 * Builds text reports from a saved analysis: describe defers to PhasePractice, and advanced writes
 * a numbered breakdown of six swing phases. Phase boundaries come from the measurement block: the
 * top at backswing_ms, the return at top plus return_ms, and the finish at the last frame's t.
 * evidence summarises the frames nearest each pair of boundaries. A missing required field
 * anywhere in the main try block replaces the whole report with one fallback sentence; only the
 * head section has its own try.
 */
package au.com.fennovia.fairway;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local, coachable description of the supported body-motion phases. */
public final class PhaseReport {
    public static String describe(JSONObject analysis) {
        return PhasePractice.describe(analysis);
    }

    public static String advanced(JSONObject analysis) {
        if (analysis == null) return "Phase evidence unavailable for this legacy session.";
        try {
            JSONObject m = analysis.getJSONObject("measurement");
            JSONArray f = analysis.getJSONArray("frames");
            long top = m.getLong("backswing_ms");
            long returned = top + m.getLong("return_ms");
            // An empty frames array makes this lookup throw, so the report ends in the fallback
            // message.
            long finish = f.getJSONObject(f.length() - 1).getLong("t");
            StringBuilder r = new StringBuilder(
                    "partial".equals(analysis.optString("analysis_status"))
                            ? "PARTIAL BODY ANALYSIS\nSupported phases retained; settled finish and coaching assessment are incomplete.\n\n" : "");
            r.append("1 / SETUP\n")
                    .append("Full-body framing and a steady address were required before recording analysis. ")
                    .append("Ball position and grip: unavailable (no ball/hand-detail detector). No setup technique correction is inferred.\n\n");
            // Once lead_elbow_deg is present, the other setup keys are read with throwing getters,
            // so any one of them missing abandons the whole report rather than just this line.
            JSONObject setup = analysis.optJSONObject("setup");
            if (setup != null && setup.has("lead_elbow_deg"))
                r.append(String.format(Locale.UK,
                        "Setup frame at %d ms of local video: lead / trail elbow %.1f° / %.1f°; wrist height %.1f%% from image bottom (camera-relative, not a target); landmark confidence %.0f%%.\n\n",
                        setup.getLong("video_time_ms"), setup.getDouble("lead_elbow_deg"),
                        setup.getDouble("trail_elbow_deg"), setup.getDouble("wrist_height_image_pct"),
                        setup.getDouble("confidence") * 100.0));
            r.append("2 / TAKEAWAY & BACKSWING\n")
                    .append(evidence(f, 0L, top))
                    .append("\nWrist-ascent duration: ").append(top)
                    .append(" ms. Club takeaway path unavailable.\n\n");
            // Passing top as both bounds yields evidence for the single frame nearest the top.
            r.append("3 / TOP\n").append(evidence(f, top, top))
                    .append("\nEstimated from highest tracked wrists, not club reversal.");
            JSONObject angles = m.optJSONObject("body_metrics");
            if (angles != null) {
                String[] keys = {"lead_elbow_top_deg", "trail_elbow_top_deg",
                        "lead_knee_top_deg", "trail_knee_top_deg"};
                // Only keys that are present are printed, labelled with underscores turned to
                // spaces: lead_knee_top_deg at 171.25 prints as lead knee top deg: 171.3°
                // projected.
                for (String k : keys) if (angles.has(k))
                    r.append(String.format(Locale.UK, "\n%s: %.1f° projected",
                            k.replace('_', ' '), angles.getDouble(k)));
            }
            r.append("\n\n4 / DOWNSWING\n").append(evidence(f, top, returned))
                    .append("\nWrist return to address height: ").append(m.getLong("return_ms"))
                    .append(" ms. This endpoint is a body proxy. Hip-to-shoulder rotation sequence unavailable.\n\n")
                    .append("5 / IMPACT\nUnavailable: no ball/club contact detection. Wrist return is not impact. No impact correction or club-face claim is made.\n\n")
                    .append("6 / FOLLOW-THROUGH & FINISH\n").append(evidence(f, returned, finish))
                    .append("\nAvailable follow-through frames shown; full settled finish and balance are not verified.\n\n")
                    .append("TRANSITIONS & FLOW\nWrist ascent → top → return → follow-through are estimated. Gaps over 300 ms reset the attempt. Personal timing consistency uses at least five matching high-confidence swings; it does not establish good technique.\n\n")
                    .append("PHASE CORRECTIONS\nThe practice recommendations above are observation-led experiments. No validated technique fault or guaranteed correction is inferred from these 2D measurements.");
            // A failure here drops only the head section; the phase text already built is still
            // returned.
            try {
                HeadTracking.Observation h = HeadEvidence.observe(analysis);
                r.append(String.format(Locale.UK,
                        "\n\nHEAD OBSERVATIONS (NOT A FAULT SCORE)\nUsable face/ankle frames: %d of %d. Maximum nose displacement relative to ankle midpoint: %.1f%% of address body-chain length; horizontal range %.1f%%, vertical range %.1f%%. Camera rotation, perspective and head turning can change the projected nose point. No excessive-motion threshold is applied.",
                        h.usableFrames(), h.totalFrames(), h.maxDisplacementPct(),
                        h.horizontalRangePct(), h.verticalRangePct()));
            } catch (Exception ignored) { }
            return r.toString();
        } catch (Exception e) {
            return "Phase evidence could not be read; original local video remains available.";
        }
    }

    /**
     * Finds the frame whose t is nearest start and the one nearest end, keeping the earlier index
     * on ties, then averages the third value of every SwingEngine.JOINTS entry across that
     * inclusive span. With frames at 0, 33, 66 and 100 ms, a start of 40 and an end of 90 pick
     * indices 1 and 3 and print frames 2–4. The ms values shown are the requested bounds, not the
     * frames' own times.
     */
    private static String evidence(JSONArray frames, long start, long end) throws Exception {
        int first = 0, last = 0; long bestFirst = Long.MAX_VALUE, bestLast = Long.MAX_VALUE;
        for (int i = 0; i < frames.length(); i++) {
            long t = frames.getJSONObject(i).getLong("t");
            if (Math.abs(t - start) < bestFirst) { bestFirst = Math.abs(t - start); first = i; }
            if (Math.abs(t - end) < bestLast) { bestLast = Math.abs(t - end); last = i; }
        }
        double mean = 0.0; int count = 0;
        // If start's nearest frame falls after end's, this loop is empty and the confidence prints
        // as 0%.
        for (int i = first; i <= last; i++) {
            JSONArray p = frames.getJSONObject(i).getJSONArray("p");
            for (int ji : SwingEngine.JOINTS) { mean += p.getJSONArray(ji).getDouble(2); count++; }
        }
        return String.format(Locale.UK,
                "Supporting local frames %d–%d (%d–%d ms); mean landmark confidence %.0f%%. Confidence is model visibility, not accuracy.",
                first + 1, last + 1, start, end, count == 0 ? 0.0 : 100.0 * mean / count);
    }
}
