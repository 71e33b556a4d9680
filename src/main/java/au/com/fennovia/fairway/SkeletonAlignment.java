/*
 * Maps raw pose coordinates into a body-relative frame. fromAddress measures an address pose and
 * returns a Transform whose x and y methods move the midpoint of joints 27 and 28 to the origin
 * and divide by the mean length of the joint chains 11-23-25-27 and 12-24-26-28. x is first
 * multiplied by the aspect ratio so both axes share units.
 */
package au.com.fennovia.fairway;

/** Builds a coordinate space rooted at the address ankle midpoint and scaled by the mean shoulder-to-ankle length. */
public final class SkeletonAlignment {
    public record Transform(double rootX, double rootY, double aspect, double scale) {
        /**
         * Example: rootX .5, aspect 2 and scale .5 map rawX .75 to (.25 × 2) / .5 = 1.0.
         */
        public double x(double rawX) { return (rawX - rootX) * aspect / scale; }
        public double y(double rawY) { return (rawY - rootY) / scale; }
    }

    public static Transform fromAddress(SwingEngine.Point[] address, double aspect) {
        if (!Double.isFinite(aspect) || aspect <= 0
                || !TrackingQuality.visible(address, 11, 12, 27, 28)) return null;
        double sum = 0.0;
        int counted = 0;
        for (int side = 0; side < 2; side++) {
            // A side whose four chain joints are not all visible is skipped, so the scale can come
            // from one side alone.
            if (!TrackingQuality.visible(address, 11 + side, 23 + side, 25 + side, 27 + side)) continue;
            sum += distance(address[11 + side], address[23 + side], aspect)
                    + distance(address[23 + side], address[25 + side], aspect)
                    + distance(address[25 + side], address[27 + side], aspect);
            counted++;
        }
        double scale = counted == 0 ? 0.0 : sum / counted;
        // Null when no side counted (scale 0) or the mean chain is under .2; for example, sides of
        // .15 and .2 average .175 and are rejected.
        if (scale < 0.2) return null;
        return new Transform((address[27].x() + address[28].x()) / 2f,
                (address[27].y() + address[28].y()) / 2f, aspect, scale);
    }

    private static double distance(SwingEngine.Point a, SwingEngine.Point b, double aspect) {
        return Math.hypot((a.x() - b.x()) * aspect, a.y() - b.y());
    }

    private SkeletonAlignment() {}
}
