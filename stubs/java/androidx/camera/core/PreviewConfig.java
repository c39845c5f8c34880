// Stands in for the camera (no camera device here): the preview's settings.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {
    Rational aspectRatio = new Rational(4, 3);
    Size resolution = new Size(640, 480);

    public static final class Builder {
        private final PreviewConfig config = new PreviewConfig();

        /** The stand-in's preview frame looks the same from either lens. */
        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            return this;
        }

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            config.aspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            config.resolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return config;
        }
    }
}
