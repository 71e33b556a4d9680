/*
 * Tests of the text and advice builders. Most tests take one analysis document, made by running
 * SwingEngine over the synthetic swing and passing it to SavedVideoAnalyzer.document, then edit
 * its JSON fields one at a time to reach each branch of the report text. PracticeCoach and
 * FundamentalsRules are fed hand-built records instead, so the thresholds between outcomes can be
 * traced in plain numbers.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** PhaseReport, PhasePractice, PracticeCoach, FundamentalsRules and HeadEvidence. */
public class ReportRulesTest {
    /** A saved analysis of the synthetic swing, as SavedVideoAnalyzer writes it. */
    private static JSONObject analysis() throws Exception {
        SwingEngine engine = new SwingEngine(false);
        for (SwingEngine.Frame f : Swing.frames(5000, 33)) engine.accept(f);
        return SavedVideoAnalyzer.document(engine, new JSONObject().put("club", "iron"));
    }

    @Test
    public void advancedReportBranches() throws Exception {
        // Null and an empty object give different messages: no evidence at all versus evidence
        // that cannot be read.
        assertEquals("Phase evidence unavailable for this legacy session.", PhaseReport.advanced(null));
        assertEquals("Phase evidence could not be read; original local video remains available.",
                PhaseReport.advanced(new JSONObject()));
        JSONObject analysis = analysis();
        String complete = PhaseReport.advanced(analysis);
        assertTrue(complete.startsWith("1 / SETUP\n"));
        assertTrue(complete.contains("lead elbow top deg:"));
        assertTrue(complete.contains("Usable face/ankle frames: "));
        analysis.put("analysis_status", "partial");
        // Marking the analysis partial puts a partial header ahead of the phase text.
        assertTrue(PhaseReport.advanced(analysis).startsWith("PARTIAL BODY ANALYSIS\n"));
        // Once the setup has a lead elbow angle, its other values are required too.
        analysis.getJSONObject("setup").put("lead_elbow_deg", 170);
        // Adding only the lead elbow angle to setup makes the document unreadable until the trail
        // elbow and wrist height are added too.
        assertEquals("Phase evidence could not be read; original local video remains available.",
                PhaseReport.advanced(analysis));
        analysis.getJSONObject("setup").put("trail_elbow_deg", 160).put("wrist_height_image_pct", 40);
        assertTrue(PhaseReport.advanced(analysis).contains("lead / trail elbow 170.0° / 160.0°; wrist height 40.0%"));
    }

    @Test
    public void practiceDescriptionBranches() throws Exception {
        assertTrue(PhasePractice.describe(null).startsWith("No body analysis is saved"));
        JSONObject analysis = analysis();
        analysis.getJSONObject("measurement").put("confidence", .79);
        // Confidence .79 is refused and .8 passes, so the cut-off lies between them.
        assertTrue(PhasePractice.describe(analysis).startsWith("Tracking was not reliable enough"));
        analysis.getJSONObject("measurement").put("confidence", .8);
        analysis.put("analysis_status", "partial");
        String partial = PhasePractice.describe(analysis);
        assertTrue(partial.contains("The earlier phases were retained"));
        assertTrue(partial.contains("Head tracking is available through most of this movement."));
        assertTrue(partial.contains("Your lead arm is visibly bent near the top"));
    }

    private static List<PracticeCoach.Timing> timings(double... ratios) {
        List<PracticeCoach.Timing> out = new ArrayList<>();
        // Each timing is 300 times the ratio against 300.
        for (double r : ratios) out.add(new PracticeCoach.Timing(300 * r, 300));
        return out;
    }

    @Test
    public void coachNeedsFiveUsableTimingsAndSplitsAtTwentyPercent() {
        List<PracticeCoach.Timing> four = timings(3, 3, 3, 3);
        four.add(new PracticeCoach.Timing(149, 300));
        // The 149/300 and 900/0 timings are not counted, which leaves four samples, too few for a
        // variation value, so it is NaN.
        four.add(new PracticeCoach.Timing(900, 0));
        PracticeCoach.Advice baseline = PracticeCoach.advise(four, "unknown", "consistency");
        assertEquals(4, baseline.samples());
        assertTrue(Double.isNaN(baseline.variationPercent()));
        // Ratios 2, 2, 2, 2, 3 have mean 2.2 and population deviation 0.4, so variation is 0.4 /
        // 2.2 = 18.18%, under 20%, which gives the steady cue.
        PracticeCoach.Advice steady = PracticeCoach.advise(timings(2, 2, 2, 2, 3), "getting_started", "distance");
        assertEquals(18.18, steady.variationPercent(), 0.01);
        assertEquals("Repeat this comfortable rhythm while you work on gradually adding pace.", steady.cue());
        assertTrue(steady.drill().endsWith("Keep the focus on finishing in balance."));
        // Ratios 1, 1, 1, 3, 3 have mean 1.8 and deviation about 0.98, or about 54%, which gives
        // the single-rhythm cue.
        PracticeCoach.Advice varied = PracticeCoach.advise(timings(1, 1, 1, 3, 3), "unknown", "distance");
        assertEquals("Use one comfortable rhythm for your next three practice swings.", varied.cue());
    }

    private static FundamentalsRules.Context context() {
        return new FundamentalsRules.Context("face_on", "right", "iron", "cal-1", true);
    }

    private static FundamentalsRules.Target target(FundamentalsRules.Context context) {
        // The target range for lead_elbow_top_deg is 150 to 175 and carries its own drill text.
        return new FundamentalsRules.Target("lead_elbow_top_deg", 150, 175, context, "Coach A",
                "Session review 2026", true, "Bent lead arm", "Extend", "Wall drill", "Angle above 150");
    }

    @Test
    public void fundamentalsAdviseOnlyOutsideCheckedTarget() {
        // Observed 140 with a third argument of 5 reaches only 145, below 150, so a correction and
        // the drill are given.
        FundamentalsRules.Advice advice = FundamentalsRules.assess(new FundamentalsRules.Observation(
                "lead_elbow_top_deg", 140, 5, context(), true, true), target(context()));
        assertTrue(advice.correctionSupported());
        assertEquals("Wall drill", advice.drill());
        // With 10 the band reaches 150 and touches the target, so no correction is given and the
        // drill is empty.
        FundamentalsRules.Advice overlap = FundamentalsRules.assess(new FundamentalsRules.Observation(
                "lead_elbow_top_deg", 140, 10, context(), true, true), target(context()));
        assertFalse(overlap.correctionSupported());
        assertEquals("", overlap.drill());
        // A context that differs only in its calibration id changes the explanation to a
        // camera-setup warning.
        FundamentalsRules.Context other = new FundamentalsRules.Context("face_on", "right", "iron", "cal-2", true);
        assertTrue(FundamentalsRules.assess(new FundamentalsRules.Observation("lead_elbow_top_deg", 140, 5,
                other, true, true), target(context())).explanation().startsWith("This comparison uses a different camera setup"));
    }

    @Test
    public void headEvidenceNeedsReadableSetup() throws Exception {
        JSONObject analysis = analysis();
        assertTrue(HeadEvidence.plain(analysis).startsWith("HEAD: I can follow a point on your face"));
        // Without setup, the face cannot be followed.
        analysis.remove("setup");
        assertEquals("HEAD: I could not follow your face clearly enough to judge its movement.", HeadEvidence.plain(analysis));
        // A single frame holding only a time leaves nothing to assess, which gives a different
        // message.
        analysis.put("frames", new JSONArray().put(new JSONObject().put("t", 0)));
        assertEquals("HEAD: I could not assess head movement from this saved analysis.", HeadEvidence.plain(analysis));
    }
}
