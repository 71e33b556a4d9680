/*
 * Checks the pure timing rules: TrimTimeline padding, clamping and range bounds,
 * ComparisonTimeline's key interpolation and setup check, LocalTrimExporter.remap, and
 * ReanalysisPolicy.replacement. analysis() builds a small saved analysis with frames every 500 ms,
 * a 1000 ms start offset, a measurement and a setup time. The remap tests trace that analysis
 * through full and partial trim ranges.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** TrimTimeline, ComparisonTimeline, LocalTrimExporter.remap and ReanalysisPolicy. */
public class TimelineRulesTest {
    @Test
    public void suggestPadsAndClampsOrRefuses() {
        // The numbers fit padding of 500 ms before and 750 ms after. In the second case 2000 − 500
        // = 1500 and 4000 + 750 = 4750; in the first, 300 − 500 clamps to 0 and 5600 + 750 clamps
        // to 6000.
        assertEquals(new TrimTimeline.Range(0, 6000), TrimTimeline.suggest(6000, 300, 5600, .9));
        assertEquals(new TrimTimeline.Range(1500, 4750), TrimTimeline.suggest(6000, 2000, 4000, .8));
        // Confidence .8 is accepted and .79 is refused. An end past the duration is refused, and
        // so is an empty span.
        assertThrows(IllegalArgumentException.class, () -> TrimTimeline.suggest(6000, 300, 5600, .79));
        assertThrows(IllegalArgumentException.class, () -> TrimTimeline.suggest(6000, 300, 6001, .9));
        assertThrows(IllegalArgumentException.class, () -> TrimTimeline.suggest(6000, 300, 300, .9));
    }

    @Test
    public void rangeIsEndExclusiveAndAtLeastQuarterSecond() {
        TrimTimeline.Range range = new TrimTimeline.Range(1000, 1250);
        assertTrue(range.contains(1000));
        assertFalse(range.contains(1250));
        // toClip subtracts the start: 1249 − 1000 = 249. The end is exclusive, so 1250 throws.
        assertEquals(249, range.toClip(1249));
        assertThrows(IllegalArgumentException.class, () -> range.toClip(1250));
        // Ranges shorter than 250 ms or starting below 0 are refused.
        assertThrows(IllegalArgumentException.class, () -> new TrimTimeline.Range(1000, 1249));
        assertThrows(IllegalArgumentException.class, () -> new TrimTimeline.Range(-1, 1000));
        // An analysed span kept only if it fits inside [1000, 1250): 1000–1249 fits, 1000–1250
        // does not.
        assertTrue(TrimTimeline.retainsAnalysis(range, 1000, 1249));
        assertFalse(TrimTimeline.retainsAnalysis(range, 1000, 1250));
    }

    @Test
    public void comparisonTimelineMapsThirdsAndSetup() {
        // The results fit keys placed at 0, one third, two thirds and all of a 0–1000 scale. 333
        // maps to 900; 500 lies halfway from 333 to 667, giving 900 + 300·0.5 = 1050. Input is
        // clamped to the ends, so −5 gives 0 and 1200 gives 3000.
        long[] keys = {0, 900, 1200, 3000};
        assertEquals(0, ComparisonTimeline.at(keys, -5));
        assertEquals(900, ComparisonTimeline.at(keys, 333));
        assertEquals(1050, ComparisonTimeline.at(keys, 500));
        assertEquals(3000, ComparisonTimeline.at(keys, 1200));
        // A setup time is returned only when it lies within 0 and the given limit; otherwise the
        // result is −1.
        assertEquals(400, ComparisonTimeline.setup(400, 400));
        assertEquals(-1, ComparisonTimeline.setup(401, 400));
        assertEquals(-1, ComparisonTimeline.setup(-2, 400));
    }

    private static JSONObject analysis() throws Exception {
        JSONArray frames = new JSONArray();
        for (long t = 0; t <= 2000; t += 500)
            frames.put(new JSONObject().put("t", t).put("p", new JSONArray()));
        // Frames are at analysis times 0–2000 and the offset is 1000 ms, so in video time the
        // swing runs from 1000 to 3000 and the setup is at 700.
        return new JSONObject().put("frames", frames).put("analysis_start_offset_ms", 1000)
                .put("measurement", new JSONObject().put("backswing_ms", 800).put("return_ms", 300))
                .put("setup", new JSONObject().put("video_time_ms", 700));
    }

    @Test
    public void remapKeepsWholeAnalysisAndMovesSetup() throws Exception {
        JSONObject original = analysis();
        JSONObject result = LocalTrimExporter.remap(original, "source", new TrimTimeline.Range(500, 3500));
        assertTrue(result.getBoolean("complete_analysis_retained"));
        JSONObject markers = result.getJSONObject("phase_video_times_ms");
        // Each marker moves to clip time: motion start 1000 − 500 = 500, top 1000 + 800 − 500 =
        // 1300, wrist return 1300 + 300 = 1600, and finish 1000 + 2000 − 500 = 2500.
        assertEquals(500, markers.getLong("motion_start"));
        assertEquals(1300, markers.getLong("estimated_top"));
        assertEquals(1600, markers.getLong("wrist_return_not_impact"));
        assertEquals(2500, markers.getLong("finish_observation"));
        JSONObject trimmed = result.getJSONObject("analysis");
        assertEquals(500, trimmed.getLong("analysis_start_offset_ms"));
        assertEquals(200, trimmed.getJSONObject("setup").getLong("video_time_ms"));
        assertEquals("source", trimmed.getString("derived_from"));
        // The source JSON keeps its setup time of 700, so remap changes a copy.
        assertEquals(700, original.getJSONObject("setup").getLong("video_time_ms"));
        JSONObject noSetup = LocalTrimExporter.remap(original, "source", new TrimTimeline.Range(1000, 3500));
        // A range starting at 1000 leaves out the setup at 700, so the setup is dropped.
        assertFalse(noSetup.getJSONObject("analysis").has("setup"));
    }

    @Test
    public void remapOfPartRangeKeepsOnlyInsideMarkers() throws Exception {
        JSONObject result = LocalTrimExporter.remap(analysis(), "source", new TrimTimeline.Range(1500, 2500));
        assertFalse(result.getBoolean("complete_analysis_retained"));
        assertFalse(result.has("analysis"));
        JSONObject markers = result.getJSONObject("phase_video_times_ms");
        // Relative to a start of 1500: top 1800 → 300 and return 2100 → 600. Motion start (1000)
        // and finish (3000) lie outside [1500, 2500) and are left out.
        assertEquals(300, markers.getLong("estimated_top"));
        assertEquals(600, markers.getLong("wrist_return_not_impact"));
        assertFalse(markers.has("motion_start"));
        assertFalse(markers.has("finish_observation"));
        JSONArray frames = result.getJSONArray("retained_frames");
        // Frames fall at video times 1000, 1500, 2000, 2500 and 3000; only 1500 and 2000 lie
        // inside, so two are kept, the first being source index 1 at clip time 0.
        assertEquals(2, frames.length());
        assertEquals(1, frames.getJSONObject(0).getInt("source_frame_index"));
        assertEquals(0, frames.getJSONObject(0).getLong("video_time_ms"));
        // With no analysis there are no retained frames.
        assertFalse(LocalTrimExporter.remap(null, "s", new TrimTimeline.Range(0, 500)).has("retained_frames"));
    }

    @Test
    public void reanalysisPolicyKeepsIdentityAndCompleteResults() throws Exception {
        JSONObject current = new JSONObject().put("measurement",
                new JSONObject().put("id", "old").put("captured_at", "then").put("confidence", .9));
        JSONObject candidate = new JSONObject().put("frames", new JSONArray().put(new JSONObject()))
                .put("measurement", new JSONObject().put("id", "new").put("confidence", .95));
        JSONObject next = ReanalysisPolicy.replacement(current, candidate);
        // The replacement takes the candidate's data but keeps the current measurement's id and
        // captured_at, while the candidate object itself keeps "new".
        assertEquals("old", next.getJSONObject("measurement").getString("id"));
        assertEquals("then", next.getJSONObject("measurement").getString("captured_at"));
        assertEquals("new", candidate.getJSONObject("measurement").getString("id"));
        // A partial candidate is refused against a current analysis with no status, but accepted
        // when the current one is also partial.
        assertNull(ReanalysisPolicy.replacement(current, new JSONObject(candidate.toString()).put("analysis_status", "partial")));
        assertEquals("partial", ReanalysisPolicy.replacement(current.put("analysis_status", "partial"),
                new JSONObject(candidate.toString()).put("analysis_status", "partial")).getString("analysis_status"));
        // A candidate with no frames is refused even when there is no current analysis, and null
        // against null gives null.
        assertNull(ReanalysisPolicy.replacement(null, new JSONObject(candidate.toString()).put("frames", new JSONArray())));
        assertNull(ReanalysisPolicy.replacement(null, null));
    }
}
