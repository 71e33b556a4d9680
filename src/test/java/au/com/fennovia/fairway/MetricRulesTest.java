/*
 * Unit tests of the measurement classes on synthetic poses from Swing, with no screens. The two
 * helpers copy Swing.pose(0) and move a single point, so each test changes one input and checks
 * that the expected values follow from that offset, the 0.75 aspect and, where used, the address
 * alignment scale. Frames are built directly, with time, points and aspect.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** BodyMetrics, DownLineMetrics, HeadTracking, AddressFrameSelector, TrackingQuality, SkeletonAlignment, LocalDateLabel. */
public class MetricRulesTest {
    /**
     * Returns a new array with the point at index moved by dx, dy and given the stated confidence;
     * the input array is left unchanged because only the copy's element is replaced.
     */
    private static SwingEngine.Point[] moved(SwingEngine.Point[] pose, int index, float dx, float dy, float confidence) {
        SwingEngine.Point[] p = pose.clone();
        p[index] = new SwingEngine.Point(p[index].x() + dx, p[index].y() + dy, confidence);
        return p;
    }

    /**
     * Builds count identical frames 33 ms apart in which only the last has the point moved by dx;
     * still(3, 0, .02f) gives times 0, 33 and 66 with the shift at 66.
     */
    private static List<SwingEngine.Frame> still(int count, int index, float dx) {
        List<SwingEngine.Frame> frames = new ArrayList<>();
        for (int i = 0; i < count; i++)
            frames.add(new SwingEngine.Frame(i * 33L, moved(Swing.pose(0), index, i == count - 1 ? dx : 0, 0, 1), .75f));
        return frames;
    }

    @Test
    public void bodyMetricsSwapSidesForLeftHandedAndNeedFiveSamples() {
        SwingEngine engine = new SwingEngine(false);
        for (SwingEngine.Frame f : Swing.frames(5000, 33)) engine.accept(f);
        // The same engine result measured with the left-handed flag swaps the lead and trail elbow
        // values.
        Map<String, Double> right = BodyMetrics.measure(engine.result, false);
        Map<String, Double> left = BodyMetrics.measure(engine.result, true);
        assertEquals(right.get("lead_elbow_top_deg"), left.get("trail_elbow_top_deg"));
        assertEquals(right.get("trail_elbow_top_deg"), left.get("lead_elbow_top_deg"));
        List<SwingEngine.Frame> tilted = new ArrayList<>();
        // Point 11 rises by .01 per frame, so over five frames it spans 0 to .04.
        for (int i = 0; i < 5; i++)
            tilted.add(new SwingEngine.Frame(i * 33L, moved(Swing.pose(0), 11, 0, -.01f * i, 1), .75f));
        Map<String, Double> five = BodyMetrics.measure(new SwingEngine.Result(0, 0, 1, 0, "", tilted), false);
        // Expected tilt range is atan2 of the .04 rise over a .16 horizontal run scaled by the .75
        // aspect.
        double expected = Math.toDegrees(Math.atan2(.04, .16 * .75));
        assertEquals(expected, five.get("shoulder_tilt_range_deg"), 1e-3);
        // The hips never move, so sway range is exactly 0.
        assertEquals(0, five.get("hip_sway_range_pct"), 1e-9);
        Map<String, Double> four = BodyMetrics.measure(new SwingEngine.Result(0, 0, 1, 0, "", tilted.subList(0, 4)), false);
        // With only four frames the tilt range is left out of the map altogether.
        assertFalse(four.containsKey("shoulder_tilt_range_deg"));
    }

    @Test
    public void downLineMetricsChooseLegAndMeasureHipChange() {
        List<SwingEngine.Frame> frames = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Points 23 and 24 both move .02 to the right, but only in the last of the six frames.
            SwingEngine.Point[] p = moved(moved(Swing.pose(0), 23, .02f * (i == 5 ? 1 : 0), 0, 1), 24, .02f * (i == 5 ? 1 : 0), 0, 1);
            frames.add(new SwingEngine.Frame(i * 33L, p, .75f));
        }
        // A setup frame whose point 26 has confidence .7 leads to leg side 0, while the
        // full-confidence first frame leads to side 1.
        SwingEngine.Frame setup = new SwingEngine.Frame(0, moved(Swing.pose(0), 26, 0, 0, .7f), .75f);
        DownLineMetrics.Report report = DownLineMetrics.measure(frames, setup);
        assertEquals(0, report.fixedLegSide());
        assertEquals(6, report.torsoFrames());
        // The .02 shift times 100, times the .75 aspect, divided by .62 gives about 2.419 percent.
        assertEquals(.02 * 100 * .75 / .62, report.values().get("dtl_hip_horizontal_end_change_pct"), 1e-3);
        assertEquals(1, DownLineMetrics.measure(frames, frames.get(0)).fixedLegSide());
        DownLineMetrics.Report none = DownLineMetrics.measure(frames, null);
        // Without a setup frame, no leg is chosen (-1) and no values are measured.
        assertEquals(-1, none.fixedLegSide());
        assertTrue(none.values().isEmpty());
    }

    @Test
    public void headTrackingScalesNoseShiftAndSkipsOtherAspects() {
        SwingEngine.Frame setup = new SwingEngine.Frame(0, Swing.pose(0), .75f);
        double scale = SkeletonAlignment.fromAddress(Swing.pose(0), .75).scale();
        List<SwingEngine.Frame> frames = new ArrayList<>(still(3, 0, .02f));
        // A fourth frame with a different aspect of .5 and a larger .1 shift is not counted, so 3
        // of 4 frames are usable and the maximum comes from the .02 shift.
        frames.add(new SwingEngine.Frame(200, moved(Swing.pose(0), 0, .1f, 0, 1), .5f));
        HeadTracking.Observation h = HeadTracking.observe(frames, setup);
        assertEquals(3, h.usableFrames());
        assertEquals(4, h.totalFrames());
        // Expected maximum is .02 times 100 times .75, divided by the alignment scale.
        assertEquals(.02 * 100 * .75 / scale, h.maxDisplacementPct(), 1e-3);
        assertEquals(0, h.verticalRangePct(), 1e-9);
        HeadTracking.Observation blind = HeadTracking.observe(frames,
                new SwingEngine.Frame(0, moved(Swing.pose(0), 0, 0, 0, 0), .75f));
        assertEquals(0, blind.usableFrames());
        assertTrue(Double.isNaN(blind.maxDisplacementPct()));
    }

    @Test
    public void addressSelectorTakesMiddleOfLongestStillRun() {
        List<SwingEngine.Frame> frames = Swing.frames(3000, 33);
        SwingEngine.Frame whole = AddressFrameSelector.select(frames, 2000);
        // On the full 3000 ms clip the chosen frame falls between 900 and 960 ms.
        assertTrue(whole.time() >= 900 && whole.time() <= 960);
        // Dropping frames between 600 and 800 ms splits the still run, which moves the choice to
        // 1353 ms.
        frames.removeIf(f -> f.time() > 600 && f.time() < 800);
        assertEquals(1353, AddressFrameSelector.select(frames, 2000).time());
        // With 400 as the second argument, no frame qualifies and the result is null.
        assertNull(AddressFrameSelector.select(frames, 400));
        List<SwingEngine.Frame> drifting = new ArrayList<>();
        for (SwingEngine.Frame f : Swing.frames(2000, 33))
            drifting.add(new SwingEngine.Frame(f.time(), moved(f.points(), 15, f.time() / 1000f * .06f, 0, 1), .75f));
        assertTrue(AddressFrameSelector.select(drifting, 2000).time() < 700);
    }

    @Test
    public void trackingQualityNeedsFeetWristsAndPlausibleHeight() {
        SwingEngine.Point[] oneFoot = moved(Swing.pose(0), 28, 0, 0, 0);
        // With point 28 at zero confidence, the sample is null when the flag is false, while with
        // true it gives a height of .9 minus .28.
        assertNull(TrackingQuality.sample(oneFoot, false));
        assertEquals(.9f - .28f, TrackingQuality.sample(oneFoot, true).height(), 1e-6);
        // Point 15 is raised .25 at confidence .9 and point 16 has confidence .7, giving a wrist
        // height of .4875.
        SwingEngine.Point[] hands = moved(moved(Swing.pose(0), 15, 0, .4f - .65f, .9f), 16, 0, 0, .7f);
        assertEquals(.4875f, TrackingQuality.sample(hands, false).wristY(), 1e-4);
        // Lifting points 27 and 28 by .5 makes the height fail the check, so no sample is taken.
        assertNull(TrackingQuality.sample(moved(moved(Swing.pose(0), 27, 0, -.5f, 1), 28, 0, -.5f, 1), false));
        assertFalse(TrackingQuality.visible(moved(Swing.pose(0), 12, -.39f, 0, 1), 12));
        // Zero confidence on points 15 and 16 gives null even with the flag true.
        assertNull(TrackingQuality.sample(moved(moved(Swing.pose(0), 15, 0, 0, 0), 16, 0, 0, 0), true));
    }

    @Test
    public void skeletonAlignmentNeedsFullLegChain() {
        SkeletonAlignment.Transform t = new SkeletonAlignment.Transform(.5, .9, 2, .5);
        // With this transform, x(.6) is .4 and y(.8) is -.2.
        assertEquals(.4, t.x(.6), 1e-9);
        assertEquals(-.2, t.y(.8), 1e-9);
        SwingEngine.Point[] noKnees = moved(moved(Swing.pose(0), 25, 0, 0, 0), 26, 0, 0, 0);
        // Zero confidence on points 25 and 26 gives no alignment, as does an aspect of 0.
        assertNull(SkeletonAlignment.fromAddress(noKnees, .75));
        assertNull(SkeletonAlignment.fromAddress(Swing.pose(0), 0));
        assertEquals(.5, SkeletonAlignment.fromAddress(Swing.pose(0), .75).rootX(), 1e-6);
    }

    @Test
    public void dateLabelFormatsOrSaysUnavailable() {
        // The same instant reads 4:05 am in UTC and 3:05 pm in Sydney, eleven hours ahead under
        // daylight time, while null gives the fallback text.
        assertEquals("4:05 am · 5 March 2026",
                LocalDateLabel.format("2026-03-05T04:05:00Z", ZoneId.of("UTC"), Locale.UK));
        assertEquals("3:05 pm · 5 March 2026",
                LocalDateLabel.format("2026-03-05T04:05:00Z", ZoneId.of("Australia/Sydney"), Locale.UK));
        assertEquals("Date unavailable", LocalDateLabel.format(null, ZoneId.of("UTC"), Locale.UK));
    }
}
