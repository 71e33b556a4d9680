/*
 * Drives SwingEngine frame by frame and SwingWindowLocator over whole frame lists, all built from
 * the scripted Swing. The engine tests watch the phase and guidance as frames arrive: the full
 * path to COMPLETE, time gaps, and a finish that never settles. The locator tests edit the frame
 * list by lowering or shaking the arms, removing a span, or cutting the media end, and then check
 * which window comes back and how its range is padded.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** SwingEngine and SwingWindowLocator rules. */
public class SwingRulesTest {
    private static SwingEngine.Frame frame(long t) {
        return new SwingEngine.Frame(t, Swing.pose(t), 0.75f);
    }

    @Test
    public void engineRunsThroughEveryPhaseToComplete() {
        SwingEngine engine = new SwingEngine(false);
        List<SwingEngine.Phase> seen = new ArrayList<>();
        for (SwingEngine.Frame f : Swing.frames(5000, 33)) {
            engine.accept(f);
            // A phase is recorded only when it changes, so the list holds each distinct run of
            // phases in order.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != engine.phase) seen.add(engine.phase);
        }
        assertEquals(List.of(SwingEngine.Phase.FRAMING, SwingEngine.Phase.READY,
                SwingEngine.Phase.BACKSWING, SwingEngine.Phase.RETURN, SwingEngine.Phase.FINISH,
                SwingEngine.Phase.COMPLETE), seen);
        assertTrue(engine.result.backswingMs() > 150 && engine.result.returnMs() >= 80);
        assertEquals(1.0, engine.result.confidence(), 1e-6);
        // The address frame has to fall in the held address part, which lasts up to 2000 ms, or
        // just after it.
        assertTrue(engine.addressFrame.time() >= 1200 && engine.addressFrame.time() < 2300);
    }

    @Test
    public void gapOver300MsResetsActiveSwingButNotReady() {
        SwingEngine engine = new SwingEngine(false);
        for (long t = 0; t <= 1800; t += 33) engine.accept(frame(t));
        assertEquals(SwingEngine.Phase.READY, engine.phase);
        // This frame arrives 323 ms after the one at 1800, yet READY holds, because a gap resets
        // only a swing already in progress.
        engine.accept(frame(1800 + 33 + 290));
        assertEquals(SwingEngine.Phase.READY, engine.phase);
        for (long t = 2200; t <= 2500; t += 33) engine.accept(frame(t));
        // The hands start moving at 2000, so frames up to 2500 are in BACKSWING.
        assertEquals(SwingEngine.Phase.BACKSWING, engine.phase);
        // A gap of 301 ms during the backswing resets the engine to FRAMING and asks for the
        // address again.
        engine.accept(frame(2500 + 301));
        assertEquals(SwingEngine.Phase.FRAMING, engine.phase);
        assertEquals("Lower your hands to your address position.", engine.guidance);
        // The hands are still high at 2700, so the engine does not go back to READY.
        engine.accept(frame(2700));
        assertEquals(SwingEngine.Phase.FRAMING, engine.phase);
    }

    @Test
    public void unsettledFinishIsDropped() {
        SwingEngine engine = new SwingEngine(false);
        for (long t = 0; t < 3500; t += 33) engine.accept(frame(t));
        assertEquals(SwingEngine.Phase.FINISH, engine.phase);
        // The hands keep swinging up and down past the finish, so it never settles.
        for (long t = 3500; t < 7000; t += 33) {
            SwingEngine.Point[] p = Swing.pose(3500);
            // dy switches between 0 and 0.05 on each 33 ms step, so the wrists never hold still.
            float dy = (t / 33) % 2 == 0 ? 0f : 0.05f;
            p[15] = new SwingEngine.Point(p[15].x(), p[15].y() + dy, 1f);
            p[16] = new SwingEngine.Point(p[16].x(), p[16].y() + dy, 1f);
            engine.accept(new SwingEngine.Frame(t, p, 0.75f));
            // Stops at the first change, so the checks below see the state left by the drop.
            if (engine.phase != SwingEngine.Phase.FINISH) break;
        }
        assertEquals(SwingEngine.Phase.FRAMING, engine.phase);
        assertEquals("Finish not settled. Original recording retained; try another swing.", engine.guidance);
        assertNull(engine.result);
    }

    @Test
    public void locatorEndsOnHeldFollowThrough() {
        List<SwingWindowLocator.Window> windows = SwingWindowLocator.locate(Swing.frames(5000, 33), 5000, false, false);
        assertEquals(1, windows.size());
        SwingWindowLocator.Window w = windows.get(0);
        assertEquals("held_follow_through_arm_and_wrist", w.endMethod());
        // The window starts 1500 ms before motion start, clamped at 0.
        assertEquals(Math.max(0, w.motionStart() - 1500), w.range().start());
        // A held finish closes the window 300 ms after the finish was observed.
        assertEquals(w.finishObserved() + 300, w.range().end());
        assertTrue(w.motionStart() < w.wristReturn() && w.wristReturn() < w.finishObserved());
    }

    /** After the finish the arms hang down beside the body for the rest of the clip. */
    private static List<SwingEngine.Frame> loweredArms() {
        List<SwingEngine.Frame> frames = new ArrayList<>();
        for (SwingEngine.Frame f : Swing.frames(6000, 33)) {
            SwingEngine.Point[] p = f.points().clone();
            // From 3900 the elbows and wrists sit beside the hips (hips at x .37 and .63, y .52).
            if (f.time() >= 3900) {
                p[13] = new SwingEngine.Point(.62f, .45f, 1f);
                p[14] = new SwingEngine.Point(.38f, .45f, 1f);
                p[15] = new SwingEngine.Point(.64f, .62f, 1f);
                p[16] = new SwingEngine.Point(.36f, .62f, 1f);
            }
            frames.add(new SwingEngine.Frame(f.time(), p, f.aspect()));
        }
        return frames;
    }

    @Test
    public void locatorEndsWhenArmsAreLowered() {
        List<SwingEngine.Frame> frames = loweredArms();
        // The held check would end the window first, so the hands only pause briefly at the top.
        frames.replaceAll(f -> f.time() >= 3500 && f.time() < 3900 && f.time() % 66 == 0
                ? new SwingEngine.Frame(f.time(), shifted(f.points()), f.aspect()) : f);
        List<SwingWindowLocator.Window> windows = SwingWindowLocator.locate(frames, 6000, false, false);
        assertEquals(1, windows.size());
        assertEquals("follow_through_then_arm_lowered", windows.get(0).endMethod());
        // Lowered arms close the window 100 ms after the finish, compared with 300 ms for a held
        // finish.
        assertEquals(windows.get(0).finishObserved() + 100, windows.get(0).range().end());
    }

    private static SwingEngine.Point[] shifted(SwingEngine.Point[] points) {
        SwingEngine.Point[] p = points.clone();
        // Left-side points 13 and 15 move right and right-side points 14 and 16 move left, each by
        // 0.1.
        for (int i : new int[]{13, 15}) p[i] = new SwingEngine.Point(p[i].x() + .1f, p[i].y(), 1f);
        for (int i : new int[]{14, 16}) p[i] = new SwingEngine.Point(p[i].x() - .1f, p[i].y(), 1f);
        return p;
    }

    @Test
    public void locatorAbandonsCandidateAfterGap() {
        List<SwingEngine.Frame> frames = new ArrayList<>(Swing.frames(5000, 33));
        // Removing times 3201–3597 leaves a 462 ms gap, from 3168 to 3630, across the move into
        // the finish.
        frames.removeIf(f -> f.time() > 3200 && f.time() < 3600);
        assertTrue(SwingWindowLocator.locate(frames, 5000, false, false).isEmpty());
    }

    @Test
    public void locatorDropsWindowCutByMediaEnd() {
        SwingWindowLocator.Window full = SwingWindowLocator.locate(Swing.frames(5000, 33), 5000, false, false).get(0);
        // The media ends before the frame that would close the window, so none is kept.
        long end = full.finishObserved();
        // With the media ending at finishObserved, the frame that would close the window lies past
        // the media, so no window is returned.
        assertTrue(SwingWindowLocator.locate(Swing.frames(5000, 33), end, false, false).isEmpty());
        // The window ends at the media end when the finish margin runs past it.
        SwingWindowLocator.Window clamped = SwingWindowLocator.locate(Swing.frames(5000, 33), end + 100, false, false).get(0);
        // Here the range end is the media end, which is shorter than the usual finish + 300.
        assertEquals(end + 100, clamped.range().end());
    }
}
