/*
 * Checks that SavedVideoAnalyzer.extract recovers the drawn marker dots from a real H.264 file
 * made by Swing.mp4, including a copy whose rotation flag turns it a quarter turn. Each frame's
 * points are compared, after scaling back to pixels, with the pose Swing drew at that time.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** SavedVideoAnalyzer.extract on a real H.264 video of marker dots. */
public class PoseExtractionTest extends AppDriver {
    @Test
    public void extractedPointsFollowTheDots() throws Exception {
        // A 4000 ms clip sampled every 100 ms gives 40 frames.
        File video = Swing.mp4(new File(files, "clip/video.mp4"), 4000);
        List<SwingEngine.Frame> frames = SavedVideoAnalyzer.extract(app, video, 100, p -> { });
        assertEquals(40, frames.size());
        for (SwingEngine.Frame frame : frames) {
            // Frame times land within 1 ms of a multiple of 100.
            assertEquals(0, frame.time() % 100, 1);
            assertEquals(0.75f, frame.aspect(), 0.001f);
            SwingEngine.Point[] want = Swing.pose(frame.time());
            for (int i = 0; i < 33; i++) {
                SwingEngine.Point got = frame.points()[i];
                assertEquals(want[i].confidence(), got.confidence(), 0);
                // Points drawn with zero confidence must come back with zero confidence, and their
                // positions are not checked.
                if (want[i].confidence() == 0) continue;
                // Positions must match within 1.5 pixels once scaled to the video size.
                assertEquals(want[i].x() * Swing.WIDTH, got.x() * Swing.WIDTH, 1.5);
                assertEquals(want[i].y() * Swing.HEIGHT, got.y() * Swing.HEIGHT, 1.5);
            }
        }
        // Extraction writes a profile next to the video that records the sample count and the
        // inference delegate.
        JSONObject profile = new JSONObject(java.nio.file.Files.readString(
                new File(video.getParentFile(), "extraction-profile.json").toPath()));
        assertEquals(40, profile.getInt("samples"));
        assertTrue(profile.getString("delegate").equals("CPU"));
    }

    @Test
    public void rotatedVideoIsTurnedUpright() throws Exception {
        File video = Swing.mp4(new File(files, "turned/video.mp4"), 1000);
        // After rotation the frame aspect becomes HEIGHT over WIDTH, and each point maps to x = 1
        // minus the drawn y and y = the drawn x.
        Swing.rotate90(video);
        // 1000 ms sampled every 500 ms gives two frames.
        List<SwingEngine.Frame> frames = SavedVideoAnalyzer.extract(app, video, 500, p -> { });
        assertEquals(2, frames.size());
        SwingEngine.Frame frame = frames.get(1);
        assertEquals((float) Swing.HEIGHT / Swing.WIDTH, frame.aspect(), 0.001f);
        SwingEngine.Point[] want = Swing.pose(frame.time());
        for (int i : Swing.DRAWN) {
            assertEquals(1 - want[i].y(), frame.points()[i].x(), 1.5 / Swing.HEIGHT);
            assertEquals(want[i].x(), frame.points()[i].y(), 1.5 / Swing.WIDTH);
        }
    }
}
