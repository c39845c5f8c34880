// Stands in for the camera (no camera device here): when bound, hands a SurfaceTexture of the
// target width and aspect ratio to the listener; the torch lights recorded frames.
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public final class Preview extends UseCase {
    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;

        PreviewOutput(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }
    }

    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    public void enableTorch(boolean torch) {
        CameraX.torch = torch;
    }

    @Override
    void onBind() {
        SurfaceTexture texture = new SurfaceTexture(0);
        int width = config.resolution.getWidth();
        texture.setDefaultBufferSize(width, (int) (width / config.aspectRatio.floatValue()));
        if (listener != null) listener.onUpdated(new PreviewOutput(texture));
    }
}
