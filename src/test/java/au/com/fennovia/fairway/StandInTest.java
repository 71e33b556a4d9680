package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandInTest {
    @Test
    public void videoRoundTrip() throws Exception {
        File video = Swing.mp4(new File(RuntimeEnvironment.getApplication().getFilesDir(), "v/video.mp4"), 4000);
        List<Bitmap> got = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        SequentialVideoDecoder.decode(video, 33, (b, t, d) -> { times.add(t); });
        System.out.println("frames " + times.size() + " " + times);
        long start = System.currentTimeMillis();
        List<SwingEngine.Frame> frames = SavedVideoAnalyzer.extract(RuntimeEnvironment.getApplication(), video, 33, p -> {});
        System.out.println("extract ms " + (System.currentTimeMillis() - start));
        for (SwingEngine.Frame f : frames) {
            SwingEngine.Point[] want = Swing.pose(f.time());
            double worst = 0;
            for (int i : Swing.DRAWN) {
                worst = Math.max(worst, Math.abs(f.points()[i].x() - want[i].x()) * Swing.WIDTH);
                worst = Math.max(worst, Math.abs(f.points()[i].y() - want[i].y()) * Swing.HEIGHT);
                if (f.points()[i].confidence() < 1) System.out.println("missing " + i + " at " + f.time());
            }
            if (worst > 1.5) System.out.println("t=" + f.time() + " worst " + worst);
        }
    }
}
