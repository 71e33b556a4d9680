/*
 * Decides whether one measured value may become coaching advice by testing it against a single
 * approved target. assess runs its checks in a fixed order, so the first failing check picks the
 * plain-language reason returned. Only an observation whose whole uncertainty band lies outside
 * the target range yields supported advice, which carries the target's issue, action, drill and
 * improvement texts.
 */
package au.com.fennovia.fairway;

import java.util.Objects;

/**
 * Fixed rule checks over measured values, their camera context and a complete, coach-approved
 * target. Ambiguous or incomplete input is explicitly withheld rather than turned into advice.
 */
public final class FundamentalsRules {
    /**
     * Context equality is record equality over all five fields, so any difference in view,
     * handedness, club, calibration id or camera flag blocks a comparison.
     */
    public record Context(String view, String handedness, String club, String calibrationId, boolean cameraFixed) {}

    public record Observation(String metric, double value, double uncertainty, Context context,
                              boolean visible, boolean validated) {}

    public record Target(String metric, double low, double high, Context context, String author,
                         String evidenceSource, boolean coachApproved, String issue, String action,
                         String drill, String improvement) {}

    public record Advice(boolean correctionSupported, String explanation, String issue,
                         String action, String drill, String improvement) {}

    public static Advice assess(Observation observation, Target target) {
        if (observation == null || !observation.visible() || !Double.isFinite(observation.value()))
            return withheld("I could not see this part of the swing clearly enough.");
        // Besides the approval flag, author and evidence source must both be non-blank.
        if (target == null || !target.coachApproved() || blank(target.author()) || blank(target.evidenceSource()))
            return withheld("I can show this movement, but I do not yet have a checked coaching target for you.");
        // A negative or non-finite uncertainty would break the band test below, so such
        // observations are withheld here.
        if (!observation.validated() || !Double.isFinite(observation.uncertainty()) || observation.uncertainty() < 0)
            return withheld("This measurement has not been checked well enough to recommend a change.");
        if (!Objects.equals(observation.metric(), target.metric()) || !same(observation.context(), target.context()))
            return withheld("This comparison uses a different camera setup or swing type, so I cannot use it to recommend a change.");
        if (!Double.isFinite(target.low()) || !Double.isFinite(target.high()) || target.low() > target.high()
                || blank(target.issue()) || blank(target.action()) || blank(target.drill()) || blank(target.improvement()))
            return withheld("The coaching plan needs a clear action and a way to check improvement.");
        // Advice is withheld whenever value ± uncertainty touches [low, high]: value 30,
        // uncertainty 3, target 20–28 gives 27 ≤ 28, so it is withheld, while value 32 gives 29 >
        // 28 and is supported.
        if (observation.value() + observation.uncertainty() >= target.low()
                && observation.value() - observation.uncertainty() <= target.high())
            return withheld("This observation does not establish a change outside your checked coaching target.");
        return new Advice(true, "This measured difference is outside the target agreed for this camera setup.",
                target.issue(), target.action(), target.drill(), target.improvement());
    }

    /**
     * Both contexts must be present and marked fixed, with a non-blank calibration id; checking
     * only a's id suffices because equals then forces b's to match.
     */
    private static boolean same(Context a, Context b) {
        return a != null && b != null && a.cameraFixed() && b.cameraFixed() && !blank(a.calibrationId())
                && a.equals(b);
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }

    private static Advice withheld(String reason) {
        // Withheld advice uses empty strings rather than null for every coaching field.
        return new Advice(false, reason, "", "", "", "");
    }

    private FundamentalsRules() {}
}
