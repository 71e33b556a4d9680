/*
 * Finds swing windows by replaying frames through a fresh SwingEngine until it reaches FINISH,
 * which fixes the backswing start and wrist-return time. After that the engine is no longer fed;
 * each frame is checked per side for one of two endings: the arm lowering after the elbow crested,
 * or elbow and wrist holding still near or above shoulder height. An ending adds a Window from 1.5
 * s before the backswing to a padded finish time. Any ending, long gap, lost torso or overlong
 * follow-through starts a new engine for the next swing.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;
import java.util.List;

/** Locates complete swing windows in a sequence of pose frames. */
public final class SwingWindowLocator {
    public record Window(TrimTimeline.Range range, long motionStart, long wristReturn,
                         long finishObserved, String endMethod) {}

    public static List<Window> locate(List<SwingEngine.Frame> frames, long mediaDurationMs,
                                      boolean leftHanded, boolean downLine) {
        List<Window> out = new ArrayList<>();
        SwingEngine engine = new SwingEngine(leftHanded, downLine);
        long start = -1, wristReturn = -1, lastAccepted = -1;
        float bodyHeight = .4f;
        // Per side, 0 for joints 11/13/15 and 1 for 12/14/16: elbow height at the return, the
        // highest elbow (smallest value) since then, and its time.
        double[] returnElbowHeight = new double[2], elbowCrest = new double[2];
        long[] elbowCrestTime = new long[2], armLoweringSince = {-1, -1},
                followHoldSince = {-1, -1};
        SwingEngine.Frame[] followHoldAnchor = new SwingEngine.Frame[2];
        for (SwingEngine.Frame f : frames) {
            // Frames at or past the media duration end the scan; a swing still open then yields no
            // window.
            if (f.time() >= mediaDurationMs) break;
            if (wristReturn < 0) {
                SwingEngine.Phase before = engine.phase;
                engine.accept(f);
                // start is overwritten on every entry into BACKSWING, so an engine reset followed
                // by a new swing moves it forward.
                if (before != SwingEngine.Phase.BACKSWING
                        && engine.phase == SwingEngine.Phase.BACKSWING) start = f.time();
                if (engine.phase == SwingEngine.Phase.FINISH) {
                    wristReturn = f.time();
                    // Body height is fixed from the engine's address frame and used for every
                    // later measurement in this window.
                    bodyHeight = TrackingQuality.sample(engine.addressFrame.points(),
                            downLine).height();
                    for (int i = 0; i < 2; i++) {
                        returnElbowHeight[i] = elbowHeight(f, i, bodyHeight);
                        elbowCrest[i] = returnElbowHeight[i];
                        elbowCrestTime[i] = wristReturn;
                        armLoweringSince[i] = followHoldSince[i] = -1;
                        followHoldAnchor[i] = null;
                    }
                    // lastAccepted is cleared so the gap check below starts with the first
                    // follow-through frame.
                    lastAccepted = -1;
                }
                continue;
            }
            // && binds tighter than ||, so the window is abandoned on a gap over 350 ms between
            // follow-through frames or whenever joints 11, 12, 23 and 24 are not all visible.
            if (lastAccepted >= 0 && f.time() - lastAccepted > 350
                    || !TrackingQuality.visible(f.points(), 11, 12, 23, 24)) {
                engine = new SwingEngine(leftHanded, downLine);
                wristReturn = start = lastAccepted = -1;
                continue;
            }
            // One and a half times the backswing-to-return time, clamped to 4–10 s: 2 s gives 3 s,
            // raised to 4 s; 8 s gives 12 s, cut to 10 s.
            long followLimit = Math.max(4_000, Math.min(10_000, (wristReturn - start) * 3 / 2));
            if (f.time() - wristReturn > followLimit) {
                engine = new SwingEngine(leftHanded, downLine);
                wristReturn = start = lastAccepted = -1;
                continue;
            }
            lastAccepted = f.time();
            String endMethod = null;
            long observedFinish = -1;
            for (int i = 0; i < 2; i++) {
                double elbowY = elbowHeight(f, i, bodyHeight);
                int wrist = i + 15;
                // returnElbowHeight is NaN when that elbow was not visible at the return, which
                // disables this check for that side.
                if (Double.isFinite(elbowY) && Double.isFinite(returnElbowHeight[i])) {
                    if (elbowY < elbowCrest[i]) {
                        elbowCrest[i] = elbowY;
                        elbowCrestTime[i] = f.time();
                    }
                    boolean loweredWrist = false;
                    // returnElbowHeight is set only at the return, so this asks for an elbow
                    // crest .12 body heights above that level, a .12 drop since, and a crest at
                    // least 300 ms old.
                    if (returnElbowHeight[i] - elbowCrest[i] >= .12
                            && elbowY - elbowCrest[i] >= .12
                            && f.time() - elbowCrestTime[i] >= 300) {
                        float shoulder = (f.points()[11].y() + f.points()[12].y()) / 2;
                        // Measured in body heights below the shoulder midpoint, the wrist must be
                        // at least .3 down and .10 below the elbow; elbow .25 and wrist .4 pass,
                        // wrist .33 does not.
                        loweredWrist = TrackingQuality.visible(f.points(), wrist)
                                && (f.points()[wrist].y() - shoulder) / bodyHeight >= .3
                                && (f.points()[wrist].y() - shoulder) / bodyHeight
                                    - elbowY >= .10;
                    }
                    if (!loweredWrist) armLoweringSince[i] = -1;
                    else {
                        if (armLoweringSince[i] < 0) armLoweringSince[i] = f.time();
                        // The lowered arm must last 200 ms and the follow-through 800 ms; the end
                        // is then padded by 100 ms.
                        if (f.time() - armLoweringSince[i] >= 200
                                && f.time() - wristReturn >= 800) {
                            endMethod = "follow_through_then_arm_lowered"; observedFinish = f.time() + 100;
                            break;
                        }
                    }
                } else armLoweringSince[i] = -1;
            }
            // Runs only when no arm-lowering ending was found on this frame.
            for (int i = 0; i < 2 && endMethod == null; i++) {
                int elbow = 13 + i, wrist = 15 + i;
                if (!TrackingQuality.visible(f.points(), elbow, wrist)
                        || !Double.isFinite(returnElbowHeight[i])
                        || returnElbowHeight[i] - elbowCrest[i] < .12) {
                    followHoldAnchor[i] = null; followHoldSince[i] = -1; continue;
                }
                double movement = 0;
                // Movement is the larger displacement of elbow or wrist relative to that side's
                // shoulder since the anchor frame, x scaled by the current aspect, in body
                // heights.
                if (followHoldAnchor[i] != null) for (int j : new int[] { elbow, wrist }) {
                    SwingEngine.Point now = f.points()[j], then = followHoldAnchor[i].points()[j];
                    SwingEngine.Point shoulder = f.points()[11 + i];
                    SwingEngine.Point anchorShoulder = followHoldAnchor[i].points()[11 + i];
                    movement = Math.max(movement, Math.hypot(
                            ((now.x() - shoulder.x()) - (then.x() - anchorShoulder.x())) * f.aspect(),
                            (now.y() - shoulder.y()) - (then.y() - anchorShoulder.y())) / bodyHeight);
                }
                // Moving more than .08 body heights re-anchors and restarts the hold.
                if (followHoldAnchor[i] == null || movement > .08) {
                    followHoldAnchor[i] = f; followHoldSince[i] = f.time();
                }
                float shoulder = (f.points()[11].y() + f.points()[12].y()) / 2;
                double relativeHeight = (f.points()[wrist].y() - shoulder) / bodyHeight;
                long followDuration = f.time() - wristReturn;
                // For 1 s from backswing to return, duration is max(600, 500) = 600 ms and hold
                // max(350, 300) = 350 ms; the end is padded by 300 ms.
                long requiredDuration = Math.max(600L,
                        Math.min(3_000L, (wristReturn - start) / 2));
                long requiredHold = Math.max(350L,
                        Math.min(1_500L, (wristReturn - start) * 3 / 10));
                if (relativeHeight <= .15 && followDuration >= requiredDuration
                        && f.time() - followHoldSince[i] >= requiredHold) {
                    endMethod = "held_follow_through_arm_and_wrist"; observedFinish = f.time() + 300; break;
                }
            }
            if (endMethod != null) {
                // The padded end is clipped to the media length; if that leaves it no later than
                // this frame, the swing is dropped and scanning restarts.
                long accepted = Math.min(observedFinish, mediaDurationMs);
                if (accepted <= f.time()) { engine = new SwingEngine(leftHanded, downLine); wristReturn = start = lastAccepted = -1; continue; }
                // The range starts 1.5 s before the backswing, floored at 0.
                out.add(new Window(new TrimTimeline.Range(Math.max(0, start - 1_500), accepted),
                        start, wristReturn, f.time(), endMethod));
                engine = new SwingEngine(leftHanded, downLine);
                wristReturn = start = lastAccepted = -1;
            }
        }
        return out;
    }

    /** Elbow height relative to the shoulder midpoint in body-height units; NaN when the joints are not visible. */
    private static double elbowHeight(SwingEngine.Frame f, int side, float bodyHeight) {
        // Negative values mean the elbow is above the shoulder midpoint, since y grows downward.
        if (!TrackingQuality.visible(f.points(), 11, 12, 13 + side)) return Double.NaN;
        return (f.points()[13 + side].y()
                - (f.points()[11].y() + f.points()[12].y()) / 2) / bodyHeight;
    }
}
