/*
 * Chooses one steady setup frame before swing movement begins. select anchors a run at each frame
 * that is early enough, extends the run while later frames stay close to the anchor, and keeps the
 * longest run that qualifies. It returns the frame nearest that run's middle time, or null if no
 * run qualifies.
 */
package au.com.fennovia.fairway;

import java.util.List;

public final class AddressFrameSelector {
    private AddressFrameSelector() {
    }

    // Finds the longest still address run before the movement starts and returns its middle frame.
    public static SwingEngine.Frame select(
            List<SwingEngine.Frame> frames, long movementStartMs) {
        if (frames == null) return null;
        int bestStart = -1;
        int bestEnd = -1;
        long bestDuration = -1L;
        for (int start = 0; start < frames.size(); start++) {
            SwingEngine.Frame anchor = frames.get(start);
            // Frames must be in time order, because this break assumes every later anchor is also
            // too late; with movementStartMs 2000, anchors stop after 1500 ms.
            if (anchor.time() > movementStartMs - 500) break;
            if (!addressVisible(anchor)) continue;
            double scale = height(anchor);
            int end = start;
            for (int i = start + 1; i < frames.size(); i++) {
                SwingEngine.Frame frame = frames.get(i);
                if (frame.time() > movementStartMs - 100) break;
                // A gap over 120 ms ends the run, so tracking dropouts cannot join two still
                // periods.
                if (frame.time() - frames.get(i - 1).time() > 120 || !addressVisible(frame)) break;
                // Movement is measured from the anchor, not from the previous frame, so slow drift
                // adds up and eventually breaks the run.
                double hands = displacement(anchor, frame, scale, 15, 16);
                double body = displacement(anchor, frame, scale, 11, 12, 23, 24, 27, 28);
                if (hands > .04 || body > .035) break;
                end = i;
            }
            long duration = frames.get(end).time() - anchor.time();
            // A run needs at least 500 ms and six frames; a run of equal duration keeps the
            // earlier one because the comparison is strict.
            if (duration >= 500 && end - start >= 5 && duration > bestDuration) {
                bestStart = start;
                bestEnd = end;
                bestDuration = duration;
            }
        }
        if (bestStart < 0) return null;
        // For example, a run from 1000 to 1800 ms centres on 1400; frames equally near it keep the
        // earlier one.
        long middle = (frames.get(bestStart).time() + frames.get(bestEnd).time()) / 2;
        SwingEngine.Frame best = frames.get(bestStart);
        for (int i = bestStart + 1; i <= bestEnd; i++)
            if (Math.abs(frames.get(i).time() - middle) < Math.abs(best.time() - middle))
                best = frames.get(i);
        return best;
    }

    // Vertical distance from the shoulders to the ankles.
    private static double height(SwingEngine.Frame frame) {
        var p = frame.points();
        // The result is positive when points 27 and 28 have larger y values than 11 and 12.
        return (p[27].y() + p[28].y() - p[11].y() - p[12].y()) / 2.0;
    }

    // Body visible and hands held well below the shoulders.
    private static boolean addressVisible(SwingEngine.Frame frame) {
        if (!TrackingQuality.visible(frame.points(), 11, 12, 15, 16, 23, 24, 27, 28)) return false;
        var p = frame.points();
        double scale = height(frame);
        // With a height of 0.5, the smaller y of points 15 and 16 must exceed the shoulder midline
        // y by more than 0.1.
        return scale > .2 && (Math.min(p[15].y(), p[16].y()) - (p[11].y() + p[12].y()) / 2.0) / scale > .2;
    }

    /**
     * Returns the largest single-point movement, with x scaled by the first frame's aspect and the
     * distance divided by scale; it returns zero when no indices are given.
     */
    private static double displacement(SwingEngine.Frame a, SwingEngine.Frame b, double scale, int... indices) {
        double result = 0;
        for (int index : indices)
            result = Math.max(result,
                    Math.hypot(
                            (a.points()[index].x() - b.points()[index].x()) * a.aspect(),
                            a.points()[index].y() - b.points()[index].y()) / scale);
        return result;
    }
}
