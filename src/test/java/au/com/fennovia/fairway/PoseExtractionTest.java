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
        File video = Swing.mp4(new File(files, "clip/video.mp4"), 4000);
        List<SwingEngine.Frame> frames = SavedVideoAnalyzer.extract(app, video, 100, p -> { });
        assertEquals(40, frames.size());
        for (SwingEngine.Frame frame : frames) {
            assertEquals(0, frame.time() % 100, 1);
            assertEquals(0.75f, frame.aspect(), 0.001f);
            SwingEngine.Point[] want = Swing.pose(frame.time());
            for (int i = 0; i < 33; i++) {
                SwingEngine.Point got = frame.points()[i];
                assertEquals(want[i].confidence(), got.confidence(), 0);
                if (want[i].confidence() == 0) continue;
                assertEquals(want[i].x() * Swing.WIDTH, got.x() * Swing.WIDTH, 1.5);
                assertEquals(want[i].y() * Swing.HEIGHT, got.y() * Swing.HEIGHT, 1.5);
            }
        }
        JSONObject profile = new JSONObject(java.nio.file.Files.readString(
                new File(video.getParentFile(), "extraction-profile.json").toPath()));
        assertEquals(40, profile.getInt("samples"));
        assertTrue(profile.getString("delegate").equals("CPU"));
    }
}
