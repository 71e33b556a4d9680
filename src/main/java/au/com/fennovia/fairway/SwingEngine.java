/*
 * Runs a per-frame state machine over pose samples: accept moves the phase from FRAMING through
 * READY, BACKSWING and optionally RETURN to FINISH and COMPLETE, judging each step from the wrist
 * height and body height that TrackingQuality.sample reports, where a smaller y is higher. Frames
 * must arrive with strictly increasing times. Gaps, lost tracking and timeouts call reset, which
 * returns the engine to FRAMING with new guidance text. Once complete, result holds the timings,
 * mean tracking confidence and lead elbow angle, and later frames are ignored.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Detects an address, backswing, return and finish cycle in pose samples. */
public final class SwingEngine {
    public static final int[] JOINTS =
            {11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 27, 28};

    public enum Phase { FRAMING, READY, BACKSWING, RETURN, FINISH, COMPLETE }

    public record Point(float x, float y, float confidence) {}
    public record Frame(long time, Point[] points, float aspect) {
        public Frame(long time, Point[] points) { this(time, points, 1f); }
    }
    public record Result(long backswingMs, long returnMs, double confidence,
                         double leadElbowAtTop, String cue, List<Frame> frames) {}

    public Phase phase = Phase.FRAMING;
    public Frame addressFrame;
    public Result result;
    public String guidance = "Place phone face-on, hip height. Keep your full body in view.";

    private final boolean leftHanded;
    private final boolean downLine;
    /**
     * start and top are when the backswing began and when the wrist was highest; returned is when
     * the wrist came back to address level; lastTime is the last accepted frame time, -1 before
     * any.
     */
    private long stableSince = -1, start, top, returned, lastTime = -1;
    /**
     * addressY is the wrist height at address, minY the highest wrist (smallest y) in the
     * backswing, previousY the previous framing wrist, finishAnchor the wrist height the finish
     * hold is measured against.
     */
    private float addressY, minY, previousY, finishAnchor;
    private long finishStableSince = -1, finishOcclusionSince = -1, readyStableSince = -1;
    private float bodyHeight = 0.4f, readyAnchorWrist;
    private int falling;
    private final List<Frame> frames = new ArrayList<>();

    public SwingEngine(boolean leftHanded) { this(leftHanded, false); }
    public SwingEngine(boolean leftHanded, boolean downLine) {
        this.leftHanded = leftHanded;
        this.downLine = downLine;
    }

    /** True when all required joints have high confidence, sit inside the visible frame and the body height is plausible. */
    public static boolean framed(Point[] p) {
        // Index 28 is the highest joint read, so at least 29 points are needed.
        if (p == null || p.length < 29) return false;
        for (int i : JOINTS) {
            if (p[i] == null || !Float.isFinite(p[i].x) || !Float.isFinite(p[i].y)
                    || !Float.isFinite(p[i].confidence) || p[i].confidence < .65
                    || p[i].x < .04 || p[i].x > .96 || p[i].y < .04 || p[i].y > .96)
                return false;
        }
        // Mean ankle y minus mean shoulder y; with y growing downward a standing body gives a
        // positive span, e.g. shoulders .2 and ankles .85 give .65 and pass.
        float torso = (p[27].y + p[28].y - p[11].y - p[12].y) / 2;
        return torso > .25 && torso < .8;
    }

    public void accept(Frame f) {
        // Duplicate or out-of-order times are dropped, as is everything after COMPLETE.
        if (phase == Phase.COMPLETE || f.time <= lastTime) return;
        // A gap over 300 ms once a swing is under way restarts from FRAMING, and this same frame
        // is then processed as a framing frame.
        if (lastTime >= 0 && f.time - lastTime > 300
                && phase != Phase.FRAMING && phase != Phase.READY) {
            reset("Tracking interrupted. Try again in brighter light.");
        }
        lastTime = f.time;
        TrackingQuality.Sample quality =
                TrackingQuality.sample(f.points, downLine || phase == Phase.FINISH);
        // In FINISH a failed sample is tolerated for up to one second while joints 11, 12, 23, 24
        // and one of 27 or 28 stay visible; the frame is kept but the finish hold restarts.
        if (quality == null && phase == Phase.FINISH
                && TrackingQuality.visible(f.points, 11, 12, 23, 24)
                && (TrackingQuality.visible(f.points, 27)
                    || TrackingQuality.visible(f.points, 28))) {
            if (finishOcclusionSince < 0) finishOcclusionSince = f.time;
            if (f.time - finishOcclusionSince <= 1_000) {
                frames.add(f);
                finishStableSince = -1;
                guidance = "Following swing; waiting for hand tracking to return.";
                return;
            }
        }
        if (quality == null) {
            reset("Step back until shoulders, wrists and ankles are visible.");
            return;
        }
        // Clearing the occlusion start here gives each later dropout its own full second.
        finishOcclusionSince = -1;
        float wristY = quality.wristY();
        bodyHeight = quality.height();

        if (phase == Phase.FRAMING) {
            float shoulderY = (f.points[11].y + f.points[12].y) / 2;
            // Hands higher than a quarter body height below the shoulder midpoint are not an
            // address; shoulders at .3 with body height .4 need wrists at .4 or lower.
            if (wristY < shoulderY + bodyHeight * 0.25f) {
                stableSince = -1;
                guidance = "Lower your hands to your address position."; return;
            }
            // The hold timer restarts when the wrist moves more than .018 between consecutive
            // frames, so READY needs 1.2 s of small frame-to-frame steps.
            if (stableSince < 0 || Math.abs(wristY - previousY) > 0.018) stableSince = f.time;
            previousY = wristY;
            guidance = "Hold your address position steady.";
            if (f.time - stableSince >= 1_200) {
                phase = Phase.READY;
                addressFrame = f;
                addressY = minY = readyAnchorWrist = wristY;
                readyStableSince = f.time;
                guidance = "Ready. Swing when you like.";
            }
            return;
        }

        if (phase == Phase.READY) {
            // Backswing starts once the wrist rises more than .10 body heights above address; with
            // addressY .7 and body height .5 that is any wrist above .65. Frames collected earlier
            // are dropped so the result starts here.
            if (wristY < addressY - bodyHeight * 0.10f) {
                phase = Phase.BACKSWING;
                start = f.time;
                minY = wristY;
                top = f.time;
                frames.clear();
            } else {
                // While waiting, addressFrame follows the latest frame whose wrist has stayed
                // within .015 body heights of an anchor for 250 ms inside a .03 band around
                // addressY; addressY itself is not moved.
                if (Math.abs(wristY - addressY) <= bodyHeight * 0.03f) {
                    if (readyStableSince < 0
                            || Math.abs(wristY - readyAnchorWrist)
                                    > bodyHeight * 0.015f) {
                        readyStableSince = f.time;
                        readyAnchorWrist = wristY;
                    }
                    if (f.time - readyStableSince >= 250) addressFrame = f;
                } else readyStableSince = -1;
                return;
            }
        }

        frames.add(f);
        // start is set on entering BACKSWING, so this caps the whole swing at 8 s from then.
        if (f.time - start > 8_000) {
            reset("No complete swing detected. Set up and try again.");
            return;
        }

        if (phase == Phase.BACKSWING) {
            if (wristY < minY) { minY = wristY; top = f.time; falling = 0; }
            // falling counts frames more than .06 body heights below the crest; a new crest sets
            // it back to zero.
            if (wristY > minY + bodyHeight * 0.06f) falling++;
            // A swing needs a rise over .35 body heights with the crest at least 150 ms after
            // start. A wrist already back within .10 of address 80 ms after the crest goes
            // straight to FINISH; otherwise two falling frames mark RETURN.
            if (addressY - minY > bodyHeight * 0.35f && top - start >= 150) {
                if (wristY >= addressY - bodyHeight * 0.10f && f.time - top >= 80) {
                    returned = f.time;
                    phase = Phase.FINISH;
                    finishStableSince = -1;
                }
                else if (falling >= 2) phase = Phase.RETURN;
            }
        } else if (phase == Phase.RETURN && wristY >= addressY - bodyHeight * 0.10f) {
            returned = f.time;
            phase = Phase.FINISH;
            finishStableSince = -1;
        } else if (phase == Phase.FINISH) {
            // The hold restarts whenever the wrist leaves a .04 body-height band around the
            // anchor; completion needs 1 s since the return plus 400 ms inside one band, and 3 s
            // without that resets.
            if (finishStableSince < 0
                    || Math.abs(wristY - finishAnchor) > bodyHeight * 0.04f) {
                finishStableSince = f.time;
                finishAnchor = wristY;
            }
            if (f.time - returned >= 1_000
                    && f.time - finishStableSince >= 400) complete();
            else if (f.time - returned > 3_000) {
                reset("Finish not settled. Original recording retained; try another swing.");
            }
        }
    }

    /**
     * result and the timing fields are not cleared here; timings are set again before they are
     * next read.
     */
    private void reset(String next) {
        phase = Phase.FRAMING;
        stableSince = -1;
        readyStableSince = -1;
        addressFrame = null;
        finishOcclusionSince = -1;
        frames.clear();
        falling = 0;
        guidance = next;
    }

    /** Summary of the swing observed so far; only available during the finish phase. */
    public Result partialSequence() {
        return phase == Phase.FINISH ? summarizeObserved() : null;
    }

    private Result summarizeObserved() {
        long back = top - start;
        long down = returned - top;
        // back runs from start to crest and down from crest to return; 700 ms and 300 ms pass,
        // while a return more than 2 s after the crest yields null.
        if (frames.isEmpty() || back < 150 || down < 80 || down > 2_000) return null;
        // Mean sample confidence over kept frames whose sample is non-null, or 0 when none are.
        double conf = frames.stream()
                .map(f -> TrackingQuality.sample(f.points, true))
                .filter(Objects::nonNull)
                .mapToDouble(TrackingQuality.Sample::confidence).average().orElse(0);
        // Picks the frame nearest in time to the crest; frames is non-empty here, so orElseThrow
        // cannot fire.
        Frame topFrame = frames.stream()
                .min(Comparator.comparingLong(f -> Math.abs(f.time - top))).orElseThrow();
        // The lead arm is joints 11, 13, 15 for right-handed and 12, 14, 16 for left-handed
        // players.
        int shoulder = leftHanded ? 12 : 11, elbow = leftHanded ? 14 : 13,
                wrist = leftHanded ? 16 : 15;
        double leadElbow = TrackingQuality.angle(topFrame, shoulder, elbow, wrist);
        return new Result(back, down, conf, leadElbow,
                "Review your recorded swing before changing technique.", List.copyOf(frames));
    }

    private void complete() {
        Result observed = summarizeObserved();
        // Timings outside the summary's limits send the engine back to FRAMING instead of
        // completing.
        if (observed == null) {
            reset("Timing uncertain. Try another swing.");
            return;
        }
        result = observed;
        phase = Phase.COMPLETE;
        guidance = result.cue();
    }

    public static double angle(Point a, Point b, Point c) {
        // Angle at b between the rays to a and c, in degrees; a (1,0), b (0,0), c (0,1) gives 90.
        double abx = a.x - b.x, aby = a.y - b.y, cbx = c.x - b.x, cby = c.y - b.y;
        double den = Math.hypot(abx, aby) * Math.hypot(cbx, cby);
        // A ray of near-zero length leaves the angle undefined.
        if (den < 1e-8) return Double.NaN;
        // Clamping keeps rounding from pushing the cosine outside acos's [-1, 1] domain, where it
        // would return NaN.
        double dot = Math.max(-1, Math.min(1, (abx * cbx + aby * cby) / den));
        return Math.toDegrees(Math.acos(dot));
    }

    public static double angle(Point a, Point b, Point c, float aspect) {
        // Scaling x by aspect puts both axes in the same units before measuring.
        return angle(new Point(a.x * aspect, a.y, a.confidence),
                new Point(b.x * aspect, b.y, b.confidence),
                new Point(c.x * aspect, c.y, c.confidence));
    }
}
