// Stands in for the camera (no camera device here): the recording's settings.
package androidx.camera.core;

import android.view.Surface;

public final class VideoCaptureConfig {
    int rotation = Surface.ROTATION_0;
    CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;

    public static final class Builder {
        private final VideoCaptureConfig config = new VideoCaptureConfig();

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            config.lensFacing = lensFacing;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            config.rotation = rotation;
            return this;
        }

        /**
         * Returns the builder's own mutable config; CameraX's build makes a separate one.
         */
        public VideoCaptureConfig build() {
            return config;
        }
    }
}
