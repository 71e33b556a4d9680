/*
 * Reads the sample timestamps of a video's first video track and summarises the measured frame
 * rate and timing gaps alongside the requested settings. The extractor is released in every case,
 * including when a missing track or too few samples throws.
 */
package au.com.fennovia.fairway;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class CaptureDiagnostics {
    public static JSONObject inspect(File video, JSONObject requested) throws Exception {
        var extractor = new MediaExtractor();
        try {
            extractor.setDataSource(video.getAbsolutePath());
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++)
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    track = i;
                    break;
                }
            if (track < 0) throw new IllegalArgumentException("No video track");
            var format = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            var times = new ArrayList<Long>();
            // Timestamps are in microseconds, and getSampleTime returns -1 after the last sample.
            while (extractor.getSampleTime() >= 0) {
                times.add(extractor.getSampleTime());
                if (!extractor.advance()) break;
            }
            if (times.size() < 2) throw new IllegalArgumentException("Insufficient frames");
            // Sorting puts the samples in presentation order, which can differ from the order they
            // are stored in.
            Collections.sort(times);
            var deltas = new ArrayList<Long>();
            for (int i = 1; i < times.size(); i++) deltas.add(times.get(i) - times.get(i - 1));
            Collections.sort(deltas);
            // This takes the upper median: for deltas 8, 8, 9 and 33 it picks 9.
            double median = deltas.get(deltas.size() / 2);
            // For example, 241 samples spanning 2,000,000 microseconds give 120 fps.
            double measured = (times.size() - 1) * 1_000_000d / (times.get(times.size() - 1) - times.get(0));
            long large = deltas.stream().filter(delta -> delta > median * 1.5).count();
            // requested_rate_reached allows a rate 10 percent below requested_fps, and it is true
            // when that key is absent.
            return new JSONObject()
                    .put("requested", requested)
                    .put("width", format.getInteger(MediaFormat.KEY_WIDTH))
                    .put("height", format.getInteger(MediaFormat.KEY_HEIGHT))
                    .put("encoded_samples", times.size())
                    .put("encoded_sample_fps", measured)
                    .put("median_sample_interval_ms", median / 1000)
                    .put("largest_sample_gap_ms", deltas.get(deltas.size() - 1) / 1000.0)
                    .put("gaps_over_1_5_median", large)
                    .put("requested_rate_reached", measured >= requested.optDouble("requested_fps", measured) * 0.9)
                    .put("limitation", "Encoded timestamps do not measure exposure duration or prove all pixels came from unique sensor exposures. Device capture benchmark still required.");
        } finally {
            extractor.release();
        }
    }
}
