// Stands in for the camera (no camera device here): the still capture's settings.
package androidx.camera.core;

import android.util.Rational;

public final class ImageCaptureConfig {
    CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
    Rational aspectRatio = new Rational(4, 3);

    public static final class Builder {
        private final ImageCaptureConfig config = new ImageCaptureConfig();

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            config.lensFacing = lensFacing;
            return this;
        }

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            config.aspectRatio = aspectRatio;
            return this;
        }

        /** The stand-in takes every picture at once. */
        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
            return this;
        }

        public ImageCaptureConfig build() {
            return config;
        }
    }
}
