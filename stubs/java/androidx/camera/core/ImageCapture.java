// Stands in for the camera (no camera device here): takePicture writes a plain JPEG frame,
// green from the back lens and blue from the front, lighter when the flash fires (ON).
package androidx.camera.core;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCapture extends UseCase {
    public enum CaptureMode { MIN_LATENCY }

    public enum ImageCaptureError { FILE_IO_ERROR }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(ImageCaptureError error, String message, Throwable cause);
    }

    private static final int WIDTH = 640;
    private final ImageCaptureConfig config;
    private FlashMode flashMode = FlashMode.OFF;

    public ImageCapture(ImageCaptureConfig config) {
        this.config = config;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public void takePicture(File file, OnImageSavedListener listener) {
        Bitmap frame = Bitmap.createBitmap(WIDTH, (int) (WIDTH / config.aspectRatio.floatValue()),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(CameraX.frameColour(config.lensFacing, flashMode == FlashMode.ON));
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            CameraX.post(() -> listener.onImageSaved(file));
        } catch (IOException e) {
            CameraX.post(() -> listener.onError(ImageCaptureError.FILE_IO_ERROR, "Cannot write " + file, e));
        }
    }
}
