/*
 * Runs the app under Robolectric against a real five-second MP4 drawn by Swing, reaching each
 * video feature through the review menu. Each test creates a session, starts the app, opens a
 * review item by index and then works the resulting dialog or activity. Background work is awaited
 * by polling the status text or a view. The tests check the stored session metadata, the cache
 * files and the clip durations it leaves behind.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that read the saved video: 8, 12, 14, 16, 18 (read video again) and 20. */
public class VideoJobsTest extends AppDriver {
    File video() throws Exception {
        // 5000 ms at 30 fps gives the 150 frames counted in later assertions.
        return Swing.mp4(new File(app.getCacheDir(), "swing.mp4"), 5000);
    }

    LocalSessions.Session videoSession(String handedness, boolean analyse) throws Exception {
        return session(video(), null, handedness, analyse);
    }

    @Test
    public void playRecordedVideo() throws Exception {
        videoSession("right", false);
        start();
        review(0);
        View root = dialog().findViewById(android.R.id.content);
        VideoView video = views(root, VideoView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        // The surface is created by hand here so that VideoView opens its player. Iterating over a
        // copy keeps the loop safe if a callback changes the holder's list.
        for (SurfaceHolder.Callback callback : List.copyOf(holder.getCallbacks())) callback.surfaceCreated(holder);
        idle();
        assertTrue(video.isPlaying());
        // Duration is allowed 40 ms of slack, about one frame at 30 fps.
        assertEquals(5000, video.getDuration(), 40);
        click(dialog(), "0.5×");
        // The player is read from VideoView's private field so the applied playback speed can be
        // checked.
        MediaPlayer player = ReflectionHelpers.getField(video, "mMediaPlayer");
        assertEquals(0.5f, player.getPlaybackParams().getSpeed(), 0f);
        assertEquals("Playback speed • slowing playback adds no captured detail", text(root, 0).getText().toString());
        assertTrue(video.isPlaying());
    }

    ProfessionalComparisonActivity comparison(String handedness) throws Exception {
        videoSession(handedness, true);
        referencePose();
        start();
        review(4);
        // Under Robolectric the started activity is only recorded, so the test builds it from the
        // captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ProfessionalComparisonActivity.class, intent).setup().get();
    }

    @Test
    public void professionalComparisonShowsFramesAndPhases() throws Exception {
        ProfessionalComparisonActivity compare = comparison("right");
        Dialog dialog = compare.comparison;
        View root = dialog.findViewById(android.R.id.content);
        List<ImageView> images = views(root, ImageView.class);
        // The saved frame loads in the background, so the test polls its content description.
        waitUntil(() -> "Your saved swing frame loaded".equals(String.valueOf(images.get(0).getContentDescription())));
        assertEquals("Rory reference wireframe loaded", images.get(1).getContentDescription().toString());
        TextView phase = text(root, 1);
        assertEquals("Setup", phase.getText().toString());
        // Progress 600 falls between the top and the wrist return, so the phase label shows that
        // span.
        views(root, SeekBar.class).get(0).setProgress(600);
        assertEquals("Top → wrist return", phase.getText().toString());
        click(dialog, "Top");
        assertEquals(333, compare.position);
        assertEquals("Top", phase.getText().toString());
        click(dialog, "Impact");
        assertEquals("Impact not established", title(alert()));
        click(dialog, "Wireframes on");
        // orElseThrow fails the test if the toggle did not relabel its button.
        views(root, Button.class).stream().filter(b -> b.getText().toString().equals("Wireframes off"))
                .findFirst().orElseThrow();
        click(dialog, "About reference");
        assertEquals("Reference and limitations", title(alert()));
    }

    @Test
    public void professionalComparisonRefusesLeftHanded() throws Exception {
        comparison("left");
        assertEquals("No matching professional clip", title(alert()));
    }

    @Test
    public void professionalComparisonRefusesNonLocalSession() throws Exception {
        // The cache directory is not a session of the local store, so the activity refuses it.
        Intent intent = new Intent(app, ProfessionalComparisonActivity.class)
                .putExtra("session_directory", app.getCacheDir().getAbsolutePath());
        Robolectric.buildActivity(ProfessionalComparisonActivity.class, intent).setup();
        assertEquals("Comparison unavailable", title(alert()));
    }

    @Test
    public void inspectFramesStepsAndSavesClip() throws Exception {
        LocalSessions.Session source = videoSession("right", false);
        start();
        review(8);
        Dialog dialog = dialog();
        TextView label = text(dialog.findViewById(android.R.id.content), 0);
        // Frame 1 of 150 starts at 0.000 s.
        waitUntil(() -> label.getText().toString().startsWith("Captured frame 1 / 150 • 0.000 s"));
        click(dialog, "Next frame");
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Captured frame 2 / 150 • 0.033 s"));
        click(dialog, "End after frame");
        click(dialog, "Save new clip");
        // Ending after frame 2 keeps only 0.033 s, under the 0.25 s minimum, so the save is
        // refused with a message.
        assertEquals("Choose an end at least 0.25 seconds after the start.", label.getText().toString());
        for (int i = 0; i < 11; i++) click(dialog, "Next frame");
        click(dialog, "Previous frame");
        click(dialog, "End after frame");
        // Eleven steps forward and one back land on frame 12, which starts at 11·33.3 = 366.7 ms;
        // ending after it gives 400 ms.
        assertTrue(label.getText().toString().contains("Keep 0.000–0.400 s"));
        click(dialog, "Save new clip");
        // A clip from 0 ms is copied without re-encoding, which this host can do.
        waitUntil(() -> !status().startsWith("Saving your selected frames"));
        assertTrue(status(), status().startsWith("Adjusted clip saved."));
        LocalSessions.Session clip = sessions().list().get(0);
        Properties metadata = sessions().metadata(clip);
        assertEquals("trim", metadata.getProperty("kind"));
        assertEquals(source.id(), metadata.getProperty("source_session"));
        assertEquals("video_only", metadata.getProperty("state"));
        // The clip's measured duration is allowed 40 ms of slack around 400 ms.
        assertEquals(400, LocalTrimExporter.duration(clip.video()), 40);
    }

    @Test
    public void automaticIsolationFindsSwingAndStartsClip() throws Exception {
        LocalSessions.Session source = videoSession("right", false);
        start();
        review(6);
        waitUntil(() -> !status().startsWith("Finding swing") && !status().startsWith("Saving swing clip"));
        // Isolation leaves a coarse pose cache in the source session's directory.
        assertTrue(new File(source.directory(), "coarse-pose-cache.bin").isFile());
        LocalSessions.Session clip = sessions().list().get(0);
        Properties metadata = sessions().metadata(clip);
        assertEquals("trim", metadata.getProperty("kind"));
        long start = Long.parseLong(metadata.getProperty("source_start_ms"));
        long end = Long.parseLong(metadata.getProperty("source_end_ms"));
        // The window has to cover the backswing starting at 2000 and the finish at 3500, and stay
        // within the 5000 ms video.
        assertTrue(start + " " + end, start < 2000 && end > 3500 && end <= 5000);
        assertTrue(new File(clip.directory(), "retained-evidence.json").isFile());
        // The window starts after 0 ms, so Media3 must re-encode; Robolectric has no video codec.
        assertEquals("Could not export this trim. Original recording is safe.", status());
    }

    @Test
    public void reanalyseReadingVideoAgain() throws Exception {
        LocalSessions.Session session = videoSession("right", false);
        start();
        review(10);
        // The neutral button is the choice that reads the video again.
        press(AlertDialog.BUTTON_NEUTRAL);
        waitUntil(() -> status().startsWith("Saved swing re-analysed."));
        JSONObject analysis = new JSONObject(Files.readString(session.analysis().toPath()));
        assertEquals("complete", analysis.getString("analysis_status"));
        assertEquals("complete", sessions().metadata(session).getProperty("state"));
        // Reading the video again leaves a full pose cache in the session directory.
        assertTrue(new File(session.directory(), "pose-cache.bin").isFile());
    }

    @Test
    public void captureDiagnosticsCountsSamples() throws Exception {
        JSONObject report = CaptureDiagnostics.inspect(video(), new JSONObject().put("requested_fps", 30));
        assertEquals(150, report.getInt("encoded_samples"));
        // 150 samples over 5 s gives 30 fps, and a half-frame tolerance allows for rounding of the
        // duration.
        assertEquals(30, report.getDouble("encoded_sample_fps"), 0.5);
        assertTrue(report.getBoolean("requested_rate_reached"));
        assertEquals(Swing.WIDTH, report.getInt("width"));
    }
}
