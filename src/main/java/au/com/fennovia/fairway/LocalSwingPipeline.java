/*
 * Finds swing windows in a saved video and writes the supporting files for a trimmed copy. find
 * takes pose samples from the detailed cache, then the coarse cache, and otherwise extracts them
 * from the video and stores them as coarse. It then hands the samples, the video duration and
 * handedness and view flags to SwingWindowLocator and returns a Plan. prepareSavedCopy uses that
 * Plan and one chosen window to write the copy's pose cache when detailed samples exist, its
 * capture settings and a segmentation evidence record.
 */
package au.com.fennovia.fairway;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class LocalSwingPipeline {
    /**
     * detailedCache is true only when the detailed cache supplied the samples.
     * localizationCacheHit is true when either cache did. findingMs is the elapsed time for find.
     */
    record Plan(
            List<SwingWindowLocator.Window> windows,
            List<SwingEngine.Frame> samples,
            boolean detailedCache,
            boolean localizationCacheHit,
            long findingMs
    ) {
    }

    static Plan find(
            Context context,
            File video,
            JSONObject capture,
            IntConsumer progress
    ) throws Exception {
        // elapsedRealtime is monotonic, so findingMs is unaffected by wall-clock changes.
        long started = SystemClock.elapsedRealtime();
        List<SwingEngine.Frame> samples =
                PrivatePoseCache.read(video);
        boolean cache = samples != null;
        boolean localizationCacheHit = cache;
        if (!cache) {
            samples = PrivatePoseCache.readCoarse(video);
            localizationCacheHit = samples != null;
            if (samples == null) {
                samples = SavedVideoAnalyzer.extract(
                        context, video, 100L, progress);
                // Stores freshly extracted samples as coarse so a later find on the same video can
                // reuse them.
                PrivatePoseCache.writeCoarse(video, samples);
            }
        }
        List<SwingWindowLocator.Window> windows =
                SwingWindowLocator.locate(
                        samples,
                        LocalTrimExporter.duration(video),
                        "left".equals(capture.optString("handedness")),
                        "down_the_line".equals(capture.optString("view")));
        return new Plan(
                windows,
                samples,
                cache,
                localizationCacheHit,
                SystemClock.elapsedRealtime() - started);
    }

    static void prepareSavedCopy(
            Plan plan,
            SwingWindowLocator.Window window,
            LocalSessions.Session copy,
            JSONObject capture
    ) throws Exception {
        TrimTimeline.Range range = window.range();
        // Only detailed samples are copied into the new clip's cache, and coarse samples are never
        // written there.
        if (plan.detailedCache()) {
            List<SwingEngine.Frame> kept = new ArrayList<>();
            for (SwingEngine.Frame f : plan.samples()) {
                if (range.contains(f.time())) {
                    // Keeps frames inside the window and rebases their times to start at the range
                    // start. For example, a frame at 5300 in a range starting at 5000 becomes 300.
                    kept.add(new SwingEngine.Frame(
                            f.time() - range.start(),
                            f.points(),
                            f.aspect()));
                }
            }
            PrivatePoseCache.write(copy.video(), kept);
        }
        Files.write(
                new File(copy.directory(), "capture.json").toPath(),
                capture.toString().getBytes(StandardCharsets.UTF_8));
        // All times here stay in the source video's timeline, so the clip can be traced back to
        // the original.
        JSONObject evidence = new JSONObject()
                .put("source_motion_start_ms", window.motionStart())
                .put("source_wrist_return_ms", window.wristReturn())
                .put("source_finish_observed_ms", window.finishObserved())
                .put("source_start_ms", range.start())
                .put("source_end_ms", range.end())
                .put("end_method", window.endMethod())
                .put("finding_ms", plan.findingMs())
                .put(
                        "finding_used_existing_cache",
                        plan.localizationCacheHit())
                .put(
                        "method",
                        "Visible wrist backswing and return, followed by arm lowering after follow-through or a settled body/arm region. Segmentation only; no club-contact or coaching-quality claim.");
        Files.write(
                new File(copy.directory(), "segmentation.json").toPath(),
                evidence.toString().getBytes(StandardCharsets.UTF_8));
    }
}
