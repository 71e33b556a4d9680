/*
 * Binds the back camera for recording, preferring a high-speed session and falling back to regular
 * recording with live analysis. bind tries fixed-rate high-speed candidates, fastest first. If
 * none binds, it tries FHD, HD and then SD at the best fixed rate the camera reports. Every
 * failure is added to one JSON list, which ends up in the returned description or in the final
 * exception.
 */
package au.com.fennovia.fairway;

import android.util.Range;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.HighSpeedVideoSessionConfig;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoCapture;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureConfiguration {
    public static Bound bind(ProcessCameraProvider provider, LifecycleOwner owner,
            Preview preview, ImageAnalysis analysis) throws Exception {
        // get(0) throws when the filter leaves no camera, and bind passes that exception to its
        // caller.
        var camera = CameraSelector.DEFAULT_BACK_CAMERA.filter(provider.getAvailableCameraInfos()).get(0);
        var candidates = new ArrayList<Candidate>();
        var unsupported = new JSONArray();
        // A null capabilities object skips straight to the regular fallback.
        var capabilities = Recorder.getHighSpeedVideoCapabilities(camera);
        if (capabilities != null) {
            var qualities = capabilities.getSupportedQualities(DynamicRange.SDR);
            // qualityRank is the position in the supported list, and a lower rank wins the
            // tie-break below.
            for (int qualityRank = 0; qualityRank < qualities.size(); qualityRank++) {
                var quality = qualities.get(qualityRank);
                try {
                    var video = VideoCapture.withOutput(
                            new Recorder.Builder()
                                    .setQualitySelector(QualitySelector.from(quality))
                                    .build());
                    var builder = new HighSpeedVideoSessionConfig.Builder(video)
                            .setPreview(preview)
                            .setSlowMotionEnabled(false);
                    for (var range : camera.getSupportedFrameRateRanges(builder.build())) {
                        // Only fixed ranges such as 120 to 120 become candidates; variable ranges
                        // are skipped.
                        if (!range.getLower().equals(range.getUpper())) continue;
                        // The builder is reused, but each build happens right after its range is
                        // set.
                        candidates.add(new Candidate(video, builder.setFrameRateRange(range).build(),
                                range.getUpper(), qualityRank, quality.toString()));
                    }
                } catch (Exception e) {
                    // A quality that fails is recorded, and the loop moves on to the next quality.
                    unsupported.put(quality + ": " + e.getClass().getSimpleName());
                }
            }
        }
        // Highest fixed frame rate first, then the better quality.
        candidates.sort(Comparator.comparingInt(Candidate::fps).reversed()
                .thenComparingInt(Candidate::qualityRank));

        for (var candidate : candidates) {
            try {
                // unbindAll clears whatever was bound before each attempt.
                provider.unbindAll();
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, candidate.config());
                // The session config carries the preview but not the ImageAnalysis use case, so a
                // highSpeed result has no live analysis.
                return new Bound(candidate.video(), true, new JSONObject()
                        .put("mode", "high_speed")
                        .put("requested_fps", candidate.fps())
                        .put("quality", candidate.quality())
                        .put("slow_motion_timestamp_conversion", false)
                        .put("analysis", "on-device after recording; body sampled separately at approximately 30 Hz")
                        .put("fallback_attempts", unsupported));
            } catch (Exception e) {
                unsupported.put(candidate.quality() + " " + candidate.fps() + " fps: "
                        + e.getClass().getSimpleName());
            }
        }

        // Regular recording with live analysis at the highest fixed frame rate.
        var fallbackRate = camera.getSupportedFrameRateRanges().stream()
                .filter(range -> range.getLower().equals(range.getUpper()))
                .max(Comparator.comparingInt(Range::getUpper)).orElse(new Range<>(30, 30));
        // fallbackRate is the fixed range with the highest upper bound, or 30 to 30 if none is
        // listed; for example, ranges 15 to 30, 30 to 30 and 60 to 60 give 60.
        for (var quality : new Quality[]{Quality.FHD, Quality.HD, Quality.SD}) {
            try {
                var recorder = new Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(quality)).build();
                var video = new VideoCapture.Builder<>(recorder)
                        .setTargetFrameRate(fallbackRate).build();
                // Here preview, analysis and video are bound together, so frames are analysed
                // during recording.
                provider.unbindAll();
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA,
                        preview, analysis, video);
                return new Bound(video, false, new JSONObject()
                        .put("mode", "regular_with_live_analysis")
                        .put("requested_fps", fallbackRate.getUpper())
                        .put("quality", quality.toString())
                        .put("high_speed_unavailable_or_binding_failed", true)
                        .put("fallback_attempts", unsupported));
            } catch (Exception e) {
                unsupported.put(quality + ": " + e.getClass().getSimpleName());
            }
        }
        // Reached only when every candidate and all three regular qualities have failed.
        throw new IllegalStateException("No supported video configuration: " + unsupported);
    }

    /**
     * highSpeed is true only when the high-speed path bound.
     */
    public record Bound(VideoCapture<Recorder> video, boolean highSpeed, JSONObject requested) {}

    /**
     * Candidates built from the same quality share one VideoCapture instance.
     */
    private record Candidate(
            VideoCapture<Recorder> video, HighSpeedVideoSessionConfig config, int fps,
            int qualityRank, String quality
    ) {}
}
