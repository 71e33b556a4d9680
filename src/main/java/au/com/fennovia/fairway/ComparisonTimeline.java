/*
 * Converts slider progress to video times and validates a captured setup time.
 */
package au.com.fennovia.fairway;

public final class ComparisonTimeline {
    private ComparisonTimeline() {
    }

    // Maps progress 0..1000 piecewise-linearly onto the four key times.
    public static long at(long[] keyTimes, int progress) {
        // keyTimes needs four entries; for example, progress 500 with keys 0, 900, 1200 and 1500
        // gives 1050.
        progress = Math.max(0, Math.min(1000, progress));
        int[] keys = {0, 333, 667, 1000};
        int segment = progress <= keys[1] ? 0 : progress <= keys[2] ? 1 : 2;
        double ratio = (progress - keys[segment]) / (double) (keys[segment + 1] - keys[segment]);
        return keyTimes[segment] + Math.round((keyTimes[segment + 1] - keyTimes[segment]) * ratio);
    }

    public static long setup(long captured, long motionStart) {
        // Returns -1 for negative times or times after motionStart.
        return captured >= 0 && captured <= motionStart ? captured : -1L;
    }
}
