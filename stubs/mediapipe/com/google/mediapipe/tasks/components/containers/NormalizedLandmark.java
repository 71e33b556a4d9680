/* Stand-in for MediaPipe's NormalizedLandmark: one tracked point in 0..1 image coordinates. */
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public final class NormalizedLandmark {
    private final float x, y, visibility, presence;

    public NormalizedLandmark(float x, float y, float visibility, float presence) {
        this.x = x;
        this.y = y;
        this.visibility = visibility;
        this.presence = presence;
    }

    public float x() { return x; }

    public float y() { return y; }

    /**
     * Always present in this stub, whereas MediaPipe's visibility can be empty.
     */
    public Optional<Float> visibility() { return Optional.of(visibility); }

    public Optional<Float> presence() { return Optional.of(presence); }
}
