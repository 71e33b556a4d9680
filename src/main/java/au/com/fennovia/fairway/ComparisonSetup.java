/*
 * Adds a setup entry to an analysis result, built from the video's cached pose frames.
 */
package au.com.fennovia.fairway;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ComparisonSetup {
    private ComparisonSetup() {
    }

    /**
     * A missing analysis_start_offset_ms counts as 0; if no address frame is found, result is left
     * unchanged.
     */
    public static void correct(File video, JSONObject result) throws Exception {
        var address = AddressFrameSelector.select(
                PrivatePoseCache.read(video), result.optLong("analysis_start_offset_ms"));
        if (address == null) return;
        var points = new JSONArray();
        // Each point becomes an x, y, confidence array, in frame order.
        for (var point : address.points())
            points.put(new JSONArray().put(point.x()).put(point.y()).put(point.confidence()));
        result.put("setup", new JSONObject()
                .put("video_time_ms", address.time()).put("p", points)
                .put("method", "sustained-low-hand-address-v1"));
    }
}
