/*
 * Makes a trimmed, silent copy of a saved recording as a new session and carries the matching part
 * of its body-analysis data across. start creates the target session and writes the remapped
 * evidence file, then runs a clipped export through a Media3 Transformer. The Transformer's
 * listener checks the output length and finalizes the new session as succeeded or failed before
 * calling back. remap moves frames, phase markers and, when TrimTimeline allows, the full analysis
 * from source-video time into clip time.
 */
package au.com.fennovia.fairway;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalTrimExporter {

    /**
     * Both methods are called from the export listener; if completed throws an exception, it is
     * caught there and failed is called as well.
     */
    public interface Callback {
        void completed(LocalSessions.Session session);
        void failed(String message);
    }

    /**
     * Session creation, remapping and the evidence write run synchronously before export, so their
     * failures throw to the caller without any callback; later outcomes arrive only through
     * Callback.
     */
    public static Transformer start(Context context, LocalSessions store,
                                    LocalSessions.Session source, JSONObject analysis,
                                    TrimTimeline.Range range, Callback callback) throws Exception {
        // The source session is never the export target.
        LocalSessions.Session created = store.createTrim(source, range);
        JSONObject retained = remap(analysis, source.id(), range);
        Files.write(new File(created.directory(), "retained-evidence.json").toPath(),
                retained.toString().getBytes(StandardCharsets.UTF_8));
        Transformer transformer = new Transformer.Builder(context).addListener(
                new Transformer.Listener() {
                    @Override public void onCompleted(Composition composition,
                                                      ExportResult result) {
                        try {
                            try (MediaMetadataRetriever r =
                                         new MediaMetadataRetriever()) {
                                // Verification reads the written file: its duration must be within
                                // 200 ms of range.duration(), so a 3000 ms request accepts 2800 to
                                // 3200 ms. A missing duration value makes parseLong throw, which
                                // also leads to fail.
                                r.setDataSource(created.video().getAbsolutePath());
                                long duration = Long.parseLong(r.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_DURATION));
                                if (Math.abs(duration - range.duration()) > 200L) {
                                    throw new IOException("Trim duration differs from requested range");
                                }
                            }
                            if (retained.optBoolean("complete_analysis_retained")) {
                                store.analyzed(created, retained.getJSONObject("analysis")
                                                .toString(),
                                        retained.getJSONObject("analysis")
                                                .optString("analysis_status", "complete"));
                            }
                            // The session is marked successful only after verification and the
                            // optional analysis save, so a throw in either finalizes it as failed
                            // instead.
                            store.finalized(created, true,
                                    "Trimmed local copy; original " + source.id() + " preserved");
                            callback.completed(created);
                        } catch (Exception exception) {
                            fail("Trim verification failed. Original recording is safe.");
                        }
                    }
                    @Override public void onError(Composition composition, ExportResult result,
                                                  ExportException exception) {
                        fail("Could not export this trim. Original recording is safe.");
                    }
                    // A throw while marking the session failed is swallowed so callback.failed is
                    // still reached.
                    private void fail(String message) {
                        try { store.finalized(created, false, message); }
                        catch (Exception ignored) { }
                        callback.failed(message);
                    }
                }).build();
        MediaItem item = new MediaItem.Builder()
                .setUri(Uri.fromFile(source.video()))
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(range.start())
                        .setEndPositionMs(range.end())
                        .build())
                .build();
        transformer.start(new EditedMediaItem.Builder(item).setRemoveAudio(true).build(),
                created.video().getAbsolutePath());
        return transformer;
    }

    /**
     * The result always carries the source id, the requested bounds and complete_analysis_retained
     * false; frames, markers and analysis are added only when there is at least one frame and a
     * measurement. Frame t values are offsets from analysis_start_offset_ms, which counts as 0
     * when absent, so a frame's source-video time is that offset plus t.
     */
    static JSONObject remap(JSONObject original, String sourceId, TrimTimeline.Range range)
            throws Exception {
        JSONObject result = new JSONObject()
                .put("source_session_id", sourceId)
                .put("source_start_ms", range.start())
                .put("source_end_ms", range.end())
                .put("complete_analysis_retained", false);
        if (original == null) return result;
        JSONArray frames = original.optJSONArray("frames");
        JSONObject measurement = original.optJSONObject("measurement");
        if (frames == null || frames.length() == 0 || measurement == null) return result;
        long relativeStart = original.optLong("analysis_start_offset_ms");
        long relativeEnd = relativeStart + frames.getJSONObject(frames.length() - 1).getLong("t");
        JSONArray trimmed = new JSONArray();
        for (int i = 0; i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            long source = relativeStart + frame.getLong("t");
            // Out-of-range frames are dropped; kept ones record their index in the source array,
            // so source_frame_index can skip numbers.
            if (!range.contains(source)) continue;
            trimmed.put(new JSONObject()
                    .put("video_time_ms", range.toClip(source))
                    .put("source_frame_index", i)
                    .put("p", frame.getJSONArray("p")));
        }
        result.put("retained_frames", trimmed);
        JSONObject markers = new JSONObject();
        // With offset 1000, backswing_ms 800 and return_ms 300, the marker times are 1000, 1800
        // and 2100, plus the last frame's time for the finish; each is written in clip time only
        // if the range contains it.
        long top = relativeStart + measurement.getLong("backswing_ms");
        long returned = top + measurement.getLong("return_ms");
        long[] times = {relativeStart, top, returned, relativeEnd};
        String[] names = {"motion_start", "estimated_top", "wrist_return_not_impact",
                "finish_observation"};
        for (int i = 0; i < times.length; i++) {
            if (range.contains(times[i])) markers.put(names[i], range.toClip(times[i]));
        }
        result.put("phase_video_times_ms", markers);
        // The copy is made by reparsing the JSON text, so edits below leave the caller's object
        // untouched. Frame t values stay relative and only the offset moves: offset 1000 with a
        // range starting at 400 becomes 600.
        if (TrimTimeline.retainsAnalysis(range, relativeStart, relativeEnd)) {
            JSONObject trimmedAnalysis = new JSONObject(original.toString())
                    .put("derived_from", sourceId)
                    .put("analysis_start_offset_ms", relativeStart - range.start());
            JSONObject setup = trimmedAnalysis.optJSONObject("setup");
            // Setup time is stored in source-video time rather than as an offset, so it is
            // converted separately; a setup outside the range is removed, and one without
            // video_time_ms is kept as is.
            if (setup != null && setup.has("video_time_ms")) {
                long setupSource = setup.getLong("video_time_ms");
                if (range.contains(setupSource)) setup.put("video_time_ms",
                        range.toClip(setupSource));
                else trimmedAnalysis.remove("setup");
            }
            result.put("complete_analysis_retained", true)
                    .put("analysis", trimmedAnalysis);
        }
        return result;
    }

    /**
     * Throws if the file cannot be opened or reports no duration.
     */
    public static long duration(File video) throws Exception {
        try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
            r.setDataSource(video.getAbsolutePath());
            return Long.parseLong(r.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
    }
}
