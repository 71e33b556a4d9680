/*
 * Stand-in for MediaPipe's BaseOptions. The model path and delegate are kept but the marker
 * tracker reads no model file.
 */
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private BaseOptions() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}

        public Builder setModelAssetPath(String path) { return this; }

        public Builder setDelegate(Delegate delegate) { return this; }

        public BaseOptions build() { return new BaseOptions(); }
    }
}
