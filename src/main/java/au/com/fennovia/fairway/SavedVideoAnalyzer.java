/*
 * Turns a saved swing video into JSON analysis documents. Pose frames come from a private cache or
 * are extracted by sampling the video about every 33 ms through a MediaPipe pose landmarker. They
 * are then fed in order through a SwingEngine state machine. Each time the engine reaches COMPLETE
 * with confidence of at least 0.80, its result becomes a "complete" document and a new engine
 * takes over. If no swing qualifies, the last well-supported partial sequence can become a
 * "partial" document. Observations record timing, cache use and phase transitions, plus projected
 * body metrics for down-the-line captures.
 */
package au.com.fennovia.fairway;

import android.content.Context;
import android.os.SystemClock;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SavedVideoAnalyzer {

    /**
     * swings holds the analysis documents, observations holds the diagnostics built during
     * analysis, and frames is the number of pose frames processed.
     */
    public record Report(List<JSONObject> swings, JSONObject observations, int frames) {}

    public static Report analyze(Context context, File video, JSONObject capture,
                                 IntConsumer progress) throws Exception {
        return analyze(context, video, capture, progress, false);
    }

    /**
     * When fresh is true the cache read is skipped and frames are re-extracted, then written back
     * to the cache. Only the exact capture values "left" and "down_the_line" switch modes;
     * anything else, including absent keys, means right-handed face-on.
     */
    public static Report analyze(Context context, File video, JSONObject capture,
                                 IntConsumer progress, boolean fresh) throws Exception {
        long wallStart = SystemClock.elapsedRealtime();
        boolean left = "left".equals(capture.optString("handedness"));
        boolean dtl = "down_the_line".equals(capture.optString("view"));
        List<JSONObject> docs = new ArrayList<>();
        // A null result means either no cache entry or a fresh run; both paths end with frames
        // extracted at a 33 ms step.
        List<SwingEngine.Frame> frames = fresh ? null : PrivatePoseCache.read(video);
        boolean cacheHit = frames != null;
        if (frames == null) {
            frames = extract(context, video, 33, progress);
            PrivatePoseCache.write(video, frames);
        }
        // This figure includes the cache read or the extraction plus the cache write, but none of
        // the swing analysis.
        long extractionMs = SystemClock.elapsedRealtime() - wallStart;
        SwingEngine engine = new SwingEngine(left, dtl);
        SwingEngine.Frame setupFrame = null, addressFrame = null;
        SwingEngine.Result supportedResult = null;
        JSONArray transitions = new JSONArray();
        for (SwingEngine.Frame frame : frames) {
            // The check runs once per frame, so interrupting the worker thread stops a long
            // analysis with InterruptedException.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            SwingEngine.Phase before = engine.phase;
            engine.accept(frame);
            // Only the first address frame found by any engine is kept, because engines are
            // replaced after each completed swing; the down-the-line observations use it as their
            // reference.
            if (addressFrame == null && engine.addressFrame != null) {
                addressFrame = engine.addressFrame;
            }
            // A transition is logged on the frame that changed the phase, together with the
            // SwingEngine.JOINTS indices that TrackingQuality judged not visible in that frame.
            if (before != engine.phase) {
                JSONArray missing = new JSONArray();
                for (int index : SwingEngine.JOINTS) {
                    if (!TrackingQuality.visible(frame.points(), index)) missing.put(index);
                }
                transitions.put(new JSONObject()
                        .put("time_ms", frame.time())
                        .put("from", before.name())
                        .put("to", engine.phase.name())
                        .put("reason", engine.guidance)
                        .put("unusable_joint_indices", missing));
            }
            // Remember the latest well-supported partial sequence in case no complete swing is found.
            SwingEngine.Result sequence = engine.partialSequence();
            // Each qualifying partial sequence overwrites the previous one, so the latest wins.
            // setupFrame comes from the same engine, so the two stay paired.
            if (sequence != null && sequence.confidence() >= 0.80d) {
                supportedResult = sequence;
                setupFrame = engine.addressFrame;
            }
            // A completed swing below 0.80 is dropped, but the engine is still replaced so that
            // later swings in the video can be detected.
            if (engine.phase == SwingEngine.Phase.COMPLETE) {
                if (engine.result.confidence() >= 0.80d) docs.add(document(engine, capture));
                engine = new SwingEngine(left, dtl);
            }
        }
        // The partial fallback needs three things: no complete document, a segmentation.json in
        // the video's directory, and a qualifying partial sequence from any engine, even a
        // replaced one.
        if (docs.isEmpty() && new File(video.getParentFile(), "segmentation.json").isFile()
                && supportedResult != null) {
            docs.add(document(setupFrame, supportedResult, capture, true));
        }
        // Documents are counted as complete when their analysis_status is anything other than
        // "partial". supported_sequence_retained_after_reset is true only when a partial document
        // exists and the final engine did not end in FINISH.
        JSONObject observations = new JSONObject()
                .put("pose_cache_hit", cacheHit)
                .put("extraction_or_cache_ms", extractionMs)
                .put("total_ms", SystemClock.elapsedRealtime() - wallStart)
                .put("processed_frames", frames.size())
                .put("analysis_documents", docs.size())
                .put("complete_measurements", docs.stream()
                        .filter(document -> !"partial".equals(
                                document.optString("analysis_status"))).count())
                .put("partial_measurements", docs.stream()
                        .filter(document -> "partial".equals(
                                document.optString("analysis_status"))).count())
                .put("phase_transitions", transitions)
                .put("final_phase", engine.phase.name())
                .put("supported_sequence_retained_after_reset",
                        supportedResult != null && engine.phase != SwingEngine.Phase.FINISH
                                && docs.stream().anyMatch(document -> "partial".equals(
                                document.optString("analysis_status"))));
        if (dtl) {
            // Frames with no detected pose are dropped here. addressFrame stays null if no engine
            // ever found an address.
            DownLineMetrics.Report report = DownLineMetrics.measure(
                    frames.stream().filter(frame -> frame.points() != null).collect(Collectors.toList()),
                    addressFrame);
            observations.put("view", "down_the_line")
                    .put("body_metrics", new JSONObject(report.values()))
                    .put("qualified_torso_frames", report.torsoFrames())
                    .put("observed_frames", report.totalFrames())
                    .put("fixed_leg_side", report.fixedLegSide())
                    .put("interpretation", "Projected torso inclination and hip movement relative to "
                            + "one fixed ankle. Not anatomical spinal curvature, true hip depth or a "
                            + "technique fault. No complete swing is implied by these observations.");
        }
        // Extraction reports at most 95, so 100 is sent only once analysis and observations are
        // done.
        progress.accept(100);
        return new Report(docs, observations, frames.size());
    }

    /**
     * Uses the CPU delegate by default.
     */
    static List<SwingEngine.Frame> extract(Context context, File video, long stepMs,
                                                   IntConsumer progress) throws Exception {
        return extract(context, video, stepMs, progress, Delegate.CPU);
    }

    static List<SwingEngine.Frame> extract(Context context, File video, long stepMs,
                                                   IntConsumer progress, Delegate delegate) throws Exception {
        // Uses the lite pose model asset by default.
        return extract(context, video, stepMs, progress, delegate, "pose_landmarker_lite.task");
    }

    static List<SwingEngine.Frame> extract(Context context, File video, long stepMs,
                                           IntConsumer progress, Delegate delegate,
                                           String model) throws Exception {
        // inferenceMs is a one-element array so the decoder lambda can add to it; a captured local
        // would have to be effectively final.
        long extractionStart = SystemClock.elapsedRealtime();
        long[] inferenceMs = {0};
        List<SwingEngine.Frame> frames = new ArrayList<>();
        // VIDEO mode tracks across frames and needs increasing timestamps, which the decoder
        // supplies as presentation times in milliseconds. Only one pose is tracked, with 0.65
        // detection and tracking thresholds.
        PoseLandmarker.PoseLandmarkerOptions options =
                PoseLandmarker.PoseLandmarkerOptions.builder()
                        .setBaseOptions(BaseOptions.builder()
                                .setModelAssetPath(model)
                                .setDelegate(delegate)
                                .build())
                        .setRunningMode(RunningMode.VIDEO)
                        .setNumPoses(1)
                        .setMinPoseDetectionConfidence(0.65f)
                        .setMinTrackingConfidence(0.65f)
                        .build();
        // The landmarker is closed when decoding ends, even on failure. The profile file is
        // written only after a decode that succeeds.
        try (PoseLandmarker landmarker = PoseLandmarker.createFromOptions(context, options)) {
            SequentialVideoDecoder.Stats decodeStats = SequentialVideoDecoder.decode(
                    video, stepMs, (bitmap, time, duration) -> {
                try (MPImage image = new BitmapImageBuilder(bitmap).build()) {
                    long inferenceStart = SystemClock.elapsedRealtime();
                    PoseLandmarkerResult result = landmarker.detectForVideo(image, time);
                    inferenceMs[0] += SystemClock.elapsedRealtime() - inferenceStart;
                    // A frame with no detected pose is still recorded with null points, so the
                    // timeline keeps its gaps.
                    SwingEngine.Point[] points = null;
                    if (!result.landmarks().isEmpty()) {
                        List<NormalizedLandmark> source = result.landmarks().get(0);
                        points = new SwingEngine.Point[source.size()];
                        for (int i = 0; i < points.length; i++) {
                            NormalizedLandmark point = source.get(i);
                            // Confidence is the weaker of visibility and presence, and a missing
                            // score counts as 0. For example, visibility 0.9 with presence 0.6
                            // gives 0.6.
                            points[i] = new SwingEngine.Point(point.x(), point.y(),
                                    Math.min(point.visibility().orElse(0f),
                                            point.presence().orElse(0f)));
                        }
                    }
                    // The aspect ratio is taken from the bitmap after rotation, so a 360×640
                    // portrait frame gives 0.5625.
                    frames.add(new SwingEngine.Frame(time, points,
                            (float) bitmap.getWidth() / bitmap.getHeight()));
                }
                // Progress is reported every 15 samples and scaled to 0–95. For example, time 4000
                // of an 8000 ms video reports 47. 95L keeps the product in long arithmetic.
                if (frames.size() % 15 == 0) {
                    progress.accept((int) (95L * time / duration));
                }
            });
            JSONObject profile = new JSONObject()
                    .put("delegate", delegate.name())
                    .put("sample_interval_ms", stepMs)
                    .put("samples", frames.size())
                    .put("total_extraction_ms", SystemClock.elapsedRealtime() - extractionStart)
                    .put("decode_loop_ms", decodeStats.loopMs())
                    .put("pixel_conversion_ms", decodeStats.conversionMs())
                    .put("inference_ms", inferenceMs[0])
                    .put("frame_consumer_ms", decodeStats.consumerMs());
            // The profile is written beside the video and replaced on every extraction.
            Files.write(new File(video.getParentFile(), "extraction-profile.json").toPath(),
                    profile.toString().getBytes(StandardCharsets.UTF_8));
        }
        return frames;
    }

    public static JSONObject document(SwingEngine engine, JSONObject capture) throws Exception {
        // Builds a "complete" document from a finished engine's result, using that engine's
        // address frame as the setup.
        return document(engine, engine.result, capture, false);
    }

    private static JSONObject document(SwingEngine engine, SwingEngine.Result r, JSONObject capture,
                                       boolean partial) throws Exception {
        return document(engine.addressFrame, r, capture, partial);
    }

    private static JSONObject document(SwingEngine.Frame setupFrame, SwingEngine.Result r,
                                       JSONObject capture, boolean partial) throws Exception {
        boolean dtl = "down_the_line".equals(capture.optString("view"));
        boolean left = "left".equals(capture.optString("handedness"));
        // Pose times are stored relative to the first frame of the result, so r.frames() must not
        // be empty. The absolute start is kept as analysis_start_offset_ms.
        long origin = r.frames().get(0).time();
        JSONObject m = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("captured_at", capture.optString("captured_at", Instant.now().toString()))
                .put("backswing_ms", r.backswingMs())
                .put("return_ms", r.returnMs())
                .put("confidence", r.confidence())
                .put("lead_elbow_deg", Double.isFinite(r.leadElbowAtTop())
                        ? r.leadElbowAtTop() : JSONObject.NULL)
                .put("cue", "Review this swing and build a comparable personal baseline "
                        + "before changing technique.")
                .put("view", dtl ? "down_the_line" : "face_on")
                .put("handedness", left ? "left" : "right")
                .put("algorithm", "body-v0.3")
                .put("club", capture.optString("club", "unknown"))
                .put("body_metrics", new JSONObject(dtl
                        ? DownLineMetrics.measure(r.frames(), setupFrame).values()
                        : BodyMetrics.measure(r, left)));
        JSONArray poses = new JSONArray();
        for (SwingEngine.Frame frame : r.frames()) {
            poses.put(new JSONObject().put("t", frame.time() - origin)
                    .put("p", points(frame.points())));
        }
        JSONObject doc = new JSONObject()
                .put("measurement", m)
                .put("frames", poses)
                .put("aspect", r.frames().get(0).aspect())
                .put("analysis_start_offset_ms", origin)
                .put("capture", capture)
                .put("coaching", new JSONObject()
                        .put("evidence", "Observed wrist sequence with per-measurement visibility checks. "
                                + "Brief follow-through hand occlusion may be retained without interpolation; "
                                + "completion requires reacquired stable hand tracking. No technique fault inferred.")
                        .put("drill", "Review setup, backswing, top, downswing and finish in order. "
                                + "Use one comfortable pace; change one observation at a time.")
                        .put("samples", 1));
        // Unlike the pose frames, setup keeps the absolute video time rather than a time relative
        // to origin.
        if (setupFrame != null) {
                doc.put("setup", new JSONObject().put("video_time_ms", setupFrame.time()).put("p", points(setupFrame.points()))
                        .put("confidence", TrackingQuality.sample(setupFrame.points(), dtl).confidence()));
        }
        doc.put("analysis_status", partial ? "partial" : "complete");
        // Partial documents replace the cue and the whole coaching block, and samples drops from 1
        // to 0.
        if (partial) {
            m.put("cue", "Partial body observations only. Settled finish, club contact and "
                    + "technique quality are not established.");
            doc.put("coaching", new JSONObject()
                    .put("evidence", "Setup, wrist ascent/top/return and available projected body measurements "
                            + "retained. Detailed finish confirmation is missing. This is not a completed coaching assessment.")
                    .put("drill", "Review the supported phases in the local video; no technique "
                            + "correction is prescribed from incomplete evidence.")
                    .put("samples", 0));
        }
        return doc;
    }

    /**
     * Each point becomes [x, y, confidence], with any non-finite value written as 0.0 so the array
     * stays valid JSON.
     */
    public static JSONArray points(SwingEngine.Point[] points) throws Exception {
        JSONArray out = new JSONArray();
        for (SwingEngine.Point point : points) {
            out.put(new JSONArray()
                    .put(Float.isFinite(point.x()) ? point.x() : 0.0)
                    .put(Float.isFinite(point.y()) ? point.y() : 0.0)
                    .put(Float.isFinite(point.confidence()) ? point.confidence() : 0.0));
        }
        return out;
    }

}
