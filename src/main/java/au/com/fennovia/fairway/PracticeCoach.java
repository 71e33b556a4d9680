/*
 * Turns a list of comparable swing timings into one piece of practice advice, judged only by how
 * much the ratio of up time to down time varies. Fewer than five usable timings yields baseline
 * advice. Otherwise the coefficient of variation picks a steadier-rhythm drill above 20%, or a
 * keep-going message tailored by goal and experience.
 */
package au.com.fennovia.fairway;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Observation-led practice help with no shot-quality scoring. */
public final class PracticeCoach {

    public record Timing(double up, double down) {
        public double ratio() { return up / down; }
    }

    public record Advice(String cue, String evidence, String drill,
                         int samples, double variationPercent) {}

    public static Advice advise(List<Timing> comparable, String experience, String goal) {
        List<Double> ratios = new ArrayList<>();
        for (Timing t : comparable) {
            // Skips implausibly short or non-finite timings before forming a baseline.
            if (t.up() >= 150 && t.down() >= 80 && Double.isFinite(t.ratio())) {
                ratios.add(t.ratio());
            }
        }
        int samples = ratios.size();
        // Variation is returned as NaN here because no spread is computed from fewer than five
        // ratios.
        if (samples < 5) {
            return new Advice(
                    "Build a baseline with five easy swings using this club.",
                    samples + " comparable swings; at least five are needed before judging consistency.",
                    "Keep the same face-on camera position. Make comfortable practice swings with one club; review one session at a time.",
                    samples, Double.NaN);
        }
        // Variance divides by the sample count, and every ratio is positive, so the mean is never
        // zero. Ratios 3, 3, 3, 3 and 4 give a mean of 3.2, a standard deviation of 0.4 and 12.5%
        // variation, which takes the steady branch.
        double mean = ratios.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double variance = ratios.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0);
        double variation = 100.0 * Math.sqrt(variance) / mean;
        String evidence = String.format(Locale.UK,
                "%d comparable swings: wrist-path ratio variation %.0f%% (coefficient of variation). This is repeatability, not swing quality.",
                samples, variation);
        // Any goal other than "distance", including null, gets the consistent-practice label.
        String goalLabel = "distance".equals(goal) ? "gradually adding pace" : "consistent practice";
        if (variation > 20.0) return new Advice(
                "Use one comfortable rhythm for your next three practice swings.", evidence,
                "Rehearse three slow swings, then three at your usual pace with the same club. Compare the timing spread; do not chase a universal tempo ratio.",
                samples, variation);
        return new Advice("Repeat this comfortable rhythm while you work on " + goalLabel + ".",
                evidence, "Make three more swings at a comfortable pace. " + (
                "getting_started".equals(experience)
                        ? "Keep the focus on finishing in balance."
                        : "Compare your own phase-aligned replays before changing technique."),
                samples, variation);
    }
}
